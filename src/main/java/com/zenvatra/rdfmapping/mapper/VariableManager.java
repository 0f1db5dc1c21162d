package com.zenvatra.rdfmapping.mapper;

import com.zenvatra.rdfmapping.tabulardata.TabularDataProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Names the SPARQL variables of the columns of tabular data: "c_" and the column name, with each
 * character that a variable name may not hold replaced by "_", and a number added where two
 * columns would otherwise share a name.
 */
public class VariableManager {
    /**
     * Column name to variable name, filled once per column and never changed afterwards.
     */
    private final Map<String, String> columnVariables = new HashMap<>();
    private final Set<String> used = new HashSet<>();

    public VariableManager(TabularDataProvider tabularDataProvider) {
        // Named here in column order, so on a clash the later column always gets the suffix,
        // whatever order callers ask in.
        for (String column : tabularDataProvider.getColumnNames()) {
            getColumnVariable(column);
        }
    }

    public String getColumnVariable(String column) {
        return columnVariables.computeIfAbsent(column, c -> {
            StringBuilder sb = new StringBuilder("c_");
            c.codePoints().forEach(cp -> sb.appendCodePoint(Character.isLetterOrDigit(cp) || cp == '_' ? cp : '_'));
            String name = sb.toString();
            // E.g. "first name" then "first-name" both give c_first_name; the second becomes
            // c_first_name_2.
            for (int i = 2; !used.add(name); i++) {
                name = sb + "_" + i;
            }
            return name;
        });
    }
}
