package com.zenvatra.rdfmapping.validator;

import com.zenvatra.rdfmapping.definition.MappingDefinitionNode;

/**
 * One problem found in a mapping definition, and the node where it was found.
 */
public class MappingDefinitionViolation {
    private final MappingDefinitionNode node;
    private final String message;

    /**
     * Node and message are stored as given; neither is checked for null.
     */
    public MappingDefinitionViolation(MappingDefinitionNode node, String message) {
        this.node = node;
        this.message = message;
    }

    public MappingDefinitionNode getNode() {
        return node;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only the message; the node does not appear in the text.
     */
    @Override
    public String toString() {
        return message;
    }
}
