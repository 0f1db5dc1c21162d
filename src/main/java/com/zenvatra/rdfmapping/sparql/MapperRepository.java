package com.zenvatra.rdfmapping.sparql;

import com.zenvatra.rdfmapping.tabulardata.TabularDataProvider;

import java.util.ServiceLoader;

import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.FunctionRegistry;
import org.eclipse.rdf4j.query.algebra.evaluation.function.TupleFunction;
import org.eclipse.rdf4j.query.algebra.evaluation.function.TupleFunctionRegistry;
import org.eclipse.rdf4j.repository.sail.SailRepository;

/** A RDF4J Sail repository that uses a TabularDataProvider as the source of data.
 * 
 * Functions and tuple functions available through {@link ServiceLoader} are registered
 * in the global registries, unless a function with the same URI is already present.
 */
public class MapperRepository extends SailRepository {

	static {
		// Runs once when the class is loaded. A function already registered under the same URI is
		// kept, so earlier registrations take precedence.
		FunctionRegistry functionRegistry = FunctionRegistry.getInstance();
		for (Function function : ServiceLoader.load(Function.class)) {
			if (!functionRegistry.has(function.getURI())) {
				functionRegistry.add(function);
			}
		}

		TupleFunctionRegistry tupleFunctionRegistry = TupleFunctionRegistry.getInstance();
		for (TupleFunction function : ServiceLoader.load(TupleFunction.class)) {
			if (!tupleFunctionRegistry.has(function.getURI())) {
				tupleFunctionRegistry.add(function);
			}
		}
	}

	/*--------------*
	 * Constructors *
	 *--------------*/

    /**
     * The constructor. It will use a MapperStore, backed by a MapperStoreConnection, whose
     * TupleFunctionQueryOptimizer interprets the magic properties.
     * 
     * @param td the tabular data repository to use
     */
    public MapperRepository(TabularDataProvider td) {
        super(new MapperStore(td));
        // The repository is initialized here, so it is ready to use as soon as the constructor
        // returns.
        init();

    }

}
