package com.zenvatra.rdfmapping.tabulardata.streaming.csv;

import com.zenvatra.rdfmapping.tabulardata.TabularDataProvider;
import com.zenvatra.rdfmapping.tabulardata.streaming.TabularDataStreaming;
import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvValidationException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * An implementation of streaming/reusable {@link TabularDataProvider} from CSV.
 */
public class TabularDataCsvStreaming extends TabularDataStreaming {

    /**
     * Both the header row and the data rows come from this reader, so iteration consumes it.
     */
    private final CSVReader reader;
    
    /**
     * Create a TabularData from a CSV reader. At least one record (first row,
     * line) must be present in the reader, otherwise the number of columns can not
     * be determined. If hasColumnNames is true, then the first row is read as
     * column names.
     * 
     * @param reader
     * @throws IOException
     * @throws CsvValidationException when the header row is not valid CSV
     */
    public TabularDataCsvStreaming(String id, CSVReader reader, boolean hasColumnNames, long skip) throws IOException, CsvValidationException {
        super(id);
        // initialise
        this.reader = reader;
        // Fixes the column count; every data row is padded to this length.
        final String[] columns;
        
        // read the column names, if present
        if (hasColumnNames) {
            // Implied semantics: if readNext throws, then column names can not 
            // be determined and TabularData can not be created either.
            columns = reader.readNext();
            // null columns must be Strings not null
            for (int i = 0; i < columns.length; i++) {
                // Each null header cell becomes "Column", so several columns can end up with that
                // same name.
                if (columns[i] == null)
                    columns[i] = "Column";
            }
        } 
        else {
            // no column names 
            String[] data = reader.peek();
            // peek leaves the first row unread, so it is still returned as data. A 3-field first
            // row gives "Column 1", "Column 2", "Column 3".
            columns = new String[data.length];
            for (int i = 0; i < columns.length; i++)
                columns[i] = "Column " + (i+1);
        }
        
        Iterable<List<Object>> values = () -> {
            return new Iterator<List<Object>>() {
                
                // Each call to iterator() creates a new iterator on the same reader and applies
                // skip again from wherever the reader currently is.
                final Iterator<String[]> readerItr = reader.iterator();
                
                {
                    // Skipped rows are counted after the header, if there is one. If fewer rows
                    // remain than skip, iteration ends empty.
                    for (int i = 0; i < skip && readerItr.hasNext(); i++) 
                        readerItr.next();
                }
                
                @Override
                public boolean hasNext() {
                    return readerItr.hasNext();
                }

                @Override
                public List<Object> next() {
                    String[] next = readerItr.next();
                    // A short row is padded with nulls. For 4 columns and a row of 2 fields, the
                    // last two values are null. Longer rows pass through unchanged.
                    if (next.length < columns.length) {
                        String[] newNext = new String[columns.length];
                        System.arraycopy(next, 0, newNext, 0, next.length);
                        next = newNext;
                    }
                    // The list is fixed-size and backed by the row array.
                    return Arrays.asList(next);
                }
            };
        };

        init(Arrays.asList(columns), values);
    }
    
    @Override
    public void close() {
        // close never throws; an IOException from the reader is dropped.
        try {
            reader.close();
        } catch (IOException e) {}
    }
}
