/*
 * Holds a fixed string that ValueMappingUtil returns as the raw value on every row, passed through
 * GREL when the transformation is GREL.
 */
package com.zenvatra.rdfmapping.definition.source;

/**
 * The same value for every row.
 */
public class ConstantValueSource extends ValueSource {
    private String constant;

    public ConstantValueSource() {
        super(Source.CONSTANT);
    }

    public String getConstant() {
        return constant;
    }

    public void setConstant(String constant) {
        this.constant = constant;
    }
}
