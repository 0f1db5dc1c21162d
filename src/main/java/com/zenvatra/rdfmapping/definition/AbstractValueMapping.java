package com.zenvatra.rdfmapping.definition;

import com.zenvatra.rdfmapping.definition.source.ValueSource;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A value built from a value source, optionally through a transformation.
 */
public abstract class AbstractValueMapping implements MappingDefinitionNode {
    /**
     * Either field may be null, and visit skips a null one.
     */
    private ValueSource valueSource;
    private ValueTransformation transformation;
    /**
     * The values (or errors) that a preview gave for this mapping; null when no preview was made.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<Object> preview;

    public ValueSource getValueSource() {
        return valueSource;
    }

    public void setValueSource(ValueSource valueSource) {
        this.valueSource = valueSource;
    }

    public ValueTransformation getTransformation() {
        return transformation;
    }

    public void setTransformation(ValueTransformation transformation) {
        this.transformation = transformation;
    }

    /**
     * Not copied: the caller gets the stored list itself, and setPreview keeps the list it is
     * given.
     */
    public List<Object> getPreview() {
        return preview;
    }

    public void setPreview(List<Object> preview) {
        this.preview = preview;
    }

    @Override
    public void visit(MappingDefinitionVisitor visitor) {
        // Reports this mapping, then its source, then its transformation. Subclasses visit their
        // own children after calling this.
        visitor.report(this);
        MappingDefinitionNode.visit(valueSource, visitor);
        MappingDefinitionNode.visit(transformation, visitor);
    }
}
