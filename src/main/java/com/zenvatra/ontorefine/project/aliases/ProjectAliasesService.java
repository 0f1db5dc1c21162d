package com.zenvatra.ontorefine.project.aliases;

import com.google.refine.ProjectManager;

import java.util.Optional;

/**
 * Resolves the values that name an OpenRefine project ("ontorefine:&lt;id&gt;") to the project's
 * identity.
 */
public class ProjectAliasesService {
    private static final String REFINE_PREFIX = "ontorefine:";

    /**
     * @return the identity of the project, or empty when the value names no project of the workspace
     */
    public Optional<ProjectIdentity> resolve(String value) {
        // ProjectManager.singleton is null until a workspace is opened, so calling this earlier
        // gives empty rather than an error.
        if (value == null || !value.startsWith(REFINE_PREFIX) || ProjectManager.singleton == null) {
            return Optional.empty();
        }
        try {
            // Text that is not a number, such as "ontorefine:test", or a number beyond long range
            // gives empty rather than an exception.
            long id = Long.parseLong(value.substring(REFINE_PREFIX.length()));
            return ProjectManager.singleton.getProject(id) == null ? Optional.empty() : Optional.of(new ProjectIdentity(id));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    /**
     * The identity of a project.
     */
    public static class ProjectIdentity {
        private final long identifier;

        ProjectIdentity(long identifier) {
            this.identifier = identifier;
        }

        /**
         * @return the OpenRefine project id
         */
        public long getIdentifier() {
            return identifier;
        }
    }
}
