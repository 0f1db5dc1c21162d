package com.zenvatra.rdfmapping.tabulardata.openrefine;

import com.google.refine.model.OverlayModel;
import com.google.refine.model.Project;
import com.zenvatra.rdfmapping.definition.MappingDefinition;

/**
 * The mapping definition stored on an OpenRefine project, as the overlay model "mappingDefinition".
 */
public class MappingDefinitionOverlayModel implements OverlayModel {
    /** The name of the overlay model. */
    public static final String NAME = "mappingDefinition";

    /**
     * Null until set. Jackson exposes it through the getter as the field "mappingDefinition",
     * which MappingBasedSparqlGenerator reads by that name.
     */
    private MappingDefinition mappingDefinition;

    public MappingDefinition getMappingDefinition() {
        return mappingDefinition;
    }

    public void setMappingDefinition(MappingDefinition mappingDefinition) {
        this.mappingDefinition = mappingDefinition;
    }

    /**
     * The save and dispose hooks do nothing; this model holds only the definition.
     */
    @Override
    public void onBeforeSave(Project project) {
    }

    @Override
    public void onAfterSave(Project project) {
    }

    @Override
    public void dispose(Project project) {
    }
}
