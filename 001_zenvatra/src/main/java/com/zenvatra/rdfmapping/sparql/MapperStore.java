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
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.ExtendedEvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.ExtendedEvaluationStrategyFactory;
import org.eclipse.rdf4j.sail.NotifyingSailConnection;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.memory.MemoryStore;

/** A `Sail` implementation backed by a tabular data source. The MapperStore
 * is supposed to be used with a SpinSail.
 */
public class MapperStore extends MemoryStore {

    /*-----------*
     * Variable *
     *----------*/

    final MapperValueFactory valueFactory;

    final TabularDataProvider tabularDataProvider;
    
    /*--------------*
     * Constructors *
     *--------------*/
    
    /**
     * Constructor for a MapperStore, backed by a `TabularDataProvider`.
     *
     * @param tabularDataProvider the data provider instance
     */
    public MapperStore(TabularDataProvider tabularDataProvider) {
        this.tabularDataProvider = tabularDataProvider;
        // The value factory is built from the same provider, so its literals can refer back to
        // rows of this data.
        valueFactory = new MapperValueFactory(tabularDataProvider);
        
        // Set an EvaluationStrategyFactory that ignores ValueExprEvaluationException in
        // TupleFunctionCall evaluation.
        setEvaluationStrategyFactory(new ExtendedEvaluationStrategyFactory() {
            public EvaluationStrategy createEvaluationStrategy(Dataset dataset, TripleSource tripleSource, EvaluationStatistics evaluationStatistics) {
                // No federated service resolver is passed here.
                return new ExtendedEvaluationStrategy(tripleSource, dataset, null, getQuerySolutionCacheThreshold(), evaluationStatistics) {
                    @Override
                    public CloseableIteration<BindingSet, QueryEvaluationException> evaluate(TupleFunctionCall expr, BindingSet bindings) throws QueryEvaluationException {
                        // Without this catch, one row whose tuple function fails would abort the
                        // whole query.
                        try {
                            return super.evaluate(expr, bindings);
                        } catch (ValueExprEvaluationException e) {
                            // Keep the binding set unchanged if the corresponding value expression gives
                            // an error for the binding set
                            return new SingletonIteration<BindingSet, QueryEvaluationException>(bindings);
                        }
                    }
                };
            }
        });
    }
    
    /*---------*
     * Methods *
     *---------*/
    
    /**
     * Connections to this store are MapperStoreConnections.
     */
    @Override 
    protected NotifyingSailConnection getConnectionInternal() throws SailException {
        // Every connection sees the tabular data instead of the in-memory statements.
        return new MapperStoreConnection(this);    
    }

    @Override
    public ValueFactory getValueFactory() {
        // This is the MapperValueFactory cast in evaluateInternal; returning any other factory
        // there would fail the cast.
        return valueFactory;
    }
    
}
