/*
 * Implements mapper:bnode as an RDF4J function. Its single argument's string value is looked up in
 * the query's MapperValueFactory, so equal values give one shared blank node for as long as that
 * factory lives.
 */
package com.zenvatra.rdfmapping.sparql.function;

import com.zenvatra.rdfmapping.sparql.MapperValueFactory;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;

/**
 * The bnode function: the same blank node for the same value within one query.
 */
public class BNodeFunction extends AbstractMapperFunction implements Function {

	@Override
	protected String getName() {
		return "bnode";
	}

	@Override
	public Value evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		checkRequiredArguments(args.length, 1, 1);
		// The cast requires the store's MapperValueFactory; any other factory fails with a
		// ClassCastException.
		return ((MapperValueFactory) valueFactory).createBNodeByValue(args[0].stringValue());
	}
}
