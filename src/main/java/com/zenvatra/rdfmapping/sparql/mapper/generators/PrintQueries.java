/*
 * Command-line tool that sets up a workspace folder, then prints three queries for one project:
 * the standard SELECT, the mapping-based CONSTRUCT, and the same CONSTRUCT wrapped in a SERVICE
 * clause.
 */
package com.zenvatra.rdfmapping.sparql.mapper.generators;

import com.zenvatra.forest.RdfMapperApplication;
import com.zenvatra.forest.rdfmapping.TabularDataResolver;
import com.zenvatra.ontorefine.project.aliases.ProjectAliasesService;
import com.zenvatra.rdfmapping.configurations.RdfMappingConfigurations;

import java.io.File;

/**
 * Prints the queries generated for a project: {@code PrintQueries <workspace folder> <project value>}.
 * The system property {@code rdf-mapper.service-iri-prefix} sets the SERVICE IRI prefix.
 */
public class PrintQueries {

    public static void main(String[] args) throws QueryGenerationException {
        // args[0] is the workspace folder; args[1], the project value, is passed unchanged to each
        // of the three generators.
        RdfMapperApplication.initWorkspace(new File(args[0]));
        TabularDataResolver dataResolver = new TabularDataResolver();
        RdfMappingConfigurations configurations = new RdfMappingConfigurations(
                System.getProperty("rdf-mapper.service-iri-prefix", "rdf-mapper:"));
        ProjectAliasesService aliasesService = new ProjectAliasesService();
        System.out.println("# Standard query\n" + QueryGenerators.standard(dataResolver).generate(args[1]));
        System.out.println("# Mapping-based query\n"
                + QueryGenerators.mappingBased(dataResolver, configurations, aliasesService, false).generate(args[1]));
        System.out.println("# Mapping-based query with the service clause\n"
                + QueryGenerators.mappingBased(dataResolver, configurations, aliasesService, true).generate(args[1]));
    }
}
