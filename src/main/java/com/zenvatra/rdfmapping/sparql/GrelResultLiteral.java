package com.zenvatra.rdfmapping.sparql;

import org.eclipse.rdf4j.model.impl.SimpleLiteral;

/**
 * A plain literal that a GREL expression gave, so that mapper:encode_iri can pass a full IRI
 * through unencoded.
 */
public class GrelResultLiteral extends SimpleLiteral {

    /**
     * Only the subclass type, not the label or datatype, marks a GREL result.
     */
    public GrelResultLiteral(String label) {
        super(label);
    }
}
