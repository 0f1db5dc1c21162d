/*
 * Turns a stream of value lists into rows that carry OpenRefine records. Subclasses call init with
 * the column names and the values before any rows are read. The row iterator then buffers one
 * record's rows at a time, wrapping each as a StandaloneRow over one shared StandaloneProject, so
 * GREL can be evaluated without a real project.
 */
package com.zenvatra.rdfmapping.tabulardata.streaming;

import com.google.refine.expr.ExpressionUtils;
import com.google.refine.model.Cell;
import com.google.refine.model.Record;
import com.zenvatra.rdfmapping.tabulardata.TabularDataProvider;
import com.zenvatra.rdfmapping.tabulardata.TabularDataRow;
import com.zenvatra.rdfmapping.tabulardata.openrefine.StandaloneProject;
import com.zenvatra.rdfmapping.tabulardata.openrefine.StandaloneRow;
import com.zenvatra.rdfmapping.tabulardata.openrefine.TabularDataOpenRefine.OpenRefineRow;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * Tabular data read row by row from a stream. As in OpenRefine, a record starts at each row whose
 * first cell is not blank; the rows of one record are read ahead so that each row knows its record.
 */
public abstract class TabularDataStreaming implements TabularDataProvider {
    private final String id;
    private List<String> columns;
    private Iterable<List<Object>> values;
    private StandaloneProject project;

    protected TabularDataStreaming(String id) {
        this.id = id;
    }

    /**
     * Must run before getColumnNames or getRows; until then columns, values and project are null.
     */
    protected void init(List<String> columns, Iterable<List<Object>> values) {
        this.columns = columns;
        this.values = values;
        this.project = new StandaloneProject(columns);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public List<String> getColumnNames() {
        return columns;
    }

    @Override
    public Iterable<TabularDataRow> getRows() {
        return () -> new Iterator<TabularDataRow>() {
            final Iterator<List<Object>> source = values.iterator();
            final Deque<TabularDataRow> buffer = new ArrayDeque<>();
            // One row is read ahead: next holds the first row of the following record, or null at
            // the end, so empty values give no rows at all.
            List<Object> next = source.hasNext() ? source.next() : null;
            int rowIndex = 0;
            int recordIndex = 0;

            @Override
            public boolean hasNext() {
                return !buffer.isEmpty() || next != null;
            }

            @Override
            public TabularDataRow next() {
                if (buffer.isEmpty()) {
                    readRecord();
                }
                return buffer.poll();
            }

            private void readRecord() {
                List<List<Object>> recordRows = new ArrayList<>();
                // The current row always starts a record, and following rows join it while they
                // are empty or their first cell is blank. E.g. rows [a,1], [null,2], [b,3] give a
                // record of two rows, then a record of one row.
                do {
                    recordRows.add(next);
                    next = source.hasNext() ? source.next() : null;
                } while (next != null && (next.isEmpty() || !ExpressionUtils.isNonBlankData(next.get(0))));
                // The arguments are the record's first row index, the index one past its last row,
                // and the record's own index; rowIndex still points at the record's first row
                // here.
                Record record = new Record(rowIndex, rowIndex + recordRows.size(), recordIndex++);
                for (List<Object> rowValues : recordRows) {
                    List<Cell> cells = new ArrayList<>();
                    for (Object value : rowValues) {
                        // Null values become null cells; any other value must be Serializable, or
                        // the cast fails.
                        cells.add(value == null ? null : new Cell((Serializable) value, null));
                    }
                    buffer.add(new OpenRefineRow(project, rowIndex++, new StandaloneRow(cells, record), record));
                }
            }
        };
    }
}
