package com.torletec.stellent.iris;

import com.torletec.utils.ClassLoaderUtils;
import com.torletec.utils.Log;
import com.torletec.utils.StringUtils;
import com.torletec.utils.stellent.DateFormatter;
import com.torletec.utils.stellent.LWDocument;
import com.torletec.utils.stellent.embedded.FWFacade;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.server.Service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Request handlers for the content server. Each method reads its inputs from m_binder and writes
 * its results back as local binder values.
 */
public class IrisServices extends Service {
	/**
	 * Returns an integer (in string format) representing the maximum security
	 * privilege the current user has for the given account (in binder
	 * variable docAccount).
	 * <br/>If no account is given, the returned binder
	 * variable will not be set
	 */
	public void getUserAccountPrivilege() {
		// role & account stores
		SecurityAttributes sa = new SecurityAttributes(m_userData.m_attributes);
		// An empty or missing account leaves userAccPriv unset. The "#none" lookup in
		// getAccountPrivilege is therefore never reached from here.
		String docAccount = m_binder.getLocal("docAccount");
		Log.debug("getUserAccountPrivilege() account: " + docAccount);
		if (docAccount != null && !docAccount.equals("")) {
			int priv = sa.getAccountPrivilege(docAccount);
			m_binder.putLocal("userAccPriv", Integer.toString(priv));
			Log.debug("user had privilege: " + priv);
		}
	}
	
	/**
	 * Sets the expiry date for documents (given as list of dDocName's in the binder variable "sel") to be now (in the past),
	 * effectively deleting them.
	 * If there was no "sel" variable in the binder, the dDocName variable is used instead.
	 * @throws Exception
	 */
	public void markAsExpired() throws DataException, ServiceException, Exception {
		String docsRaw = m_binder.getLocal("sel");
		if (docsRaw == null) docsRaw = m_binder.getLocal("dDocName");
		if (docsRaw == null) throw new ServiceException("markAsExpired: no sel or dDocName given.");
		Log.debug("markAsExpired: attempting to mark as expired... [dDocNames = " + docsRaw + "]");
		// Entries are used exactly as split, with no trimming, so "a, b" yields the names "a" and
		// " b".
		String[] docList = docsRaw.split(",");
		for (int i = 0; i < docList.length; i++) {
			String thisDocName = docList[i];
			LWDocument thisDoc = new LWDocument(thisDocName, true);
			// Setting the out date to the current time is what takes each document out of
			// circulation.
			thisDoc.setAttribute("dOutDate", DateFormatter.getTimeStamp());
			Log.debug("+Attempting to update dOutDate on " + thisDocName + "...");
			// Documents are updated one at a time. An exception stops the loop: earlier documents
			// stay expired and RedirectUrl is not changed.
			thisDoc.update();
			Log.debug("+Success.");
		}
		// Manually set redirect to include list of deleted docs.
		String rUrl = m_binder.getLocal("RedirectUrl");
		if (rUrl != null) {
			// Appending with '&' joins an existing query string, and the name list is added
			// exactly as received.
			rUrl += "&delDocNames=" + docsRaw;
			m_binder.putLocal("RedirectUrl", rUrl);
		}
		Log.debug("markAsExpired: completed.");
	}

	/**
	 * Performs Stellent Search query by building a valid SQL query. An updatable ResultSet derived from the query
	 * is returned, and put into the local binder.
	 */
	public void performSQLSearch() throws Exception {
		// Build valid SQL query.
		Log.debug("performSQLSearch()");
		try {
			ArrayList params = new ArrayList();
			String sqlQuery = createSql(m_binder, params);
			// Values bind to the '?' placeholders in the order createSql added them to params.
			ResultSet searchResults = m_workspace.createResultSetSQL(sqlQuery, params.toArray());
			DataResultSet drs = new DataResultSet();
			// The rows are copied into a DataResultSet, which is then added to the binder as
			// SearchResults.
			drs.copy(searchResults);
			Log.debug("+Adding ResultSet to local binder...");
			super.m_binder.addResultSet("SearchResults", drs);
			Log.debug("+...done!");
		} catch (Exception e) {
			Log.debug("Error occured in ResultSet generation:" + e);
			e.printStackTrace();
			// Any failure is logged and rethrown wrapped in a plain Exception.
			throw new Exception(e);
		}
	}

	/** One condition of the query text: AND or OR, a plain column name, an operator and a quoted value or a number. */
	private static final Pattern QUERY_CONDITION = Pattern.compile(
			"\\s*(AND|OR)\\s+([A-Za-z0-9_.]+)\\s*(=|<>|!=|<=|>=|<|>|LIKE)\\s*(?:'((?:[^']|'')*)'|(-?[0-9.]+))\\s*", Pattern.CASE_INSENSITIVE);

	/**
	 * Builds the search SQL and fills params with the values for its placeholders. Column names
	 * must match [A-Za-z0-9_.]+. QueryText values are bound as parameters, while search field
	 * values are written inline with quotes doubled.
	 */
	private String createSql(DataBinder dataBinder, ArrayList params) throws DataException {
		Log.debug("entered createSql()..");
		String SORT_FIELD = "sf";
		String DEFAULT_SORT_FIELD = "r.dID";
		String SORT_ORDER = "so";
		String DEFAULT_SORT_ORDER = "DESC";

		// Map for fields that aren't in DocMeta table to the table alias they are in.
		HashMap mapping = new HashMap();
		// Only these two names get the "r." prefix. Any other column is left unqualified, so it
		// must resolve unambiguously across Revisions and DocMeta.
		mapping.put("dDocName","r");
		mapping.put("dID","r");
		// Initial query text.
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT  * ");
		sql.append("FROM Revisions r, DocMeta d ");
		// Every later condition begins with AND or OR, so it chains onto this WHERE clause.
		sql.append("WHERE r.dID = d.dID ");

		// Append the entered query text (if any): its conditions, with their values as parameters.
		String queryText = dataBinder.getLocal("QueryText");
		if (checkString(queryText)) {
			Matcher condition = QUERY_CONDITION.matcher(queryText);
			int end = 0;
			// Conditions must follow each other with no gap from position 0. Example: "AND
			// dDocType = 'Doc' OR dID > 5" appends "AND dDocType = ? OR dID > ? " with params
			// ["Doc", "5"].
			while (condition.find() && condition.start() == end) {
				sql.append(condition.group(1) + " " + condition.group(2) + " " + condition.group(3) + " ? ");
				// A quoted value has doubled quotes undone, so 'it''s' becomes it's. A number is
				// passed as the matched text.
				params.add(condition.group(4) != null ? condition.group(4).replace("''", "'") : condition.group(5));
				end = condition.end();
			}
			// Any leftover or unmatched text rejects the whole query rather than dropping the part
			// that didn't match.
			if (end < queryText.length()) throw new DataException("Unsupported query text: " + queryText);
		}
			
		// Append the current search fields.
		String fieldListRaw = dataBinder.getActiveValue("QueryFieldList");
		if (checkString(fieldListRaw)) {
			String[] fieldList = fieldListRaw.split(",");
			for ( int i=0; i < fieldList.length; i++) {
				// A listed field needs both SF_<field>_shortname (the binder key holding the
				// value) and SF_<field>_idcname (the column). If either is missing or empty, the
				// field is skipped without error.
				String shortName = dataBinder.getActiveValue("SF_" + fieldList[i] + "_shortname");
				if (checkString(shortName)) {
					String fieldValue = dataBinder.getLocal(shortName);
					if (checkString(fieldValue)) {
						String idcName = dataBinder.getActiveValue("SF_" + fieldList[i] + "_idcname");
						if (checkString(idcName)) {
							// Only plain column names are accepted for searching.
							if (!idcName.matches("[A-Za-z0-9_.]+")) throw new DataException("Unsupported search field: " + idcName);
							if (mapping.containsKey(idcName)) {
								// Change idcName to correct table alias for sql query
								idcName = (String)mapping.get(idcName) + "." + idcName;
							}
							// This is a substring match. Single quotes are doubled so the value
							// stays one literal, e.g. ab'c becomes '%ab''c%'.
							sql.append(" AND (" + idcName + " LIKE '%" + fieldValue.replace("'", "''") + "%') ");
							Log.debug("+Appending " + idcName + "=" + fieldValue + " to sql...");
						}
					}
				}
			}			
		}
		
		// Set the sort order.
		String sortField = dataBinder.getLocal(SORT_FIELD);
		if (sortField == null) sortField = DEFAULT_SORT_FIELD;
		// Only plain column names are accepted for sorting.
		if (!sortField.matches("[A-Za-z0-9_.]+")) sortField = DEFAULT_SORT_FIELD;
		// Map field for sorting
		if (mapping.containsKey(sortField)) sortField = (String)mapping.get(sortField) + "." + sortField;
		String sortOrder = dataBinder.getLocal(SORT_ORDER);
		if (sortOrder == null) sortOrder = DEFAULT_SORT_ORDER;
		// An empty sort order passes through, leaving the database's default direction. Any other
		// unknown value becomes DESC.
		if (sortOrder.length() > 0 && !sortOrder.equalsIgnoreCase("ASC") && !sortOrder.equalsIgnoreCase("DESC")) {
			sortOrder = DEFAULT_SORT_ORDER;
		}
		// No leading space is needed, because every earlier append ends with one.
		sql.append("ORDER BY " + sortField + " " + sortOrder.toUpperCase());
		
		Log.debug("+Returning string: " + sql.toString() + "\n");
		return sql.toString();
	}
	/**
	 * Null and "" are false; whitespace-only text counts as present.
	 */
	private boolean checkString(String input) {
		return (input != null && input.length() >0 );
	}
	
	/**
	 * Turns sel "a,b" into "(dDocName <matches> 'a') <OR> (dDocName <matches> 'b')" in selQuery.
	 * Without sel, selQuery is left unset.
	 */
	public void buildSelectedDocSearch() throws Exception{
		String sel = m_binder.getLocal("sel");
		if (sel != null) {
			String selQuery = new String();
			String[] docIDs = sel.split(",");
			for (int i = 0; i < docIDs.length; i++) {
			  if (selQuery.length() > 0) {
				selQuery = selQuery + " <OR> ";
			  }
			  selQuery = selQuery + "(dDocName <matches> '" + docIDs[i] + "')";
			}
			m_binder.putLocal("selQuery", selQuery);
		}
	}
	

	public void asyncUpdate() throws Exception
	{
		// A fresh binder carries only these values, so nothing else from the current request
		// reaches the called service.
		DataBinder oBinder = new DataBinder();
		String dDocName = m_binder.getLocal("dDocName");
		String dID = m_binder.getLocal("dID");
		String wfUpdateFieldValuePairs = m_binder.getLocal("wfUpdateFieldValuePairs");
		System.out.println("AsyncMetaDataUpdate: call service for document: " + dDocName);
		String userName = m_binder.getLocal("dUser");

		oBinder.putLocal("dDocName", dDocName);
		oBinder.putLocal("dID", dID);
		if(wfUpdateFieldValuePairs != null) {
			oBinder.putLocal("wfUpdateFieldValuePairs",wfUpdateFieldValuePairs);
		}

		// The service runs under the name given in dUser, not under the current user.
		AsyncServiceCall.callAsyncService("ECS_METADATAUPDATE", oBinder, userName);
	}
	
	/**
	 * Prepare permanent document (or folder) and title links to appear
	 * in the "Recent Activity" section of a user's workspace
	 */
	public void completeLinkedDocAuditParams() {
		String docName = m_binder.getLocal("dDocName");
		String docTitle = m_binder.getLocal("dDocTitle");
		m_binder.putLocal("lParam1", docName);
		m_binder.putLocal("lParam2", docTitle);
		// The title is inserted as is; a null title gives "Document 'null' linked to item".
		m_binder.putLocal("lMessage", "Document '" + docTitle + "' linked to item");
	}
	
	/**
	 * Acquires an item lock in the custom database table. If an item lock is already held by another user
	 * for the requested item, fails.
	 * @throws Exception
	 */
	public void acquireItemLock() throws Exception {
		// If the same user asks again, the lock timestamp is refreshed rather than failing.
		// Another user's lock makes the request fail.
		final String docName = m_binder.getLocal("dDocName");
		final String user = m_userData.m_name;
		Log.debug("acquireItemLock: " + docName + " user: " + user);
		
		FWFacade facade = ItemLockUtils.getFacade(m_workspace);
		DataResultSet rsItemLock = ItemLockUtils.getItemLock(docName, facade);
		if ( rsItemLock != null ) {
			String lockUser = rsItemLock.getStringValueByName("LOCKUSER");
			if ( ! lockUser.equals(user)) {
				final String msg = "Unable to acquire item lock: already taken by " + lockUser;
				Log.error(msg);
				throw new ServiceException(msg);
			} else {
				// already this user's lock, so update it
				ItemLockUtils.updateItemLock(docName, facade);
				Log.debug("Updated item lock entry.");
			}
		} else {
			// item is not yet locked: add lock record
			ItemLockUtils.addItemLock(docName, user, facade);
			Log.debug("Created new item lock entry.");
		}
		
		refreshLockedItemSchema(m_workspace);
		
		// for indication in formatDocCommands etc
		m_binder.putLocal("itemLockAcquired", "1");
	}
	
	/**
	 * Attempts to remove the item lock present in the db for this item.
	 */
	public void removeItemLock() {
		final String docName = m_binder.getLocal("dDocName");
		final String user = m_userData.m_name;
		// Any non-blank value turns on the owner and age checks below.
		final boolean lockUserMustMatch = ! StringUtils.stringIsBlank(m_binder.getLocal("lockUserMustMatch"));
		Log.debug("removeItemLock: " + docName + " requesting user: " + user + ", lockUserMustMatch? " + lockUserMustMatch);
		try {
			FWFacade facade = ItemLockUtils.getFacade(m_workspace);
			boolean unlockSuccess = false;
			DataResultSet rsItemLock = ItemLockUtils.getItemLock(docName, facade);
			if ( rsItemLock != null ) {
				boolean doUnlock = false;

				// With the flag set, only the lock owner's request removes it, and only once the
				// lock is older than the delay. Without the flag, a lock held by any user is
				// removed.
				if ( lockUserMustMatch ) {
					String curLockOwner = ResultSetUtils.getValue(rsItemLock, "LOCKUSER");
					if (curLockOwner.equals(user)) {
						long lockTimestamp = Long.parseLong(ResultSetUtils.getValue(rsItemLock, "LOCKTIMESTAMP"));
						Log.debug("Performing auto-unlock: lock timestamp=" + lockTimestamp);
						long curTimestamp = new Date().getTime();
						// Uses the absolute difference in milliseconds. Example: locked at 1000,
						// now 1600, delay 500 gives 600 > 500, so the lock is removed.
						long diff = Math.abs(curTimestamp - lockTimestamp);
						Log.debug("Current timestamp=" + curTimestamp);
						Log.debug("Difference: " + diff);
						if ( diff > ItemLockUtils.AUTO_UNLOCK_MINIMUM_TIME_DELAY) {
							doUnlock = true;
						} else {
							Log.debug("Previous lock timestamp didn't exceed + " + ItemLockUtils.AUTO_UNLOCK_MINIMUM_TIME_DELAY
									+ "ms, lock will be preserved.");
						}
					} else {
						Log.debug("Current lock user (" + curLockOwner + ") " +
						"did not match requester, lock will be preserved.");
					}
				} else {
					doUnlock = true;
				}
				
				if ( doUnlock ) {
					// remove the lock
					Log.debug("Removing item lock.");
					ItemLockUtils.removeItemLock(docName, facade);
					refreshLockedItemSchema(m_workspace);
					unlockSuccess = true;
				}
			} else {
				// weird: no item lock found. in this case, we may as well say the unlock was successful
				Log.debug("No lock data found for this item.");
				// A missing lock counts as removed, so callers still get itemLockRemoved.
				unlockSuccess = true;
			}
			if (unlockSuccess) {
				Log.debug("unlock successful.");
				// for indication in formatDocCommands etc
				m_binder.putLocal("itemLockRemoved", "1");
			}
		} catch (Exception e) {
			// Errors are logged and not rethrown: the service does not fail and itemLockRemoved
			// stays unset.
			Log.error("Error removing item lock!", e);
		}
	}
	
	/**
	 * Attempts to fill the binder with item lock info (if available)
	 * @throws Exception
	 */
	public void getItemLockInfo() throws Exception {
		final String docName = m_binder.getActiveAllowMissing("dDocName");
		FWFacade facade = ItemLockUtils.getFacade(m_workspace);
		// A blank name leaves the binder unchanged, although the facade above has already been
		// created.
		if (! StringUtils.stringIsBlank(docName)) {
			Log.debug("Fetching item lock info for " + docName);
			DataResultSet lockInfo = ItemLockUtils.getItemLock(docName, facade);
			if (lockInfo != null) {
				m_binder.putLocal("Iris_itemLockUser",
						ResultSetUtils.getValue(lockInfo, "LOCKUSER"));
				m_binder.putLocalDate("Iris_itemLockTime",
						ResultSetUtils.getDateValue(lockInfo, "LOCKDATE"));
			}
		}
	}
	
	/**
	 * Hook for refreshing the locked item schema after a lock change; currently performs no action.
	 * @param ws
	 * @throws ServiceException
	 * @throws DataException 
	 */
	private static void refreshLockedItemSchema(Workspace ws) throws ServiceException, DataException {
	}
	
	public void validateDocument() throws ServiceException {
		Log.debug("validateDocument");
		String validationClassStr = m_binder.getLocal("validationClass");
		final String docName = m_binder.getLocal("dDocName");
		if (StringUtils.stringIsBlank(docName)) {
			Log.warn("Unable to validate document: dDocName missing from binder.");
			return;
		}
		if (! StringUtils.stringIsBlank(validationClassStr)) {
			try {
				// The class must implement DocumentValidator and have a public no-argument
				// constructor. Otherwise the error surfaces as a ServiceException.
				final Class validationClass = ClassLoaderUtils.getComponentClassLoader().loadClass(validationClassStr);
				DocumentValidator validator = (DocumentValidator) validationClass.newInstance();
				Log.debug("validating with custom class: " + validationClass.getName());
				// The result is only logged; a failed validation does not throw.
				boolean valid = validator.validate(docName, m_binder, m_workspace);
				if (valid) {
					Log.debug("validation passed for item: " + docName);
				} else {
					Log.debug("validation failed for item: " + docName);
				}
			} catch (Exception e) {
				final String msg = "Error loading/executing validation class: " + e.getMessage();
				Log.error(msg ,e);
				throw new ServiceException(msg, e);
			}
		} else {
			Log.warn("Unable to validate document: validationClass missing from binder.");
		}
	}

}
