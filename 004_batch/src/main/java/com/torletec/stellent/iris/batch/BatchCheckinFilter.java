package com.torletec.stellent.iris.batch;

import com.torletec.utils.Log;
import com.torletec.utils.StringUtils;
import com.torletec.utils.stellent.LWDocument;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import intradoc.server.DocService;
import intradoc.shared.FilterImplementor;
import intradoc.shared.SharedObjects;

/**
 * Provides utility functions to find, create and build both master and child items based on a 'batchID' field.
 * 
 */
public class BatchCheckinFilter extends DocService implements FilterImplementor {

	
	//Query prefix for batch item lookups; the remaining conditions are added by the batchExists function.
	private static final String qBatchItem = "SELECT dDocName,dDocType FROM Revisions INNER JOIN DocMeta ON Revisions.dID=DocMeta.dID WHERE Revisions.dRevRank=0 ";
	
	/**
	 * gathers env settings and returns whether bundle/batch generation is enabled.
	 * @return
	 * 	true if enabled, false if disabled
	 */
	public static boolean batchGenerationEnabled(){
		// Any non-blank value enables generation, including "false" or "0"; only unset or blank
		// disables it.
		boolean generateBatches = !StringUtils.stringIsBlank(SharedObjects.getEnvironmentValue("Iris_enableBatchGeneration"));
		return generateBatches;
	}
	
	/**
	 * Check a regular check-in transaction to determine if we have a child component of a batch item.
	 * 
	 * If it is a child component, create the master if no batch exists for this child's batch reference.
	 * @throws ServiceException 
	 * @throws DataException 
	 */
	public void createBatchItem() throws ServiceException, DataException {
		// Start time for the duration logged at completion.
		long startTime = System.currentTimeMillis();
		
		if(batchGenerationEnabled()){
			Log.debug("IrisBatchDocuments createBatchItem started");
			
			String isBatchItem = m_binder.getLocal("isBatchItem"); //Is this a check-in transaction for a digi file we've matched in the filter?
			String isMaster = m_binder.getLocal("isMasterBatchItem");
			// Only items flagged by doFilter are handled; the master's own check-in carries
			// isMasterBatchItem and is skipped, so creating a master never recurses into creating
			// another.
			if( (isBatchItem != null) && (isMaster == null) ){

				String batchIdField = m_binder.getEnvironmentValue("Iris_batchIdField");
				String batchID = m_binder.getLocal(batchIdField);	
				// Without a batch reference there is nothing to group under, and the completion
				// log is not written.
				if(StringUtils.stringIsBlank(batchID)){
					Log.debug("Batch item had no batch reference, skipping checks.");
					return;
				}

				Log.debug("Batch item with ref="+batchID+" was just checked in. Checking for master batch file...");
				//derive details from metadata atributes for new batch item:
				String securityGroup = m_binder.getLocal("dSecurityGroup");
				String docAccount = m_binder.getLocal("dDocAccount");
	
				DataBinder searchBinder = new DataBinder();
				String batchType = m_binder.getEnvironmentValue("Iris_batchDocType");
				searchBinder.putLocal("batchType", batchType);
				searchBinder.putLocal("batchID", batchID);
				
				// Check-then-create is not atomic: two children with the same reference checked in
				// concurrently can both find no master and each create one.
				boolean batchExists = batchExists(batchID,  m_workspace);
				if(!batchExists){
					//no batch exists with the given batchID - create one:
					Log.debug("No master batch file found for given ref '"+batchID+"'. Creating now...");

					LWDocument batchDoc = new LWDocument();
					batchDoc.useDatabase();
					//Title is set from config provided format string, with %BATCH_ID% replaced with the batch reference.
					String batchTitle = SharedObjects.getEnvironmentValue("Iris_batchTitle");
					// For example a format "Bundle %BATCH_ID%" with reference 123 gives the title
					// "Bundle 123".
					batchTitle = org.apache.tools.ant.util.StringUtils.replace(batchTitle, "%BATCH_ID%", batchID); 
					batchDoc.setTitle(batchTitle);
					batchDoc.setAttribute("dDocType", batchType);
					batchDoc.setAttribute(batchIdField, batchID);
					
					//Set a metadata trigger for modified batchGen service:
					batchDoc.setAttribute("createPrimaryMetaFile", "1");
					//set master batch child type parameter:
					batchDoc.setAttribute("isMasterBatchItem", "1");
					//Set security group now..
					batchDoc.setSecurityGroup(securityGroup);
					// Account is optional; the security group is always copied, even when null.
					if(docAccount != null){
						batchDoc.setAccount(docAccount);
					}
					//Set author to the user of the child check-in.
					batchDoc.setAuthor(m_binder.getLocal("dUser"));
					
					//Copy across any other required values here:
					String batchCopyFields = SharedObjects.getEnvironmentValue("Iris_batchCopyFields"); //Fields to copy from child to parent when batch item is created.
					if(batchCopyFields != null){
						//Copy from request binder to new metadata binder:
						String[] fieldNames = batchCopyFields.split(",");
						// Names are used as split, so spaces around commas become part of the
						// field name and match nothing.
						for(int i=0; i<fieldNames.length; i++){
							String thisVal = m_binder.getLocal(fieldNames[i]);
							// Only fields present on the child are copied; absent ones are left
							// for defaults.
							if(thisVal != null){
								batchDoc.setAttribute(fieldNames[i], thisVal);
							}
						}
					}
					
					try {							
						// A failed master check-in is logged and swallowed so the child check-in
						// still completes; newBundleDocName is then unset and later audit steps
						// fall back to looking the bundle up.
						String newBundleDocName = batchDoc.checkin(null);
						m_binder.putLocal("newBundleDocName", newBundleDocName);
					} catch (Exception e) {
						Log.error("Error on batch item checkin!", e);
						e.printStackTrace();
					}
					Log.debug("Batch item check-in dispatched.");
				}else{
					Log.debug("Found existing master batch file for '" + batchID + "'.");
				}
	
				long endTime = System.currentTimeMillis();			
				Log.debug("IrisBatchDocuments createBatchItem completed, dDocName: " + m_binder.getLocal("dDocName") + ", time taken: " + (endTime - startTime) / 1000.0 + "s");

			}
		}else{
			Log.debug("IrisBatchDocuments createBatchItem [skipped]");
		}
	}
	
	
	/**
	 * Returns true if a master batch item exists for the given batch reference.
	 * @param batchRef
	 * 	Batch reference to search for.
	 * @param workspace
	 * 	Workspace used to run the query.
	 * @return
	 * 	A boolean representing whether a matching file has been found or not. 
	 * @throws DataException 
	 */
	public static boolean batchExists(String batchRef, Workspace workspace) throws DataException{
		//special case: '0' ref always counts as having a viable batch.
		if(batchRef.equals("0")){
			// Reference "0" is treated as already having a master, so no master is ever created
			// for it.
			return true;
		}
		
		String batchType = SharedObjects.getEnvironmentValue("Iris_batchDocType");
		String batchIdField = SharedObjects.getEnvironmentValue("Iris_batchIdField");
		String batchQuery = new String(qBatchItem);
		
		// The doc type comes from configuration and is not escaped; only the batch reference has
		// its quotes doubled.
		batchQuery = batchQuery + "AND REVISIONS.DDOCTYPE='" + batchType + "' ";
		//escape quotes in the user supplied reference:
		batchQuery = batchQuery + "AND DOCMETA." + batchIdField.toUpperCase() + "='" + batchRef.replace("'", "''") + "'";
		
		Log.debug("batchExists? query: " + batchQuery);
		ResultSet batchDocs = workspace.createResultSetSQL(batchQuery);

		// Any row counts; duplicate masters for one reference are not detected.
		if( (batchDocs != null) && (batchDocs.first()) ) //ensure the result set has at least one entry.
			return true;
		else
			return false;
	}
	
	
	/**
	 * Filter implementation run during check-in.
	 * 
	 *  If the incoming document is one of the batch trigger types, has a batch ref attr and is not
	 *  itself a master batch item, it is flagged with isBatchItem for later processing by createBatchItem.
	 */
	public int doFilter(Workspace workspace, DataBinder binder, ExecutionContext exc) throws DataException, ServiceException{
		
		// When generation is disabled nothing is flagged, so createBatchItem also does nothing for
		// this check-in.
		if(!batchGenerationEnabled()){
			Log.debug("BatchCheckinFilter: [skipped]");
			return CONTINUE;
		}
		long startTime = System.currentTimeMillis();
		
		String batchDocTypes = SharedObjects.getEnvironmentValue("Iris_batchTriggerDocTypes");
		String batchIdField = SharedObjects.getEnvironmentValue("Iris_batchIdField");
		
		Log.debug("IrisBatchDocuments BatchCheckinFilter started");
		Log.debug("BatchCheckinFilter: checking for batch trigger items of type: " + batchDocTypes + " with non-null field: " + batchIdField);
		
		String batchID = binder.getLocal(batchIdField);
		String docType = binder.getLocal("dDocType");
		Log.debug("DocType="+docType + ", batch ID field value="+batchID);
		
		String isMaster = binder.getLocal("isMasterBatchItem"); //Set on master batch check-ins created by createBatchItem.
		if(isMaster == null){
			//Is this check-in for one of our predefined batch trigger types?
			if( (batchID != null) && (batchDocTypes != null) && (batchDocTypes.indexOf(docType) >= 0) ){ 
				//If so, flag the item for processing by createBatchItem.
				Log.debug("Found batch item with type: " + docType + " and batchID=" + batchID + ". Calling service: " + binder.getLocal("IdcService") );
				// Only a marker; the master itself is created later by createBatchItem, which
				// checks for this flag.
				binder.putLocal("isBatchItem", "1");
			}
		}
		
		long endTime = System.currentTimeMillis();			
		Log.debug("IrisBatchDocuments BatchCheckinFilter completed, dDocName: " + binder.getLocal("dDocName") + ", time taken: " + (endTime - startTime) / 1000.0 + "s");
		// Always CONTINUE: this filter only marks the binder and never halts the check-in.
		return CONTINUE;
	}

}
