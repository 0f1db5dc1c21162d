/*
 * Drives the rdf-mapper REST endpoints through MockMvc in a full Spring Boot context. Data sources
 * are named by id strings such as ontorefine:<project id>, file:csv:<options> and stream:csv. The
 * tests read columns, preview GREL and mapping results, convert to RDF in several formats and
 * write a mapping as SPARQL. Public static helpers register in-memory projects and write temporary
 * CSV files, so other suites reuse them. The shared MAPPING is built with RDFMapperTest.mapping,
 * so the base IRI and prefixes match across suites.
 */
package com.zenvatra.forest.rdfmapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.refine.ProjectManager;
import com.google.refine.ProjectMetadata;
import com.google.refine.model.Cell;
import com.google.refine.model.Column;
import com.google.refine.model.Project;
import com.google.refine.model.Row;

import com.zenvatra.rdfmapping.mapper.rdf.RDFMapperTest;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.util.Models;
import org.eclipse.rdf4j.query.parser.sparql.SPARQLParser;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The workspace property keeps the projects these tests register under the build output folder.
 */
@SpringBootTest(properties = "openrefine.workspace=target/test-workspace")
@AutoConfigureMockMvc
public class MapperControllerTest {
    static final String BASE = "/rest/rdf-mapper/";

    @Autowired
    MockMvc mvc;

    /** Registers a project of the given header and rows in the workspace. */
    public static Project createProject(String[]... data) {
        Project project = new Project();
        for (int i = 0; i < data[0].length; i++) {
            project.columnModel.columns.add(new Column(i, data[0][i]));
        }
        for (int r = 1; r < data.length; r++) {
            Row row = new Row(data[r].length);
            for (int i = 0; i < data[r].length; i++) {
                row.setCell(i, data[r][i] == null ? null : new Cell(data[r][i], null));
            }
            project.rows.add(row);
        }
        project.update();
        ProjectManager.singleton.registerProject(project, new ProjectMetadata());
        return project;
    }

    public static Path writeCsv(String content) throws Exception {
        // inside the data folder, the working directory
        Path csv = Files.createTempFile(Paths.get("target"), "mapper", ".csv");
        Files.write(csv, content.getBytes(StandardCharsets.UTF_8));
        return csv;
    }

    @Test
    void listsColumns() throws Exception {
        // Expects the columns of the preset "test" project in header order.
        mvc.perform(get(BASE + "columns/ontorefine:test"))
                .andExpect(status().isOk())
                .andExpect(content().json("[\"id\",\"name\",\"city\",\"phone\"]"));
    }

    @Test
    void previewsGrelWithArraysAndErrors() throws Exception {
        // With limit=3 the response holds exactly three entries, one per row. The second row's
        // entry is expected to be an object with an error field instead of a value, so one failing
        // row does not fail the whole preview.
        mvc.perform(post(BASE + "grel/ontorefine:test?limit=3").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"valueSource\":{\"source\":\"column\",\"columnName\":\"name\"},\"grel\":\"value.split(' ')\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(3))
                .andExpect(jsonPath("$[0]").value("Alice, Smith"))
                .andExpect(jsonPath("$[1].error").exists())
                .andExpect(jsonPath("$[2]").value("Bob, Jones"));
    }

    @Test
    void resolvesDataSourceIds() throws Exception {
        // Checks each id form in turn: a project registered here, then a CSV file with an extra
        // option. In "filename=<path>;separator=;" the options are split on ';', and the final ';'
        // is the separator's value, which is why the header x;y reads as two columns.
        Project project = createProject(new String[]{"a", "b"}, new String[]{"1", "2"});
        mvc.perform(get(BASE + "columns/ontorefine:" + project.id))
                .andExpect(content().json("[\"a\",\"b\"]"));
        Path csv = writeCsv("x;y\n1;2\n");
        mvc.perform(get(BASE + "columns/file:csv:filename=" + csv + ";separator=;"))
                .andExpect(content().json("[\"x\",\"y\"]"));
        // An unknown kind and an unknown project id are both not-found (404), while a bad option
        // or a stream id on a GET is a bad request (400).
        mvc.perform(get(BASE + "columns/nosuch:1")).andExpect(status().isNotFound());
        mvc.perform(get(BASE + "columns/ontorefine:999")).andExpect(status().isNotFound());
        mvc.perform(get(BASE + "columns/file:csv:filename=x;bogus=1")).andExpect(status().isBadRequest());
        mvc.perform(get(BASE + "columns/stream:csv")).andExpect(status().isBadRequest());
    }

    static final String MAPPING = "{'subject':{'valueSource':{'source':'column','columnName':'name'},'valueType':{'type':'iri'}},"
            + "'typeMappings':[{'valueSource':{'source':'constant','constant':'T'},'transformation':{'language':'prefix','expression':'ex'}}],"
            + "'propertyMappings':[{'property':{'valueSource':{'source':'constant','constant':'http://e/city'},'transformation':{'language':'raw'}},"
            + "'values':[{'valueSource':{'source':'column','columnName':'city'},'valueType':{'type':'literal'}}]}]}";

    static String mappingJson() throws Exception {
        // The definition is parsed and then serialized again, so the request body is the JSON that
        // the MappingDefinition model itself produces.
        return new ObjectMapper().writeValueAsString(RDFMapperTest.mapping(MAPPING));
    }

    @Test
    void previewsMapping() throws Exception {
        mvc.perform(post(BASE + "preview/ontorefine:test?limit=2").contentType(MediaType.APPLICATION_JSON).content(mappingJson()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.subjectMappings[0].subject.preview[0]").value("<http://b/Alice%20Smith>"))
                .andExpect(jsonPath("$.subjectMappings[0].subject.preview[1]").doesNotExist())
                .andExpect(jsonPath("$.subjectMappings[0].typeMappings[0].preview[1]").value("ex:T"))
                .andExpect(jsonPath("$.subjectMappings[0].propertyMappings[0].values[0].preview.length()").value(2));
    }

    static Model parse(String body, RDFFormat format) throws Exception {
        // The base IRI is empty, so any relative IRI in the body would fail to resolve.
        return Rio.parse(new StringReader(body), "", format);
    }

    @Test
    void convertsToRdfFromJsonAndMultipart() throws Exception {
        // For two rows where the second city is empty, the expected three triples are two type
        // triples and one city triple for Ann. The empty cell yields no literal.
        Path csv = writeCsv("name,city\nAnn,Rome\nBo,\n");
        String turtle = mvc.perform(post(BASE + "rdf/file:csv:filename=" + csv).contentType(MediaType.APPLICATION_JSON)
                        .accept("text/turtle").content(mappingJson()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        Model model = parse(turtle, RDFFormat.TURTLE);
        assertEquals(3, model.size());
        assertTrue(model.contains(null, null, org.eclipse.rdf4j.model.util.Values.literal("Rome")));

        // Builds a multipart body by hand with the boundary XX. The "mapping" part holds the JSON,
        // and the "data" part holds the same CSV bytes. The N-Triples result must therefore be the
        // same graph as the Turtle one.
        String multipart = "--XX\r\nContent-Disposition: form-data; name=\"mapping\"\r\n\r\n" + mappingJson()
                + "\r\n--XX\r\nContent-Disposition: form-data; name=\"data\"; filename=\"d.csv\"\r\n\r\n"
                + new String(Files.readAllBytes(csv), StandardCharsets.UTF_8) + "\r\n--XX--\r\n";
        String ntriples = mvc.perform(post(BASE + "rdf/stream:csv").contentType("multipart/form-data; boundary=XX")
                        .accept("application/n-triples").content(multipart))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        assertTrue(Models.isomorphic(model, parse(ntriples, RDFFormat.NTRIPLES)));

        // Renaming the mapping part leaves no part named mapping, and the request is answered 400.
        mvc.perform(post(BASE + "rdf/stream:csv").contentType("multipart/form-data; boundary=XX")
                        .content(multipart.replace("\"mapping\"", "\"other\"")))
                .andExpect(status().isBadRequest());
    }

    @Test
    void writesMappingAsSparql() throws Exception {
        // Checks the exact opening lines, a SERVICE clause aimed at the source through an
        // rdf-mapper: IRI with a comment naming each column variable, and the subject BIND that
        // uses mapper:encode_iri. Parsing the text proves the whole query is valid SPARQL syntax.
        String query = mvc.perform(post(BASE + "sparql/ontorefine:test").contentType(MediaType.APPLICATION_JSON).content(mappingJson()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        assertTrue(query.startsWith("BASE <http://b/>\nPREFIX mapper: <http://www.zenvatra.com/mapper/>\n"), query);
        assertTrue(query.contains("    SERVICE <rdf-mapper:ontorefine:test> {\n        # Column \"id\": ?c_id\n"), query);
        assertTrue(query.contains("        BIND(IRI(mapper:encode_iri(?c_name)) as ?s_0)\n"), query);
        new SPARQLParser().parseQuery(query, null);
    }
}
