/*
 * Turns each row of the tabular data into an RDF4J binding set that a query can evaluate against.
 * Column names become variable names through a VariableManager built from the same provider, so
 * the names from getBindingNames match the ones used in each row. Each row binds its non-null
 * cells, its row_index and, when present, its record_id. The value factory builds the literals and
 * is told which row is current after each set is built, so its state follows the order in which
 * sets are taken from the iterator.
 */
package com.zenvatra.rdfmapping.sparql;

import com.zenvatra.rdfmapping.mapper.VariableManager;
import com.zenvatra.rdfmapping.tabulardata.TabularDataProvider;
import com.zenvatra.rdfmapping.tabulardata.TabularDataRow;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.impl.MapBindingSet;

/**
 * A {@link BindingSetAssignment} that produces one binding set per row of the tabular data.
 */
public class MapperBindingSetAssignment extends BindingSetAssignment {

    /*-----------*
     * Variables *
     *-----------*/

    MapperValueFactory valueFactory;
    TabularDataProvider tabularDataProvider;
    VariableManager variableManager;

    /*--------------*
     * Constructors *
     *--------------*/

    public MapperBindingSetAssignment(MapperValueFactory valueFactory, TabularDataProvider tabularDataProvider) {
        this.valueFactory = valueFactory;
        this.tabularDataProvider = tabularDataProvider;
        this.variableManager = new VariableManager(tabularDataProvider);
    }

    /*---------*
     * Methods *
     *---------*/

    @Override
    public Set<String> getBindingNames() {
        // Column variables keep the provider's column order in a LinkedHashSet, and row_index and
        // record_id are added last; if a column variable already has one of those names, the set
        // holds it only once.
        Set<String> names = tabularDataProvider
            .getColumnNames()
            .stream()
            .map(c -> variableManager.getColumnVariable(c))
            .collect(Collectors.toCollection(LinkedHashSet::new));
        names.add("row_index");
        names.add("record_id");
        return names;
    }

    @Override
    public Set<String> getAssuredBindingNames() {
        // Only row_index is bound in every row: a null cell or a row without a record id leaves
        // its variable unbound.
        return Collections.singleton("row_index");
    }
    
    @Override
    public Iterable<BindingSet> getBindingSets() {
        // Every call to iterator() on the returned Iterable starts a new pass over getRows(), so
        // the binding sets can be read more than once if the provider allows it.
        return () -> {
            Iterator<TabularDataRow> rows = tabularDataProvider.getRows().iterator();
            return new Iterator<BindingSet>() {

                @Override
                public boolean hasNext() {
                    return rows.hasNext();
                }

                @Override
                public BindingSet next() {
                    if (rows.hasNext()) {
                        TabularDataRow row = rows.next();
                        MapBindingSet mbs = new MapBindingSet();
                        // The cell value is passed to the factory together with its row and
                        // column.
                        for (String column : tabularDataProvider.getColumnNames()) {
                            Object value = row.getCellValue(column);
                            if (value != null) {
                                mbs.addBinding(
                                    variableManager.getColumnVariable(column),
                                    valueFactory.createLiteral(value, row, column));
                            }
                        }
                        mbs.addBinding("row_index", valueFactory.createLiteral(row));
                        Object recordId = row.getRecordId();
                        if (recordId != null) {
                            mbs.addBinding("record_id", valueFactory.createLiteral(recordId, row));
                        }
                        // This is set only after the set is fully built, so the factory's current
                        // row stays the row of the last set returned until next is called again.
                        valueFactory.setCurrentRow(row);
                        return mbs;
                    } else {
                        return null;
                    }
                }
            };
        };
    }

    /** Returns the signature of this {@link BindingSetAssignment}, which is defined by its class
     * name and binding names.
     * 
     * @return The signature of this {@link BindingSetAssignment}.
     */
    public String getSignature() {
        // For example, with a single column whose variable is name, the result is the class name
        // followed by " ([name, row_index, record_id])".
        return getClass().getName()
            + " ("
            + getBindingNames().toString()
            + ")";
    }

    @Override
    public BindingSetAssignment clone() {
        MapperBindingSetAssignment clone = (MapperBindingSetAssignment)super.clone();
        // The clone refers to the same provider instance as the original.
        clone.tabularDataProvider = this.tabularDataProvider;
        return clone;
    }

}
