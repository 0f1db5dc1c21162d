/*
 * Builds an OpenRefine Project in memory that returns its own ProjectMetadata instance from
 * getMetadata. The list constructor appends one column per name and turns a ModelException into
 * IllegalArgumentException. The id constructor adds no columns.
 */
package com.zenvatra.rdfmapping.tabulardata.openrefine;

import com.google.refine.ProjectMetadata;
import com.google.refine.model.Column;
import com.google.refine.model.ModelException;
import com.google.refine.model.Project;

import java.util.List;

/**
 * In-memory project that holds its own metadata and the given columns.
 */
public class StandaloneProject extends Project {
	private final ProjectMetadata metadata = new ProjectMetadata();

	public StandaloneProject(List<String> columns) {
		super();

		try {
			addColumns(columns);
		} catch (ModelException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public StandaloneProject(long id) {
		super(id);
	}

	@Override
	public ProjectMetadata getMetadata() {
		return metadata;
	}

	private void addColumns(List<String> columns) throws ModelException {
		// New columns start after existing ones, so position and cell index advance together; with
		// none existing, names a and b get 0 and 1.
		int startIndex = columnModel.getColumnNames().size();
		for (String columnName : columns) {
			Column column = new Column(startIndex, columnName);
			columnModel.addColumn(startIndex, column, true);
			startIndex++;
		}

		update();
	}

}
