package com.zenvatra.rdfmapping.sparql.mapper.generators;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

/**
 * Constants of the generated queries.
 */
final class Constants {

    /** The base IRI of the standard query. */
    static final IRI BASE = SimpleValueFactory.getInstance().createIRI("http://www.zenvatra.com/ontorefine/");

    /**
     * Private constructor: the class only holds static constants and is never instantiated.
     */
    private Constants() {
    }
}
