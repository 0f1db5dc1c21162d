package com.zenvatra.rdfmapping.sparql.mapper.generators;

/**
 * Generates a SPARQL query for a project.
 */
public interface QueryGenerator {

    /**
     * @param project the project value, as the tabular data resolver takes it ("ontorefine:&lt;id&gt;")
     * @return the query
     */
    String generate(String project) throws QueryGenerationException;
}
