package com.zenvatra.rdfmapping.sparql;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.EmptyIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.SingletonSet;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UnaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.memory.MemoryStoreConnection;

/**
 * A `SailConnection` implementation for a {@link MapperStore}. Each evaluated
 * query is joined with a binding set assignment over the rows of the store's
 * tabular data; the triple source itself provides no statements.
 */
public class MapperStoreConnection extends MemoryStoreConnection {

    private static final boolean BINDING_SET_NEW_STYLE = true;

    /*--------------*
     * Constructors *
     *--------------*/
    
    protected MapperStoreConnection(MapperStore sail) {
        super(sail);
    }

    /*---------*
     * Methods *
     *---------*/
    
    /**
     * Override the {@link MemoryStoreConnection#evaluateInternal(TupleExpr, Dataset, BindingSet, boolean)}
     * to evaluate the query against the tabular data.
     */ 
    protected CloseableIteration<? extends BindingSet, QueryEvaluationException> evaluateInternal(TupleExpr tupleExpr,
        Dataset dataset, BindingSet bindings, boolean includeInferred) throws SailException
    {
        // Inject our own TupleExpr for binding the tabular data into the original tuple expr.
        attachTabularDataBindingSet((MapperValueFactory) sail.getValueFactory(), tupleExpr);

        try {
            EvaluationStrategy strategy = getEvaluationStrategy(dataset, createTripleSource());
            // The triple source returns no statements, so every solution comes from the row
            // bindings joined in above.
            return strategy.evaluate(tupleExpr, bindings);
        } catch (QueryEvaluationException e) {
            // Convert QueryEvaluationException to SailException
            throw new SailException(e);
        }
    }

    /**
     * A trivial `TripleSource` that provides access to *no* data at all.
     *
     * @return an empty triple source
     */
    private TripleSource createTripleSource() {
        return new TripleSource() {
            
            // Query engine can't work without a value factory
            public ValueFactory getValueFactory() {
                // Gives out the store's MapperValueFactory so that values built during the query
                // can be linked to rows.
                return MapperStoreConnection.this.sail.getValueFactory();
            };
            
            /**
             * The store does not contain any "regular" RDF data.
             */ 
            public CloseableIteration<? extends Statement, QueryEvaluationException> getStatements(
                Resource subj, IRI pred, Value obj, Resource... contexts) throws QueryEvaluationException 
            {
                return new EmptyIteration<Statement, QueryEvaluationException>();
            }
            
            
        };
    }
    
    /** Joins a binding set assignment over the tabular data into the tuple expression,
     * below any chain of unary operators.
     * 
     * @param valueFactory the value factory used to create the bound values
     * @param tupleExpr Original tuple expression to inject the bindings into
     */
    private void attachTabularDataBindingSet(MapperValueFactory valueFactory, TupleExpr tupleExpr) {

        // Find the tail of the tuple expr
        // Scroll all the way to the last tuple expr in the hierarchy
        while (tupleExpr instanceof UnaryTupleOperator) {
            tupleExpr = ((UnaryTupleOperator) tupleExpr).getArg();
        }
        
        MapperBindingSetAssignment bsa = new MapperBindingSetAssignment(valueFactory, 
            ((MapperStore) sail).tabularDataProvider);

        // The original node is cloned before the replacement, because replaceWith detaches it from
        // its parent and the Join has to own the copy.
        Join newTupleExpr = new Join(bsa, tupleExpr.clone());
        tupleExpr.replaceWith(newTupleExpr);
    }

    private boolean attachTabularDataBindingSetAlt(MapperValueFactory valueFactory, TupleExpr tupleExpr) {
    	// Find the tail of the tuple expr
        // Scroll all the way to the last tuple expr in the hierarchy
        while (tupleExpr instanceof UnaryTupleOperator) {
            tupleExpr = ((UnaryTupleOperator) tupleExpr).getArg();
        }
    	
        // Stops at the first SingletonSet found, left branch of a join before the right. Returns
        // false when there is none, leaving the tree unchanged.
        if (tupleExpr instanceof SingletonSet) { /* Substitute */
            MapperBindingSetAssignment bsa = new MapperBindingSetAssignment(valueFactory, 
                ((MapperStore) sail).tabularDataProvider);

            tupleExpr.replaceWith(bsa);
            return true;
        }
        else if (tupleExpr instanceof Join) { /* Descend further */ 
            return attachTabularDataBindingSetAlt(valueFactory, ((Join) tupleExpr).getLeftArg()) || 
                attachTabularDataBindingSetAlt(valueFactory, ((Join) tupleExpr).getRightArg());
        }
        return false;
    }

}
