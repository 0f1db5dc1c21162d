package com.zenvatra.rdfmapping.tabulardata;

import java.util.List;

/**
 * A source of tabular data: named columns and rows.
 */
public interface TabularDataProvider extends AutoCloseable {

    String getId();

    List<String> getColumnNames();

    Iterable<TabularDataRow> getRows();

    /**
     * Narrows AutoCloseable's close to throw no checked exception, so try-with-resources callers
     * need not catch one.
     */
    @Override
    void close();
}
