/*
 * Gathers every violation found in a mapping definition into one checked exception. Its message
 * puts a fixed prefix before each violation's message, joined with "; ", and the list itself stays
 * available to callers.
 */
package com.zenvatra.rdfmapping.validator;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Every violation found in a mapping definition; the message names them all.
 */
public class MappingDefinitionViolationException extends Exception {
    private final List<MappingDefinitionViolation> violations;

    public MappingDefinitionViolationException(List<MappingDefinitionViolation> violations) {
        super("Invalid mapping definition: " + violations.stream()
                .map(MappingDefinitionViolation::getMessage).collect(Collectors.joining("; ")));
        this.violations = violations;
    }

    public List<MappingDefinitionViolation> getViolations() {
        return violations;
    }
}
