package com.torletec.stellent.iris.batch;

import com.torletec.stellent.iris.DocumentValidator;
import com.torletec.stellent.iris.definition.ContentType;
import com.torletec.stellent.iris.definition.IrisDefinition;
import com.torletec.stellent.iris.definition.IrisProfile;
import com.torletec.stellent.iris.definition.ProfileNotFoundException;
import com.torletec.stellent.iris.definition.XMLProfileReader;
import com.torletec.utils.Log;
import com.torletec.utils.StringUtils;
import com.torletec.utils.stellent.LWDocument;
import com.torletec.utils.stellent.embedded.FWFacade;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.shared.SharedObjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Validates a batch prior to approval being applied. 
 * The following criteria are checked:<br/>
 * <list>
 *   <item>All documents in the batch contain the required fields.</item>
 * </list>
 */
public class BatchValidator implements DocumentValidator {

	/**
	 * Binder local set to "1" when at least one batch item lacks a required field.
	 */
	public final static String REQUIRED_BATCH_ITEM_FIELDS_MISSING = "requiredBatchItemFieldsMissing"; 

	/**
	 * Holds the items from the most recent validate call. A later call overwrites it.
	 */
	protected DataResultSet batchItems;
	
	/**
	 * Performs the batch validation.
	 * 
	 * @param docName
	 * @param binder
	 * @return
	 */
	public boolean validate(String docName, DataBinder binder, Workspace workspace) {
		// if this is for a batch being rejected, skip validation
		String action = binder.getLocal("action");
		// Rejecting a batch always passes validation.
		if (!StringUtils.stringIsBlank(action) && action.equals("Reject")) {
			return true;
		}
		
		boolean reqFieldsMissing = false;
		
		List docsInError = new ArrayList();
		String batchEditMode = SharedObjects.getEnvironmentValue("Iris_batchEditMode");
		
		// if document-level update mode, the check function binder
		// doesn't have the details of the form submission - it will
		// match the original checking function binder
		// use batch item ref to get the batch item records, check
		// using th specified profile to get the correct field list	
		if (!StringUtils.stringIsBlank(batchEditMode) && batchEditMode.equals("document")) {
		    
			try {
	            // Only the "document" edit mode validates. Every other mode, or no mode at all,
	            // passes.
	            LWDocument batchDoc = new LWDocument(docName, true);

				// get the batch reference from the batch node doc
				String batchIdField = SharedObjects.getEnvironmentValue("Iris_batchIdField");
				String batchRef = batchDoc.getAttribute(batchIdField);
				
				// get the set of batch items for conversion and cycle across
				FWFacade facade = new FWFacade(workspace);
				batchItems = BatchDocumentServices.getBatchItems(batchRef, facade);

				// get the current profile and retrieve the config for this
				// batch item (doctype)
				String profileName = binder.getLocal("profileName");
				// Without a profile name the check is skipped and the batch passes.
				if (profileName==null) {
					Log.debug("No profile name passed, validation cannot be performed.");
					return true;
				}

				IrisProfile profile = XMLProfileReader.loadProfile(profileName, binder, workspace);
				
				if (profile==null) {
					// A missing profile is caught below and makes validation fail.
					throw new ProfileNotFoundException();
				}
				
				// note: the check returns true when all batch items hold their
				// required fields; the "missing req field" resultset is added to
				// the binder when any item fails
				reqFieldsMissing = checkBatchItemsForRequiredFields(batchItems, binder, profile);
				// The check returns true when every item holds all its required fields, so this
				// branch is the passing path.
				if (reqFieldsMissing) {
					binder.putLocal("validationPassed", "1");
					return true;
				} else {
					binder.putLocal("validationFailed", "1");
					return false;
				}
				
			} catch (Exception e) {
				// Any error while loading the batch, the profile or the items makes validation
				// fail.
				Log.error("Error during batch validation: " +
						"batch docName=" + docName, e);
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Checks for non-empty content for all required fields across all docs in the batch.
	 * 
	 * @param batchItems - The set of batch items that belong to the current batch.
	 * @param binder - The binder which receives the validation results.
	 * @return
	 */
	protected boolean checkBatchItemsForRequiredFields(DataResultSet batchItems, DataBinder binder, IrisProfile profile) {
		Log.debug("checkBatchItemsForRequiredFields");
		
		boolean reqFieldsMissing = false;
		List docsInError = new ArrayList();
		
		HashMap reqFieldsByType = new HashMap();

		// The body runs before next() is called, so the first row is checked first. This relies on
		// the result set being positioned on its first row.
		do {
			boolean docIsValid = true;
			String bundleItemDocName = ResultSetUtils.getValue(batchItems, "dDocName");
			String docType = ResultSetUtils.getValue(batchItems, "dDocType");

			// get the required field list for this doc type
			if (reqFieldsByType.containsKey(docType)==false) {
				ContentType cType = getContentTypeConfig(docType, profile);

				// not having a defined cType probably indicates a missing dTypeMetadata
				// definition in the doc type definition
				if (cType!=null) {
					String reqFields = cType.getFieldSpec().getRequired();
					if (!StringUtils.stringIsBlank(reqFields)) {
						// Field names are split on commas without trimming.
						String[] reqFieldList = reqFields.split(",");
						Log.debug("Adding a required field list for content type " + docType + ": '" + reqFields + "'");
						reqFieldsByType.put(docType, reqFieldList);
					}
				} else {
					Log.debug("No content type config for type " + docType + ", unable to check required field list.");
				}
			}
			
			// once list cached, analyse the doc field set as required
			if (reqFieldsByType.containsKey(docType)) {
				// cycle over required fields, checking for empty values
				String[] reqFields = (String[])reqFieldsByType.get(docType); 
				for (int i = 0; i < reqFields.length; i++) {
					String reqField = reqFields[i];
					String reqFieldValue = ResultSetUtils.getValue(batchItems, reqField);
					// A blank value counts as missing. Each missing field is logged, but the
					// document is listed only once.
					if (StringUtils.stringIsBlank(reqFieldValue)) {
						// flag missing field
						reqFieldsMissing = true;
						docIsValid = false;
						Log.debug("Validation failed: item "+bundleItemDocName+" is missing the required field " + reqField);
					}
				}
			}
			
			// add to error list if must be updated
			if (!docIsValid) {
				docsInError.add(bundleItemDocName);
			}
			
		} while (batchItems.next());
		
		if (reqFieldsMissing) {
			binder.putLocal(REQUIRED_BATCH_ITEM_FIELDS_MISSING, "1");
			
			// One row per failing document, in batch order, under a single docName column.
			DataResultSet rsBatchItemsMissingReqFields = new DataResultSet(new String[] {"docName"});
			
			Iterator errorIterator = docsInError.iterator();
			
			while (errorIterator.hasNext()) {
				String docName = (String)errorIterator.next();
				Vector row = new Vector();
				row.add(docName);
				rsBatchItemsMissingReqFields.addRow(row);
			}
			
			binder.addResultSet("rsBatchItemsMissingReqFields", rsBatchItemsMissingReqFields);

			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Iterates over the configured content types for the current profile looking for the
	 * specified doc type.
	 * 
	 * @param profile
	 * @return The matching content type element or null if none found.
	 */
	protected ContentType getContentTypeConfig(String docType, IrisProfile profile)	{
		// A profile must exist.
		IrisDefinition profileDef = profile.getDefinitionForCondition("");
		// Get all defined content types.
		List contentTypes = profileDef.getContentType();
		Iterator iterator = contentTypes.iterator();
		while (iterator.hasNext()) {
			ContentType cType = (ContentType) iterator.next();
			// The match is exact and case-sensitive. The first matching content type wins.
			if (cType.getName().equals(docType)) {
				return cType;
			}
		}
		// contentType with specified name not found, return null
		return null;
	}

}
