/*
 * A literal type whose datatype IRI comes from a nested IRI mapping, evaluated on the same row as
 * the value.
 */
package com.zenvatra.rdfmapping.definition.type;

import com.zenvatra.rdfmapping.definition.MappingDefinitionNode;
import com.zenvatra.rdfmapping.definition.MappingDefinitionVisitor;
import com.zenvatra.rdfmapping.definition.SimpleIRIValueMapping;

/**
 * A literal with a datatype, which a value mapping of its own gives.
 */
public class DatatypeLiteralValueType extends ValueType {
    /**
     * RDFMapper builds one literal for each pair of raw value and datatype IRI, so when the
     * datatype gives no value there is no literal.
     */
    private SimpleIRIValueMapping datatype;

    public DatatypeLiteralValueType() {
        super(Type.DATATYPE_LITERAL);
    }

    public SimpleIRIValueMapping getDatatype() {
        return datatype;
    }

    public void setDatatype(SimpleIRIValueMapping datatype) {
        this.datatype = datatype;
    }

    @Override
    public void visit(MappingDefinitionVisitor visitor) {
        super.visit(visitor);
        MappingDefinitionNode.visit(datatype, visitor);
    }
}
