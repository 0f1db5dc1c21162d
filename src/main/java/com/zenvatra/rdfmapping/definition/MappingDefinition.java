package com.zenvatra.rdfmapping.definition;

import java.util.List;
import java.util.Map;

/**
 * The root of a mapping definition: the base IRI, the namespaces by prefix and the subject mappings.
 */
public class MappingDefinition implements MappingDefinitionNode {
    /**
     * Any field may be null, for example when it is absent from the JSON. getNamespace and visit
     * allow for that.
     */
    private String baseIRI;
    private Map<String, String> namespaces;
    private List<SubjectMapping> subjectMappings;

    public String getBaseIRI() {
        return baseIRI;
    }

    public void setBaseIRI(String baseIRI) {
        this.baseIRI = baseIRI;
    }

    public Map<String, String> getNamespaces() {
        return namespaces;
    }

    public void setNamespaces(Map<String, String> namespaces) {
        this.namespaces = namespaces;
    }

    /**
     * @param prefix the prefix, without a colon
     * @return the namespace IRI of the prefix, or null when the prefix is not defined
     */
    public String getNamespace(String prefix) {
        // A null namespaces map gives null instead of an exception.
        return namespaces == null ? null : namespaces.get(prefix);
    }

    public List<SubjectMapping> getSubjectMappings() {
        return subjectMappings;
    }

    public void setSubjectMappings(List<SubjectMapping> subjectMappings) {
        this.subjectMappings = subjectMappings;
    }

    @Override
    public void visit(MappingDefinitionVisitor visitor) {
        // Reports the root first, then each subject mapping in list order.
        visitor.report(this);
        MappingDefinitionNode.visitAll(subjectMappings, visitor);
    }
}
