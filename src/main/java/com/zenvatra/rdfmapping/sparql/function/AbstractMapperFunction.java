package com.zenvatra.rdfmapping.sparql.function;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;

/**
 * Base of the functions in the mapper namespace.
 */
public abstract class AbstractMapperFunction {
    /** The namespace of the functions, whose prefix is "mapper:". */
    public static final String NAMESPACE = "http://www.zenvatra.com/mapper/";

    /**
     * @return the local name of the function in the mapper namespace
     */
    protected abstract String getName();

    public String getURI() {
        // For example, NAMESPACE plus "bnode" is the URI that BNodeFunction registers under.
        return NAMESPACE + getName();
    }

    protected void checkRequiredArguments(int count, int min, int max) throws ValueExprEvaluationException {
        // Bounds are inclusive. With min 1, max 1 and count 2, the message reads "takes 1
        // arguments, not 2".
        if (count < min || count > max) {
            throw new ValueExprEvaluationException("mapper:" + getName() + " takes "
                    + (min == max ? String.valueOf(min) : min + " to " + max) + " arguments, not " + count);
        }
    }

    /**
     * @return the label of a literal
     * @throws ValueExprEvaluationException when the value is not a literal
     */
    protected String stringValue(Value value) throws ValueExprEvaluationException {
        // Only literals pass. An IRI or blank node throws a ValueExprEvaluationException.
        if (value instanceof Literal) {
            return ((Literal) value).getLabel();
        }
        throw new ValueExprEvaluationException("mapper:" + getName() + " expects a literal, not " + value);
    }
}
