package com.zenvatra.rdfmapping.definition.source;

/**
 * The value of a cell in the named column.
 */
public class ColumnValueSource extends ValueSource {
    private String columnName;

    /**
     * Sets the kind to COLUMN whether the instance is built by Jackson or by code.
     */
    public ColumnValueSource() {
        super(Source.COLUMN);
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }
}
