/*
 * Adapts an OpenRefine project to the tabular-data interface. The row iterator walks project.rows
 * in order and pairs each row with its index and its record from the record model. OpenRefineRow
 * then answers cell lookups and GREL evaluation for that row, finding cells by column name through
 * the column model. GREL is parsed and run with OpenRefine's own binding helpers, and parse
 * errors, thrown exceptions and error results all become EvaluationException.
 */
package com.zenvatra.rdfmapping.tabulardata.openrefine;

import com.google.refine.expr.EvalError;
import com.google.refine.expr.Evaluable;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.expr.MetaParser;
import com.google.refine.expr.ParsingException;
import com.google.refine.model.Cell;
import com.google.refine.model.Column;
import com.google.refine.model.Project;
import com.google.refine.model.Record;
import com.google.refine.model.Row;
import com.zenvatra.rdfmapping.mapper.EvaluationException;
import com.zenvatra.rdfmapping.tabulardata.TabularDataProvider;
import com.zenvatra.rdfmapping.tabulardata.TabularDataRow;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Tabular data over the rows of an OpenRefine project.
 */
public class TabularDataOpenRefine implements TabularDataProvider {
    private final Project project;
    private final String id;

    public TabularDataOpenRefine(Project project, String id) {
        this.project = project;
        this.id = id;
    }

    public TabularDataOpenRefine(Project project) {
        // The default id is "ontorefine:" followed by the project id, e.g. project 1234 gives
        // "ontorefine:1234".
        this(project, "ontorefine:" + project.id);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public List<String> getColumnNames() {
        return project.columnModel.getColumnNames();
    }

    @Override
    public Iterable<TabularDataRow> getRows() {
        // Each call to iterator() starts a fresh iterator at index 0, so the rows can be read more
        // than once. project.rows is read live on every call.
        return () -> new Iterator<TabularDataRow>() {
            int index = 0;

            @Override
            public boolean hasNext() {
                return index < project.rows.size();
            }

            @Override
            public TabularDataRow next() {
                // The record is looked up before index is incremented on the next line, so the
                // row, its index and its record all refer to the same position.
                Record record = project.recordModel.getRecordOfRow(index);
                return new OpenRefineRow(project, index, project.rows.get(index++), record);
            }
        };
    }

    @Override
    public void close() {
        // the project stays with its project manager
    }

    /**
     * A row of an OpenRefine project, or a {@link StandaloneRow} of a project that holds no rows;
     * GREL expressions are evaluated with OpenRefine's own bindings.
     */
    public static class OpenRefineRow implements TabularDataRow {
        private final Project project;
        private final int index;
        private final Row row;
        private final Record record;

        public OpenRefineRow(Project project, int index, Row row, Record record) {
            this.project = project;
            this.index = index;
            this.row = row;
            this.record = record;
        }

        @Override
        public int getIndex() {
            return index;
        }

        @Override
        public Object getRecordId() {
            // The id is OpenRefine's record index, a number; a row with no record gives null.
            return record == null ? null : record.recordIndex;
        }

        @Override
        public Object getCellValue(String column) {
            Cell cell = getCell(column);
            // Values that OpenRefine judges blank are reported as null, as are unknown columns and
            // missing cells.
            return cell != null && ExpressionUtils.isNonBlankData(cell.value) ? cell.value : null;
        }

        @Override
        public Object evaluateGrelColumn(String expression, String column) throws EvaluationException {
            return evaluate(expression, column, getCell(column));
        }

        @Override
        public Object evaluateGrelConstant(String expression, Object constant) throws EvaluationException {
            // A constant that is not Serializable is turned into its string, because an OpenRefine
            // Cell holds a Serializable value. The expression then sees it as the value, with no
            // column name.
            Serializable value = constant instanceof Serializable ? (Serializable) constant : String.valueOf(constant);
            return evaluate(expression, null, new Cell(value, null));
        }

        private Cell getCell(String column) {
            Column c = project.columnModel.getColumnByName(column);
            return c == null ? null : row.getCell(c.getCellIndex());
        }

        private Object evaluate(String expression, String column, Cell cell) throws EvaluationException {
            Evaluable evaluable;
            try {
                evaluable = MetaParser.parse("grel:" + expression);
            } catch (ParsingException e) {
                throw new EvaluationException(e.getMessage(), e);
            }
            Properties bindings = ExpressionUtils.createBindings(project);
            // Sets OpenRefine's standard variables for this row, index, column name and cell.
            ExpressionUtils.bind(bindings, row, index, column, cell);
            // A StandaloneRow belongs to no project's row list, so the row variable is rebound to
            // a StandaloneWrappedRow built from it.
            if (row instanceof StandaloneRow) {
                bindings.put("row", new StandaloneWrappedRow(project, index, (StandaloneRow) row));
            }
            Object result;
            try {
                result = evaluable.evaluate(bindings);
            } catch (RuntimeException e) {
                // OpenRefine itself reports an exception of an expression as its error
                throw new EvaluationException(String.valueOf(e.getMessage()), e);
            }
            // GREL can return an EvalError as its result instead of throwing. Such a result is
            // turned into an exception that carries its message.
            if (ExpressionUtils.isError(result)) {
                throw new EvaluationException(((EvalError) result).message);
            }
            return result;
        }
    }
}
