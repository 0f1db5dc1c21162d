package com.zenvatra.forest.rdfmapping;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.google.refine.ProjectManager;
import com.google.refine.ProjectMetadata;
import com.google.refine.model.Cell;
import com.google.refine.model.Column;
import com.google.refine.model.Project;
import com.google.refine.model.Row;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(properties = "openrefine.workspace=target/test-workspace")
@AutoConfigureMockMvc
class MapperControllerTest {
    static final String BASE = "/rest/rdf-mapper/";

    @Autowired
    MockMvc mvc;

    /** Registers a project of the given header and rows in the workspace. */
    static Project createProject(String[]... data) {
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

    static Path writeCsv(String content) throws Exception {
        Path csv = Files.createTempFile("mapper", ".csv");
        Files.write(csv, content.getBytes(StandardCharsets.UTF_8));
        return csv;
    }

    @Test
    void listsColumns() throws Exception {
        mvc.perform(get(BASE + "columns/ontorefine:test"))
                .andExpect(status().isOk())
                .andExpect(content().json("[\"id\",\"name\",\"city\",\"phone\"]"));
    }

    @Test
    void previewsGrelWithArraysAndErrors() throws Exception {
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
        Project project = createProject(new String[]{"a", "b"}, new String[]{"1", "2"});
        mvc.perform(get(BASE + "columns/ontorefine:" + project.id))
                .andExpect(content().json("[\"a\",\"b\"]"));
        Path csv = writeCsv("x;y\n1;2\n");
        mvc.perform(get(BASE + "columns/file:csv:filename=" + csv + ";separator=;"))
                .andExpect(content().json("[\"x\",\"y\"]"));
        mvc.perform(get(BASE + "columns/nosuch:1")).andExpect(status().isNotFound());
        mvc.perform(get(BASE + "columns/ontorefine:999")).andExpect(status().isNotFound());
        mvc.perform(get(BASE + "columns/file:csv:filename=x;bogus=1")).andExpect(status().isBadRequest());
        mvc.perform(get(BASE + "columns/stream:csv")).andExpect(status().isBadRequest());
    }
}
