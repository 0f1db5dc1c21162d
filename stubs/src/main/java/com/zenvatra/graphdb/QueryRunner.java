/*
 * Stand-in for the host database, which is not served: it runs one SPARQL query from a file
 * against an empty in-memory repository, as the host would, handing each SERVICE IRI whose scheme
 * is that of an InternalFederatedServiceResolver to that resolver, and prints the result.
 */
package com.zenvatra.graphdb;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import com.zenvatra.forest.RdfMapperApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.query.BooleanQuery;
import org.eclipse.rdf4j.query.GraphQuery;
import org.eclipse.rdf4j.query.Query;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.algebra.evaluation.federation.FederatedService;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.repository.sparql.federation.SPARQLServiceResolver;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.rio.helpers.NTriplesUtil;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.slf4j.LoggerFactory;

/**
 * Runs a SPARQL query: {@code QueryRunner <query file> [turtle]}. A CONSTRUCT prints N-Triples (or
 * Turtle), a SELECT one line per solution, an ASK true or false. The system property
 * {@code openrefine.workspace} names the OpenRefine workspace of "ontorefine:&lt;projectId&gt;".
 */
public class QueryRunner {

    public static void main(String[] args) throws Exception {
        // Only warnings reach the log, so that the output is the result alone
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
        if (System.getProperty("openrefine.workspace") != null) {
            RdfMapperApplication.initWorkspace(new File(System.getProperty("openrefine.workspace")));
        }
        String query = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        MemoryStore store = new MemoryStore();
        store.setFederatedServiceResolver(new InternalServiceResolver());
        SailRepository repository = new SailRepository(store);
        try (RepositoryConnection connection = repository.getConnection()) {
            Query prepared = connection.prepareQuery(query);
            if (prepared instanceof GraphQuery) {
                RDFFormat format = args.length > 1 && "turtle".equals(args[1]) ? RDFFormat.TURTLE : RDFFormat.NTRIPLES;
                ((GraphQuery) prepared).evaluate(Rio.createWriter(format, System.out));
            } else if (prepared instanceof TupleQuery) {
                try (TupleQueryResult result = ((TupleQuery) prepared).evaluate()) {
                    result.forEach(solution -> System.out.println(solution.getBindingNames().stream().sorted()
                            .map(name -> "?" + name + "=" + (solution.hasBinding(name) ? NTriplesUtil.toNTriplesString(solution.getValue(name)) : ""))
                            .collect(Collectors.joining(" "))));
                }
            } else {
                System.out.println(((BooleanQuery) prepared).evaluate());
            }
        } finally {
            repository.shutDown();
        }
    }

    /**
     * Hands a SERVICE IRI to the internal resolver of its scheme, and any other to SPARQL endpoints.
     */
    public static class InternalServiceResolver extends SPARQLServiceResolver {
        private final Map<String, InternalFederatedServiceResolver> resolvers = new HashMap<>();
        private final ThreadLocal<AtomicReference<FederatedQueryAborter>> aborters = ThreadLocal.withInitial(AtomicReference::new);

        public InternalServiceResolver() {
            for (InternalFederatedServiceResolver resolver : ServiceLoader.load(InternalFederatedServiceResolver.class)) {
                resolvers.put(resolver.getScheme(), resolver);
            }
        }

        @Override
        protected FederatedService createService(String serviceUrl) throws QueryEvaluationException {
            InternalFederatedServiceResolver resolver = resolvers.get(serviceUrl.substring(0, Math.max(serviceUrl.indexOf(':'), 0)));
            return resolver != null ? resolver.getService(serviceUrl, aborters) : super.createService(serviceUrl);
        }
    }
}
