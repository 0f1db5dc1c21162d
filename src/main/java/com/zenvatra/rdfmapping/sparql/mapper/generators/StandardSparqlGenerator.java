/*
 * Builds a SELECT * query with the shared base IRI from a project's column names alone, without
 * any mapping. Each column becomes one BIND from a "c_"-prefixed variable to a variable named
 * after the column, in column order. The first bind is preceded by a newline and the last is
 * followed by one. A project with no columns gets the bare SELECT, and a resolver failure becomes
 * a QueryGenerationException.
 */
package com.zenvatra.rdfmapping.sparql.mapper.generators;

import com.zenvatra.forest.rdfmapping.TabularDataResolver;
import com.zenvatra.forest.rdfmapping.TabularDataResolverException;
import com.zenvatra.rdfmapping.tabulardata.TabularDataProvider;

import java.util.List;

import org.eclipse.rdf4j.sparqlbuilder.constraint.Expressions;
import org.eclipse.rdf4j.sparqlbuilder.core.Assignable;
import org.eclipse.rdf4j.sparqlbuilder.core.SparqlBuilder;
import org.eclipse.rdf4j.sparqlbuilder.core.Variable;
import org.eclipse.rdf4j.sparqlbuilder.core.query.Queries;
import org.eclipse.rdf4j.sparqlbuilder.core.query.SelectQuery;
import org.eclipse.rdf4j.sparqlbuilder.graphpattern.GraphPattern;

/**
 * The {@link QueryGenerator} which uses the data to create simple not RML based SPARQL Select query.
 */
class StandardSparqlGenerator implements QueryGenerator {
    private final TabularDataResolver dataResolver;

    StandardSparqlGenerator(TabularDataResolver dataResolver) {
        this.dataResolver = dataResolver;
    }

    @Override
    public String generate(String project) throws QueryGenerationException {
        try {
            final TabularDataProvider dataProvider = dataResolver.resolve(project);
            final List<String> columnNames = dataProvider.getColumnNames();
            final SelectQuery select = Queries.SELECT().all().base(Constants.BASE);
            // With no columns no WHERE pattern is added at all.
            if (columnNames.isEmpty()) {
                return select.getQueryString();
            }
            // The leading newline puts the first bind on its own line after the WHERE opening.
            final SuperiorBind firstBinding = createBinding(columnNames.get(0));

            select.where(firstBinding.addNewLineBefore());
            if (columnNames.size() == 1) {
                // a single column is both the first and the last binding
                firstBinding.addNewLineAfter();
                return select.getQueryString();
            }
            // Covers only the middle columns. With columns a, b, c, d the loop adds b and c, while
            // a and d get the newline-marked binds. With two columns the sublist is empty.
            for (String name : columnNames.subList(1, columnNames.size() - 1)) {
                select.where(createBinding(name));
            }
            SuperiorBind lastBinding = createBinding(columnNames.get(columnNames.size() - 1));
            select.where(lastBinding.addNewLineAfter());
            return select.getQueryString();
        } catch (TabularDataResolverException exc) {
            throw new QueryGenerationException("Failed to resolve the data for the project: " + project, exc);
        }
    }

    /**
     * Column names are used unchanged in both variable names. For example, column "age" binds
     * ?c_age to ?age.
     */
    private SuperiorBind createBinding(String name) {
        Assignable expression = SparqlBuilder.var("c_" + name);
        return new SuperiorBind(expression, SparqlBuilder.var(name));
    }

    /**
     * A graph pattern that renders the library BIND expression indented by two spaces and ended
     * with " .". It can carry a newline before and after so the whole block of binds gets its own
     * lines.
     */
    private final class SuperiorBind implements GraphPattern {
        private static final String PAD = "  ";
        private static final String NL = "\n";

        private final Assignable expression;
        private final Variable var;
        private boolean newLineBefore = false;
        private boolean newLineAfter = false;

        private SuperiorBind(Assignable exp, Variable var) {
            expression = exp;
            this.var = var;
        }

        private SuperiorBind addNewLineBefore() {
            this.newLineBefore = true;
            return this;
        }

        private SuperiorBind addNewLineAfter() {
            this.newLineAfter = true;
            return this;
        }

        @Override
        public String getQueryString() {
            // The two flags only add newlines around the same indented bind text.
            String qs = newLineBefore ? NL : "";
            qs += PAD + Expressions.bind(expression, var).getQueryString() + " .";
            return newLineAfter ? qs + NL : qs;
        }
    }
}
