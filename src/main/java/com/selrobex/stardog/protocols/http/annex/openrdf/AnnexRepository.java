/*
 * Presents one database of the running server as a Sesame repository. getConnection hands out a
 * new AnnexRepositoryConnection bound to this object, and that connection can reach the server
 * through openDatabaseConnection. The repository holds only the kernel and the database name, so
 * initialization and shutdown have nothing to do.
 */
package com.selrobex.stardog.protocols.http.annex.openrdf;

import com.selrobex.stardog.Kernel;
import com.selrobex.stardog.db.DatabaseConnection;

import java.io.File;

import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.base.AbstractRepository;

/**
 * A Sesame repository over one database of the running server, reached through the server's own
 * connections rather than over the network.
 */
public final class AnnexRepository extends AbstractRepository {

	private final Kernel mKernel;

	private final String mDatabase;

	public AnnexRepository(final Kernel theKernel, final String theDatabase) {
		mKernel = theKernel;
		mDatabase = theDatabase;
	}

	/**
	 * Package-private for the connection classes; each call asks the kernel to connect to the
	 * named database.
	 */
	DatabaseConnection openDatabaseConnection() {
		return mKernel.connect(mDatabase);
	}

	@Override
	public RepositoryConnection getConnection() {
		return new AnnexRepositoryConnection(this);
	}

	@Override
	public ValueFactory getValueFactory() {
		return SimpleValueFactory.getInstance();
	}

	@Override
	public boolean isWritable() {
		// Reports the repository as writable without asking the database.
		return true;
	}

	@Override
	public File getDataDir() {
		// Null because the repository has no local data directory, and setDataDir ignores its
		// argument.
		return null;
	}

	@Override
	public void setDataDir(final File theDataDir) {
	}

	@Override
	protected void initializeInternal() {
	}

	@Override
	protected void shutDownInternal() {
	}
}
