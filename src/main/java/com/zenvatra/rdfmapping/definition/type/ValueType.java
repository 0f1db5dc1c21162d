/*
 * Names the kind of RDF value a ValueMapping gives and, for JSON, picks the class from the "type"
 * property. With visible = true and EXISTING_PROPERTY, that name is also put into the type field,
 * so the plain kinds deserialize as ValueType with only their type set.
 */
package com.zenvatra.rdfmapping.definition.type;

import com.zenvatra.rdfmapping.definition.MappingDefinitionNode;
import com.zenvatra.rdfmapping.definition.MappingDefinitionVisitor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The kind of RDF value a value mapping gives. Language and datatype literals have classes of
 * their own; the other kinds need nothing more than their kind.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = LanguageLiteralValueType.class, name = "language_literal"),
        @JsonSubTypes.Type(value = DatatypeLiteralValueType.class, name = "datatype_literal"),
        @JsonSubTypes.Type(value = ValueType.class, names = {"iri", "unique_bnode", "bnode_by_value", "literal"})
})
public class ValueType implements MappingDefinitionNode {

    // In RDFMapper, UNIQUE_BNODE gives a fresh blank node on every evaluation without reading the
    // source, while BNODE_BY_VALUE gives the same blank node for equal raw strings within one
    // mapper.
    public enum Type {
        @JsonProperty("iri") IRI,
        @JsonProperty("unique_bnode") UNIQUE_BNODE,
        @JsonProperty("bnode_by_value") BNODE_BY_VALUE,
        @JsonProperty("literal") LITERAL,
        @JsonProperty("language_literal") LANGUAGE_LITERAL,
        @JsonProperty("datatype_literal") DATATYPE_LITERAL
    }

    private Type type;

    public ValueType() {
    }

    public ValueType(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public void visit(MappingDefinitionVisitor visitor) {
        visitor.report(this);
    }
}
