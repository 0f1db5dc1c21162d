/*
 * Evaluates one GREL expression against the rows of a tabular data provider and turns each row's
 * result into a short display string, so a caller can see what the expression produces. A row
 * whose evaluation fails yields an error map instead of a string, so the list keeps one entry per
 * row, in row order.
 */
package com.zenvatra.forest.rdfmapping;

import com.zenvatra.rdfmapping.definition.ValueTransformation;
import com.zenvatra.rdfmapping.mapper.EvaluationException;
import com.zenvatra.rdfmapping.mapper.ValueMappingUtil;
import com.zenvatra.rdfmapping.tabulardata.TabularDataProvider;
import com.zenvatra.rdfmapping.tabulardata.TabularDataRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GrelPreviewService {
    public List<Object> getPreview(TabularDataProvider tabularDataProvider, GrelPreviewRequest previewRequest, int limit) {
        // The expression is wrapped as a transformation in the "grel" language, so the shared
        // value-mapping code evaluates it just as it would inside a mapping.
        ValueTransformation grel = new ValueTransformation();
        grel.setLanguage("grel");
        grel.setExpression(previewRequest.getGrel());
        List<Object> preview = new ArrayList<>();
        int count = 0;
        for (TabularDataRow row : tabularDataProvider.getRows()) {
            try {
                String[] values = ValueMappingUtil.convertRawMulti(row, previewRequest.getValueSource(), grel);
                StringBuilder sb = new StringBuilder();
                // At most three values are shown. For values a, b, c, d, e the separator is
                // appended before the check on the fourth value, giving "a, b, c, ...". Exactly
                // three values give no "...", and no values give "".
                int numAdded = 0;
                for (String value : values) {
                    if (numAdded > 0) {
                        sb.append(", ");
                    }
                    if (numAdded == 3) {
                        sb.append("...");
                        break;
                    }
                    sb.append(value);
                    numAdded++;
                }
                preview.add(sb.toString());
            } catch (EvaluationException e) {
                preview.add(Collections.singletonMap("error", e.getMessage()));
            }
            count++;
            // A limit of zero or less means every row is previewed. Otherwise the loop stops once
            // that many rows have been added, error rows included.
            if (limit > 0 && count == limit) {
                break;
            }
        }
        return preview;
    }
}
