package com.zenvatra.rdfmapping.configurations;

/**
 * The settings of the RDF mapping that generated queries need.
 */
public class RdfMappingConfigurations {
    /**
     * Set once from the setting rdf-mapper.service-iri-prefix and never changed.
     */
    private final String serviceIriPrefix;

    /**
     * @param serviceIriPrefix the IRI prefix of the SERVICE that reads a project's rows
     */
    public RdfMappingConfigurations(String serviceIriPrefix) {
        this.serviceIriPrefix = serviceIriPrefix;
    }

    public String getServiceIriPrefix() {
        return serviceIriPrefix;
    }
}
