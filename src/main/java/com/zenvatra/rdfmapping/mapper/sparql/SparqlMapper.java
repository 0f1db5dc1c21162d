package com.zenvatra.rdfmapping.mapper.sparql;

import com.zenvatra.ontorefine.project.aliases.ProjectAliasesService;
import com.zenvatra.rdfmapping.configurations.RdfMappingConfigurations;
import com.zenvatra.rdfmapping.definition.AbstractValueMapping;
import com.zenvatra.rdfmapping.definition.MappingDefinition;
import com.zenvatra.rdfmapping.definition.PropertyMapping;
import com.zenvatra.rdfmapping.definition.SimpleIRIValueMapping;
import com.zenvatra.rdfmapping.definition.SubjectMapping;
import com.zenvatra.rdfmapping.definition.ValueMapping;
import com.zenvatra.rdfmapping.definition.ValueTransformation;
import com.zenvatra.rdfmapping.definition.source.ConstantValueSource;
import com.zenvatra.rdfmapping.definition.source.ValueSource;
import com.zenvatra.rdfmapping.definition.type.ValueType;
import com.zenvatra.rdfmapping.mapper.ValueMappingUtil;
import com.zenvatra.rdfmapping.mapper.VariableManager;
import com.zenvatra.rdfmapping.sparql.function.AbstractMapperFunction;
import com.zenvatra.rdfmapping.tabulardata.TabularDataProvider;
import com.zenvatra.rdfmapping.util.IRIUtil;
import com.zenvatra.rdfmapping.validator.MappingDefinitionValidator;
import com.zenvatra.rdfmapping.validator.MappingDefinitionViolationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.common.net.ParsedIRI;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;

/**
 * Writes a mapping definition as one SPARQL CONSTRUCT query over the rows of tabular data, which
 * gives the same triples as the RDF mapper.
 */
public class SparqlMapper {
    private final MappingDefinition mappingDefinition;
    private final TabularDataProvider tabularDataProvider;
    private final RdfMappingConfigurations configurations;
    private final ProjectAliasesService aliasesService;
    private final ValueFactory valueFactory = SimpleValueFactory.getInstance();
    /**
     * Package-visible so bindings use the same column names that the comment lines of the query
     * print.
     */
    final VariableManager variableManager;
    private boolean comments = true;

    public SparqlMapper(MappingDefinition mappingDefinition, TabularDataProvider tabularDataProvider) {
        this(mappingDefinition, tabularDataProvider, null, null);
    }

    /**
     * @param configurations the prefix of the SERVICE IRI
     * @param aliasesService the project identity named in the SERVICE IRI
     */
    public SparqlMapper(MappingDefinition mappingDefinition, TabularDataProvider tabularDataProvider,
            RdfMappingConfigurations configurations, ProjectAliasesService aliasesService) {
        this.mappingDefinition = mappingDefinition;
        this.tabularDataProvider = tabularDataProvider;
        this.configurations = configurations;
        this.aliasesService = aliasesService;
        // Every column is named here, before any query is built, so names don't depend on the
        // order of the mappings.
        this.variableManager = new VariableManager(tabularDataProvider);
    }

    /**
     * Leaves out the comment lines that name the column variables.
     */
    public SparqlMapper excludeComments() {
        comments = false;
        return this;
    }

    /**
     * @param indentation the number of spaces per level of nesting
     * @param withService whether the WHERE clause is put inside a SERVICE for the tabular data
     * @return the CONSTRUCT query
     */
    public String toSparql(int indentation, boolean withService) throws MappingDefinitionViolationException {
        new MappingDefinitionValidator(tabularDataProvider).validate(mappingDefinition);
        String indent = StringUtils.repeat(' ', indentation);
        StringBuilder template = new StringBuilder();
        List<SparqlMapperBinding> bindings = new ArrayList<>();
        // The GREL bindings come last: an array result gives several solutions of a row, which
        // must share the values bound before them, such as a new blank node.
        List<SparqlMapperBinding> grelBindings = new ArrayList<>();
        List<SubjectMapping> subjectMappings = mappingDefinition.getSubjectMappings();
        for (int s = 0; s < subjectMappings.size(); s++) {
            SubjectMapping sm = subjectMappings.get(s);
            // Variables are named by position, e.g. s_0_p_1_v_2 is value 2 of property 1 of
            // subject 0; column variables start with c_, so they never clash.
            String subject = "s_" + s;
            binding(bindings, grelBindings, subject, sm.getSubject());
            List<SimpleIRIValueMapping> typeMappings = listOrEmpty(sm.getTypeMappings());
            for (int t = 0; t < typeMappings.size(); t++) {
                String type = subject + "_t_" + t;
                binding(bindings, grelBindings, type, typeMappings.get(t));
                // Each type or value mapping adds one triple pattern, joined to its bindings by
                // the shared variable names.
                template.append(indent).append("?").append(subject).append(" a ?").append(type).append(" .\n");
            }
            List<PropertyMapping> propertyMappings = listOrEmpty(sm.getPropertyMappings());
            for (int p = 0; p < propertyMappings.size(); p++) {
                String property = subject + "_p_" + p;
                binding(bindings, grelBindings, property, propertyMappings.get(p).getProperty());
                List<ValueMapping> values = propertyMappings.get(p).getValues();
                for (int v = 0; v < values.size(); v++) {
                    String value = property + "_v_" + v;
                    binding(bindings, grelBindings, value, values.get(v));
                    template.append(indent).append("?").append(subject).append(" ?").append(property)
                            .append(" ?").append(value).append(" .\n");
                }
            }
        }

        // Within each group, bindings keep the order of the mappings.
        bindings.addAll(grelBindings);
        StringBuilder sb = new StringBuilder();
        // IRI() in the bindings resolves relative IRIs against this BASE, matching the base IRI
        // resolution of createIri.
        sb.append("BASE <").append(mappingDefinition.getBaseIRI()).append(">\n");
        // Always declared, since any binding may call mapper: functions.
        sb.append("PREFIX mapper: <").append(AbstractMapperFunction.NAMESPACE).append(">\n");
        if (mappingDefinition.getNamespaces() != null) {
            for (Map.Entry<String, String> ns : mappingDefinition.getNamespaces().entrySet()) {
                // The same prefixes serve the prefixed names that the "prefix" transformation
                // builds.
                sb.append("PREFIX ").append(ns.getKey()).append(": <").append(ns.getValue()).append(">\n");
            }
        }
        sb.append("CONSTRUCT {\n").append(template).append("} WHERE {\n");
        int level = 1;
        if (withService) {
            sb.append(indent).append("SERVICE <").append(getServiceIri()).append("> {\n");
            // Inside SERVICE the bindings sit one level deeper, e.g. indentation 2 gives 4 spaces.
            level = 2;
        }
        String bodyIndent = StringUtils.repeat(indent, level);
        if (comments) {
            for (String column : tabularDataProvider.getColumnNames()) {
                sb.append(bodyIndent).append("# Column \"").append(column).append("\": ?")
                        .append(variableManager.getColumnVariable(column)).append("\n");
            }
            // These two names are fixed and match the variables the row index and record id
            // bindings read.
            sb.append(bodyIndent).append("# Row index: ?row_index\n");
            sb.append(bodyIndent).append("# Record id: ?record_id\n");
        }
        for (SparqlMapperBinding binding : bindings) {
            sb.append(binding.getSparqlString(indentation * level));
        }
        if (withService) {
            sb.append(indent).append("}\n");
        }
        return sb.append("}\n").toString();
    }

    private String getServiceIri() {
        if (configurations == null) {
            // Without configurations the id is used as it is and no alias lookup takes place.
            return "rdf-mapper:" + tabularDataProvider.getId();
        }
        // With configurations, the aliases service must be given and must know the project, or an
        // exception is thrown.
        String identifier = aliasesService.resolve(tabularDataProvider.getId())
                .map(identity -> String.valueOf(identity.getIdentifier()))
                .orElseThrow(() -> new IllegalArgumentException("Unknown project: " + tabularDataProvider.getId()));
        return configurations.getServiceIriPrefix() + "ontorefine:" + identifier;
    }

    private void binding(List<SparqlMapperBinding> bindings, List<SparqlMapperBinding> grelBindings,
            String varName, AbstractValueMapping vm) {
        // Placed by whether its own mapping is GREL; nested language and datatype mappings go with
        // their parent's binding.
        SparqlMapperBinding binding = new SparqlMapperBinding(varName, this);
        binding.addBinding(vm);
        (isGREL(vm) ? grelBindings : bindings).add(binding);
    }

    private static <T> List<T> listOrEmpty(List<T> list) {
        // A new list stands in for null, so the loops need no null check.
        return list == null ? new ArrayList<>() : list;
    }

    boolean isGREL(AbstractValueMapping vm) {
        return ValueMappingUtil.isGrel(vm.getTransformation());
    }

    /**
     * @return whether the value mapping gives a constant that is already its final RDF value,
     * which is a constant that no GREL expression transforms
     */
    boolean isTrueConstant(AbstractValueMapping vm) {
        // A constant that GREL transforms is only the expression's input, so it is not final.
        return vm.getValueSource().getSource() == ValueSource.Source.CONSTANT && !isGREL(vm);
    }

    Value createConstantAsLiteral(AbstractValueMapping vm) {
        // A plain literal of the constant text, used as the input of a GREL expression.
        return valueFactory.createLiteral(((ConstantValueSource) vm.getValueSource()).getConstant());
    }

    /**
     * @return the final value of a true constant: an IRI for IRI mappings, as the RDF mapper
     * builds it, and a plain literal for the others, which the caller still wraps
     */
    Value createConstant(AbstractValueMapping vm) {
        String constant = ((ConstantValueSource) vm.getValueSource()).getConstant();
        if (vm instanceof SimpleIRIValueMapping || vm instanceof ValueMapping
                && ((ValueMapping) vm).getValueType().getType() == ValueType.Type.IRI) {
            // grelResult is false because no GREL ran, so a constant is encoded and resolved
            // unless raw or prefix applies.
            return createIri(mappingDefinition, constant, vm.getTransformation(), false);
        }
        // Constants of blank node, language and datatype mappings also end here as plain literals.
        return valueFactory.createLiteral(constant);
    }

    ValueFactory getValueFactory() {
        return valueFactory;
    }

    /**
     * Builds an IRI from a value: "raw" resolves the value against the base IRI; "prefix" appends
     * the encoded value to the prefix's namespace and the expression's local part, as a
     * {@link PrefixedIRI}; otherwise the encoded value is resolved against the base IRI, except a
     * GREL result that already looks like a full IRI.
     */
    public static Value createIri(MappingDefinition md, String value, ValueTransformation vt, boolean grelResult) {
        ValueFactory vf = SimpleValueFactory.getInstance();
        if (vt != null && "raw".equals(vt.getLanguage())) {
            // The value is not encoded, so it must already be valid IRI text.
            return vf.createIRI(ParsedIRI.create(md.getBaseIRI()).resolve(value));
        } else if (vt != null && "prefix".equals(vt.getLanguage())) {
            String expression = vt.getExpression();
            int colon = expression.indexOf(':');
            // No colon means the whole expression is the prefix and the local part is empty.
            String prefix = colon < 0 ? expression : expression.substring(0, colon);
            // E.g. expression "ex:item/" gives prefix "ex" and local name "item/" followed by the
            // encoded value.
            String localName = (colon < 0 ? "" : expression.substring(colon + 1)) + IRIUtil.encodeIri(value);
            return new PrefixedIRI(prefix, md.getNamespace(prefix), localName);
        } else if (grelResult && IRIUtil.looksLikeFullIri(value)) {
            // A full IRI from GREL is used unchanged rather than encoded and resolved.
            return vf.createIRI(value);
        }
        // The default: the encoded value resolved against the base IRI.
        return vf.createIRI(ParsedIRI.create(md.getBaseIRI()).resolve(IRIUtil.encodeIri(value)));
    }
}
