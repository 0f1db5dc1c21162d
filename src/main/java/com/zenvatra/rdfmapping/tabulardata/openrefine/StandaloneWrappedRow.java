/*
 * The constructor accepts only a StandaloneRow, so the cast in getField holds for rows built
 * through it, and the "record" field is served from that row's record.
 */
package com.zenvatra.rdfmapping.tabulardata.openrefine;

import com.google.refine.expr.WrappedRow;
import com.google.refine.model.Project;
import com.google.refine.model.Record;

import java.util.Properties;

/**
 * A {@link WrappedRow} that resolves the "record" field from the record of a {@link StandaloneRow}.
 */
public class StandaloneWrappedRow extends WrappedRow {

	public StandaloneWrappedRow(Project project, int rowIndex, StandaloneRow row) {
		super(project, rowIndex, row);
	}

	@Override
	public Object getField(String name, Properties bindings) {
		if ("record".equals(name)) {
			// A new wrapper is created on every lookup of this field.
			return new StandaloneWrappedRecord(((StandaloneRow) row).getRecord());
		} else {
			return super.getField(name, bindings);
		}
	}

	protected class StandaloneWrappedRecord extends WrappedRecord {
		protected StandaloneWrappedRecord(Record record) {
			super(record);
		}
	}
}
