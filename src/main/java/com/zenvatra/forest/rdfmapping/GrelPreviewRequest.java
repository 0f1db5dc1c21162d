/*
 * Carries the two inputs of a GREL preview, bound from a JSON request body: the value source read
 * from each row and the GREL expression applied to it.
 */
package com.zenvatra.forest.rdfmapping;

import com.zenvatra.rdfmapping.definition.source.ValueSource;

public class GrelPreviewRequest {
    private ValueSource valueSource;
    private String grel;

    public ValueSource getValueSource() {
        return valueSource;
    }

    public void setValueSource(ValueSource valueSource) {
        this.valueSource = valueSource;
    }

    public String getGrel() {
        return grel;
    }

    public void setGrel(String grel) {
        this.grel = grel;
    }
}
