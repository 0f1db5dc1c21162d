package com.zenvatra.rdfmapping.definition;

/**
 * A transformation of a raw value: the language is "raw", "prefix" or "grel".
 */
public class ValueTransformation implements MappingDefinitionNode {
    private String language;
    private String expression;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    @Override
    public void visit(MappingDefinitionVisitor visitor) {
        // A leaf: the language and the expression are plain strings, so there are no children to
        // visit.
        visitor.report(this);
    }
}
