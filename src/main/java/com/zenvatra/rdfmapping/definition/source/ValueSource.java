package com.zenvatra.rdfmapping.definition.source;

import com.zenvatra.rdfmapping.definition.MappingDefinitionNode;
import com.zenvatra.rdfmapping.definition.MappingDefinitionVisitor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Where a raw value comes from. The row index and the record id need nothing more than their
 * kind; a column and a constant have classes of their own.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "source", visible = true)
@JsonSubTypes({
        // The existing "source" property picks the class and, being visible, is also set on the
        // instance. Both "row_index" and "record_id" produce a plain ValueSource.
        @JsonSubTypes.Type(value = ColumnValueSource.class, name = "column"),
        @JsonSubTypes.Type(value = ConstantValueSource.class, name = "constant"),
        @JsonSubTypes.Type(value = ValueSource.class, names = {"row_index", "record_id"})
})
public class ValueSource implements MappingDefinitionNode {

    // These JSON names must match the names in @JsonSubTypes, so a new kind needs both.
    public enum Source {
        @JsonProperty("column") COLUMN,
        @JsonProperty("constant") CONSTANT,
        @JsonProperty("row_index") ROW_INDEX,
        @JsonProperty("record_id") RECORD_ID
    }

    private Source source;

    // Jackson uses this for row_index and record_id sources, then sets source from the JSON.
    public ValueSource() {
    }

    public ValueSource(Source source) {
        this.source = source;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    @Override
    public void visit(MappingDefinitionVisitor visitor) {
        visitor.report(this);
    }
}
