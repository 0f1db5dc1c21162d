/*
 * Checks a mapping definition tree against structural rules and against the column names of a
 * tabular data source. The tree is walked with a visitor, whose report method looks at one node at
 * a time and adds every broken rule to a list. Once the walk ends, validate throws a single
 * exception carrying the whole list. Most checks look only at the node itself. The
 * prefix-transformation check also uses the most recently reported value mapping and mapping
 * definition, so it assumes these are reported before the transformation below them.
 */
package com.zenvatra.rdfmapping.validator;

import com.zenvatra.rdfmapping.definition.AbstractValueMapping;
import com.zenvatra.rdfmapping.definition.MappingDefinition;
import com.zenvatra.rdfmapping.definition.MappingDefinitionNode;
import com.zenvatra.rdfmapping.definition.MappingDefinitionVisitor;
import com.zenvatra.rdfmapping.definition.PropertyMapping;
import com.zenvatra.rdfmapping.definition.SimpleIRIValueMapping;
import com.zenvatra.rdfmapping.definition.SubjectMapping;
import com.zenvatra.rdfmapping.definition.ValueMapping;
import com.zenvatra.rdfmapping.definition.ValueTransformation;
import com.zenvatra.rdfmapping.definition.source.ColumnValueSource;
import com.zenvatra.rdfmapping.definition.source.ConstantValueSource;
import com.zenvatra.rdfmapping.definition.source.ValueSource;
import com.zenvatra.rdfmapping.definition.type.DatatypeLiteralValueType;
import com.zenvatra.rdfmapping.definition.type.LanguageLiteralValueType;
import com.zenvatra.rdfmapping.definition.type.ValueType;
import com.zenvatra.rdfmapping.tabulardata.TabularDataProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MappingDefinitionValidator {

    private TabularDataProvider tabularDataProvider;
    /**
     * The column names are copied into a HashSet once, at construction. Lookups are therefore
     * constant-time, duplicate names collapse into one, and column changes made on the provider
     * later are not seen.
     */
    private Set<String> columns;

    public MappingDefinitionValidator(TabularDataProvider tabularDataProvider) {
        this.tabularDataProvider = tabularDataProvider;
        columns = new HashSet<>(tabularDataProvider.getColumnNames());
    }

    /**
     * Each call uses a fresh Visitor, so violations and context never carry over from an earlier
     * call. If no rule is broken, the method returns normally.
     */
    public void validate(MappingDefinitionNode node) throws MappingDefinitionViolationException {
        Visitor visitor = new Visitor();
        node.visit(visitor);
        if (!visitor.violations.isEmpty()) {
            throw new MappingDefinitionViolationException(visitor.violations);
        }
    }

    /**
     * The visitor holds the collected violations and the context that later nodes are checked
     * against.
     */
    private class Visitor implements MappingDefinitionVisitor {
        List<MappingDefinitionViolation> violations = new ArrayList<>();
        /**
         * This is the most recently reported value mapping. It is never reset, so it keeps
         * pointing at that mapping after the walk has moved past it.
         */
        AbstractValueMapping lastValueMapping = null;
        MappingDefinition lastMappingDefinition = null;

        @Override
        public void report(MappingDefinitionNode node) {
            // The node is checked only under the first instanceof branch it matches, so the order
            // of these branches decides which rules apply to a node that has several of these
            // types.
            if (node instanceof MappingDefinition) {
                List<SubjectMapping> subjectMappings = ((MappingDefinition) node).getSubjectMappings();
                if (subjectMappings == null || subjectMappings.isEmpty()) {
                    violations.add(new MappingDefinitionViolation(node, "At least one subject mapping must be defined"));
                }
                else {
                    // The loop stops at the first null, so any number of null subject mappings
                    // yields only one violation.
                    for (SubjectMapping sm : subjectMappings) {
                        if (sm == null) {
                            violations.add(new MappingDefinitionViolation(node, "Subject mapping may not be null"));
                            break;
                        }
                    }
                }
                String baseIRI = ((MappingDefinition) node).getBaseIRI();
                if (baseIRI == null || baseIRI.isEmpty()) {
                    violations.add(new MappingDefinitionViolation(node, "Base IRI may not be null or empty"));
                }
                else if (!baseIRI.contains(":")) {
                    violations.add(new MappingDefinitionViolation(node, "Base IRI must be an absolute IRI: " + baseIRI));
                }
                // The definition is kept as the prefix context even if it broke rules above.
                lastMappingDefinition = (MappingDefinition) node;
            }
            else if (node instanceof SubjectMapping) {
                if (((SubjectMapping) node).getSubject() == null) {
                    violations.add(new MappingDefinitionViolation(node, "Subject mapping must have a subject"));
                }
                List<SimpleIRIValueMapping> typeMappings = ((SubjectMapping) node).getTypeMappings();
                List<PropertyMapping> propertyMappings = ((SubjectMapping) node).getPropertyMappings();
                // Null entries in the lists are looked for only when at least one of the two lists
                // is non-empty. An empty subject gets only this one violation.
                if ((typeMappings == null || typeMappings.isEmpty()) && (propertyMappings == null || propertyMappings.isEmpty())) {
                    violations.add(new MappingDefinitionViolation(node, "Subject mapping must define at least one type or property"));
                } else {
                    if (typeMappings != null) {
                        for (SimpleIRIValueMapping tm : typeMappings) {
                            if (tm == null) {
                                violations.add(new MappingDefinitionViolation(node, "Subject mapping must define only non-null type mappings"));
                                break;
                            }
                        }
                    }
                    if (propertyMappings != null) {
                        for (PropertyMapping pm : propertyMappings) {
                            if (pm == null) {
                                violations.add(new MappingDefinitionViolation(node, "Subject mapping must define only non-null property mappings"));
                                break;
                            }
                        }
                    }
                }
            }
            else if (node instanceof PropertyMapping) {
                if (((PropertyMapping) node).getProperty() == null) {
                    violations.add(new MappingDefinitionViolation(node, "Property mapping must have a property"));
                }
                List<ValueMapping> values = ((PropertyMapping) node).getValues();
                if (values == null || values.isEmpty()) {
                    violations.add(new MappingDefinitionViolation(node, "Property mapping must define at least one value"));
                } else {
                    for (ValueMapping value : values) {
                        if (value == null) {
                            violations.add(new MappingDefinitionViolation(node, "Property mapping must define only non-null values"));
                            break;
                        }
                    }
                }
            }
            else if (node instanceof AbstractValueMapping) {
                ValueSource valueSource = ((AbstractValueMapping) node).getValueSource();
                if (valueSource == null) {
                    violations.add(new MappingDefinitionViolation(node, "Value mapping must have a value source"));
                }
                // Only ValueMapping nodes must carry a value type. Other AbstractValueMapping
                // kinds are checked for a value source only.
                if (node instanceof ValueMapping && ((ValueMapping) node).getValueType() == null) {
                    violations.add(new MappingDefinitionViolation(node, "Value mapping must have a value type"));
                }
                // The mapping is kept as context for any prefix transformation reported after it,
                // even if it broke rules above.
                lastValueMapping = (AbstractValueMapping) node;
            }
            else if (node instanceof LanguageLiteralValueType) {
                if (((LanguageLiteralValueType) node).getLanguage() == null) {
                    violations.add(new MappingDefinitionViolation(node, "Language literal must have a language"));
                }
            }
            else if (node instanceof DatatypeLiteralValueType) {
                if (((DatatypeLiteralValueType) node).getDatatype() == null) {
                    violations.add(new MappingDefinitionViolation(node, "Datatype literal must have a datatype"));
                }
            }
            else if (node instanceof ColumnValueSource) {
                String columnName = ((ColumnValueSource) node).getColumnName();
                if (columnName == null) {
                    violations.add(new MappingDefinitionViolation(node, "Value source column name must be non-null"));
                }
                else if (!columns.contains(columnName)) {
                    violations.add(new MappingDefinitionViolation(node, "Unknown column used as value source: " + columnName));
                }
            }
            else if (node instanceof ConstantValueSource) {
                if (((ConstantValueSource) node).getConstant() == null) {
                    violations.add(new MappingDefinitionViolation(node, "Value source constant must be non-null"));
                }
            }
            else if (node instanceof ValueTransformation) {
                String trLang = ((ValueTransformation) node).getLanguage();
                if (trLang == null) {
                    violations.add(new MappingDefinitionViolation(node, "Value transformation language must be non-null"));
                }
                String trExpr = ((ValueTransformation) node).getExpression();
                // A raw transformation may omit its expression. Any other language, including a
                // null one, needs an expression.
                if (trExpr == null && !"raw".equals(trLang)) {
                    violations.add(new MappingDefinitionViolation(node, "Value transformation expression must be non-null"));
                }
                if ("prefix".equals(trLang)) {
                    // Only the text before the first colon counts as the prefix: "ex:Person" gives
                    // "ex", "ex" stays "ex", and a null expression stays null.
                    int colonIndex = trExpr == null ? -1 : trExpr.indexOf(':');
                    if (colonIndex >= 0) {
                        trExpr = trExpr.substring(0, colonIndex);
                    }
                    // Without a preceding value mapping, the IRI check is skipped, as it is for a
                    // ValueMapping without a value type, which is reported already. An IRI-typed
                    // mapping is either a SimpleIRIValueMapping or a ValueMapping with type IRI.
                    if (lastValueMapping != null && !(lastValueMapping instanceof SimpleIRIValueMapping)
                        && !(lastValueMapping instanceof ValueMapping && (((ValueMapping) lastValueMapping).getValueType() == null
                            || ((ValueMapping) lastValueMapping).getValueType().getType() == ValueType.Type.IRI))) {
                        violations.add(new MappingDefinitionViolation(node, "Prefix transformation may be applied only to IRIs"));
                    }
                    else if (trExpr != null && lastMappingDefinition != null && lastMappingDefinition.getNamespace(trExpr) == null) {
                        violations.add(new MappingDefinitionViolation(node, "Prefix transformation uses unknown prefix: " + trExpr));
                    }
                }
                else if (trLang != null
                    && !"grel".equals(trLang)
                    && !"raw".equals(trLang)) {
                    violations.add(new MappingDefinitionViolation(node, "Unknown transformation language: " + trLang));
                }
            }
        }
    }
}
