package com.zenvatra.rdfmapping.tabulardata.openrefine;

import com.google.refine.model.Cell;
import com.google.refine.model.Record;
import com.google.refine.model.Row;

import java.util.List;

/**
 * An OpenRefine {@link Row} that is not held by a project and so knows its {@link Record} itself.
 */
public class StandaloneRow extends Row {
    private final Record record;

    /**
     * The row starts unflagged and unstarred. The record is kept as given, since no project can
     * supply it.
     */
    public StandaloneRow(List<Cell> cells, Record record) {
        super(cells, false, false);
        this.record = record;
    }

    public Record getRecord() {
        return record;
    }
}
