/*
 * Wraps an in-memory RDF4J store around a TabularDataProvider so SPARQL queries are answered from
 * tabular data rather than stored statements. The constructor builds one MapperValueFactory from
 * the provider and installs a strategy factory. Connections reach the value factory through
 * getValueFactory and the provider through getTabularDataProvider. Each query strategy changes how
 * tuple function calls fail: a ValueExprEvaluationException yields the incoming binding set as the
 * only result instead of ending the query. The prepared-step path and the direct evaluate path
 * both get this fallback.
 */
package com.zenvatra.rdfmapping.sparql;

import com.zenvatra.rdfmapping.tabulardata.TabularDataProvider;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.SingletonIteration;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.TupleFunctionCall;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.federation.FederatedServiceResolver;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.ExtendedEvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.ExtendedEvaluationStrategyFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.sail.NotifyingSailConnection;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.memory.MemoryStore;

/**
 * A Sail that uses a {@link TabularDataProvider} to dynamically generate {@link BindingSet}s.
 */
public class MapperStore extends MemoryStore {

    /**
     * Kept so connections can build their binding set assignment from the same data the value
     * factory was created with.
     */
    private final TabularDataProvider tabularDataProvider;
    /**
     * Created once per store, so every connection and triple source that asks the store for its
     * value factory shares this instance.
     */
    private final MapperValueFactory valueFactory;

    /**
     * The strategy factory is set here, before any connection exists, so every query evaluated
     * through this store uses the fallback strategy below.
     */
    MapperStore(TabularDataProvider tabularDataProvider) {
        this.tabularDataProvider = tabularDataProvider;
        valueFactory = new MapperValueFactory(tabularDataProvider);
        setEvaluationStrategyFactory(new RefineExtendedEvaluationStrategyFactory());
    }

    /**
     * Each call gives a new MapperStoreConnection tied to this store.
     */
    @Override
    protected NotifyingSailConnection getConnectionInternal() throws SailException {
        return new MapperStoreConnection(this);
    }

    /**
     * Returns the {@link MapperValueFactory} this Sail implementation uses.
     *
     * @return The {@link MapperValueFactory}.
     */
    @Override
    public ValueFactory getValueFactory() {
        return valueFactory;
    }

    public TabularDataProvider getTabularDataProvider() {
        return tabularDataProvider;
    }

    /**
     * Gives each strategy the store's service resolver (its own one, which it shuts down with
     * itself, unless another is set) and the store's query solution cache threshold.
     */
    private final class RefineExtendedEvaluationStrategyFactory extends ExtendedEvaluationStrategyFactory {
        @Override
        public EvaluationStrategy createEvaluationStrategy(Dataset dataset, TripleSource tripleSource,
                EvaluationStatistics evaluationStatistics) {
            // Read again on every call, so each new strategy takes the threshold current at that
            // moment.
            long cacheThreshold = getQuerySolutionCacheThreshold();
            // The explicit MapperStore.this qualifier picks the store's resolver.
            FederatedServiceResolver serviceResolver = MapperStore.this.getFederatedServiceResolver();

            // A fresh strategy is built for every request, each holding the given triple source,
            // dataset and statistics.
            return new RefineExtendedEvaluationStrategy(tripleSource, dataset, serviceResolver, cacheThreshold,
                    evaluationStatistics);
        }
    }

    /**
     * Evaluation strategy that passes the incoming bindings through unchanged when a tuple function call
     * fails with a {@link ValueExprEvaluationException}.
     */
    private final class RefineExtendedEvaluationStrategy extends ExtendedEvaluationStrategy {

        private RefineExtendedEvaluationStrategy(TripleSource tripleSource, Dataset dataset,
                FederatedServiceResolver serviceResolver,
                long iterationCacheSyncThreshold, EvaluationStatistics evaluationStatistics) {
            super(tripleSource, dataset, serviceResolver, iterationCacheSyncThreshold, evaluationStatistics);
        }

        @Override
        protected QueryEvaluationStep prepare(TupleFunctionCall expr, QueryEvaluationContext context)
                throws QueryEvaluationException {

            // The underlying step is prepared once and reused for every binding set passed to the
            // returned step. An exception thrown while preparing is not caught and still
            // propagates.
            QueryEvaluationStep qes = super.prepare(expr, context);
            return bindings -> {
                try {
                    return qes.evaluate(bindings);
                } catch (ValueExprEvaluationException e) {
                    // Only the incoming row is returned, so the function's output variables stay
                    // unbound for that row. For example, a call that fails on row 3 of 10 still
                    // leaves 10 rows.
                    return new SingletonIteration<>(bindings);
                }
            };
        }

        /**
         * This is the direct evaluation path. It keeps the same fallback, so both ways of running
         * a tuple function treat value errors alike.
         */
        @Override
        public CloseableIteration<BindingSet, QueryEvaluationException> evaluate(TupleFunctionCall expr,
                BindingSet bindings) throws QueryEvaluationException {
            try {
                return super.evaluate(expr, bindings);
            } catch (ValueExprEvaluationException e) {
                // Keep the binding set unchanged if the corresponding value expression gives an
                // error for the binding set
                return new SingletonIteration<>(bindings);
            }
        }
    }
}
