/*
 * Builds a SPARQL SELECT query for a project from the mapping definition stored with it. generate
 * resolves the project name or alias to an OpenRefine Project and reads the mapping from the
 * project's mapping overlay model. It then builds a SparqlMapper over the project's tabular data
 * with comments excluded and returns its toSparql output. includeServiceClause has to be called
 * before generate to affect the query. Resolution, extraction and generation failures all surface
 * as QueryGenerationException.
 */
package com.zenvatra.rdfmapping.sparql.mapper.generators;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.refine.ProjectManager;
import com.google.refine.model.OverlayModel;
import com.google.refine.model.Project;
import com.zenvatra.ontorefine.project.aliases.ProjectAliasesService;
import com.zenvatra.forest.rdfmapping.TabularDataResolver;
import com.zenvatra.rdfmapping.configurations.RdfMappingConfigurations;
import com.zenvatra.rdfmapping.definition.MappingDefinition;
import com.zenvatra.rdfmapping.mapper.sparql.SparqlMapper;
import com.zenvatra.rdfmapping.tabulardata.TabularDataProvider;
import com.zenvatra.rdfmapping.tabulardata.openrefine.MappingDefinitionOverlayModel;

import java.io.IOException;

/**
 * The {@link QueryGenerator} which uses the project SPARQL mapper to generate a SPARQL Select query to retrieve the data.
 */
class MappingBasedSparqlGenerator implements QueryGenerator {
    private final TabularDataResolver dataResolver;
    private final RdfMappingConfigurations mappingConfigurations;
    private final ProjectAliasesService aliasesService;
    /**
     * Set only by includeServiceClause and never reset, so once set it applies to every later
     * generate call on this instance.
     */
    private boolean withServiceClause = false;

    /**
     * Constructs new {@link MappingBasedSparqlGenerator}.
     *
     * @param dataResolver         The {@link TabularDataResolver} to use for evaluation.
     * @param mappingConfigurations The {@link RdfMappingConfigurations} to use for service configurations and URI prefixes.
     * @param aliasesService       {@link ProjectAliasesService}
     */
    MappingBasedSparqlGenerator(TabularDataResolver dataResolver, RdfMappingConfigurations mappingConfigurations,
            ProjectAliasesService aliasesService) {
        this.dataResolver = dataResolver;
        this.mappingConfigurations = mappingConfigurations;
        this.aliasesService = aliasesService;
    }

    /**
     * Returns this so it can be chained onto construction.
     */
    MappingBasedSparqlGenerator includeServiceClause() {
        this.withServiceClause = true;
        return this;
    }

    @Override
    public String generate(String project) throws QueryGenerationException {
        // An alias that does not resolve gives an empty Optional and this exception. If getProject
        // returns null, Optional.map also yields empty and the same exception follows.
        final Project instance = aliasesService.resolve(project)
                .map(identity -> ProjectManager.singleton.getProject(identity.getIdentifier()))
                .orElseThrow(() -> new QueryGenerationException(
                        "Failed to resolve project for value '" + project + "', from which to load the mapping definition."));

        // Called outside the try so its own specific QueryGenerationException is not rewrapped
        // with the generic message below.
        final MappingDefinition mappingDefinition = extractMapping(instance);
        try {
            // Any failure here, including the data resolver failing inside getMapper, is reported
            // with the project value and the cause's message.
            return getMapper(project, mappingDefinition).toSparql(2, withServiceClause);
        } catch (Exception exc) {
            throw new QueryGenerationException("Failed to generate SPARQL query based on the mapping from project: '"
                    + project + "' due to: " + exc.getMessage(), exc);
        }
    }

    private SparqlMapper getMapper(String project, MappingDefinition mappingDefinition) throws Exception {
        // Uses the project string as given by the caller, not the identifier resolved from the
        // alias.
        TabularDataProvider dataProvider = dataResolver.resolve(project);
        return new SparqlMapper(mappingDefinition, dataProvider, this.mappingConfigurations, this.aliasesService)
                .excludeComments();
    }

    private MappingDefinition extractMapping(Project project) throws QueryGenerationException {
        // The mapping is looked up under the overlay model name; a project without that model
        // cannot be mapped.
        OverlayModel model = project.overlayModels.get(MappingDefinitionOverlayModel.NAME);
        if (model == null) {
            throw new QueryGenerationException(
                    "Failed to resolve the models for project '" + project.id + "', where the mapping is stored.");
        }
        final ObjectMapper om = new ObjectMapper();
        try {
            // Writes the model to JSON bytes and reads them back as a tree, so the mapping is
            // found under the same field name the model uses when serialized.
            JsonNode modelAsJson = om.readTree(om.writeValueAsBytes(model));
            JsonNode mappingDefinitionJson = modelAsJson.get("mappingDefinition");
            if (mappingDefinitionJson == null) {
                throw new QueryGenerationException("Failed to extract mapping definition for project: " + project.id);
            }
            // The subtree is turned into text and bound to MappingDefinition. Errors from writing,
            // reading or binding all arrive as IOException.
            return om.readValue(mappingDefinitionJson.toString(), MappingDefinition.class);
        } catch (IOException ioe) {
            throw new QueryGenerationException("Failed to parse the mapping definition for project: '"
                    + project.id + "' due to: " + ioe.getMessage(), ioe);
        }
    }
}
