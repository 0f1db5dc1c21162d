package com.zenvatra.rdfmapping.tabulardata;

import com.zenvatra.rdfmapping.mapper.EvaluationException;

/**
 * One row of tabular data.
 */
public interface TabularDataRow {

    /**
     * @return the 0-based index of the row
     */
    int getIndex();

    /**
     * @return the id of the record the row belongs to, or null when there is none
     */
    Object getRecordId();

    /**
     * @return the value of the row's cell in the column, or null when the cell is empty
     */
    Object getCellValue(String column);

    /**
     * Evaluates a GREL expression with the cell of the column as its value.
     */
    Object evaluateGrelColumn(String expression, String column) throws EvaluationException;

    /**
     * Evaluates a GREL expression with a constant as its value.
     */
    Object evaluateGrelConstant(String expression, Object constant) throws EvaluationException;
}
