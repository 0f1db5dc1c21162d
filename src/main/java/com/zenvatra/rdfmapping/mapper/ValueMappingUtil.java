package com.zenvatra.rdfmapping.mapper;

import com.zenvatra.rdfmapping.definition.ValueTransformation;
import com.zenvatra.rdfmapping.definition.source.ColumnValueSource;
import com.zenvatra.rdfmapping.definition.source.ConstantValueSource;
import com.zenvatra.rdfmapping.definition.source.ValueSource;
import com.zenvatra.rdfmapping.tabulardata.TabularDataRow;
import com.zenvatra.rdfmapping.util.ValueUtil;

import java.util.Collection;

/**
 * Evaluates the raw values of a value source on a row.
 */
public class ValueMappingUtil {

    /**
     * Gives the raw value of the source on the row (a cell, a constant, the row index or the record
     * id), through the GREL expression when the transformation is GREL. The other transformations
     * are not applied here.
     *
     * @return the values as strings: none for an empty value, one per element for an array result
     * @throws EvaluationException when the GREL expression fails to parse or gives an error
     */
    public static String[] convertRawMulti(TabularDataRow row, ValueSource valueSource, ValueTransformation transformation)
            throws EvaluationException {
        Object value;
        // Computed once, because GREL changes both where a column value comes from and the last
        // step.
        boolean grel = isGrel(transformation);
        switch (valueSource.getSource()) {
            case COLUMN:
                String column = ((ColumnValueSource) valueSource).getColumnName();
                if (grel) {
                    // A GREL column expression reads the column through the row, so the cell value
                    // is never fetched first here.
                    return toStrings(row.evaluateGrelColumn(transformation.getExpression(), column));
                }
                value = row.getCellValue(column);
                break;
            case CONSTANT:
                value = ((ConstantValueSource) valueSource).getConstant();
                break;
            case ROW_INDEX:
                value = row.getIndex();
                break;
            case RECORD_ID:
                value = row.getRecordId();
                break;
            default:
                // Reached only by a source kind not listed above.
                throw new IllegalArgumentException("Unknown value source: " + valueSource.getSource());
        }
        if (grel) {
            // Non-column sources hand their raw value to the expression as its input.
            value = row.evaluateGrelConstant(transformation.getExpression(), value);
        }
        return toStrings(value);
    }

    /**
     * @return whether the transformation is a GREL expression
     */
    public static boolean isGrel(ValueTransformation transformation) {
        // A null transformation, or any language other than exactly "grel", counts as no GREL.
        return transformation != null && "grel".equals(transformation.getLanguage());
    }

    private static String[] toStrings(Object value) {
        // A null value gives no raw value, so the mapping gives nothing for the row.
        if (value == null) {
            return new String[0];
        }
        // A collection is flattened like an array, e.g. a GREL result of three items gives three
        // strings.
        if (value instanceof Collection) {
            value = ((Collection<?>) value).toArray();
        }
        if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            String[] strings = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                strings[i] = ValueUtil.objectToString(values[i]);
            }
            return strings;
        }
        // Any other object, a primitive array included, gives exactly one string.
        return new String[]{ValueUtil.objectToString(value)};
    }
}
