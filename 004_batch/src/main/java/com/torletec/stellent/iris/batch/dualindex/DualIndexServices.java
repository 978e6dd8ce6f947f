/*
 * Content-server service methods for dual indexing. They read their inputs from m_binder, delegate
 * comparison, item creation and lookups to DualIndexUtils and the data classes, and write flags
 * and result sets back to the binder. Rule and field-link edits go straight to the database
 * through named queries, and afterwards DualIndexConfig.init rebuilds the shared static cache so
 * that later rule lookups see the changes.
 */
package com.torletec.stellent.iris.batch.dualindex;

import com.torletec.stellent.auditlog.AuditUtils;
import com.torletec.stellent.iris.batch.BatchDocumentServices;
import com.torletec.stellent.iris.batch.dualindex.data.DualIndexBatchComparisonResult;
import com.torletec.stellent.iris.batch.dualindex.data.DualIndexField;
import com.torletec.stellent.iris.batch.dualindex.data.DualIndexItem;
import com.torletec.stellent.iris.batch.dualindex.data.DualIndexParentItem;
import com.torletec.stellent.iris.batch.dualindex.data.DualIndexRule;
import com.torletec.stellent.iris.batch.dualindex.data.FieldValueComparison;
import com.torletec.utils.Log;
import com.torletec.utils.stellent.BinderUtils;
import com.torletec.utils.stellent.DataResultSetUtils;
import com.torletec.utils.stellent.LWDocument;
import com.torletec.utils.stellent.embedded.FWFacade;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.server.Service;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DualIndexServices extends Service {
	
	/**
	 * Sets bundleDualIndexChecksPassed to 1 only on a pass or a skipped check. On failure the flag
	 * is left unset, and result sets describe the mismatched items or fields instead.
	 */
	public void compareBundleDualIndexData() throws Exception {
		
	    String docName = m_binder.getLocal("dDocName");
		String bundleRef = m_binder.getLocal("bundleRef");
		
		boolean saveOutcome = BinderUtils.getBinderBoolValue(m_binder, "saveComparisonOutcome");
		boolean completedItemsOnly = BinderUtils.getBinderBoolValue(m_binder, "completedItemsOnly");

		FWFacade facade = new FWFacade(m_workspace); 
		
        // First we need to check if Dual Indexing was actually processed for this bundle
        // if completedItemsOnly is *false*
	    if (!completedItemsOnly) {
	        // With completedItemsOnly false, a bundle that has no parent dual index item has
	        // nothing to compare, so it passes at once.
	        if (!DualIndexParentItem.exists(docName, facade)) {
	            Log.debug("Bundle " + bundleRef + " hasn't had Dual Indexing applied yet. No need for comparison check.");
	            m_binder.putLocal("bundleDualIndexChecksPassed", "1");
	            return;
	        }
	    }
		
		// Let's get this show on the road
		LWDocument bundleDoc = new LWDocument(docName, true);
		
		DataResultSet rsBatchItems = BatchDocumentServices.getBatchItems(bundleRef, facade);
		
		// The current user's name is passed along with the saveOutcome flag, which decides whether
		// the comparison outcome is stored.
		DualIndexBatchComparisonResult result = DualIndexUtils.compareBundleDualIndexData(bundleDoc, rsBatchItems, saveOutcome, completedItemsOnly, m_userData.m_name, facade); 
		
		if (result.isPassed()) {
			
			m_binder.putLocal("bundleDualIndexChecksPassed", "1");
			
		} else {
			
			if (result.isItemMismatch()) {
				
				// Holds one row per mismatched document name, with the mismatch type's toString as
				// the type column.
				DataResultSet rsMismatchedItems = new DataResultSet(new String[] {"DOCNAME", "MISMATCH_TYPE"});
				
				for (Map.Entry<String,DualIndexBatchComparisonResult.MismatchType> mismatch : result.getItemMismatches().entrySet()) {
				
					Vector<String> v = new Vector<String>();
					
					v.add(mismatch.getKey());
					v.add(mismatch.getValue().toString());
					
					rsMismatchedItems.addRow(v);
				}
				
				m_binder.addResultSet("rsDualIndexMismatchedItems", rsMismatchedItems);
				
			} 
			
			if (result.isFieldValueMismatch()) {
				
				HashMap<String,Vector<FieldValueComparison>> failedItems = result.getFieldValueMismatches();
				
				DataResultSet rsFailedItems = new DataResultSet(new String[] {"DOCNAME"});
				
				// Each failed document gets its own result set named after it, plus a row in an
				// index set so callers can find them. For example, failures on A1 and B2 give
				// rsMismatchedFields_A1, rsMismatchedFields_B2 and two rows in
				// rsDualIndexFailedDocNames.
				for (String failedDocName : failedItems.keySet()) {
				
					DataResultSet rsMismatchedFields = FieldValueComparison.getResultSet(failedItems.get(failedDocName));
	                m_binder.addResultSet("rsMismatchedFields_" + failedDocName, rsMismatchedFields);
	                
	                Vector<String> vDocName = new Vector<String>();
	                vDocName.add(failedDocName);
	                rsFailedItems.addRow(vDocName);
				}
				
				m_binder.addResultSet("rsDualIndexFailedDocNames", rsFailedItems);
				
			}
			
		}
		
	}
	
	/**
	 * Changes only the latest dual index item, and only when it is failed or has an unknown
	 * outcome. An already passed or missing item just logs a warning and changes nothing.
	 */
	public void forcePassOutcome() throws ServiceException {
		
		String docName = m_binder.getLocal("dDocName");
		Log.debug("Forcing 'Pass' outcome to Dual Index item belonging to " + docName);
		
		try {
		
			FWFacade facade = new FWFacade(m_workspace);
			
			DualIndexItem dualIndexItem = DualIndexUtils.getLatestDualIndexItem(docName, facade);
			
			if (dualIndexItem != null && (dualIndexItem.isFailed() || dualIndexItem.isUnknownOutcome())) {
				

				// set the outcome to Passed and save it
				dualIndexItem.setOutcome(DualIndexItem.PASSED);
				// The item is saved before the audit entry is written, so an exception while
				// saving means no audit entry is recorded.
				dualIndexItem.persist(facade);
				
				// Let's audit that this happened
		        LWDocument bundleDoc = new LWDocument(docName, true);
		
		        Vector<String> auditParams = new Vector<String>();
		
		        // The audit entry carries the dual index item ID as its only parameter, and the
		        // bundle title is looked up from the bundle document.
		        auditParams.add(Integer.toString(dualIndexItem.getDualIndexId()));
		
		        AuditUtils.addAuditEntry("IRIS", "DI-DOC-FORCE-PASS",  dualIndexItem.getDocName(), bundleDoc.getTitle(), m_userData.m_name, "Dual indexing validation force-passed", auditParams);
		        
			} else {
				
				Log.warn("Unable to force 'Pass' outcome to " + docName + ", latest Dual Index item was not found, or had invalid state");
				
			}
			
		} catch (Exception e) {
			
			// Any failure, including from persistence or auditing, is rethrown as a
			// ServiceException that keeps the original cause.
			throw new ServiceException(e.getMessage(), e);
			
		}
		
	}
	
	/**
	 * Loads the bundle document and its batch items by bundleRef, then lets DualIndexUtils create
	 * the dual index items.
	 */
	public void addBundleDualIndexItems() throws ServiceException {
			
			String docName = m_binder.getLocal("dDocName");
			String bundleRef = m_binder.getLocal("bundleRef");
			
			Log.debug("Adding bundle Dual Index items for " + bundleRef + " via service method");
			
			try {
				
				FWFacade facade = new FWFacade(m_workspace);
	
				LWDocument bundleDoc = new LWDocument(docName, true);
				
				DataResultSet rsBatchItems = BatchDocumentServices.getBatchItems(bundleRef, facade);
			
				DualIndexUtils.addBundleDualIndexItems(bundleDoc, rsBatchItems, true, false, facade);
			
			} catch (Exception e) {
				
				throw new ServiceException(e.getMessage(), e);
				
			}
	
	}
	
	/**
	 * Does nothing when dual indexing is disabled or when the binder has no DOC_INFO result set.
	 */
	public void amendDocInfoResultSet() throws Exception {
		
		if (!DualIndexConfig.ENABLE_DUAL_INDEXING) {
			return;
		}

		ResultSet docInfo = m_binder.getResultSet("DOC_INFO");
		
		if (docInfo != null) {
		
			DataResultSet rsDocInfo = new DataResultSet();
		
			// Copying into a DataResultSet gives a modifiable set that can be amended and put back
			// under the same name.
			rsDocInfo.copy(docInfo);
			
			// Firstly we need to check if the document has uncompleted dual index items
			String docName = rsDocInfo.getStringValueByName("dDocName");
			
			FWFacade facade = new FWFacade(m_workspace);
			DualIndexItem dualIndexItem = DualIndexUtils.getLatestDualIndexItem(docName, facade);
			
			if (dualIndexItem != null) {
				
				// An unknown outcome means the item is still pending. Fields are added only if a
				// rule exists for the document; without one, DOC_INFO stays as it was and no
				// pending flag is set.
				if (dualIndexItem.isUnknownOutcome()) {
					
					Vector<DualIndexItem> itemList = new Vector<DualIndexItem>();
					itemList.add(dualIndexItem);
					
					DualIndexRule rule = DualIndexUtils.getDualIndexRule(rsDocInfo);
					
					if (rule != null) {
						
						DualIndexUtils.amendResultSetWithDualIndexData(rsDocInfo, itemList, facade);
						
						DataResultSet rsFields = rule.getFieldsAsResultSet();
						m_binder.addResultSet("rsDualIndexFields", rsFields);
						
						// Replaces the original DOC_INFO with the amended copy.
						m_binder.addResultSet("DOC_INFO", rsDocInfo);
						
						m_binder.putLocal("diDocumentPending", "1");
						
					}
					
					
				} else if (dualIndexItem.isPassed()) {
					
					
					// A passed item sets diDocumentPassed to 1 and a failed item sets it to 0. A
					// pending item leaves it unset and uses diDocumentPending instead.
					m_binder.putLocal("diDocumentPassed", "1");
					
					
				} else if (dualIndexItem.isFailed()) {
					
					m_binder.putLocal("diDocumentPassed", "0");
					
				}
				
			} else {
				
				Log.debug("Did not find dual index item for " + docName);
				
			}
				
		}
		
	}

	/**
	 * Rebuilds the static rule and field cache on demand. Failures are logged and then rethrown as
	 * a ServiceException.
	 */
	public void refreshCache() throws ServiceException {
		
		try {
		
			FWFacade facade = new FWFacade(m_workspace);
			DualIndexConfig.init(facade);
			
		} catch (Exception e) {
			
			Log.error("Failed to refresh Dual Index cache", e);
			throw new ServiceException(e);
			
		}
		
	}
	
    /**
     * Iterates through Rules for Dual Indexing and saves updates.
     * @throws ServiceException
     * @throws DataException
     */
    public void updateDualIndexRules() throws ServiceException, DataException {
        
        FWFacade facade = BatchDocumentServices.getFWFacade(m_workspace);
        Vector<DualIndexRule> vRules = DualIndexRule.getRules(facade);
        Vector<DualIndexField> vFields = DualIndexField.getFields(facade);

        for (DualIndexRule rule : vRules) {
 
            int checkRule = rule.getRuleId();
          
            // Each rule's enabled state comes from a binder value named after its ID, for example
            // enable_3 for rule 3.
            boolean setIsEnabled = BinderUtils.getBinderBoolValue(m_binder, "enable_"+Integer.toString(checkRule) );
          
            Log.debug("setIsEnabled for " + checkRule + " is " + setIsEnabled);
 
            if (setIsEnabled != rule.isEnabled()) {
                rule.setEnabled(setIsEnabled);     
            }
           
            DataBinder binder = new DataBinder();
            rule.addFieldsToBinder(binder);
            // Every rule is persisted on each call, whether or not its enabled state changed.
            rule.persist(facade);
           
            boolean hasValue = false;
           
            for (DualIndexField field : vFields) {
 
                int checkField = field.getFieldId();
                // The checkbox key combines rule and field IDs, so rule 3 and field 7 give
                // chk_3_7.
                String checkValue = "chk_"+Integer.toString(checkRule)+"_"+Integer.toString(checkField);
               
                hasValue = BinderUtils.getBinderBoolValue(m_binder, checkValue);
                boolean hasExisting = false;
 
                // One existence query runs for every rule-field pair, so five rules and ten fields
                // means fifty queries.
                hasExisting = hasRuleField(checkRule, checkField, facade);
 
                if (hasValue) {
                    Log.debug("TRUE FOR VALUE:" + checkValue);
                }
               
                // A link is added only when it is checked and absent, and removed only when it is
                // unchecked and present. Submitting the same form twice therefore makes no further
                // database changes.
                if (hasValue) {
                    if (!hasExisting) {
                        add(checkRule, checkField, facade);
                    }
                } else {
                    if (hasExisting) {
                        remove(checkRule, checkField, facade);
                    }
                }
 
            }
           
        }
       
        // Rebuilds the cache so that later lookups use the saved rules and links.
        DualIndexConfig.init(facade);
       
    }
   
    /**
     * Adds the field IDs of each Dual Index rule to the binder as
     * rsRuleFields_[ruleId] result sets.
     * @throws Exception
     */
    public void getDualIndexConfiguration() throws Exception {
       
        FWFacade facade = new FWFacade(m_workspace);
        // Groups the link rows into one result set per rule. This assumes each rule's rows come
        // back next to each other from the query. Rows (1,10), (1,11), (2,10) give rsRuleFields_1
        // with 10 and 11, and rsRuleFields_2 with 10.
        DataResultSet rsRuleFields = facade.createResultSet("qIris_GetAllDualIndexRuleFields", m_binder);
       
        if (rsRuleFields.first()) {
                       
                        DataResultSet rsSingleRuleFields = null;
                       
                        // The -1 starting value makes the first row open a new group, as long as
                        // no rule ID is -1.
                        int currentRuleId = -1;
                       
                        do {
                           
                            int thisRuleId = DataResultSetUtils.getResultSetIntegerValue(rsRuleFields, 
                            "DUAL_INDEX_RULE_ID");
                           
                            int thisFieldId = DataResultSetUtils.getResultSetIntegerValue(rsRuleFields, 
                            "FIELD_ID");
           
                            if (thisRuleId != currentRuleId) {
                                   
                                    // A new rule ID means the previous rule's group is complete,
                                    // so it is added to the binder before a new set is started.
                                    if (rsSingleRuleFields != null) {
                                        m_binder.addResultSet("rsRuleFields_" + currentRuleId, rsSingleRuleFields);
                                    }                          
                                   
                                    rsSingleRuleFields = new DataResultSet(new String[] {"FIELD_ID"});
                                   
                                    currentRuleId = thisRuleId;
                            }
                           
                            Vector<String> v = new Vector<String>();
                           
                            v.add(Integer.toString(thisFieldId));
                           
                            rsSingleRuleFields.addRow(v);  
                           
                        } while (rsRuleFields.next());
                       
                        // The final group is never followed by a change of rule ID, so it is added
                        // here after the loop.
                        if (rsSingleRuleFields != null) {
                            m_binder.addResultSet("rsRuleFields_" + currentRuleId, rsSingleRuleFields);
                        }
                       
        }
       
    }

    /**
     * Returns true when the link query returns at least one row for this rule and field pair.
     */
    public static boolean hasRuleField(int ruleId, int fieldId, FWFacade facade) throws DataException {
       
        boolean hasRuleField = false;
 
        DataBinder binder = new DataBinder();
       
        BinderUtils.addIntParamToBinder(binder, "DUAL_INDEX_RULE_ID", ruleId);
        BinderUtils.addIntParamToBinder(binder, "FIELD_ID", fieldId);
 
        DataResultSet rsRule = facade.createResultSet("qIris_GetDualIndexRuleField", binder);
       
        if (!rsRule.isEmpty()) {
            hasRuleField = true;
        }
       
        return hasRuleField;
       
    }
   
    /**
     * Inserts a rule-field link with the named query; callers check hasRuleField first so that
     * duplicates are not added.
     */
    public static void add(int ruleId, int fieldId, FWFacade facade) throws DataException {
       
        DataBinder binder = new DataBinder();
       
        BinderUtils.addIntParamToBinder(binder, "DUAL_INDEX_RULE_ID", ruleId);
        BinderUtils.addIntParamToBinder(binder, "FIELD_ID", fieldId);
       
        facade.execute("qIris_AddDualIndexRuleField", binder);
       
    }
   
    /**
     * Deletes the rule-field link for this rule and field pair with the named query.
     */
    public static void remove(int ruleId, int fieldId, FWFacade facade) throws DataException {
       
        DataBinder binder = new DataBinder();
       
        BinderUtils.addIntParamToBinder(binder, "DUAL_INDEX_RULE_ID", ruleId);
        BinderUtils.addIntParamToBinder(binder, "FIELD_ID", fieldId);
       
        facade.execute("qIris_RemoveDualIndexRuleField", binder);
       
    }
	
}
