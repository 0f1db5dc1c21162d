/*
 * Converts RDF4J values into plain Java objects and into compact RDF text. valueToObject picks a
 * Java type from a literal's XML Schema datatype. serializeValue writes prefixed IRIs in their
 * short form and rdf:type as "a", and puts non-string typed literals in "label"^^datatype form.
 * All other values go to NTriplesUtil.
 */
package com.zenvatra.rdfmapping.util;

import com.zenvatra.rdfmapping.mapper.sparql.PrefixedIRI;

import java.io.IOException;
import java.util.Optional;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.XMLSchema;
import org.eclipse.rdf4j.rio.helpers.NTriplesUtil;
import org.eclipse.rdf4j.rio.helpers.NTriplesWriterSettings;

public class ValueUtil {

    /**
     * Boolean literals become Boolean, double/float/decimal literals become Double, and
     * long/int/integer literals become Long; for example "42"^^xsd:int gives 42L. Literals of any
     * other datatype give their label, and blank nodes get the "_:" prefix.
     */
    public static Object valueToObject(Value value) {
        if (value instanceof IRI)
            return value.stringValue();
        if (value instanceof BNode)
            return "_:" + ((BNode) value).getID();
        if (value instanceof Literal) {
            IRI datatype = ((Literal) value).getDatatype();
            if (XMLSchema.BOOLEAN.equals(datatype))
                return ((Literal) value).booleanValue();
            if (XMLSchema.DOUBLE.equals(datatype) || XMLSchema.FLOAT.equals(datatype) || XMLSchema.DECIMAL.equals(datatype))
                return ((Literal) value).doubleValue();
            if (XMLSchema.LONG.equals(datatype) || XMLSchema.INT.equals(datatype) || XMLSchema.INTEGER.equals(datatype))
                return ((Literal) value).longValue();
            return ((Literal) value).getLabel();
        }
        return value.stringValue();
    }

    public static String objectToString(Object object) {
        return object == null ? null : object.toString();
    }

    public static String serializeValue(Value value) {
        if ((value instanceof PrefixedIRI)) {
            return ((PrefixedIRI) value).getPrefixedStringValue();
        }
        if (RDF.TYPE.equals(value)) {
            return "a";
        }

        if (value instanceof Literal) {
            Optional<String> language = ((Literal) value).getLanguage();
            IRI datatype = ((Literal) value).getDatatype();
            // The datatype goes through serializeValue again, so a PrefixedIRI datatype comes out
            // in short form. Language-tagged and xsd:string literals fall through to the plain
            // N-Triples form.
            if (!language.isPresent() && datatype != null && !XMLSchema.STRING.equals(datatype)) {
                return toNTriplesStringOnlyLabel((Literal) value) + "^^" + serializeValue(datatype);
            }
        }
        return NTriplesUtil.toNTriplesString(value);
    }

    private static String toNTriplesStringOnlyLabel(Literal literal) {
        StringBuilder sb = new StringBuilder();

        sb.append("\"");
        try {
            // The label is escaped with the default of the ESCAPE_UNICODE writer setting.
            NTriplesUtil.escapeString(literal.getLabel(), sb, NTriplesWriterSettings.ESCAPE_UNICODE.getDefaultValue());
        } catch (IOException e) {
            // Appending to a StringBuilder never throws IOException, so this branch is not
            // expected to run.
            throw new AssertionError();
        }
        sb.append("\"");
        return sb.toString();
    }
}
