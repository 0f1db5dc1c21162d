package com.zenvatra.rdfmapping.sparql.federation;

import com.zenvatra.forest.rdfmapping.NoSuchTabularDataProvider;
import com.zenvatra.forest.rdfmapping.TabularDataResolver;
import com.zenvatra.forest.rdfmapping.TabularDataResolverException;
import com.zenvatra.graphdb.FederatedQueryAborter;
import com.zenvatra.graphdb.GraphDBRepositoryFederatedService;
import com.zenvatra.graphdb.InternalFederatedServiceResolver;
import com.zenvatra.rdfmapping.sparql.MapperRepository;
import com.zenvatra.rdfmapping.tabulardata.TabularDataProvider;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.federation.FederatedService;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.repository.base.AbstractRepository;
import org.eclipse.rdf4j.repository.sail.SailRepositoryConnection;

/**
 * Federation resolver, resolving service URLs starting with {@code rdf-mapper:}, e.g., "rdf-mapper:tdp123".
 */
public class RDFMapperInternalServiceResolver implements InternalFederatedServiceResolver {

	/** The scheme in the service URI, i.e. "rdf-mapper". */
	public static final String SCHEME = "rdf-mapper";

	private final TabularDataResolver tabularDataResolver = new TabularDataResolver();

	@Override
	public String getScheme() {
		// this allows GraphDB's federation to call getService with any URL starting with `rdf-mapper:`
		return SCHEME;
	}

	@Override
	public FederatedService getService(String serviceUrl,
			ThreadLocal<AtomicReference<FederatedQueryAborter>> fqaReferencePerThread) throws QueryEvaluationException {
		// The URL must be longer than the scheme, because one further character (the colon) is
		// stripped below. For "rdf-mapper:tdp123" the id passed on is "tdp123".
		if (!serviceUrl.startsWith(SCHEME) || serviceUrl.length() == SCHEME.length()) {
			throw new IllegalArgumentException("Unexpected URI for RDF mapper: " + serviceUrl);
		}

		return new GraphDBRepositoryFederatedService(
			new LazyRepository(serviceUrl.substring(SCHEME.length() + 1)),
			serviceUrl, fqaReferencePerThread);
	}

	/**
	 * Returns a repository that delegates to the initialized connection and repository.
	 */
	class LazyRepository extends AbstractRepository {
		/**
		 * Tabular data id taken from the service URL. It is resolved on every getConnection(), not
		 * when the repository is built.
		 */
		private final String tabularDataId;

		private LazyRepository(String tabularDataId) {
			this.tabularDataId = tabularDataId;
		}

		@Override
		protected void initializeInternal() throws RepositoryException {
			// this is lazy repository, so do actual initialization in getConnection() method instead
		}

		@Override
		protected void shutDownInternal() throws RepositoryException {
			// nothing to release here
		}

		@Override
		public void setDataDir(File dataDirectory) {
			// this is not a store
		}

		@Override
		public File getDataDir() {
			// this is not a store
			return null;
		}

		@Override
		public boolean isWritable() throws RepositoryException {
			// never write
			return false;
		}

		/**
		 * Each call builds, initializes and returns a connection to a fresh MapperRepository. The
		 * caller owns the connection, and closing it is what shuts that repository down.
		 */
		@Override
		public RepositoryConnection getConnection() throws RepositoryException {
			try {
				TabularDataProvider td = tabularDataResolver.resolve(tabularDataId);

				Repository repo = new MapperRepository(td) {
					@Override
					public SailRepositoryConnection getConnection() throws RepositoryException {
						return new SailRepositoryConnection(this, getSail().getConnection()) {
							@Override
							public void close() throws RepositoryException {
								// The connection is released before its repository is shut down,
								// so no repository outlives its one connection.
								super.close();
								// shut down the repository when the connection is closed
								getRepository().shutDown();
							}
						};
					}
				};
				// init() must run before getConnection() on the new repository.
				repo.init();
				return repo.getConnection();
			} catch (NoSuchTabularDataProvider e) {
				// A missing provider is reported by id only; the original exception is not
				// attached as the cause.
				throw new RepositoryException("No such RDF mapper: " + tabularDataId);
			} catch (TabularDataResolverException e) {
				throw new RepositoryException(e);
			}
		}

		@Override
		public ValueFactory getValueFactory() {
			// This value factory is independent of the delegate repository's factory.
			return SimpleValueFactory.getInstance();
		}
	}
}
