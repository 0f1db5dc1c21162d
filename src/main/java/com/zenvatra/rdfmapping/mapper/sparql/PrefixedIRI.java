package com.zenvatra.rdfmapping.mapper.sparql;

import com.zenvatra.rdfmapping.util.IRIUtil;

import org.eclipse.rdf4j.model.impl.SimpleIRI;

/**
 * An IRI that also knows the prefix and the local name it was built from, so that it can be
 * written as a prefixed name.
 */
public class PrefixedIRI extends SimpleIRI {
    private final String prefix;
    private final String prefixLocalName;

    /**
     * @param prefix    the prefix, without a colon
     * @param namespace the namespace IRI of the prefix
     * @param localName the local name
     */
    public PrefixedIRI(String prefix, String namespace, String localName) {
        // The full IRI joins namespace and local name as given; only the prefixed form escapes the
        // local name.
        super(namespace + localName);
        this.prefix = prefix;
        this.prefixLocalName = localName;
    }

    /**
     * @return the IRI as {@code prefix:local}, with the local name escaped for SPARQL
     */
    public String getPrefixedStringValue() {
        return prefix + ":" + IRIUtil.escapeLocalNameForSPARQL(prefixLocalName);
    }
}
