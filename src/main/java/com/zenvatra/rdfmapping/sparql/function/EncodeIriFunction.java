/*
 * Implements the encode_iri SPARQL function. With one argument, that argument is the local name.
 * With two, they are a namespace and a local name. An IRI in the local-name position is returned
 * unchanged. Otherwise the local name is encoded with IRIUtil and appended to the namespace, and
 * the result is returned as a literal, not an IRI.
 */
package com.zenvatra.rdfmapping.sparql.function;

import com.zenvatra.rdfmapping.sparql.GrelResultLiteral;
import com.zenvatra.rdfmapping.util.IRIUtil;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;

/**
 * The encode_iri function.
 */
public class EncodeIriFunction extends AbstractMapperFunction implements Function {

	@Override
	protected String getName() {
		return "encode_iri";
	}

	@Override
	public Value evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		checkRequiredArguments(args.length, 1, 2);

		String namespace;
		String localName;
		boolean isGrel;

		// With one argument the namespace is empty, so the result holds only the encoded local
		// name.
		if (args.length == 1) {
			if (args[0] instanceof IRI) {
				return args[0];
			}

			namespace = "";
			localName = stringValue(args[0]);
			isGrel = args[0] instanceof GrelResultLiteral;
		} else {
			if (args[1] instanceof IRI) {
				return args[1];
			}

			namespace = stringValue(args[0]);
			localName = stringValue(args[1]);
			isGrel = args[1] instanceof GrelResultLiteral;
		}

		// GREL results that already look like full IRIs are returned without encoding
		if (isGrel && IRIUtil.looksLikeFullIri(localName)) {
			return valueFactory.createLiteral(localName);
		}

		return valueFactory.createLiteral(namespace + IRIUtil.encodeIri(localName));
	}

	/**
	 * Disable automatic stringification of IRIs.
	 */
	@Override
	protected String stringValue(Value value) {
		if (value instanceof IRI) {
			return value.stringValue();
		} else {
			return super.stringValue(value);
		}
	}
}
