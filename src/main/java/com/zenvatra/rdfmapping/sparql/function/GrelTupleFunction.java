/*
 * Implements the "grel" tuple function with two arguments: a value and a GREL expression. If the
 * value is a RowLiteral, the expression is evaluated against that literal's row and column.
 * Otherwise it is evaluated with the value as a constant against the value factory's current row.
 * A null result raises an error. An array result gives one solution per element, and any other
 * result gives one solution. Each solution is a one-element list holding a literal from
 * createGrelResultLiteral.
 */
package com.zenvatra.rdfmapping.sparql.function;

import com.zenvatra.rdfmapping.mapper.EvaluationException;
import com.zenvatra.rdfmapping.sparql.MapperValueFactory;
import com.zenvatra.rdfmapping.sparql.RowLiteral;
import com.zenvatra.rdfmapping.tabulardata.TabularDataRow;
import com.zenvatra.rdfmapping.util.ValueUtil;

import java.util.Collections;
import java.util.List;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.SingletonIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.TupleFunction;

/**
 * {@link GrelTupleFunction} takes a value (either a {@link RowLiteral} or a constant evaluated over the current row)
 * and a literal expression to be evaluated over the row.
 */
public class GrelTupleFunction extends AbstractMapperFunction implements TupleFunction {

    @Override
    protected String getName() {
        return "grel";
    }

    @Override
    public CloseableIteration<? extends List<? extends Value>, QueryEvaluationException> evaluate(ValueFactory valueFactory,
            Value... args)
            throws ValueExprEvaluationException {

        checkRequiredArguments(args.length, 2, 2);
        // The second argument is the expression and the first is the value it applies to.
        final String expression = stringValue(args[1]);

        if (args[0] instanceof RowLiteral) {
            RowLiteral l = (RowLiteral) args[0];
            // The casts require the factory passed in to be a MapperValueFactory, as the
            // MapperStore's is.
            return eval((MapperValueFactory) valueFactory, l.row, l.column, null, expression);
        } else {
            // Without a RowLiteral, the row is whatever the factory reports as current when this
            // call runs.
            return eval((MapperValueFactory) valueFactory,
                    ((MapperValueFactory) valueFactory).getCurrentRow(), null, ValueUtil.valueToObject(args[0]),
                    expression);
        }
    }

    private CloseableIteration<? extends List<? extends Value>, QueryEvaluationException> eval(MapperValueFactory valueFactory,
            TabularDataRow row, String column, Object constant, String expression) {
        try {
            Object value;
            // A column is set only on the RowLiteral path, so the constant branch covers every
            // other first argument.
            if (column != null) {
                value = row.evaluateGrelColumn(expression, column);
            } else {
                // When the first argument converts to null, the row's index becomes the constant.
                // For example, row index 5 evaluates the expression with constant 5.
                if (constant == null) {
                    // grel(expr, $row)
                    constant = row.getIndex();
                }
                value = row.evaluateGrelConstant(expression, constant);
            }
            // Throwing here instead of returning an empty iteration lets the store's strategy keep
            // the incoming row unchanged.
            if (value == null) {
                throw new ValueExprEvaluationException("No result from GREL call");
            } else if (value instanceof Object[]) {
                // For example, a result of {"a","b"} gives two solutions, [a] and [b], in array
                // order.
                final Object[] valuesObject = (Object[]) value;
                return new CloseableIteration<List<Value>, QueryEvaluationException>() {
                    // Starts at -1 so hasNext checks index+1: with two elements it is true at -1
                    // and 0 and false at 1.
                    int index = -1;

                    @Override
                    public boolean hasNext() throws QueryEvaluationException {
                        return index + 1 < valuesObject.length;
                    }

                    @Override
                    public List<Value> next() throws QueryEvaluationException {
                        if (hasNext()) {
                            index++;
                            return convertSingleValue(valueFactory, valuesObject[index]);
                        }
                        // Calling next past the end returns null rather than throwing.
                        return null;
                    }

                    @Override
                    public void remove() throws QueryEvaluationException {
                        throw new UnsupportedOperationException();
                    }

                    @Override
                    public void close() throws QueryEvaluationException {
                        // nothing
                    }
                };
            } else {
                // Any non-array result, including a string or number, becomes exactly one
                // solution.
                return new SingletonIteration<>(convertSingleValue(valueFactory, value));
            }
        } catch (EvaluationException e) {
            // Evaluation failures are rethrown as value errors so the strategy's keep-the-row
            // fallback handles them too.
            throw new ValueExprEvaluationException(e);
        }
    }

    /**
     * Wraps the value's string form in a singleton list because each solution binds a single
     * output value.
     */
    private List<Value> convertSingleValue(MapperValueFactory valueFactory, Object value) {
        return Collections.singletonList(valueFactory.createGrelResultLiteral(ValueUtil.objectToString(value)));
    }
}
