package com.zenvatra.forest;

import com.google.refine.io.FileProjectManager;
import com.google.refine.model.Project;
import com.zenvatra.rdfmapping.configurations.RdfMappingConfigurations;
import com.zenvatra.rdfmapping.tabulardata.openrefine.MappingDefinitionOverlayModel;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Starts the RDF mapper service on the OpenRefine workspace named by the setting
 * {@code openrefine.workspace}.
 */
@SpringBootApplication
public class RdfMapperApplication {

    public static void main(String[] args) {
        SpringApplication.run(RdfMapperApplication.class, args);
    }

    /**
     * Opens the OpenRefine workspace, so that "ontorefine:&lt;projectId&gt;" finds its projects, and
     * registers the overlay model that holds a project's mapping definition.
     */
    public static void initWorkspace(File workspace) {
        Project.registerOverlayModel(MappingDefinitionOverlayModel.NAME, MappingDefinitionOverlayModel.class);
        workspace.mkdirs();
        FileProjectManager.initialize(workspace);
    }

    public RdfMapperApplication(@Value("${openrefine.workspace}") File workspace) {
        initWorkspace(workspace);
    }

    @Bean
    public RdfMappingConfigurations rdfMappingConfigurations(@Value("${rdf-mapper.service-iri-prefix}") String serviceIriPrefix) {
        return new RdfMappingConfigurations(serviceIriPrefix);
    }
}
