package com.torletec.stellent.iris.batch;

import com.torletec.stellent.iris.batch.dualindex.DualIndexConfig;
import com.torletec.stellent.iris.batch.dualindex.DualIndexUtils;
import com.torletec.stellent.iris.batch.dualindex.data.DualIndexItem;
import com.torletec.utils.Log;
import com.torletec.utils.StringUtils;
import com.torletec.utils.stellent.LWDocument;
import com.torletec.utils.stellent.ServiceUtils;
import com.torletec.utils.stellent.embedded.FWFacade;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.server.Service;
import intradoc.shared.SharedObjects;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Custom services to perform operations on the set of documents which belong to
 * a particular batch.
 * 
 * Service functions should make use of (and not repeat) the static helper
 * functions defined at the end of this service class.
 */
public class BatchDocumentServices extends Service {

    /**
     * Built on the first call that finds Iris_batchChildDocTypes set, then reused by every later
     * query. A change to that setting is not picked up while this class stays loaded.
     */
    private static String childDocTypeQueryClauses = null;
    
    /**
     * Shared FROM and WHERE base for every batch query. Callers prepend the SELECT list and append
     * AND clauses, so this must keep ending in a WHERE condition. Only the latest revision of each
     * item is matched, with its web-format rendition, and deleted or expired items are left out.
     */
    private static final String qBatchItems = "FROM Revisions " + 
            "INNER JOIN DocMeta ON Revisions.dID = DocMeta.dID "	+
    		"INNER JOIN Documents ON Revisions.dID = Documents.dID " +
            "WHERE (Revisions.dRevRank = 0) " +
            "AND (NOT (Revisions.dStatus = 'DELETED')) " +
            "AND (NOT (Revisions.dStatus = 'EXPIRED')) " +
            "AND Documents.dIsWebFormat = 1 ";  // included WebFormat latest revision only
    
    /**
     * Appended after the batch clauses, so it narrows the batch to items in GENWWW or DONE status.
     */
    private static final String wipClauses = " AND (Revisions.dStatus='GENWWW' OR Revisions.dStatus='DONE')";
    
	/**
	 * Updates the listed fields to the values passed in the binder for each of
	 * the listed documents.
	 * 
	 * Required fields: batchDocNames, batchFields <br/>
	 * 
	 * Note: field names must exist in the DocMeta table.
	 * 
	 */
	public void batchUpdate() throws ServiceException, IOException {
		Log.debug("batchUpdate()");
        Log.warn("batchUpdate function should not be used - try batchUpdateDocuments instead.");
		String docNameList = m_binder.getLocal("batchDocNames");
		String fieldList = m_binder.getLocal("batchFields");

		// A missing doc list or field list aborts before any document is touched.
		if (docNameList==null | fieldList==null) {
			throw new ServiceException("Error updating batch: document name list or field name list is missing.");
		}

		// Split the document list and field list
		StringTokenizer docNames = new StringTokenizer(docNameList, ",");
		StringTokenizer fields = new StringTokenizer(fieldList, ",");
		
		// Get field mappings for the specified document
		HashMap map = getMapping(m_binder, fields);
		
		DataBinder infoBinder, updateBinder;
		String failedDocNames = "";
		
		while (docNames.hasMoreTokens()) {
			String docName = docNames.nextToken();
            try {
				// Get the original data for the specified document
				infoBinder = new DataBinder();
				// The latest released revision supplies the dID, revision label and security group
				// that UPDATE_DOCINFO needs to find the revision.
				infoBinder.putLocal("dDocName", docName);
				infoBinder.putLocal("IdcService", "DOC_INFO_LATESTRELEASE");
				infoBinder = ServiceUtils.callService(infoBinder);
				
				// Generate the new data for the specified document
				updateBinder = new DataBinder();
				updateBinder.putLocal("dDocName", docName);
				
				ResultSet docInfo = infoBinder.getResultSet("DOC_INFO");
				updateBinder.putLocal("dID", infoBinder.getResultSetValue(docInfo, "dID"));
				updateBinder.putLocal("dRevLabel", infoBinder.getResultSetValue(docInfo, "dRevLabel"));
				updateBinder.putLocal("dSecurityGroup", infoBinder.getResultSetValue(docInfo, "dSecurityGroup"));
				// dDocAccount is only passed on when the info binder holds it as a local value.
				// Otherwise it is left unset on the update.
				if (infoBinder.getLocal("dDocAccount")!=null) {
					updateBinder.putLocal("dDocAccount", infoBinder.getResultSetValue(docInfo, "dDocAccount"));
				}
				
				// The mapped fields go in after the identity fields, so a batchFields entry named
				// dID or dRevLabel would overwrite them.
				putMapping(updateBinder, map);
				updateBinder.putLocal("IdcService", "UPDATE_DOCINFO");
				
				ServiceUtils.callService(updateBinder);

                Log.debug("+updated: "+docName);
			} catch (Exception e) {
				System.out.println("Error in batchUpdate()! "+e);
				e.printStackTrace();
				failedDocNames += (failedDocNames.length() > 0 ? ", " : "") + docName + " (" + e.getMessage() + ")";
			}
		}
		// The other documents are still updated; the failed ones are reported to the caller
		if (failedDocNames.length() > 0) {
			throw new ServiceException("Error updating batch documents " + failedDocNames);
		}
	}
	
	/**
	 * Get the mappings for those fields passed in with static file values for
	 * updating the document.
	 * 
	 * @param binder
	 * @param fields
	 * @return
	 */
	private HashMap getMapping(DataBinder binder, StringTokenizer fields) {
		HashMap map = new HashMap();
		
		while (fields.hasMoreTokens()) {
			String fieldName = fields.nextToken();
			String value = binder.getLocal(fieldName);
			// A field listed but not passed becomes an empty string, so the update clears it
			// rather than leaving it alone.
			if (value==null) {
				value= "";
			}
			map.put(fieldName, value);
		}
		
		return map;
	}
	
	/**
	 * Assign the field mappings to the specified binder for updating.
	 * 
	 * @param binder
	 * @param map
	 * @return
	 */
	private DataBinder putMapping(DataBinder binder, HashMap map) {
		Iterator iterator = map.keySet().iterator();
		
		while (iterator.hasNext()) {
			String name = (String) iterator.next();
			String value = (String) map.get(name);
			binder.putLocal(name, value);
		}
		
		return binder;
	}
	
	/**
	 * Retrieves a set of batch items for a specified batch.
	 * 
	 * Required fields: <br/>
	 * "bundleRef" <br/>
	 */
	public void getBatchItems() throws DataException {
		String batchRef = m_binder.getLocal("bundleRef");
		// Any non-blank value switches these flags on, including "0" or "false".
		boolean released = !StringUtils.stringIsBlank(m_binder.getLocal("releasedBundleItemsOnly"));
		boolean useDualIndexData = !StringUtils.stringIsBlank(m_binder.getLocal("useDualIndexData"));
        boolean getDualIndexStatus = !StringUtils.stringIsBlank(m_binder.getLocal("getDualIndexStatus"));
        FWFacade facade = getFWFacade(m_workspace);
		DataResultSet rsItems = getBatchItems(batchRef, facade, released, useDualIndexData);
		m_binder.addResultSet("rsBatchItems", rsItems);
		if (getDualIndexStatus) {
            // The dual index status is keyed on the dDocName of the parent batch document, not on
            // the batch reference. A batch without a parent batch document has no dual index status.
            DataResultSet rsParentItemData = getParentBatchItem(batchRef, facade);
            if (rsParentItemData != null) {
                DataResultSet rsDualIndexItems = DualIndexUtils.getLatestDualIndexItemsData(rsParentItemData.getStringValueByName("dDocName"),facade);
                m_binder.addResultSet("rsDualIndexItems", rsDualIndexItems);
            }
		}
	}
	
	/**
	 * Finds and returns the number of items in the specified batch.
	 * 
	 * Required fields: <br/>
	 * "bundleRef" <br/>
	 */
	public void getBatchItemCount() throws DataException {
		String batchRef = m_binder.getLocal("bundleRef");
		boolean released = !StringUtils.stringIsBlank(m_binder.getLocal("releasedBundleItemsOnly"));
		int batchItemCount = getBatchItemCount(batchRef, getFWFacade(m_workspace), released);
		m_binder.putLocal("batchItemCount", Integer.toString(batchItemCount));
	}

	/**
	 * Performs a group query for finding the number of documents that belong
	 * to a set of batches.
	 * 
	 * Adds a resultset to the DataBinder whose columns are as follows:
	 * <table cellpadding="0" cellspacing="0">
	 *   <tr><td>xBundleRef</td><td>(string)</td><td>The batch reference number</td></tr>
	 *   <tr><td>NUMDOCS</td><td>(string)</td><td>The number of documents in the batch</td></tr>
	 * </table>
	 * 
	 * Required fields:
	 * <table cellpadding="0" cellspacing="0">
	 *   <tr><td><b>bundleRefs</b></td><td>(string)</td><td>Comma-delimited list of
	 *   batchRefs to check. Remember to include the single quote marks around each
	 *   batchRef.</td></tr>
	 * </table> 
	 * 
	 * Adds the following resultsets:
	 * <table cellpadding="0" cellspacing="0">
	 *   <tr>
	 *     <td><b>batchItemCounts</b></td>
	 *     <td>See table above.</td>
	 *   </tr>
	 * </table>
	 */
	public void getBatchItemCounts() throws ServiceException, DataException {
		String batchRefs = m_binder.getLocal("bundleRefs");
		DataResultSet rsBatchItemCounts = getBatchItemCounts(batchRefs, getFWFacade(m_workspace));
		if (rsBatchItemCounts!=null) { 
			m_binder.addResultSet("batchItemCounts", rsBatchItemCounts);
		}
	}
	
    /**
     * Retrieves a work-in-progress batch items for a specified batch.
     * 
     * Required fields: <br/>
     * "bundleRef" <br/>
     */
    public void getWIPBatchItems() throws DataException {
        String batchRef = m_binder.getLocal("bundleRef");
        DataResultSet rsItems = getWIPBatchItems(batchRef, getFWFacade(m_workspace));
        m_binder.addResultSet("rsWIPBatchItems", rsItems);
    }
    
    /**
     * Retrieves the count of work-in-progress batch items for a specified batch.
     * 
     * Required fields: <br/>
     * "bundleRef" <br/>
     */
    public void getWIPBatchItemCount() throws DataException {
        String batchRef = m_binder.getLocal("bundleRef");
        int batchItemCount = getWIPBatchItemCount(batchRef, getFWFacade(m_workspace));
        m_binder.putLocal("batchItemCount", Integer.toString(batchItemCount));
    }
    
	/**
	 * Don't use this function as its convenience only robs batch item retrieval function
	 * of its ability to query specifically for released or unreleased documents.
	 * 
	 * Returns a resultset for all documents with the specified batch reference.
	 * 
	 * Documents with dStatus = deleted or expired are excluded from the returned
	 * results. 
	 * 
	 * @param batchRef
	 * @param ws
	 * @return
	 * @throws DataException
	 */
	public static DataResultSet getBatchItems(String batchRef, Workspace ws) throws DataException {
		return getBatchItems(batchRef, getFWFacade(ws));
	}
	
    /**
     * Returns a resultset for all documents with the specified batch reference.
     * 
     * Documents with dStatus = deleted or expired are excluded from the returned
     * results. Both released and unreleased documents will be included.
     * 
     * @param batchRef
     * @param facade
     * @return
     * @throws DataException
    */
    public static DataResultSet getBatchItems(String batchRef, FWFacade facade) throws DataException {
        return getBatchItems(batchRef, facade, false);
    }
    
	/**
	 * Returns a resultset for all documents with the specified batch reference.
	 * 
	 * Documents with dStatus = deleted or expired are excluded from the returned
	 * results.
	 * 
	 * @param batchRef
	 * @param facade
	 * @return
	 * @throws DataException
	 */
    public static DataResultSet getBatchItems(String batchRef, FWFacade facade, boolean released) throws DataException {
        return getBatchItems(batchRef, facade, released, false);
    }
	
    /**
     * Returns a resultset for all documents with the specified batch reference. Documents with dStatus = deleted or expired are excluded from the
     * returned results.
     * 
     * Dual indexing data can also be included on the relevant items.
     * 
     * @param batchRef
     * @param facade
     * @return
     * @throws DataException
     */
    public static DataResultSet getBatchItems(final String batchRef, final FWFacade facade, final boolean released, final boolean applyDualIndexData) throws DataException {
        String qBatch = new String(qBatchItems);
        qBatch = "SELECT * " + qBatch;

        // Order matters: SELECT, then the base, then the batch conditions, and ORDER BY last,
        // because the batch conditions extend the WHERE clause.
        qBatch = qBatch + BatchDocumentServices.getBatchQueryClauses(batchRef, released);
        qBatch = qBatch + " ORDER BY Revisions.dID ASC";
        DataResultSet rsItems = facade.createResultSetSQL(qBatch);

        // apply dual indexing data to the resultset if requested
        if (applyDualIndexData && DualIndexConfig.ENABLE_DUAL_INDEXING) {
            try {
                LWDocument parentDoc = getParentBatchDoc(batchRef, facade);
                Vector<DualIndexItem> dualIndexItems = DualIndexUtils.getPendingDualIndexItemsByParentDocName(parentDoc.getDocName(), facade);
                DualIndexUtils.amendResultSetWithDualIndexData(rsItems, dualIndexItems, facade);
            } catch (Exception e) {
                String msg = "Failed to apply Dual Index data to batch " + batchRef;
                Log.error(msg, e);
                throw new DataException(msg, e);
            }
        }

        return rsItems;
    }
    
    /**
     * Finds the batch document itself: its doc type equals Iris_batchDocType and its batch id
     * field equals batchRef. Returns null when there is no match, never an empty result set.
     */
    public static DataResultSet getParentBatchItem(final String batchRef, final FWFacade facade) throws DataException {
        String qBatch = new String(qBatchItems);
        qBatch = "SELECT * " + qBatch;
        String batchIdField = SharedObjects.getEnvironmentValue("Iris_batchIdField");
        qBatch += " AND (DocMeta." + batchIdField + " = '" + escapeSqlValue(batchRef) + "')";
        String batchDocType = SharedObjects.getEnvironmentValue("Iris_batchDocType");
        qBatch += " AND (Revisions.dDocType = '" + batchDocType + "') ";
        DataResultSet rsParentItem = facade.createResultSetSQL(qBatch);
        if (!rsParentItem.isEmpty()) {
            return rsParentItem;
        } else {
            return null;
        }
    }
	
    public static LWDocument getParentBatchDoc(final String batchRef, final FWFacade facade) throws DataException {
        try {
            // A null result from getParentBatchItem surfaces here as an exception and is rethrown
            // as a DataException.
            DataResultSet rsParentDoc = getParentBatchItem(batchRef, facade);
            return new LWDocument(rsParentDoc.getStringValueByName("dDocName"), true);
        } catch (Exception e) {
            Log.error("Failed to retrieve parent LWDocument", e);
            throw new DataException("Failed to retrieve parent LWDocument", e);
        }
    }
    
    
    /**
     * Returns a resultset for all work-in-progress documents with the specified batch reference.
     * 
     * Documents with dStatus = deleted or expired are excluded from the returned
     * results. Both released and unreleased documents will be included.
     * 
     * @param batchRef
     * @param facade
     * @return
     * @throws DataException
     */
    public static DataResultSet getWIPBatchItems(String batchRef, FWFacade facade) throws DataException {
        String qBatch = new String(qBatchItems);
        
        qBatch = "SELECT * " + qBatch;
        qBatch = qBatch + BatchDocumentServices.getBatchQueryClauses(batchRef, false);
        qBatch = qBatch + BatchDocumentServices.wipClauses;
        qBatch = qBatch + " ORDER BY Revisions.dID ASC";
        
        DataResultSet rsItems = facade.createResultSetSQL(qBatch);

        return rsItems;
    }
	
    /**
     * Returns the count of of documents in a specified batch.
     * 
     * Documents with dStatus = deleted or expired are excluded from the returned
     * results.
     * 
     * @param batchRef
     * @param facade
     * @param released
     * @return
     * @throws DataException
     */
    public static int getBatchItemCount(final String batchRef, final FWFacade facade, final boolean released)
		throws DataException {
        String qBatch = new String(qBatchItems);

        qBatch = "SELECT COUNT(*) AS BATCHITEMCOUNT " + qBatch;
        qBatch = qBatch + BatchDocumentServices.getBatchQueryClauses(batchRef, released);
        
        Log.debug("getBatchItemCount: " + qBatch);

        ResultSet items = facade.createResultSetSQL(qBatch);
        // COUNT(*) returns a single row, so column 0 holds the total.
        int total = Integer.parseInt(items.getStringValue(0));

        return total;
    }
    
    /**
     * Returns the count of of work-in-progress documents in a specified batch.
     * 
     * Documents with dStatus = deleted or expired are excluded from the returned
     * results.
     * 
     * @param batchRef
     * @param facade
     * @return
     * @throws DataException
     */
    public static int getWIPBatchItemCount(String batchRef, FWFacade facade) throws DataException {
        String qBatch = new String(qBatchItems);
        
        qBatch = "SELECT COUNT(*) AS BATCHITEMWIPCOUNT " + qBatch;
        qBatch = qBatch + BatchDocumentServices.getBatchQueryClauses(batchRef, false);
        qBatch = qBatch + BatchDocumentServices.wipClauses;
        
        ResultSet items = facade.createResultSetSQL(qBatch);
        int total = Integer.parseInt(items.getStringValue(0));

        return total;
    }
	
	/**
	 * Executes a group query for determining the number of docs that belong to a set of batches.
	 * 
	 * @param batchRefs A comma-delimited list of batch reference IDs. Each batch reference ID must be
	 * surrounded by single quote marks.
	 * @param facade
	 * @return
	 */
	public static DataResultSet getBatchItemCounts(String batchRefs, FWFacade facade) throws ServiceException, DataException {
		// For a blank list this returns null instead of an empty result set, and the service then
		// adds no result set.
		if (StringUtils.stringIsBlank(batchRefs)) {
			Log.warn("Empty/null list of batch references passed to getBatchItemCounts. Unable to build ResultSet.");
			return null;
		}
		
		// Only checks that a quote appears somewhere. Unquoted entries in a list that contains one
		// are still accepted by toQuotedSqlValueList.
		if (batchRefs.indexOf("'")<0) {
			throw new ServiceException("batchRefs argument was not properly delimited. Wrap each batch ref with ' characters.");
		}
		
		StringBuilder batchCountQuery = new StringBuilder();
		batchCountQuery.append("SELECT dm.xBundleRef, COUNT(*) AS NUMDOCS ");
		batchCountQuery.append("FROM DOCMETA dm INNER JOIN REVISIONS r ON dm.dID = r.dID ");
        batchCountQuery.append("WHERE r.dRevRank = 0 ");
        batchCountQuery.append("AND r.dStatus <> 'EXPIRED' ");
		batchCountQuery.append("AND dm.xBundleRef IN (");
		// The list is parsed and re-quoted rather than pasted into the SQL as given.
		batchCountQuery.append(toQuotedSqlValueList(batchRefs));
		batchCountQuery.append(") ");
		batchCountQuery.append("AND (r.dDocType <> 'Bundle') ");
		batchCountQuery.append("GROUP BY dm.xBundleRef ");
		
		return facade.createResultSetSQL(batchCountQuery.toString());
	}
	
	/**
	 * Builds a set of query clauses for finding documents with the specified batch 
	 * reference id. The clauses do not include the preceding SELECT or where clause.
	 * 
	 * @param batchRef
	 * @return
	 */
	private static String getBatchQueryClauses(String batchRef, boolean released) {
		StringBuffer queryClauses = new StringBuffer();
		
        // When child doc types are configured, they replace the rule that excludes the batch
        // document's own type.
        String childDocClauses = BatchDocumentServices.getChildDocTypeQueryClauses();
        
        if (childDocClauses!=null) {
            queryClauses.append(" AND " + childDocClauses);
        } else {
            String batchDocType = SharedObjects.getEnvironmentValue("Iris_batchDocType");
            queryClauses.append(" AND (NOT (Revisions.dDocType = '" + batchDocType + "')) ");
        }

		String batchIdField = SharedObjects.getEnvironmentValue("Iris_batchIdField");

		// The batch reference is escaped. The field name comes from the environment and is
		// inserted as is.
		queryClauses.append("AND (DocMeta." + batchIdField + " = '" + escapeSqlValue(batchRef) + "')");
		
		if (released) {
			// Limits the query to released revisions only.
			queryClauses.append(" AND (Revisions.dReleaseState = 'Y')");
		}
				
		return queryClauses.toString();
	}

    /**
     * Doubles single quotes so the value can be embedded in a quoted SQL literal.
     * 
     * @param value
     * @return
     */
    private static String escapeSqlValue(String value) {
        // Example: O'Brien becomes O''Brien. Null is passed through as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Reads a comma-delimited list of single-quoted values and rebuilds it as a
     * list of quoted SQL literals.
     * 
     * @param values
     * @return
     */
    private static String toQuotedSqlValueList(String values) {
        // Example: "'a','it''s', b" becomes 'a','it''s','b'. The quoted items are unwrapped, the
        // doubled quote is read as one quote, the bare item is trimmed, and each item is then
        // quoted and escaped again.
        StringBuilder list = new StringBuilder();
        int i = 0;
        int len = values.length();
        while (i < len) {
            char c = values.charAt(i);
            // Commas and whitespace between items are skipped, so repeated separators produce no
            // empty items.
            if (c == ',' || Character.isWhitespace(c)) {
                i++;
                continue;
            }
            StringBuilder value = new StringBuilder();
            if (c == '\'') {
                i++;
                while (i < len) {
                    char v = values.charAt(i++);
                    if (v == '\'') {
                        // Inside a quoted item, two quotes in a row stand for one literal quote. A
                        // single quote ends the item, and an unterminated item takes the rest of
                        // the string.
                        if (i < len && values.charAt(i) == '\'') {
                            value.append('\'');
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        value.append(v);
                    }
                }
            } else {
                while (i < len && values.charAt(i) != ',') {
                    value.append(values.charAt(i++));
                }
            }
            // Quoted items keep their inner spaces. Unquoted items are trimmed.
            String item = (c == '\'') ? value.toString() : value.toString().trim();
            if (list.length() > 0) {
                list.append(",");
            }
            list.append("'").append(escapeSqlValue(item)).append("'");
        }
        return list.toString();
    }
    
    /**
     * Generates a SQL query clause X OR Y OR Z for the child doc types as
     * configured in the Iris_batchChildDocTypes environment setting.
     * 
     * @return
     */
    private static String getChildDocTypeQueryClauses() {
        // Only a non-blank setting is cached. A blank setting is read again on every call.
        if (childDocTypeQueryClauses!=null) {
            return childDocTypeQueryClauses;
        }
        
        String childDocTypesStr = SharedObjects.getEnvironmentValue("Iris_batchChildDocTypes");
        
        if (StringUtils.stringIsBlank(childDocTypesStr)) {
            return null;
        }
        
        // Example: "A,B" gives ((Revisions.dDocType = 'A') OR (Revisions.dDocType = 'B')). Entries
        // are not trimmed, so "A, B" matches " B" with the leading space.
        String[] childDocTypes = childDocTypesStr.split(",");
        
        String sql = "";
        
        for (int i=0; i<childDocTypes.length; i++) {
            String childDocType = childDocTypes[i];
            if (sql.length()>0) {
                sql = sql + " OR ";
            }
            sql = sql + "(Revisions.dDocType = '" + childDocType + "')";
        }
        
        sql = "(" + sql + ")";
        
        childDocTypeQueryClauses = sql;
        
        return sql;
    }
	
	/**
	 * Updates the passed in fields for all the items(documents) in the specified batch(bundle).
	 * 
	 * Required fields:<br/>
	 * bundleRef: The batch reference ID.<br/>
	 * fieldsToUpdate: A comma-delimited list of fields to update. <br/>
	 * <i>The field names must be given exactly as they would written in a checkin 
	 * (dDocTitle, xIrOriginator, etc.).</i><br/>
	 * 
	 * @throws DataException
	 * @throws Exception
	 */
	public void batchUpdateDocuments() throws DataException, Exception {
		String batchRef = m_binder.getLocal("bundleRef");
		String fieldsToUpdate = m_binder.getLocal("fieldsToUpdate");
		
		// With no fields given, the method returns without setting batchUpdateCount.
		if (StringUtils.stringIsBlank(fieldsToUpdate)) {
			Log.error("Unable to perform batch update: no fields specified for update.");
			return;
		}
        Log.debug("batchUpdateDocuments: bundle "+batchRef);
		
		// Field names are split on commas without trimming and are used as given for both the
		// lookup and the update.
		String[] fields = fieldsToUpdate.split(",");
		
		Hashtable<String,String> attribs = new Hashtable<String,String>();
		
		for (int i = 0; i < fields.length; i++) {
			String fieldValue = m_binder.getLocal(fields[i]);
			if (fieldValue==null) {
				fieldValue = "";
			} 
            Log.debug("+Adding field-value pair: "+fields[i]+"="+fieldValue);
			attribs.put(fields[i], fieldValue);
		}
		
		// may as well show who made the update
        attribs.put("xIndexer", m_binder.getLocal("dUser"));
        
        if (DualIndexConfig.ENABLE_DUAL_INDEXING) {
            attribs.put("isDualIndexUpdate", "1");
        }
		
		// Uses the overload that includes both released and unreleased items.
		DataResultSet batchItems = getBatchItems(batchRef, m_workspace);
		
		int successCount = 0;
		
		// Each row is handled in turn, from the first; an empty batch updates nothing.
		for (boolean more = batchItems.first(); more; more = batchItems.next()) {
			String docName = ResultSetUtils.getValue(batchItems, "dDocName");
			try {
				LWDocument lwDoc = new LWDocument(docName, true);
				for (int i=0; i<fields.length; i++) {
					lwDoc.setAttributes(attribs);
				}
				lwDoc.update();
				Log.debug("Successfully updated document "+docName);
				successCount++;
			} catch (Exception e) {
				// A failed document is logged and left out of successCount. The remaining items
				// are still processed.
				Log.error("Error batch updating document " + docName, e);
			}
		}
		
		// Holds the number of documents updated without error, not the batch size.
		m_binder.putLocal("batchUpdateCount", Integer.toString(successCount));
		
		Log.debug("batchUpdateDocuments: completed");
	}
    
    /**
     * Utility function for stored procedure calls.
     * 
     * @param ws
     * @return
     * @throws DataException
     */
    public static FWFacade getFWFacade(Workspace ws) throws DataException {
        FWFacade facade;
        try {
            // Any construction failure is turned into a DataException, so callers only need to
            // handle one exception type.
            facade = new FWFacade(ws);
        } catch (Exception e) {
            Log.error("Unable to instantiate FWFacade", e);
            throw new DataException("Unable to instantiate FWFacade", e);
        }
        return facade;
    }
}
