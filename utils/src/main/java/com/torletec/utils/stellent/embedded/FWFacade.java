package com.torletec.utils.stellent.embedded;

import com.torletec.utils.Log;

import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.Workspace;
import intradoc.provider.Provider;
import intradoc.provider.Providers;

/**
 * Runs queries on a database workspace: the one given, or that of a named database provider.
 */
public class FWFacade {

	private Workspace workspace;

	public FWFacade(Workspace workspace) {
		this.workspace = workspace;
	}

	/**
	 * The named provider's workspace; the given one when the server has no such provider.
	 */
	public FWFacade(Workspace workspace, String providerName) {
		// A missing provider only logs a warning here. The constructor without a workspace throws
		// instead.
		Provider provider = Providers.getProvider(providerName);
		if (provider == null) {
			Log.warn("FWFacade: no provider '" + providerName + "', using the given workspace");
			this.workspace = workspace;
		} else {
			this.workspace = (Workspace) provider.getProvider();
		}
	}

	public FWFacade(String providerName) throws DataException {
		Provider provider = Providers.getProvider(providerName);
		// No fallback here: a missing provider raises DataException.
		if (provider == null) {
			throw new DataException("Database provider '" + providerName + "' not found");
		}
		this.workspace = (Workspace) provider.getProvider();
	}

	/**
	 * Runs a named query with its parameters from the binder.
	 */
	public DataResultSet createResultSet(String query, DataBinder binder) throws DataException {
		DataResultSet rs = new DataResultSet();
		// The rows are copied into a new DataResultSet, which the caller gets instead of the
		// workspace's result set.
		rs.copy(workspace.createResultSet(query, binder));
		return rs;
	}

	public DataResultSet createResultSetSQL(String sql) throws DataException {
		DataResultSet rs = new DataResultSet();
		rs.copy(workspace.createResultSetSQL(sql));
		return rs;
	}

	/**
	 * Runs a named update query; gives the number of rows it changed.
	 */
	public long execute(String query, DataBinder binder) throws DataException {
		return workspace.execute(query, binder);
	}
}
