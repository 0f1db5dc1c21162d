/*
 * Queries MapperRepository and a federated in-memory store with SPARQL and checks the results
 * against RDFMapper. The CSV has three rows: the second has no name and the third no city. select
 * prepends the mapper: prefix and runs a SELECT. values lists one entry per solution, with null
 * where the variable is unbound, so positions match rows. One test checks that the CONSTRUCT query
 * from SparqlMapper, run through a SERVICE clause, gives the same graph as RDFMapper. The others
 * check the mapper:grel magic property and how the mapper: functions treat their arguments.
 */
package com.zenvatra.rdfmapping.sparql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvatra.forest.rdfmapping.MapperControllerTest;
import com.zenvatra.graphdb.QueryRunner;
import com.zenvatra.rdfmapping.definition.MappingDefinition;
import com.zenvatra.rdfmapping.mapper.rdf.RDFMapper;
import com.zenvatra.rdfmapping.mapper.rdf.RDFMapperTest;
import com.zenvatra.rdfmapping.mapper.sparql.SparqlMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.util.Models;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.rio.helpers.StatementCollector;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.junit.jupiter.api.Test;

class MapperRepositoryTest {
    static final String CSV = "name,city\nAnn Lee,Rome\n,Oslo\nBo Chen,\n";
    static final String PREFIX = "PREFIX mapper: <http://www.zenvatra.com/mapper/>\n";

    static List<BindingSet> select(Repository repository, String where) {
        // The connection closes when the block ends, so results are read into a list before
        // returning.
        try (RepositoryConnection connection = repository.getConnection()) {
            return QueryResults.asList(connection.prepareTupleQuery(PREFIX + "SELECT * WHERE { " + where + " }").evaluate());
        }
    }

    static List<BindingSet> select(String where) throws Exception {
        return select(new MapperRepository(RDFMapperTest.data(CSV)), where);
    }

    static List<String> values(List<BindingSet> solutions, String name) {
        List<String> values = new ArrayList<>();
        for (BindingSet solution : solutions) {
            values.add(solution.hasBinding(name) ? solution.getValue(name).stringValue() : null);
        }
        return values;
    }

    @Test
    void sparqlThroughTheFederationGivesTheTriplesOfTheRdfMapper() throws Exception {
        MappingDefinition md = RDFMapperTest.mapping(RDFMapperTest.property(
                "{'valueSource':{'source':'column','columnName':'name'},'transformation':{'language':'grel','expression':'value.split(\\\" \\\")'},"
                        + "'valueType':{'type':'language_literal','language':{'valueSource':{'source':'constant','constant':'en'}}}},"
                        + "{'valueSource':{'source':'row_index'},'valueType':{'type':'datatype_literal','datatype':{'valueSource':{'source':'constant','constant':'int'},'transformation':{'language':'prefix','expression':'xsd'}}}},"
                        + "{'valueSource':{'source':'record_id'},'valueType':{'type':'bnode_by_value'}},"
                        + "{'valueSource':{'source':'constant','constant':'x'},'valueType':{'type':'unique_bnode'}},"
                        + "{'valueSource':{'source':'column','columnName':'url'},'transformation':{'language':'grel','expression':'value'},'valueType':{'type':'iri'}}")
                // the last row, without a name, is the second row of the second record
                + ",{'subject':{'valueSource':{'source':'record_id'},'transformation':{'language':'grel','expression':'\\\"http://e/rec/\\\" + (value + 1)'},'valueType':{'type':'iri'}},"
                + "'propertyMappings':[{'property':{'valueSource':{'source':'constant','constant':'http://e/url'}},'values':[{'valueSource':{'source':'column','columnName':'url'},'valueType':{'type':'literal'}}]}]}");
        String data = RDFMapperTest.CSV + ",rel/y,\n";
        Model expected = new LinkedHashModel();
        new RDFMapper(md, RDFMapperTest.data(data), new StatementCollector(expected)).convert();

        String csv = MapperControllerTest.writeCsv(data).toString();
        // The query's SERVICE IRI names stream:csv, which has no request body here. It is
        // rewritten to a file:csv id for the same data written to disk.
        String query = new SparqlMapper(md, RDFMapperTest.data(data)).toSparql(2, true)
                .replace("<rdf-mapper:stream:csv>", "<rdf-mapper:file:csv:filename=" + csv + ">");
        MemoryStore store = new MemoryStore();
        // Installing this resolver is what lets the rdf-mapper: SERVICE IRIs in the query resolve
        // inside the store.
        store.setFederatedServiceResolver(new QueryRunner.InternalServiceResolver());
        Model actual = new LinkedHashModel();
        try (RepositoryConnection connection = new SailRepository(store).getConnection()) {
            connection.prepareGraphQuery(query).evaluate(new StatementCollector(actual));
            // Blank nodes differ between runs, so the graphs are compared as isomorphic rather
            // than equal.
            assertTrue(Models.isomorphic(expected, actual), expected + "\n" + actual);
            // The 14 triples come from "A b" with 6: two split literals, index, record node,
            // unique node and url. "C" gives 5, and the record subjects add 3 url literals: one
            // for record 0 and two for record 1.
            assertEquals(14, actual.size());

            Exception e = assertThrows(Exception.class, () -> QueryResults.asList(connection.prepareTupleQuery(
                    "SELECT * WHERE { SERVICE <rdf-mapper:nosuch:1> { BIND(1 AS ?x) } }").evaluate()));
            // The failure comes back wrapped. Walk down the causes until the message names the
            // missing mapper, stopping at the innermost one.
            while (e.getCause() != null && !e.getMessage().contains("No such RDF mapper")) {
                e = (Exception) e.getCause();
            }
            assertTrue(e.getMessage().contains("No such RDF mapper: nosuch:1"), e.getMessage());
        }
    }

    @Test
    void magicPropertyGivesASolutionPerElementAndLeavesFailuresUnbound() throws Exception {
        // the list's patterns are gone: without the optimizer no solution would be left
        // the row without a name keeps its solution, with ?part unbound
        assertEquals(Arrays.asList("Ann", "Lee", null, "Bo", "Chen"),
                values(select("(?c_name \"value.split(' ')\") mapper:grel ?part"), "part"));
        // a constant as the value is evaluated over the current row
        assertEquals(Arrays.asList("0", "1", "2"), values(select("(\"x\" \"rowIndex\") mapper:grel ?i"), "i"));
    }

    @Test
    void functionsCheckTheirArguments() throws Exception {
        // Each BIND runs once per row. A call with an argument count the function does not accept
        // leaves its variable unbound instead of failing the query.
        List<BindingSet> solutions = select("BIND(mapper:grel(?c_name, 'value.toUppercase()') AS ?upper)"
                + " BIND(mapper:grel(?c_name) AS ?oneArgument)"
                + " BIND(mapper:encode_iri(?c_name) AS ?encoded)"
                + " BIND(mapper:encode_iri(<http://e/>, ?c_name) AS ?prefixed)"
                + " BIND(mapper:encode_iri(mapper:grel(?c_city, \"'http://e/' + value + ' x'\")) AS ?grelNotIri)"
                + " BIND(mapper:encode_iri(mapper:grel(?c_city, \"'http://e/' + value\")) AS ?grelIri)"
                + " BIND(mapper:encode_iri(1, 2, 3) AS ?threeArguments)"
                + " BIND(mapper:bnode(?c_city) AS ?b) BIND(mapper:bnode('Rome') AS ?rome)");
        // The second row has no name, so upper stays unbound there.
        assertEquals(Arrays.asList("ANN LEE", null, "BO CHEN"), values(solutions, "upper"));
        assertEquals(Arrays.asList(null, null, null), values(solutions, "oneArgument"));
        assertEquals("Ann%20Lee", values(solutions, "encoded").get(0));
        // The two-argument form puts the first argument in front of the encoded second one.
        assertEquals("http://e/Ann%20Lee", values(solutions, "prefixed").get(0));
        // The GREL result with a space is not a full IRI, so it is encoded. Without the space it
        // passes through unchanged.
        assertEquals("http://e/Rome%20x", values(solutions, "grelNotIri").get(0));
        assertEquals("http://e/Rome", values(solutions, "grelIri").get(0));
        assertEquals(Arrays.asList(null, null, null), values(solutions, "threeArguments"));
        List<String> bnodes = values(solutions, "b");
        // The same text gives the same blank node across rows: the first row's city Rome matches
        // the constant 'Rome' in the third row, while Rome and Oslo differ.
        assertEquals(bnodes.get(0), values(solutions, "rome").get(2));
        assertNotEquals(bnodes.get(0), bnodes.get(1));
    }
}
