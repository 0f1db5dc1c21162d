/*
 * Pairs a property mapping with the mappings of its objects; visiting reports this node, then the
 * property, then each value in list order, skipping null children.
 */
package com.zenvatra.rdfmapping.definition;

import java.util.List;

/**
 * A property of a subject and the values it takes.
 */
public class PropertyMapping implements MappingDefinitionNode {
    /**
     * RDFMapper evaluates this once per row, and each IRI it gives is paired with every object
     * value.
     */
    private SimpleIRIValueMapping property;
    private List<ValueMapping> values;

    public SimpleIRIValueMapping getProperty() {
        return property;
    }

    public void setProperty(SimpleIRIValueMapping property) {
        this.property = property;
    }

    public List<ValueMapping> getValues() {
        return values;
    }

    public void setValues(List<ValueMapping> values) {
        this.values = values;
    }

    @Override
    public void visit(MappingDefinitionVisitor visitor) {
        visitor.report(this);
        MappingDefinitionNode.visit(property, visitor);
        MappingDefinitionNode.visitAll(values, visitor);
    }
}
