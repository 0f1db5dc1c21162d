package com.zenvatra.rdfmapping.sparql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.SingletonSet;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.TupleFunctionCall;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.function.TupleFunctionRegistry;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.StatementPatternCollector;

/**
 * Interprets magic properties: each pattern {@code (args...) <tuple function> ?result} whose
 * predicate is a registered tuple function becomes a {@link TupleFunctionCall} with the list's
 * elements as its arguments, and the patterns of the RDF list are removed. The store holds no
 * statements, so a pattern left behind would empty every result.
 */
public class TupleFunctionQueryOptimizer implements QueryOptimizer {
    private final TupleFunctionRegistry tupleFunctionRegistry;

    public TupleFunctionQueryOptimizer(TupleFunctionRegistry tupleFunctionRegistry) {
        this.tupleFunctionRegistry = tupleFunctionRegistry;
    }

    @Override
    public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
        List<StatementPattern> patterns = StatementPatternCollector.process(tupleExpr);
        // The list nodes that the parser made of "( ... )", by the name of their variable
        Map<String, StatementPattern> firsts = new HashMap<>();
        Map<String, StatementPattern> rests = new HashMap<>();
        for (StatementPattern pattern : patterns) {
            // A pattern with a variable predicate has a null value here, so it is never taken as a
            // list node.
            if (RDF.FIRST.equals(pattern.getPredicateVar().getValue())) {
                // Keyed by subject variable name. A second rdf:first on the same subject replaces
                // the first one in the map.
                firsts.put(pattern.getSubjectVar().getName(), pattern);
            } else if (RDF.REST.equals(pattern.getPredicateVar().getValue())) {
                rests.put(pattern.getSubjectVar().getName(), pattern);
            }
        }
        for (StatementPattern pattern : patterns) {
            Value predicate = pattern.getPredicateVar().getValue();
            // Only constant IRI predicates registered as tuple functions are rewritten. All other
            // patterns stay as they are.
            if (!(predicate instanceof IRI) || !tupleFunctionRegistry.has(predicate.stringValue())) {
                continue;
            }
            TupleFunctionCall call = new TupleFunctionCall();
            call.setURI(predicate.stringValue());
            // The subject list gives the arguments and the object list gives the result variables.
            // For example, (?a ?b) fn ?r gives args [?a, ?b] and result [?r].
            for (Var arg : listElements(pattern.getSubjectVar(), firsts, rests)) {
                // Clones are used because the original vars stay inside the patterns being
                // replaced.
                call.addArg(arg.clone());
            }
            for (Var result : listElements(pattern.getObjectVar(), firsts, rests)) {
                call.addResultVar(result.clone());
            }
            // Replacing in place keeps the call at the position the pattern had in its join.
            pattern.replaceWith(call);
        }
    }

    /**
     * Gives the elements of the list that starts at the variable, replacing the list's patterns
     * with empty singletons; a variable that starts no list is a list of itself.
     */
    private List<Var> listElements(Var head, Map<String, StatementPattern> firsts, Map<String, StatementPattern> rests) {
        List<Var> elements = new ArrayList<>();
        if (!firsts.containsKey(head.getName())) {
            elements.add(head);
            return elements;
        }
        // Walks rdf:rest until a node has no rdf:first pattern. Removing each node from the maps
        // also ends the walk on a cyclic list.
        for (Var node = head; node != null && firsts.containsKey(node.getName()); ) {
            StatementPattern first = firsts.remove(node.getName());
            elements.add(first.getObjectVar());
            first.replaceWith(new SingletonSet());
            StatementPattern rest = rests.remove(node.getName());
            // A node with rdf:first but no rdf:rest ends the list after its element.
            node = null;
            if (rest != null) {
                node = rest.getObjectVar();
                rest.replaceWith(new SingletonSet());
            }
        }
        return elements;
    }
}
