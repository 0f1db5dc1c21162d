/*
 * Tests the two query generators against a small two-row project. The standard generator's SELECT
 * text is checked exactly, then evaluated on a MapperRepository over the same project. The
 * mapping-based generator is built from the project's mapping overlay and checked with and without
 * a SERVICE clause; the version without one is run as a graph query. A workspace is set up once
 * for the class, and each test builds a fresh project, so overlays added in one test never reach
 * another. An unknown project and a project with no mapping must both raise
 * QueryGenerationException.
 */
package com.zenvatra.rdfmapping.sparql.mapper.generators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.refine.model.Project;
import com.zenvatra.forest.RdfMapperApplication;
import com.zenvatra.forest.rdfmapping.MapperControllerTest;
import com.zenvatra.forest.rdfmapping.TabularDataResolver;
import com.zenvatra.ontorefine.project.aliases.ProjectAliasesService;
import com.zenvatra.rdfmapping.configurations.RdfMappingConfigurations;
import com.zenvatra.rdfmapping.mapper.rdf.RDFMapperTest;
import com.zenvatra.rdfmapping.sparql.MapperRepository;
import com.zenvatra.rdfmapping.tabulardata.openrefine.MappingDefinitionOverlayModel;
import com.zenvatra.rdfmapping.tabulardata.openrefine.TabularDataOpenRefine;

import java.io.File;
import java.util.List;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QueryGeneratorsTest {
    final TabularDataResolver resolver = new TabularDataResolver();

    @BeforeAll
    static void workspace() {
        // Runs once before any test, so that every project built below has a workspace to live in.
        RdfMapperApplication.initWorkspace(new File("target/test-workspace"));
    }

    static Project project() {
        // The header row is "name" and "url", followed by two data rows; the second row's url
        // "rel/x" is relative.
        return MapperControllerTest.createProject(new String[]{"name", "url"}, new String[]{"A b", "http://x.org/a"},
                new String[]{"C", "rel/x"});
    }

    QueryGenerator mappingBased(boolean withServiceClause) {
        // The prefix "rdf-mapper:" becomes the start of the SERVICE IRI, giving
        // "rdf-mapper:ontorefine:<id>" as asserted below.
        return QueryGenerators.mappingBased(resolver, new RdfMappingConfigurations("rdf-mapper:"),
                new ProjectAliasesService(), withServiceClause);
    }

    @Test
    void standardQueryBindsEveryColumnOfEveryRow() throws Exception {
        Project project = project();
        String query = QueryGenerators.standard(resolver).generate("ontorefine:" + project.id);
        // There is one BIND per column, from ?c_<column> to ?<column>, in column order.
        assertEquals("BASE <http://www.zenvatra.com/ontorefine/>\nSELECT * \nWHERE { \n  BIND( ?c_name AS ?name ) .\n"
                + "  BIND( ?c_url AS ?url ) .\n }", query.trim());
        try (RepositoryConnection connection = new MapperRepository(new TabularDataOpenRefine(project)).getConnection()) {
            List<BindingSet> solutions = QueryResults.asList(connection.prepareTupleQuery(query).evaluate());
            // Each data row yields one solution, in row order.
            assertEquals(2, solutions.size());
            assertEquals("A b", solutions.get(0).getValue("name").stringValue());
            assertEquals("rel/x", solutions.get(1).getValue("url").stringValue());
        }
    }

    @Test
    void mappingBasedQueryComesFromTheProjectsMapping() throws Exception {
        Project project = project();
        MappingDefinitionOverlayModel overlay = new MappingDefinitionOverlayModel();
        // The mapping has a single property whose value is the url column, typed as a literal.
        overlay.setMappingDefinition(RDFMapperTest.mapping(RDFMapperTest.property(
                "{'valueSource':{'source':'column','columnName':'url'},'valueType':{'type':'literal'}}")));
        // The overlay is stored under its NAME key so that the generator can find the project's
        // mapping.
        project.overlayModels.put(MappingDefinitionOverlayModel.NAME, overlay);

        String query = mappingBased(true).generate("ontorefine:" + project.id);
        assertTrue(query.contains("  SERVICE <rdf-mapper:ontorefine:" + project.id + "> {\n    BIND("), query);
        assertFalse(query.contains("# Column"), query);
        query = mappingBased(false).generate("ontorefine:" + project.id);
        assertFalse(query.contains("SERVICE"), query);
        try (RepositoryConnection connection = new MapperRepository(new TabularDataOpenRefine(project)).getConnection()) {
            Model model = QueryResults.asModel(connection.prepareGraphQuery(query).evaluate());
            // Two rows with one mapped property give two statements.
            assertEquals(2, model.size());
        }
    }

    @Test
    void failsForAnUnknownProjectOrOneWithoutAMapping() {
        assertTrue(assertThrows(QueryGenerationException.class, () -> mappingBased(true).generate("ontorefine:123"))
                .getMessage().startsWith("Failed to resolve project"));
        // This is a fresh project with no overlay, so its models cannot be resolved; the id is
        // held in a local variable so the lambda can capture it.
        String project = "ontorefine:" + project().id;
        assertTrue(assertThrows(QueryGenerationException.class, () -> mappingBased(false).generate(project))
                .getMessage().startsWith("Failed to resolve the models"));
    }
}
