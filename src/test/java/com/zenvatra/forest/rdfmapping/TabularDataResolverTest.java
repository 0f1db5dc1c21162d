/*
 * Checks how TabularDataResolver turns a data source id, and for stream ids an input stream, into
 * a TabularDataProvider. It covers CSV options and the exceptions raised for bad ids, with their
 * HTTP status. The rows helper flattens each row into its record id followed by its cells in
 * column order, so one assertEquals compares a whole table.
 */
package com.zenvatra.forest.rdfmapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvatra.rdfmapping.tabulardata.TabularDataProvider;
import com.zenvatra.rdfmapping.tabulardata.TabularDataRow;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TabularDataResolverTest {
    final TabularDataResolver resolver = new TabularDataResolver();

    private List<List<Object>> rows(TabularDataProvider td) {
        List<List<Object>> rows = new ArrayList<>();
        for (TabularDataRow row : td.getRows()) {
            List<Object> values = new ArrayList<>();
            values.add(row.getRecordId());
            for (String column : td.getColumnNames()) {
                values.add(row.getCellValue(column));
            }
            rows.add(values);
        }
        return rows;
    }

    private TabularDataProvider stream(String options, String csv) throws Exception {
        // The text is encoded as ISO-8859-1, so a non-ASCII header only reads back intact when the
        // id asks for that encoding.
        return resolver.resolve("stream:csv" + options, new ByteArrayInputStream(csv.getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    void appliesCsvOptions() throws Exception {
        // Options follow the second colon, separated by ';'. With quotechar=' the quoted a|b stays
        // one cell despite the | separator. columns=false makes the first line data, so the header
        // names are generated.
        TabularDataProvider td = stream(":separator=|;quotechar=';columns=false", "'a|b'|c\n|d\n");
        assertEquals(Arrays.asList("Column 1", "Column 2"), td.getColumnNames());
        // A row whose first cell is empty belongs to the record of the row before it
        assertEquals(Arrays.asList(Arrays.asList(0, "a|b", "c"), Arrays.asList(0, null, "d")), rows(td));

        // columns=1 takes the header from the first line, then skip=1 drops one data line, leaving
        // only the row v.
        td = stream(":encoding=ISO-8859-1;skip=1;columns=1", "n\u00e4me,x\nskipped\nv\n");
        assertEquals(Arrays.asList("n\u00e4me", "x"), td.getColumnNames());
        // A short row is padded with empty cells
        assertEquals(Arrays.asList(Arrays.asList(0, "v", null)), rows(td));
    }

    @Test
    void rejectsBadIds() throws Exception {
        // A bad encoding name and a filename given to a stream source are both rejected with 400.
        assertEquals(400, assertThrows(TabularDataResolverException.class, () -> stream(":encoding=nope", "a\n")).getStatus());
        assertEquals(400, assertThrows(TabularDataResolverException.class, () -> stream(":filename=x.csv", "a\n")).getStatus());
        TabularDataResolverException e = assertThrows(TabularDataResolverException.class, () -> resolver.resolve("file:csv:separator=;"));
        assertTrue(e.getMessage().contains("Filename must be specified"), e.getMessage());
        // A missing file is a bad request (400), not a not-found.
        assertEquals(400, assertThrows(TabularDataResolverException.class, () -> resolver.resolve("file:csv:filename=/no/such.csv")).getStatus());
        // a file outside the data folder, the working directory here, is refused
        String outside = Files.write(Files.createTempFile("outside", ".csv"), "a\n".getBytes()).toString();
        e = assertThrows(TabularDataResolverException.class, () -> resolver.resolve("file:csv:filename=" + outside));
        assertTrue(e.getMessage().contains("File is outside the data folder"), e.getMessage());
        // An unsupported stream format and a project id that does not resolve raise
        // NoSuchTabularDataProvider with 404.
        assertEquals(404, assertThrows(NoSuchTabularDataProvider.class, () -> resolver.resolve("stream:tsv", new ByteArrayInputStream(new byte[0]))).getStatus());
        assertEquals(404, assertThrows(NoSuchTabularDataProvider.class, () -> resolver.resolve("ontorefine:abc")).getStatus());
    }
}
