package com.zenvatra.rdfmapping.definition;

import com.zenvatra.rdfmapping.definition.type.ValueType;

/**
 * A value mapping whose kind of RDF value is given by its value type.
 */
public class ValueMapping extends AbstractValueMapping {
    private ValueType valueType;

    public ValueType getValueType() {
        return valueType;
    }

    public void setValueType(ValueType valueType) {
        this.valueType = valueType;
    }

    @Override
    public void visit(MappingDefinitionVisitor visitor) {
        // The value type is visited last, after the source and transformation that the superclass
        // reports.
        super.visit(visitor);
        MappingDefinitionNode.visit(valueType, visitor);
    }
}
