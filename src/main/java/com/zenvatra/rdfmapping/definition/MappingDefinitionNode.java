package com.zenvatra.rdfmapping.definition;

/**
 * A node of a mapping definition. Visiting a node reports the node itself first and then its
 * non-null children in order, so a visitor always sees a parent before its children.
 */
public interface MappingDefinitionNode {

    void visit(MappingDefinitionVisitor visitor);

    /**
     * Visits a child node, unless it is null.
     */
    static void visit(MappingDefinitionNode node, MappingDefinitionVisitor visitor) {
        if (node != null) {
            node.visit(visitor);
        }
    }

    /**
     * Visits each non-null node of a list, unless the list itself is null.
     */
    static void visitAll(Iterable<? extends MappingDefinitionNode> nodes, MappingDefinitionVisitor visitor) {
        if (nodes != null) {
            // Null entries inside the list are skipped as well, so [a, null, b] visits only a and
            // b.
            for (MappingDefinitionNode node : nodes) {
                visit(node, visitor);
            }
        }
    }
}
