package com.zenvatra.rdfmapping.definition;

/**
 * Receives every node of a mapping definition, in the order of {@link MappingDefinitionNode#visit}.
 */
public interface MappingDefinitionVisitor {

    /**
     * Called once for each visited node. Null children are never passed.
     */
    void report(MappingDefinitionNode node);
}
