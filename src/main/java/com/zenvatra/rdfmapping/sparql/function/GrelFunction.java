/*
 * Implements the two-argument grel SPARQL function, which evaluates the GREL expression given as
 * the second argument against a tabular row. A RowLiteral first argument supplies its own row and
 * column, so the expression runs on that column's cell. Any other first argument is converted to a
 * Java object and evaluated as a constant against the value factory's current row. The value
 * factory must be a MapperValueFactory, or the casts fail.
 */
package com.zenvatra.rdfmapping.sparql.function;

import com.zenvatra.rdfmapping.mapper.EvaluationException;
import com.zenvatra.rdfmapping.sparql.MapperValueFactory;
import com.zenvatra.rdfmapping.sparql.RowLiteral;
import com.zenvatra.rdfmapping.tabulardata.TabularDataRow;
import com.zenvatra.rdfmapping.util.ValueUtil;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;

/**
 * The grel function.
 */
public class GrelFunction extends AbstractMapperFunction implements Function {

	@Override
	protected String getName() {
		return "grel";
	}

	@Override
	public Value evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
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

	private Value eval(MapperValueFactory valueFactory, TabularDataRow row, String column, Object constant, String expression) {
		try {
			Object value;
			if (column != null) {
				value = row.evaluateGrelColumn(expression, column);
			} else {
				// When no constant was produced from the argument, the row's index is used as the
				// constant instead.
				if (constant == null) {
					constant = row.getIndex();
				}
				value = row.evaluateGrelConstant(expression, constant);
			}
			// A null GREL result is reported as an evaluation error rather than returned as a
			// value.
			if (value == null) {
				throw new ValueExprEvaluationException("No result from GREL call");
			}
			return valueFactory.createGrelResultLiteral(ValueUtil.objectToString(value));

		} catch (EvaluationException e) {
			// EvaluationException is rewrapped so it surfaces as a SPARQL expression evaluation
			// error.
			throw new ValueExprEvaluationException(e);
		}
	}
}
