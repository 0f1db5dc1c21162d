/*
 * A plain string literal that remembers the tabular row it came from, and sometimes its column;
 * the row-only constructor makes an xsd:int literal from the row index.
 */
package com.zenvatra.rdfmapping.sparql;

import com.zenvatra.rdfmapping.tabulardata.TabularDataRow;

import org.eclipse.rdf4j.model.impl.SimpleLiteral;
import org.eclipse.rdf4j.model.vocabulary.XMLSchema;

public class RowLiteral extends SimpleLiteral {

    public TabularDataRow row;
    public String column;
	
    public RowLiteral(String label, TabularDataRow row, String column) {
		super(label);
		this.row = row;
        this.column = column; 
    }
	
	public RowLiteral(String label, TabularDataRow row) {
        super(label);
        this.row = row;
    }

    public RowLiteral(TabularDataRow row) {
        // For example, a row with index 5 gives the literal "5" typed xsd:int.
        super(Integer.toString(row.getIndex()), XMLSchema.INT);
        this.row = row;
    }

    
}
