/*
 * Keeps one lock row per document name in a database table, read and changed only through named
 * queries run by an FWFacade with DOCNAME as the key. getFacade chooses the connection, and
 * callers pass that facade into the get, add, update and remove calls. Adding and updating both
 * write LOCKDATE as a date and LOCKTIMESTAMP as epoch milliseconds, while the auto-unlock in the
 * item lock services compares LOCKTIMESTAMP against AUTO_UNLOCK_MINIMUM_TIME_DELAY.
 */
package com.torletec.stellent.iris;

import com.torletec.utils.Log;
import com.torletec.utils.StringUtils;
import com.torletec.utils.stellent.embedded.FWFacade;

import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.Workspace;
import intradoc.shared.SharedObjects;

import java.util.Date;

/**
 * Manages the locking of items via a database table set up for this purpose.
 */
public class ItemLockUtils {
	
	/**
	 * Milliseconds a matching user's lock must have aged before auto-unlock removes it; read once
	 * when the class loads, 500 if the environment has no value.
	 */
	public static final int AUTO_UNLOCK_MINIMUM_TIME_DELAY =
		SharedObjects.getEnvironmentInt("Iris_autoUnlockMinimumTimeDelay", 500);
	
	/**
	 * Read once when the class loads and may be null or blank.
	 */
	public static final String ITEM_LOCK_POOL_ID =
		SharedObjects.getEnvironmentValue("Iris_itemLockPoolId");
	
	public static FWFacade getFacade(Workspace workspace) throws Exception {
		// A null or blank pool id falls through to the workspace's default connection.
		if ( ! StringUtils.stringIsBlank(ITEM_LOCK_POOL_ID)) {
			return new FWFacade(workspace, ITEM_LOCK_POOL_ID);
		}
		return new FWFacade(workspace);
	}

	public static DataResultSet getItemLock(String docName, FWFacade facade) throws DataException {
		DataBinder binder = new DataBinder();
		binder.putLocal("DOCNAME", docName);
		DataResultSet rsItemLock = facade.createResultSet("qIrisCore_GetItemLock", binder);
		// No row gives null, so callers test for null rather than for an empty result set.
		if (rsItemLock.isEmpty()) {
			return null;
		} else {
			return rsItemLock;
		}
	}

	public static void addItemLock(String docName, String userName, FWFacade facade) throws DataException {
		// One Date feeds both LOCKDATE and LOCKTIMESTAMP, so the two columns describe the same
		// instant.
		final Date d = new Date();
		final long ts = d.getTime();

		DataBinder binder = new DataBinder();
		binder.putLocal("DOCNAME", docName);
		binder.putLocal("LOCKUSER", userName);
		binder.putLocalDate("LOCKDATE", d);
		binder.putLocal("LOCKTIMESTAMP", Long.toString(ts));
		facade.execute("qIrisCore_AddItemLock", binder);
		Log.debug("Added item lock for " + docName + " to " + userName);
	}

	public static void updateItemLock(String docName, FWFacade facade) throws DataException {
		final Date d = new Date();
		final long ts = d.getTime();
		
		// Only the date and timestamp are sent, so the lock keeps its current LOCKUSER.
		DataBinder binder = new DataBinder();
		binder.putLocal("DOCNAME", docName);
		binder.putLocalDate("LOCKDATE", d);
		binder.putLocal("LOCKTIMESTAMP", Long.toString(ts));
		facade.execute("qIrisCore_UpdateItemLock", binder);
		Log.debug("Updated item lock for " + docName);
	}

	public static void removeItemLock(String docName, FWFacade facade) throws DataException {
		DataBinder binder = new DataBinder();
		binder.putLocal("DOCNAME", docName);
		facade.execute("qIrisCore_RemoveItemLock", binder);
		Log.debug("Removed item lock for " + docName);
	}
}
