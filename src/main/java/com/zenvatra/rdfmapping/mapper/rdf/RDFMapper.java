/*
 * Turns a validated mapping definition either into RDF statements or into previews. convert()
 * walks the rows and then the subject mappings, sending each subject, property and object
 * combination to the handler, while convert(long) stores what each value mapping gives on the
 * first rows. Both use evaluate, which takes the value kind from the mapping class or from its
 * value type.
 */
package com.zenvatra.rdfmapping.mapper.rdf;

import com.zenvatra.rdfmapping.definition.AbstractValueMapping;
import com.zenvatra.rdfmapping.definition.MappingDefinition;
import com.zenvatra.rdfmapping.definition.PropertyMapping;
import com.zenvatra.rdfmapping.definition.SimpleIRIValueMapping;
import com.zenvatra.rdfmapping.definition.SimpleLiteralValueMapping;
import com.zenvatra.rdfmapping.definition.SubjectMapping;
import com.zenvatra.rdfmapping.definition.ValueMapping;
import com.zenvatra.rdfmapping.definition.type.DatatypeLiteralValueType;
import com.zenvatra.rdfmapping.definition.type.LanguageLiteralValueType;
import com.zenvatra.rdfmapping.definition.type.ValueType;
import com.zenvatra.rdfmapping.mapper.EvaluationException;
import com.zenvatra.rdfmapping.mapper.ValueMappingUtil;
import com.zenvatra.rdfmapping.mapper.sparql.SparqlMapper;
import com.zenvatra.rdfmapping.tabulardata.TabularDataProvider;
import com.zenvatra.rdfmapping.tabulardata.TabularDataRow;
import com.zenvatra.rdfmapping.util.ValueUtil;
import com.zenvatra.rdfmapping.validator.MappingDefinitionValidator;
import com.zenvatra.rdfmapping.validator.MappingDefinitionViolationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.rio.RDFHandler;

/**
 * Converts tabular data to RDF through a mapping definition, row by row, with the same value rules
 * as the SPARQL query of {@link SparqlMapper}. A value that can't be evaluated on a row gives no
 * triple for that row.
 */
public class RDFMapper {
    private final MappingDefinition mappingDefinition;
    private final TabularDataProvider tabularDataProvider;
    private final RDFHandler rdfHandler;
    private final ValueFactory valueFactory = SimpleValueFactory.getInstance();
    /**
     * Shared by all rows and mappings of this mapper, so the raw string "a" on row 1 and on row 5
     * gives the same blank node; nothing here ever clears it.
     */
    private final Map<String, BNode> bnodesByValue = new HashMap<>();

    public RDFMapper(MappingDefinition mappingDefinition, TabularDataProvider tabularDataProvider, RDFHandler rdfHandler) {
        this.mappingDefinition = mappingDefinition;
        this.tabularDataProvider = tabularDataProvider;
        this.rdfHandler = rdfHandler;
    }

    /**
     * Without a handler only the preview convert(long) can run, because convert() calls the
     * handler.
     */
    public RDFMapper(MappingDefinition mappingDefinition, TabularDataProvider tabularDataProvider) {
        this(mappingDefinition, tabularDataProvider, null);
    }

    /**
     * Writes the triples of every row to the RDF handler.
     */
    public void convert() throws MappingDefinitionViolationException {
        // Validation runs before startRDF, so a definition the validator rejects stops the run
        // before anything is written.
        new MappingDefinitionValidator(tabularDataProvider).validate(mappingDefinition);
        rdfHandler.startRDF();
        if (mappingDefinition.getNamespaces() != null) {
            mappingDefinition.getNamespaces().forEach(rdfHandler::handleNamespace);
        }
        // Statements come out row by row, and within a row in the order of the subject mappings.
        for (TabularDataRow row : tabularDataProvider.getRows()) {
            for (SubjectMapping sm : mappingDefinition.getSubjectMappings()) {
                // Evaluated once per row and subject mapping and then reused below, so a unique
                // blank node subject is one node for all triples of that row.
                List<Value> subjects = values(sm.getSubject(), row);
                if (sm.getTypeMappings() != null) {
                    for (SimpleIRIValueMapping tm : sm.getTypeMappings()) {
                        // Two subject values and a type mapping that gives three IRIs make six
                        // rdf:type statements.
                        handle(subjects, Collections.singletonList(RDF.TYPE), values(tm, row));
                    }
                }
                if (sm.getPropertyMappings() != null) {
                    for (PropertyMapping pm : sm.getPropertyMappings()) {
                        // A failing property evaluation yields no values, which drops only this
                        // property's triples on this row.
                        List<Value> properties = values(pm.getProperty(), row);
                        for (ValueMapping vm : pm.getValues()) {
                            handle(subjects, properties, values(vm, row));
                        }
                    }
                }
            }
        }
        rdfHandler.endRDF();
    }

    /**
     * Evaluates every value mapping of the definition over the first rows and puts, per row, what
     * it gave in the mapping's preview: a serialized value, a list of them, null for no value, or
     * the error of the row.
     *
     * @param limit the number of rows to preview
     */
    public void convert(long limit) throws MappingDefinitionViolationException {
        new MappingDefinitionValidator(tabularDataProvider).validate(mappingDefinition);
        List<AbstractValueMapping> valueMappings = new ArrayList<>();
        // Collects every value mapping, nested ones included, with parents before children, and
        // resets each preview so repeated calls don't add to old results.
        mappingDefinition.visit(node -> {
            if (node instanceof AbstractValueMapping) {
                valueMappings.add((AbstractValueMapping) node);
                ((AbstractValueMapping) node).setPreview(new ArrayList<>());
            }
        });
        long count = 0;
        for (TabularDataRow row : tabularDataProvider.getRows()) {
            // With limit 2, rows 0 and 1 are evaluated and the third row breaks the loop; a limit
            // of zero leaves every preview empty.
            if (count++ >= limit) {
                break;
            }
            for (AbstractValueMapping vm : valueMappings) {
                try {
                    List<Object> serialized = new ArrayList<>();
                    // Calls evaluate rather than values, so that an error reaches the catch and is
                    // recorded instead of looking like no value.
                    for (Value value : evaluate(vm, row)) {
                        serialized.add(ValueUtil.serializeValue(value));
                    }
                    // One entry per row keeps the preview index equal to the row index: no value
                    // gives null, one gives the value itself, and two or more give a list.
                    vm.getPreview().add(serialized.isEmpty() ? null : serialized.size() == 1 ? serialized.get(0) : serialized);
                } catch (EvaluationException e) {
                    vm.getPreview().add(Collections.singletonMap("error", e.getMessage()));
                }
            }
        }
    }

    /**
     * Writes every subject, property and object combination, skipping any with a non-resource
     * subject or a non-IRI property; 2 subjects, 1 property and 3 objects give 6 statements.
     */
    private void handle(List<Value> subjects, List<Value> properties, List<Value> objects) {
        for (Value s : subjects) {
            for (Value p : properties) {
                for (Value o : objects) {
                    if (s instanceof Resource && p instanceof IRI) {
                        rdfHandler.handleStatement(valueFactory.createStatement((Resource) s, (IRI) p, o));
                    }
                }
            }
        }
    }

    /**
     * Turns an evaluation error into no values, so one failing mapping removes only the triples
     * that need it on this row.
     */
    private List<Value> values(AbstractValueMapping vm, TabularDataRow row) {
        try {
            return evaluate(vm, row);
        } catch (EvaluationException e) {
            return Collections.emptyList();
        }
    }

    /**
     * @return the values that the mapping gives on the row: one per raw value, or one new blank
     * node for a unique blank node
     */
    private List<Value> evaluate(AbstractValueMapping vm, TabularDataRow row) throws EvaluationException {
        // The simple mapping classes fix the type; only a ValueMapping reads its value type.
        ValueType.Type type = vm instanceof SimpleIRIValueMapping ? ValueType.Type.IRI
                : vm instanceof SimpleLiteralValueMapping ? ValueType.Type.LITERAL
                : ((ValueMapping) vm).getValueType().getType();
        List<Value> values = new ArrayList<>();
        // For a unique blank node the source and transformation are not evaluated, and each call
        // makes exactly one new node.
        if (type == ValueType.Type.UNIQUE_BNODE) {
            values.add(valueFactory.createBNode());
            return values;
        }
        // convertRawMulti applies only GREL, so the transformation and this flag also go to
        // SparqlMapper.createIri for IRI values.
        boolean grel = ValueMappingUtil.isGrel(vm.getTransformation());
        // One value per raw string; an empty raw result gives an empty list.
        for (String raw : ValueMappingUtil.convertRawMulti(row, vm.getValueSource(), vm.getTransformation())) {
            switch (type) {
                case IRI:
                    values.add(SparqlMapper.createIri(mappingDefinition, raw, vm.getTransformation(), grel));
                    break;
                case BNODE_BY_VALUE:
                    values.add(bnodesByValue.computeIfAbsent(raw, v -> valueFactory.createBNode()));
                    break;
                case LITERAL:
                    values.add(valueFactory.createLiteral(raw));
                    break;
                case LANGUAGE_LITERAL:
                    // The nested mapping is evaluated per raw value through evaluate, so its error
                    // fails the whole mapping on this row.
                    for (Value language : evaluate(((LanguageLiteralValueType) ((ValueMapping) vm).getValueType()).getLanguage(), row)) {
                        values.add(valueFactory.createLiteral(raw, language.stringValue()));
                    }
                    break;
                case DATATYPE_LITERAL:
                    for (Value datatype : evaluate(((DatatypeLiteralValueType) ((ValueMapping) vm).getValueType()).getDatatype(), row)) {
                        values.add(valueFactory.createLiteral(raw, (IRI) datatype));
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown value type: " + type);
            }
        }
        return values;
    }
}
