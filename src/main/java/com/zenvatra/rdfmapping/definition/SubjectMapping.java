/*
 * Holds one subject mapping with the type and property mappings that share its values; RDFMapper
 * evaluates the subject once per row and reuses it for all of them.
 */
package com.zenvatra.rdfmapping.definition;

import java.util.List;

/**
 * The subject of a group of triples, with its types and its properties.
 */
public class SubjectMapping implements MappingDefinitionNode {
    /**
     * RDFMapper writes statements only for subject values that are resources, so a literal subject
     * gives no triples.
     */
    private ValueMapping subject;
    private List<SimpleIRIValueMapping> typeMappings;
    private List<PropertyMapping> propertyMappings;

    public ValueMapping getSubject() {
        return subject;
    }

    public void setSubject(ValueMapping subject) {
        this.subject = subject;
    }

    public List<SimpleIRIValueMapping> getTypeMappings() {
        return typeMappings;
    }

    public void setTypeMappings(List<SimpleIRIValueMapping> typeMappings) {
        this.typeMappings = typeMappings;
    }

    public List<PropertyMapping> getPropertyMappings() {
        return propertyMappings;
    }

    public void setPropertyMappings(List<PropertyMapping> propertyMappings) {
        this.propertyMappings = propertyMappings;
    }

    @Override
    public void visit(MappingDefinitionVisitor visitor) {
        visitor.report(this);
        // The visit order is subject, then types, then properties, which is also the order of the
        // previews RDFMapper collects.
        MappingDefinitionNode.visit(subject, visitor);
        MappingDefinitionNode.visitAll(typeMappings, visitor);
        MappingDefinitionNode.visitAll(propertyMappings, visitor);
    }
}
