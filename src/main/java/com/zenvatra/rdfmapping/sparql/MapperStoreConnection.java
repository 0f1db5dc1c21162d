/*
 * Evaluates queries for a MapperStore. Every query tree is rewritten so that a
 * MapperBindingSetAssignment over the store's tabular data is joined with the original query body.
 * The connection then runs a tuple function optimizer and evaluates the tree with the store's
 * strategy. That strategy is given a triple source that never yields statements, so all results
 * come from the tabular bindings and the functions applied to them.
 */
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
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.function.TupleFunctionRegistry;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.memory.MemoryStoreConnection;

public class MapperStoreConnection extends MemoryStoreConnection {

    /**
     * Fixed to true, so attachTabularDataBindingSet always adds the join.
     */
    private static final boolean BINDING_SET_NEW_STYLE = true;

    /**
     * Looks up tuple functions in the global registry, so any function registered there can be
     * rewritten by the optimizer.
     */
    private QueryOptimizer queryOptimizer = new TupleFunctionQueryOptimizer(TupleFunctionRegistry.getInstance());

    protected MapperStoreConnection(MapperStore sail) {
        super(sail);
    }

    @Override
    protected CloseableIteration<? extends BindingSet, QueryEvaluationException> evaluateInternal(
            TupleExpr tupleExpr, Dataset dataset, BindingSet bindings, boolean includeInferred)
            throws SailException {

        // The join has to be attached before optimizing so the optimizer works on the rewritten
        // tree. The cast holds because MapperStore returns its MapperValueFactory.
        attachTabularDataBindingSet((MapperValueFactory) sail.getValueFactory(), tupleExpr);

        try {
            // The strategy comes from the store's evaluation strategy factory, which MapperStore
            // sets to its fallback-aware factory.
            EvaluationStrategy strategy = getEvaluationStrategy(dataset, createTripleSource());
            queryOptimizer.optimize(tupleExpr, dataset, bindings);

            return strategy.evaluate(tupleExpr, bindings);
        } catch (QueryEvaluationException e) {
            // This wraps only errors raised while setting up or starting evaluation; errors during
            // later iteration come from the returned iteration.
            throw new SailException(e);
        }
    }

    /**
     * Every statement pattern matches nothing here, whatever its arguments. The value factory is
     * still the store's, so literals created during evaluation come from the mapper factory.
     */
    private TripleSource createTripleSource() {
        return new TripleSource() {

            @Override
            public CloseableIteration<? extends Statement, QueryEvaluationException> getStatements(Resource subj, IRI pred,
                    Value obj, Resource... contexts) throws QueryEvaluationException {
                return new EmptyIteration<>();
            }

            @Override
            public ValueFactory getValueFactory() {
                return sail.getValueFactory();
            }
        };
    }

    /**
     * Skips down through unary operators such as projections and extensions to the first other
     * node, and puts a join of the assignment and a copy of that node in its place. For example,
     * Projection(Extension(Join(A,B))) becomes Projection(Extension(Join(bsa, Join(A,B)))). The
     * copy is needed because the original node is being replaced and cannot also be the new join's
     * child.
     */
    private void attachTabularDataBindingSet(MapperValueFactory valueFactory, TupleExpr tupleExpr) {

        while (tupleExpr instanceof UnaryTupleOperator) {
            tupleExpr = ((UnaryTupleOperator) tupleExpr).getArg();
        }
        if (BINDING_SET_NEW_STYLE) {
            MapperBindingSetAssignment bsa = new MapperBindingSetAssignment(valueFactory,
                    ((MapperStore) sail).getTabularDataProvider());
            Join newTupleExpr = new Join(bsa, tupleExpr.clone());
            tupleExpr.replaceWith(newTupleExpr);
        }
    }

    /**
     * Instead of adding a join, swaps the assignment in for the first SingletonSet reached,
     * searching a join's left side before its right. It returns whether a replacement was made,
     * and false as soon as the descent reaches any other node type.
     */
    @SuppressWarnings("unused")
    private boolean attachTabularDataBindingSetAlt(MapperValueFactory valueFactory, TupleExpr tupleExpr) {

        while (tupleExpr instanceof UnaryTupleOperator) {
            tupleExpr = ((UnaryTupleOperator) tupleExpr).getArg();
        }
        if (tupleExpr instanceof SingletonSet) {
            MapperBindingSetAssignment bsa = new MapperBindingSetAssignment(valueFactory,
                    ((MapperStore) sail).getTabularDataProvider());
            tupleExpr.replaceWith(bsa);
            return true;
        } else if (tupleExpr instanceof Join) {
            return attachTabularDataBindingSetAlt(valueFactory, ((Join) tupleExpr).getLeftArg())
                    || attachTabularDataBindingSetAlt(valueFactory, ((Join) tupleExpr).getRightArg());
        }
        return false;
    }
}
