package com.zenvatra.rdfmapping.mapper.sparql;

import com.zenvatra.rdfmapping.definition.AbstractValueMapping;
import com.zenvatra.rdfmapping.definition.SimpleIRIValueMapping;
import com.zenvatra.rdfmapping.definition.SimpleLiteralValueMapping;
import com.zenvatra.rdfmapping.definition.ValueMapping;
import com.zenvatra.rdfmapping.definition.ValueTransformation;
import com.zenvatra.rdfmapping.definition.source.ColumnValueSource;
import com.zenvatra.rdfmapping.definition.source.ValueSource;
import com.zenvatra.rdfmapping.definition.type.DatatypeLiteralValueType;
import com.zenvatra.rdfmapping.definition.type.LanguageLiteralValueType;
import com.zenvatra.rdfmapping.definition.type.ValueType;
import com.zenvatra.rdfmapping.util.IRIUtil;
import com.zenvatra.rdfmapping.util.ValueUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/** Representation of a sequence of BIND statements that bind a value to a variable/column.
 */
class SparqlMapperBinding {

    /**
     * Owner of the GREL checks, constant creation, the value factory and the column variable names
     * this class relies on.
     */
    private SparqlMapper sparqlMapper;

    private String varName;

    /**
     * Each entry is one finished SPARQL line in insertion order; getSparqlString emits them
     * unchanged, so their order is the order of evaluation.
     */
    private List<String> bindings = new ArrayList<>();

    SparqlMapperBinding(String varName, SparqlMapper sparqlMapper) {
        this.varName = varName;
        this.sparqlMapper = sparqlMapper;
    }

    /** Adds a binding, represented by a value mapping (iri mapping, literal mapping or value mapping).
     * For GREL value mappings, it adds 2 bindings, one that evaluates the GREL transformation into
     * the variable suffixed with "_grel", and one that binds the final value to the variable itself.
     * For non-GREL transformations, it adds a single binding to the variable itself.
     *
     * @param binding the value mapping for the variable
     */
    void addBinding(AbstractValueMapping binding) {
        if (sparqlMapper.isGREL(binding)) {
            // The first entry is a magic property pattern, "(value "expr") mapper:grel ?x_grel .",
            // so it is emitted as a triple pattern rather than a BIND; it must come before the
            // BIND that reads ?x_grel.
            bindings.add(sparqlString(binding, true, true) + " ?" + varName + "_grel .");
            // With multiGrel set and expandGrel clear, the GREL step is replaced by ?x_grel, so
            // this BIND only applies the IRI, literal or type wrapping to the result bound above.
            bindings.add("BIND(" + sparqlString(binding, true, false) + " as ?" + varName + ")");
        } else {
            bindings.add("BIND(" + sparqlString(binding) + " as ?" + varName + ")");
        }
    }

    /** Creates the SPARQL expression used for the binding expression of a value mapping.
     *
     * @param vm the value mapping
     * @return the string representation of the value mapping's binding expression
     */
    private String sparqlString(AbstractValueMapping vm) {
        return sparqlString(vm, false, false);
    }

    /** Creates the SPARQL expression used for the binding expression of a value mapping.
     *
     * @param vm        the value mapping
     * @param multiGrel when processing GREL, use the magic property form of the GREL call,
     *                  or refer to the "_grel" variable when not expanding
     * @param expandGrel when processing GREL, return the GREL call itself, without referring to the "_grel" variable
     * @return the string representation of the value mapping's binding expression
     */
    private String sparqlString(AbstractValueMapping vm, boolean multiGrel, boolean expandGrel) {

        ValueSource vs = vm.getValueSource();
        boolean isConstant = false;

        String value;

        // Turns the value source into a base expression: a column variable, a serialized constant,
        // or the fixed row_index or record_id variables.
        switch (vs.getSource()) {

            case COLUMN:
                String column = ((ColumnValueSource) vs).getColumnName();
                value = var(sparqlMapper.variableManager.getColumnVariable(column));
                break;

            case CONSTANT:
                // Only a true constant is already a final RDF value; any other constant is
                // serialized as a literal and still gets wrapped by iri, str and the rest below.
                if (!sparqlMapper.isTrueConstant(vm)) {
                    value = ValueUtil.serializeValue(sparqlMapper.createConstantAsLiteral(vm));
                } else {
                    // A true constant skips the IRI and STR wrapping below, but the bnode,
                    // language and datatype cases still wrap it.
                    isConstant = true;
                    value = ValueUtil.serializeValue(sparqlMapper.createConstant(vm));
                }
                break;

            case ROW_INDEX:
                value = var("row_index");
                break;

            case RECORD_ID:
                value = var("record_id");
                break;

            default: throw new IllegalArgumentException("Unknown value source: " + vs.getSource());

        }

        if (sparqlMapper.isGREL(vm)) {
            // With expandGrel set, the GREL call itself is returned with no type wrapping, because
            // the caller puts it into the magic property pattern.
            if (multiGrel && !expandGrel) {
                value = "?" + varName + "_grel";
            } else {
                value = grel(value, vm.getTransformation(), multiGrel);
                if (expandGrel) return value;
            }
        }

        // SimpleIRIValueMapping
        if (vm instanceof SimpleIRIValueMapping) {
            // For example a column "id" with no transformation becomes
            // IRI(mapper:encode_iri(?id_var)), where ?id_var is the name the variable manager
            // gives that column.
            if (!isConstant) value = iri(value, vm.getTransformation());

            // SimpleLiteralValueMapping
        } else if (vm instanceof SimpleLiteralValueMapping) {
            if (!isConstant) value = str(value);

            // Generic ValueMapping
        } else if (vm instanceof ValueMapping) {
            ValueType vt = ((ValueMapping) vm).getValueType();
            switch (vt.getType()) {
                case IRI:
                    if (!isConstant) value = iri(value, vm.getTransformation());
                    break;
                case UNIQUE_BNODE:
                    // Gives a new blank node for each evaluation, so the source value is ignored.
                    value = "bnode()";
                    break;
                case BNODE_BY_VALUE:
                    value = bnode(value);
                    break;
                case LITERAL:
                    if (!isConstant) value = str(value);
                    break;
                case LANGUAGE_LITERAL:
                    // The language and datatype are value mappings of their own, built by a
                    // recursive call that uses the plain (non multi-GREL) form.
                    // STR makes a simple literal of a typed one, such as ?row_index.
                    value = strlang(str(value), sparqlString(((LanguageLiteralValueType) vt).getLanguage()));
                    break;
                case DATATYPE_LITERAL:
                    value = strdt(str(value), sparqlString(((DatatypeLiteralValueType) vt).getDatatype()));
                    break;
                default: throw new IllegalArgumentException("Unknown source type: " + vt.getType());
            }
        } else {
            throw new IllegalArgumentException("Unknown value mapping: " + vm);
        }

        return value;

    }

    /** Resolves the IRI for a string literal expression, according to a provided value transformation.
     *
     * @param s the string literal expression
     * @param vt the transformation
     * @return the expression for the final IRI value
     */
    private String iri(String s, ValueTransformation vt) {
        // A null transformation, or a language other than raw or prefix, falls through to encoding
        // without a prefix.
        if (vt != null && "raw".equals(vt.getLanguage())) {
            return "IRI(" + s + ")";
        } else if (vt != null && "prefix".equals(vt.getLanguage())) {
            String expression = vt.getExpression();
            // Process prefix expression
            String prefix, lname;
            // For example "ex:item/" gives prefix "ex:" and the local name "item/" escaped for
            // SPARQL; "ex" gives "ex:" with an empty local name.
            int colon = expression.indexOf(':');
            if (colon < 0) {
                // No colon, always add it
                lname = "";
                prefix = expression + ":";
            } else {
                lname = IRIUtil.escapeLocalNameForSPARQL(expression.substring(colon + 1));
                // The prefix keeps the colon, so prefix + lname forms a prefixed name.
                prefix = expression.substring(0, colon + 1);
            }
            return "IRI(mapper:encode_iri(" + prefix + lname + ", " + s + "))";
        } else {
            return "IRI(mapper:encode_iri(" + s + "))";
        }
    }
    
    private String bnode(String s) {
        return "mapper:bnode(" + s + ")";
    }
    
    /** Forces a string literal expression (the expression will evaluate to a string literal).
     *
     * @param s the expression
     * @return the new expression
     */
    private String str(String s) {
        return "STR(" + s + ")";
    }

    /** Creates a LangString expression to be used in SPARQL.
     *
     * @param s the value of the literal
     * @param l the language of the literal
     * @return the expression for building the LangString
     */
    private String strlang(String s, String l) {
        return "STRLANG(" + s + ", " + l + ")";
    }

    /** Creates a typed literal expression.
     *
     * @param s the value of the literal
     * @param t the type IRI
     * @return the expression for building the typed literal
     */
    private String strdt(String s, String t) {
        return "STRDT(" + s + ", " + t + ")";
    }

    /** Expression for a variable.
     *
     * @param s the variable name
     * @return the variable expression
     */
    private String var(String s) {
        return "?" + s;
    }

    /** Applies a GREL transformation, either as a function call or as a magic property.
     *
     * @param s the raw value
     * @param vt the transformation specified for the value mapping
     * @param multiGrel whether to produce the magic property form
     * @return the expression of the transformed value
     */
    private String grel(String s, ValueTransformation vt, boolean multiGrel) {
        assert (vt != null && "grel".equals(vt.getLanguage()));
        if (multiGrel) {
            // The GREL expression text is serialized as a quoted literal so that quotes or other
            // special characters in it cannot break the query.
            return "(" + s + " " + 
                    ValueUtil.serializeValue(sparqlMapper.getValueFactory().createLiteral(vt.getExpression()))
                    + ") mapper:grel";
        } else {
            return "mapper:grel(" + s + ", " +
                    ValueUtil.serializeValue(sparqlMapper.getValueFactory().createLiteral(vt.getExpression()))
                    + ")";
        }
    }

    /** Creates the SPARQL-format string for the binding, with a specific indentation.
     *
     * @param indentation the number of indentation characters, before each line
     * @return the SPARQL-generation string
     */
    String getSparqlString(int indentation) {
        StringBuilder sb = new StringBuilder();
        // Only the first line of each binding is indented, so a binding that spans several lines
        // keeps its own layout.
        String spacing = StringUtils.repeat(' ', indentation);

        for (String binding : bindings) {
            sb.append(spacing);
            sb.append(binding).append("\n");
        }
        return sb.toString();
    }

    /** Creates a string representing the binding (for debugging purposes).
     *
     * @return the string representation
     */
    @Override
    public String toString() {
        return "SparqlMapperBinding{" + varName + ": " + bindings + "}";
    }
}
