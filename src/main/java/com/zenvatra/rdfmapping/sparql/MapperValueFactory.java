package com.zenvatra.rdfmapping.sparql;

import com.zenvatra.rdfmapping.tabulardata.TabularDataProvider;
import com.zenvatra.rdfmapping.tabulardata.TabularDataRow;
import com.zenvatra.rdfmapping.util.ValueUtil;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.base.AbstractValueFactory;
import org.eclipse.rdf4j.model.vocabulary.XMLSchema;

/**
 * The value factory of a {@link MapperStore}: its cell and row index literals remember the row
 * (and column) they came from, and it knows the row being evaluated.
 */
public class MapperValueFactory extends AbstractValueFactory {
    /**
     * Entries are never removed, so a value maps to one blank node for the whole life of the
     * factory, across queries.
     */
    private final Map<String, BNode> bnodesByValue = new HashMap<>();
    /**
     * Set by the binding-set iterator after each row is built. It is null before the first row.
     */
    private TabularDataRow currentRow;

    /**
     * @param tabularDataProvider the tabular data whose rows the literals come from
     */
    public MapperValueFactory(TabularDataProvider tabularDataProvider) {
    }

    /**
     * @return the literal of a cell
     */
    public Literal createLiteral(Object value, TabularDataRow row, String column) {
        // Whatever the cell's Java type, it becomes a literal whose label is
        // ValueUtil.objectToString of the value.
        return new RowLiteral(ValueUtil.objectToString(value), row, column);
    }

    /**
     * @return the literal of the record id of a row: an xsd:int literal that does not remember its
     * row, so that mapper:grel takes the record id, not the row index, as a number over the current row
     */
    public Literal createLiteral(Object recordId, TabularDataRow row) {
        // The label is used as is, without parsing, and the datatype is xsd:int.
        return createLiteral(ValueUtil.objectToString(recordId), XMLSchema.INT);
    }

    /**
     * @return the literal of the index of a row
     */
    public Literal createLiteral(TabularDataRow row) {
        return new RowLiteral(row);
    }

    public Literal createGrelResultLiteral(String value) {
        return new GrelResultLiteral(value);
    }

    /**
     * @return the same blank node for the same value, as long as this factory lives
     */
    public BNode createBNodeByValue(String value) {
        // createBNode runs only the first time a value is seen.
        return bnodesByValue.computeIfAbsent(value, v -> createBNode());
    }

    public TabularDataRow getCurrentRow() {
        return currentRow;
    }

    public void setCurrentRow(TabularDataRow currentRow) {
        this.currentRow = currentRow;
    }
}
