package com.zenvatra.rdfmapping.sparql.mapper.generators;

import com.zenvatra.forest.rdfmapping.TabularDataResolver;
import com.zenvatra.ontorefine.project.aliases.ProjectAliasesService;
import com.zenvatra.rdfmapping.configurations.RdfMappingConfigurations;

/**
 * Creates the query generators.
 */
public final class QueryGenerators {

    /**
     * Not instantiable; only the static factories are used.
     */
    private QueryGenerators() {
    }

    /**
     * @return the generator of a SELECT query that binds each column of the project to a variable
     * of its name
     */
    public static QueryGenerator standard(TabularDataResolver dataResolver) {
        return new StandardSparqlGenerator(dataResolver);
    }

    /**
     * @param withServiceClause whether the query reads the rows through a SERVICE clause
     * @return the generator of the query of the mapping definition stored on the project
     */
    public static QueryGenerator mappingBased(TabularDataResolver dataResolver, RdfMappingConfigurations configurations,
            ProjectAliasesService aliasesService, boolean withServiceClause) {
        // Each call builds a new generator, so setting the service clause on one never affects
        // another.
        MappingBasedSparqlGenerator generator = new MappingBasedSparqlGenerator(dataResolver, configurations, aliasesService);
        // includeServiceClause returns the same instance, so both branches give a
        // MappingBasedSparqlGenerator.
        return withServiceClause ? generator.includeServiceClause() : generator;
    }
}
