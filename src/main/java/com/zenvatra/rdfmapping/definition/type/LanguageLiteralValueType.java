/*
 * A literal type whose language tag comes from a nested literal mapping, evaluated on the same row
 * as the value.
 */
package com.zenvatra.rdfmapping.definition.type;

import com.zenvatra.rdfmapping.definition.MappingDefinitionNode;
import com.zenvatra.rdfmapping.definition.MappingDefinitionVisitor;
import com.zenvatra.rdfmapping.definition.SimpleLiteralValueMapping;

/**
 * A literal with a language tag, which a value mapping of its own gives.
 */
public class LanguageLiteralValueType extends ValueType {
    /**
     * The string of each language value becomes a tag: two raw values and two languages give four
     * literals, and no language gives none.
     */
    private SimpleLiteralValueMapping language;

    public LanguageLiteralValueType() {
        super(Type.LANGUAGE_LITERAL);
    }

    public SimpleLiteralValueMapping getLanguage() {
        return language;
    }

    public void setLanguage(SimpleLiteralValueMapping language) {
        this.language = language;
    }

    @Override
    public void visit(MappingDefinitionVisitor visitor) {
        super.visit(visitor);
        MappingDefinitionNode.visit(language, visitor);
    }
}
