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
 * Tuple form of grel: an array result yields one single-value row per element; any other result
 * yields exactly one row.
 */
public class GrelTupleFunction extends AbstractMapperFunction implements TupleFunction {

	@Override
	protected String getName() {
		return "grel";
	}

	@Override
	public CloseableIteration<? extends List<? extends Value>, QueryEvaluationException> evaluate(
		ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		checkRequiredArguments(args.length, 2, 2);

		String expression = stringValue(args[1]);

		if (args[0] instanceof RowLiteral) {
			RowLiteral l = (RowLiteral) args[0];
			return eval((MapperValueFactory) valueFactory, l.row, l.column, null, expression);
		} else {
			return eval((MapperValueFactory) valueFactory, ((MapperValueFactory) valueFactory).getCurrentRow(), null,
				ValueUtil.valueToObject(args[0]), expression);
		}
	}

	private CloseableIteration<? extends List<? extends Value>, QueryEvaluationException> eval(
		MapperValueFactory valueFactory, TabularDataRow row, String column, Object constant, String expression) {
		try {
			Object value;
			if (column != null) {
				value = row.evaluateGrelColumn(expression, column);
			} else {
				if (constant == null) {
					constant = row.getIndex();
				}
				value = row.evaluateGrelConstant(expression, constant);
			}
			if (value == null) {
				throw new ValueExprEvaluationException("No result from GREL call");
			}

			// For ["a", "b"] the iteration gives two rows, [a] and [b]. An empty array gives no
			// rows.
			if (value instanceof Object[]) {
				Object[] valuesObject = (Object[]) value;

				return new CloseableIteration<List<Value>, QueryEvaluationException>() {
					// -1 means no element has been consumed yet.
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
						// Calling next() past the end returns null instead of throwing.
						return null;
					}

					@Override
					public void remove() throws QueryEvaluationException {
						throw new UnsupportedOperationException();
					}

					// Nothing to release; the values are already in memory.
					@Override
					public void close() throws QueryEvaluationException {

					}
				};
			} else {
				return new SingletonIteration<>(convertSingleValue(valueFactory, value));
			}
		} catch (EvaluationException e) {
			throw new ValueExprEvaluationException(e);
		}

	}

	/**
	 * Each row is a one-element list holding a GREL result literal.
	 */
	private List<Value> convertSingleValue(final MapperValueFactory valueFactory, final Object value) {
		return Collections.singletonList(valueFactory.createGrelResultLiteral(ValueUtil.objectToString(value)));
	}

}
