package com.torletec.stellent.iris.batch.dualindex;

import com.torletec.stellent.auditlog.AuditUtils;
import com.torletec.stellent.iris.batch.dualindex.data.DualIndexBatchComparisonResult;
import com.torletec.stellent.iris.batch.dualindex.data.DualIndexField;
import com.torletec.stellent.iris.batch.dualindex.data.DualIndexFieldValue;
import com.torletec.stellent.iris.batch.dualindex.data.DualIndexItem;
import com.torletec.stellent.iris.batch.dualindex.data.DualIndexParentItem;
import com.torletec.stellent.iris.batch.dualindex.data.DualIndexRule;
import com.torletec.stellent.iris.batch.dualindex.data.FieldValueComparison;
import com.torletec.utils.Log;
import com.torletec.utils.StringUtils;
import com.torletec.utils.stellent.BinderUtils;
import com.torletec.utils.stellent.LWDocument;
import com.torletec.utils.stellent.embedded.FWFacade;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class DualIndexUtils {

	// Constants for re-index attempt comparisons
	public static final int NO_MATCHING_DATA = -1;
	public static final int BASE_MATCH = 0;

	// Dual indexing fields which can be edited (used for dual-indexing
	// comparison. This is a different set of
	// fields to the dual indexing 'configurable' fields configured for the
	// 'Dual Indexing Rules' component)
	public static String[] CHECK_FIELDS = { "xDocumentClass",
			"xClientNumber", "xAmount" };

	/**
	 * Looks up a matching dual index rule for a given LWDocument object, based
	 * on its document class. This method will only return a rule if it is
	 * enabled (not if it matches but is disabled).
	 * 
	 * @param lwDoc
	 *            The LWDocument object
	 * @return Returns a matching Dual Index Rule object for the document.
	 */
	public static DualIndexRule getDualIndexRule(LWDocument lwDoc)
			throws Exception {
		String docClass = lwDoc.getAttribute("xDocumentClass");
		DualIndexRule rule = DualIndexConfig.getDualIndexRule(docClass);

		// Only return enabled rules
		if (rule != null && rule.isEnabled()) {
			return rule;
		} else {
			return null;
		}
	}

	/**
	 * Looks up a matching dual index rule for the current row of a given
	 * ResultSet object, based on its document class. This method will only
	 * return a rule if it is enabled (not if it matches but is disabled).
	 * 
	 * @param rsDoc
	 *            The document ResultSet
	 * @return Returns a matching Dual Index Rule object for the document.
	 */
	public static DualIndexRule getDualIndexRule(DataResultSet rsDoc)
			throws Exception {
		String docClass = rsDoc.getStringValueByName("xDocumentClass");
		DualIndexRule rule = DualIndexConfig.getDualIndexRule(docClass);

		// Only return enabled rules
		if (rule != null && rule.isEnabled()) {
			return rule;
		} else {
			return null;
		}
	}

	/**
	 * Iterates through the list of documents being checked in rsBatchItems and
	 * adds any eligible documents to the given dual index list.
	 * 
	 * @param bundleDoc
	 * @param rsBatchItems
	 * @param persist
	 *            Whether the changes should be persisted to db
	 * @return A list of any items that were dual-index added, or null if dual
	 *         indexing is disabled.
	 */
	public static Vector<String> addBundleDualIndexItems(LWDocument bundleDoc,
			DataResultSet rsBatchItems, boolean persist, boolean ignorePreviousAttempts, FWFacade facade) throws Exception {
		// An empty list, not null, is returned when dual indexing is enabled but the bundle has no
		// items.
		Vector<String> dualIndexItemDocNames = new Vector<String>();

		if (!DualIndexConfig.ENABLE_DUAL_INDEXING) {
			return null;
		}

		if (rsBatchItems.first()) {// Returns true if there are any rows.
			String parentDocName = bundleDoc.getDocName();
			do {
				// Check if document has existing dual index data
				String docName = rsBatchItems.getStringValueByName("dDocName");
				DualIndexItem latestDualIndexItem = DualIndexUtils
						.getLatestDualIndexItem(docName, facade);
				// Ignore if the latest attempt was a success (unless the
				// ignorePreviousAttempts flag is set, in which case we always
				// force a rebuild).
				if (latestDualIndexItem != null && latestDualIndexItem.isPassed() && !ignorePreviousAttempts) {
					if (DualIndexConfig.DEBUG_ENABLED) {
						Log.debug("Skipping Dual Index Item generation for "
								+ docName + ", last attempt was a Pass");
					}
				}
				// Ignore if there's a currently pending one
				else if (latestDualIndexItem != null
						&& latestDualIndexItem.isUnknownOutcome() && persist) {
					if (DualIndexConfig.DEBUG_ENABLED) {
						Log.debug("Skipping Dual Index Item generation for "
								+ docName + ", current attempt still pending");
					}
				} else {
					// A failure on one document is logged and skipped so the rest of the bundle is
					// still checked; that document is then missing from the returned list.
					try {
						LWDocument lwDoc = new LWDocument(docName, true);
						DualIndexRule rule = getDualIndexRule(lwDoc);
						// A rule found, so add dual-indexing entry
						if (rule != null) {
							if (persist) {
								addDualIndexItem(docName, parentDocName, null,
										facade);
							}
							// Add to list of added items
							dualIndexItemDocNames.add(docName);
						}
					} catch (Exception e) {
						Log.error("Unable to check/assign Dual Index Item to "
								+ docName, e);
					}
				}
			} while (rsBatchItems.next());

			if (persist) {
				if (DualIndexConfig.DEBUG_ENABLED) {
					Log
							.debug("Generated "
									+ dualIndexItemDocNames.size()
									+ " Dual Index Items for bundle "
									+ bundleDoc.getAttribute("xBundleRef"));
				}
				// If no parent item exists for the bundle, add one to
				// indicate that the bundle is indexing
				if (!DualIndexParentItem.exists(bundleDoc.getDocName(), facade)) {
					DualIndexParentItem.add(bundleDoc.getDocName(), facade);
				}
			} else {
				if (DualIndexConfig.DEBUG_ENABLED) {
					Log
							.debug("Calculated "
									+ dualIndexItemDocNames.size()
									+ " Dual Index Items for bundle "
									+ bundleDoc.getAttribute("xBundleRef"));
				}
			}
		}

		return dualIndexItemDocNames;
	}

	/**
	 * Forces the failed documents of a dual index bundle to a 'Passed' outcome.
	 * 
	 * @param parentDocName
	 * @param userId
	 */
	public static void forceFailedDualIndexItemsToPassed(String parentDocName,
			String userId, FWFacade facade) throws DataException,
			ServiceException {

		Log
				.debug("Forcing all failed Dual Index Items to Passed outcome for bundle "
						+ parentDocName);

		// Fetch the latest dual indexing entries for the bundle; only the
		// failed ones are force-passed.
		Vector<DualIndexItem> items = getLatestDualIndexItems(parentDocName,
				facade);

		Log.debug("Found " + items.size() + " Dual Index items for bundle");

		int forcePassCount = 0;
		for (DualIndexItem dualIndexItem : items) {
			if (dualIndexItem.isFailed()) {
				// Explicit override
				dualIndexItem.setOutcome(DualIndexItem.PASSED);
				dualIndexItem.persist(facade);

				// Add audits - line items for the document and the envelope
				Vector<String> auditParams = new Vector<String>();
				auditParams.add(dualIndexItem.getDocName());
				AuditUtils.addAuditEntry("IRIS",
						"DI-BUNDLE-DOC-FORCE-PASS", parentDocName, "Envelope",
						userId, "Force-passed dual indexing on "
								+ dualIndexItem.getDocName(), auditParams);

				AuditUtils.addAuditEntry("IRIS", "DI-DOC-FORCE-PASS",
						dualIndexItem.getDocName(), "Envelope", userId,
						"Force-passed dual indexing", auditParams);

				forcePassCount++;
			}
		}

		Log.debug("Forced Passed outcome on " + forcePassCount
				+ " Dual Index items");
	}

	/**
	 * Inserts a dual indexing entry for the given bundle/document.
	 * 
	 * @param docName
	 * @param userId
	 */
	private static void addDualIndexItem(String docName, String parentDocName,
			String userId, FWFacade facade) throws DataException,
			ServiceException {

		// Refuse to add a new entry while the latest one has no outcome. The
		// latest entry also determines the next index_attempt number.
		Vector<DualIndexItem> items = getDualIndexItems(docName, facade);
		// Items arrive newest first, so index 0 is the latest attempt; a null outcome there means
		// that attempt is still pending, and a second open entry is refused.
		if ((items.size() > 0) && (items.get(0).getOutcome() == null)) {
			throw new ServiceException("Unable to create new dual indexing entry for " + docName + ", outstanding entries still remain.");
		}

		// The first attempt for a document is numbered 1; later ones are the latest attempt plus
		// one, e.g. a latest attempt of 3 gives 4.
		int indexAttempt = 1;
		if (items.size() >= 1) {
			indexAttempt = items.get(0).getIndexAttempt() + 1;
		}

		// Create Dual Index Item. Certain fields not needed for a new document
		// as they're not populated until the outcome is determined
		// (i.e. dual-indexing is complete)
		DualIndexItem item = new DualIndexItem(getNextDualIndexId(facade), docName, parentDocName, userId, indexAttempt, null, null, null, null);
		item.add(facade);
	}

	/**
	 * Compares the dual indexing data that has been inserted against a bundle
	 * and it's documents (if any) with the corresponding BSE data.
	 * 
	 * @param bundleDoc
	 *            Should be the current revision
	 * @param rsBatchItems
	 *            The bundle's items. Each dual index item is compared against
	 *            its matching item here, and the number of items eligible for
	 *            dual indexing is checked against the number that were
	 *            actually dual indexed.
	 * @param saveOutcome
	 *            Whether results should be persisted into the database.
	 * @param completedItemsOnly
	 *            Only return completed dual-index items (with outcome set) -
	 *            used for re-assessing a bundle's outcome without altering the
	 *            outcome/results persisted.
	 * @param userName
	 *            Needed for auditing
	 * @return The comparison result object
	 */
	public static DualIndexBatchComparisonResult compareBundleDualIndexData(
			LWDocument bundleDoc, DataResultSet rsBatchItems,
			boolean saveOutcome, boolean completedItemsOnly, String userName, FWFacade facade)
			throws Exception {

		if (!DualIndexConfig.ENABLE_DUAL_INDEXING) {
			return new DualIndexBatchComparisonResult(null, null);
		}

		// A re-assessment of completed items must not change stored outcomes or audits, so saving
		// is forced off.
		if (completedItemsOnly) {
			saveOutcome = false;
		}

		String bundleRef = bundleDoc.getAttribute("xBundleRef");
		String parentDocName = bundleDoc.getDocName();
		Log.debug("Comparing dual indexing data stored against bundle "
				+ bundleRef);

		// Map contains doc names -> list of mismatches fields
		HashMap<String, Vector<FieldValueComparison>> fieldValueMismatches = new HashMap<String, Vector<FieldValueComparison>>();

		// Get previous and current dual index items
		Vector<DualIndexItem> dualIndexItems;

		// Get only completed dual index items
		if (completedItemsOnly) {
			dualIndexItems = getCompletedDualIndexItemsByParentDocName(
					parentDocName, facade);
			Log.debug("Found " + dualIndexItems.size()
					+ " completed Dual Index Items");
		}
		// Get only pending dual index items (we don't touch/count the completed
		// ones, since we're just populating the outcome and performing the
		// comparisons first time around)
		else {
			dualIndexItems = getPendingDualIndexItemsByParentDocName(
					parentDocName, facade);
			Log.debug("Found " + dualIndexItems.size()
					+ " pending Dual Index Items");
		}

		// Get the items currently eligible for dual indexing, without
		// persisting them (completedItemsOnly ignores previous passed attempts)
		Vector<String> testDualIndexItems = addBundleDualIndexItems(bundleDoc,
				rsBatchItems, false, completedItemsOnly, facade);

		// Map to hold the differences between the 'expected' set of items to be
		// dual-indexed (previous cached items),
		// versus the current items to be indexed
		HashMap<String, DualIndexBatchComparisonResult.MismatchType> itemMismatches = null;
		boolean mismatchedItems = false;
		// Only the counts are compared; if the counts are equal but the document names differ, no
		// item mismatch is reported.
		if (dualIndexItems.size() != testDualIndexItems.size()) {
			Log
					.debug("There was a mismatch in the number of items eligible for dual indexing, "
							+ "compared with the number that were actually dual indexed.");
			mismatchedItems = true;
			Log.debug("Previous total: " + dualIndexItems.size()
					+ ", current total: " + testDualIndexItems.size());
			itemMismatches = DualIndexUtils.getItemMismatches(dualIndexItems,
					testDualIndexItems);
		}

		// For each dual index item, look up the corresponding document in the
		// resultset passed in and compare its data.
		for (DualIndexItem dualIndexItem : dualIndexItems) {
			boolean foundDoc = false;
			// The batch result set is scanned again from the start for every dual index item, and
			// a document matching twice is compared twice.
			if (rsBatchItems.first()) {
				do {
					// Check if current bundle item matches dual indexing item
					String thisDocName = rsBatchItems
							.getStringValueByName("dDocName");
					if (dualIndexItem.getDocName().equals(thisDocName)) {
						// Compare dual indexing data
						Vector<FieldValueComparison> mismatches = DualIndexUtils
								.checkDualIndexData(dualIndexItem, saveOutcome,
										userName, facade);
						if (mismatches.size() > 0) {
							fieldValueMismatches.put(thisDocName, mismatches);
						}
						foundDoc = true;
					}
				} while (rsBatchItems.next());
			}

			// An item with no matching document adds no mismatch, so it counts as a pass.
			if (!foundDoc) {
				Log.warn("Unable to find corresponding base document "
						+ dualIndexItem.getDocName()
						+ ", auto-passing comparison check");
			}
		}

		// A count mismatch takes priority over field mismatches when choosing the bundle audit
		// entry.
		if (saveOutcome) {
			// Remove parent record if it exists
			DualIndexParentItem.remove(bundleDoc.getDocName(), facade);

			// Audit the result
			if (mismatchedItems) {
				Vector<String> auditParams = new Vector<String>();
				auditParams.add(Integer.toString(dualIndexItems.size()));
				auditParams.add(Integer.toString(testDualIndexItems.size()));
				AuditUtils.addAuditEntry("IRIS",
						"DI-BUNDLE-COUNT-FAIL", parentDocName, bundleDoc
								.getTitle(), userName,
						"Bundle items failed Dual Indexing validation - "
								+ "document number mismatch",
						auditParams);
			} else if (fieldValueMismatches.isEmpty()) {
				AuditUtils.addAuditEntry("IRIS",
						"DI-BUNDLE-PASS", parentDocName, bundleDoc.getTitle(),
						userName, "Bundle items passed Dual Indexing validation",
						new Vector<String>());
			} else {
				Vector<String> auditParams = new Vector<String>();
				auditParams.add(Integer.toString(fieldValueMismatches.size()));
				AuditUtils.addAuditEntry("IRIS",
						"DI-BUNDLE-FAIL", parentDocName, bundleDoc.getTitle(),
						userName, "Bundle items failed Dual Indexing validation",
						auditParams);
			}
		}

		DualIndexBatchComparisonResult result = new DualIndexBatchComparisonResult(
				itemMismatches, fieldValueMismatches);
		return result;
	}

	/**
	 * Compares the stored dual indexing data for the given item with data
	 * saved against the BSE. Only the rule's fields are compared.
	 * 
	 * @return The list of fields which did not match.
	 */
	public static Vector<FieldValueComparison> checkDualIndexData(
			DualIndexItem dualIndexItem, boolean saveOutcome, String userName, FWFacade facade)
			throws Exception {

		// Load the document from BSE
		LWDocument lwDoc = new LWDocument(dualIndexItem.getDocName(), true);
		Hashtable<String, String> baseData = lwDoc.getAttributes();

		// Get the mapped (e.g. rule) based on the document class for the
		// document if it exists and extract the dual index values from the
		// database
		DualIndexRule rule = getDualIndexRule(lwDoc);

		Log.debug("Performing field value comparison check on "
				+ dualIndexItem.getDocName());

		// With no enabled rule the item stays a valid match, so it is saved as Passed when
		// outcomes are saved.
		boolean validMatch = true;
		Vector<FieldValueComparison> mismatches = new Vector<FieldValueComparison>();
		if (rule != null) {
			Hashtable<String,String> dualIndexData = DualIndexUtils.getDualIndexFieldValues(
					dualIndexItem, rule, facade);
			mismatches = compareFieldValues(baseData, dualIndexData);

			if (mismatches.size() > 0) {
				if (saveOutcome) {
					Vector<String> auditParams = new Vector<String>();
					auditParams.add(Integer.toString(dualIndexItem
							.getDualIndexId()));
					auditParams.add(Integer.toString(mismatches.size()));

					AuditUtils.addAuditEntry("IRIS",
							"DI-DOC-FAIL", dualIndexItem.getDocName(), lwDoc
									.getTitle(), userName, "Dual indexing validation failed",
							auditParams);
				}

				validMatch = false;
			} else if (saveOutcome) {
				Vector<String> auditParams = new Vector<String>();
				auditParams.add(Integer.toString(dualIndexItem
						.getDualIndexId()));
				AuditUtils.addAuditEntry("IRIS",
						"DI-DOC-PASS", dualIndexItem.getDocName(), lwDoc
								.getTitle(), userName, "Dual indexing validation passed",
						auditParams);
			}
		} else {
			Log
					.warn("Unable to find matching Dual Index Rule for document "
							+ dualIndexItem.getDocName()
							+ ", auto-passing comparison check");
		}

		if (saveOutcome) {
			if (validMatch) {
				dualIndexItem.setOutcome(DualIndexItem.PASSED);
			} else {
				dualIndexItem.setOutcome(DualIndexItem.FAILED);
			}
		}

		// Update database with compare date/user
		dualIndexItem.setCompareDate(new Date());
		dualIndexItem.setUserId(userName);
		dualIndexItem.persist(facade);

		return mismatches;
	}

	/**
	 * Compare all specified field values in the given data table. The baseData
	 * table is assumed to represent the 'source of truth'. Fields missing from
	 * baseData are skipped with a warning.
	 * 
	 * @param baseData
	 * @param compareData
	 * @return Returns list of FieldValueComparison objects where the data did
	 *         not match
	 */
	private static Vector<FieldValueComparison> compareFieldValues(
			Hashtable<String, String> baseData,
			Hashtable<String, String> compareData) {

		Vector<FieldValueComparison> mismatches = new Vector<FieldValueComparison>();
		Enumeration<String> compareDataFields = compareData.keys();

		int compareCount = 0;
		while (compareDataFields.hasMoreElements()) {
			String fieldName = compareDataFields.nextElement();
			String fieldValue = compareData.get(fieldName);
			// Only fields stored for the dual index item are checked; base fields with no stored
			// value are not compared.
			if (baseData.containsKey(fieldName)) {
				String baseValue = baseData.get(fieldName);

				// At least one value is not blank
				if (!(StringUtils.stringIsBlank(fieldValue) && StringUtils
						.stringIsBlank(baseValue))) {
					// Field values must be identical
					if (!fieldValue.equals(baseValue)) {
						Log.debug("Mismatched values for field '" + fieldName
								+ "', baseValue='" + baseValue
								+ "', compareValue='" + fieldValue + "'");
						mismatches.add(new FieldValueComparison(fieldName,
								baseValue, fieldValue));
					}
				}

				// compareCount includes fields skipped because both values were blank.
				compareCount++;
			} else {
				Log.warn("Missing base data field '" + fieldName + "', unable"
						+ " to make value comparison");
			}
		}

		Log
				.debug("Compared " + compareCount + " fields, found "
						+ mismatches.size() + " mismatches");
		return mismatches;
	}

	/**
	 * Compare dual-index metadata against current BSE metadata.
	 * 
	 * @param docName
	 * @return Returns 0 if the latest index attempt matches the base metadata,
	 *         the latest index attempt number if it matches a previous
	 *         attempt, or -1 otherwise. Throws if no data has been stored
	 *         against this document.
	 */
	public static int compareData(String docName, FWFacade facade)
			throws DataException, ServiceException {

		Vector<DualIndexItem> items = DualIndexUtils.getDualIndexItems(docName,
				facade);
		if (items.size() == 0) {
			throw new ServiceException(
					"Error comparing dual-indexing data for " + docName
							+ ", no secondary indexing data found.");
		}

		// Fetch base metadata
		Hashtable baseMetadata = null;
		try {
			LWDocument lwDoc = new LWDocument(docName, true);
			baseMetadata = lwDoc.getAttributes();
		} catch (Exception e) {
			throw new ServiceException("Error comparing dual-indexing data for "
					+ docName + ", unable to fetch base metadata.");
		}

		// Check against most recent index attempt first
		DualIndexItem latestIndexAttempt = items.get(0);

		HashMap latestMetadata = latestIndexAttempt.getMetadata(facade);

		// Base match
		if (dataMatches(latestMetadata, baseMetadata)) {
			Log.debug("Re-index data matched base metadata.");
			return BASE_MATCH;
		}

		// Try other re-index attempts
		for (int i = 1; i < items.size(); i++) {
			DualIndexItem item = items.get(i);
			// Retro match (returning the latest attempt number in this case)
			if (dataMatches(latestMetadata, item.getMetadata(facade))) {
				Log.debug("Re-index attempt #"
						+ latestIndexAttempt.getIndexAttempt() + " matched "
						+ "previous attempt #" + item.getIndexAttempt());
				return latestIndexAttempt.getIndexAttempt();
			}
		}

		// Never matches
		return NO_MATCHING_DATA;
	}

	/**
	 * Return true if base data matches the check data for the relevant fields
	 */
	private static boolean dataMatches(Map data, Map checkData) {
		// Only CHECK_FIELDS are compared, and a field missing from both maps counts as equal.
		for (int i = 0; i < CHECK_FIELDS.length; i++) {
			String thisField = CHECK_FIELDS[i];

			String value = (String) data.get(thisField);
			String checkValue = (String) checkData.get(thisField);

			if (value == null && checkValue == null) {
				continue;
			} else if (value == null) {
				Log.debug("Mismatched field: " + thisField
						+ " (values: 'null', '" + checkValue + "'");
				return false;
			}

			// A null value on the check side with a non-null value here is a mismatch, because
			// equals returns false for null.
			if (!value.equals(checkValue)) {
				Log.debug("Mismatched field: " + thisField + " (values: '"
						+ value + "', '" + checkValue + "'");
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns a collection of DualIndexItem objects for a given document
	 * 
	 * @param docName
	 * @return Returns a collection where the most recent index attempt is
	 *         returned first, and the oldest it returned last.
	 */
	public static Vector<DualIndexItem> getDualIndexItems(String docName, FWFacade facade)
			throws DataException {
		DataResultSet rsDualIndexItems = getDualIndexItemsData(docName, facade);

		// An empty result set returns an empty list, so callers can use size() without a null
		// check.
		if (rsDualIndexItems.isEmpty()) {
			return new Vector<DualIndexItem>();
		}

		Vector<DualIndexItem> dualIndexItems = new Vector<DualIndexItem>();

		// Assumes the cursor already sits on the first row after isEmpty() returns false; order is
		// whatever the query returns, which callers treat as newest first.
		do {
			DualIndexItem item = DualIndexItem.get(rsDualIndexItems);
			dualIndexItems.add(item);
		} while (rsDualIndexItems.next());

		return dualIndexItems;
	}

	/**
	 * Fetches the list of dual index items for the given document.
	 * 
	 * @param docName
	 * @return
	 * @throws DataException
	 */
	public static DataResultSet getDualIndexItemsData(String docName, FWFacade facade)
			throws DataException {
		DataBinder binder = new DataBinder();
		binder.putLocal("DOCNAME", docName);
		DataResultSet rsDualIndexItems = facade
				.createResultSet("qGetDualIndexItemsByDocName", binder);
		return rsDualIndexItems;
	}

	/**
	 * Returns the pending DualIndexItem object for a given document if one
	 * exists. Returns null if no pending DualIndexItem exists.
	 * 
	 * @param docName
	 * @return Returns an item if one exists; null otherwise.
	 * @throws DataException
	 */
	public static DualIndexItem getPendingDualIndexItem(String docName, FWFacade facade)
			throws DataException {
		DataResultSet rsPendingItem = getPendingDualIndexItemData(docName,
				facade);

		if (rsPendingItem.isEmpty()) {
			return null;
		}

		return DualIndexItem.get(rsPendingItem);
	}

	/**
	 * Returns the latest DualIndexItem object for a given document if one
	 * exists.
	 * 
	 * @param docName
	 * @return Returns an item if one exists; null otherwise.
	 * @throws DataException
	 */
	public static DualIndexItem getLatestDualIndexItem(String docName, FWFacade facade)
			throws DataException {
		DataResultSet rsItems = getDualIndexItemsData(docName, facade);

		if (rsItems.isEmpty()) {
			return null;
		}

		// First result will be the most recent one
		return DualIndexItem.get(rsItems);
	}

	/**
	 * Fetches the pending DualIndexItem row for the given document.
	 * 
	 * @param docName
	 * @return
	 * @throws DataException
	 */
	public static DataResultSet getPendingDualIndexItemData(String docName, FWFacade facade)
			throws DataException {
		DataBinder binder = new DataBinder();
		binder.putLocal("DOCNAME", docName);
		DataResultSet rsPendingItem = facade.createResultSet(
				"qGetPendingDualIndexItem", binder);
		return rsPendingItem;
	}

	/**
	 * Fetches all pending dual index items for the given parent document name.
	 * 
	 * @param parentDocName
	 * @return
	 * @throws DataException
	 */
	public static DataResultSet getPendingDualIndexItemsByParentDocNameData(
			String parentDocName, FWFacade facade) throws DataException {
		DataBinder binder = new DataBinder();
		binder.putLocal("PARENT_DOCNAME", parentDocName);
		DataResultSet rsCompletedItems = facade.createResultSet(
				"qGetPendingDualIndexItemsByParentDocName", binder);
		return rsCompletedItems;
	}

	/**
	 * Fetches all completed dual index items for the given parent document
	 * name.
	 * 
	 * @param parentDocName
	 * @return
	 * @throws DataException
	 */
	public static DataResultSet getCompletedDualIndexItemsByParentDocNameData(
			String parentDocName, FWFacade facade) throws DataException {
		DataBinder binder = new DataBinder();
		binder.putLocal("PARENT_DOCNAME", parentDocName);
		DataResultSet rsCompletedItems = facade.createResultSet(
				"qGetCompletedDualIndexItemsByParentDocName", binder);
		return rsCompletedItems;
	}

	/**
	 * Returns a collection of pending DualIndexItem objects for a given
	 * parent document.
	 * 
	 * @param parentDocName
	 * @return
	 * @throws DataException
	 */
	public static Vector<DualIndexItem> getPendingDualIndexItemsByParentDocName(
			String parentDocName, FWFacade facade) throws DataException {

		Vector<DualIndexItem> dualIndexItems = new Vector<DualIndexItem>();
		DataResultSet rsPendingItems = getPendingDualIndexItemsByParentDocNameData(
				parentDocName, facade);
		if (rsPendingItems.first()) {
			do {
				DualIndexItem item = DualIndexItem.get(rsPendingItems);
				dualIndexItems.add(item);
			} while (rsPendingItems.next());
		}

		return dualIndexItems;
	}

	/**
	 * Returns a collection of completed DualIndexItem objects for a given
	 * parent document.
	 * 
	 * @param parentDocName
	 * @return
	 * @throws DataException
	 */
	public static Vector<DualIndexItem> getCompletedDualIndexItemsByParentDocName(
			String parentDocName, FWFacade facade) throws DataException {

		Vector<DualIndexItem> dualIndexItems = new Vector<DualIndexItem>();
		DataResultSet rsCompletedItems = getCompletedDualIndexItemsByParentDocNameData(
				parentDocName, facade);
		if (rsCompletedItems.first()) {
			do {
				DualIndexItem item = DualIndexItem.get(rsCompletedItems);
				dualIndexItems.add(item);
			} while (rsCompletedItems.next());
		}

		return dualIndexItems;
	}

	/**
	 * Returns a collection of the latest DualIndexItem entries (chronologically
	 * the latest one) for a given parent document.
	 * 
	 * @param parentDocName
	 * @return
	 */
	public static Vector<DualIndexItem> getLatestDualIndexItems(
			String parentDocName, FWFacade facade) throws DataException {
		DataResultSet rs = getLatestDualIndexItemsData(parentDocName, facade);

		Vector<DualIndexItem> dualIndexItems = new Vector<DualIndexItem>();

		if (rs.first()) {
			do {
				DualIndexItem item = DualIndexItem.get(rs);
				dualIndexItems.add(item);
			} while (rs.next());
		}

		return dualIndexItems;
	}

	public static DataResultSet getLatestDualIndexItemsData(
			String parentDocName, FWFacade facade) throws DataException {
		DataBinder binder = new DataBinder();
		binder.putLocal("PARENT_DOCNAME", parentDocName);
		DataResultSet rs = facade.createResultSet(
				"qGetLatestDualIndexItemsByParentDocName", binder);
		return rs;
	}

	/**
	 * Fetches the dual indexing field values for the given dual index item ID.
	 * 
	 * @param dualIndexItemId
	 * @return
	 * @throws DataException
	 */
	public static Vector<DualIndexFieldValue> getDualIndexFieldValues(
			int dualIndexItemId, FWFacade facade) throws DataException {
		if (DualIndexConfig.DEBUG_ENABLED) {
			Log
					.debug("Fetching dual index field values for Dual Index Item ID: "
							+ dualIndexItemId);
		}

		DataResultSet rs = getDualIndexFieldValuesData(dualIndexItemId, facade);
		Vector<DualIndexFieldValue> v = new Vector<DualIndexFieldValue>();

		if (rs.first()) {
			do {
				DualIndexFieldValue fieldValue = DualIndexFieldValue.get(rs);
				v.add(fieldValue);
			} while (rs.next());
		}

		if (DualIndexConfig.DEBUG_ENABLED) {
			Log.debug("Found " + v.size() + " field values");
			for (DualIndexFieldValue fieldValue : v) {
				Log.debug("Field ID: " + fieldValue.getFieldId() + ", Value: "
						+ fieldValue.getStrValue());
			}
		}
		return v;
	}

	/**
	 * Fetches the field value data for the given dual index item ID.
	 * 
	 * @param dualIndexItemId
	 * @return
	 * @throws DataException
	 */
	public static DataResultSet getDualIndexFieldValuesData(int dualIndexItemId, FWFacade facade)
			throws DataException {
		DataBinder binder = new DataBinder();
		BinderUtils.addIntParamToBinder(binder, "DUAL_INDEX_ITEM_ID",
				dualIndexItemId);
		DataResultSet rs = facade.createResultSet(
				"qGetDualIndexItemFieldValues", binder);
		return rs;
	}

	/**
	 * Inserts or updates the dual indexing field values for the given item
	 * from the binder, and updates the item's index date.
	 * 
	 * @param binder
	 * @param rule
	 * @param indexedFieldValues
	 * @param dualIndexItem
	 * @throws DataException
	 */
	public static void persistDualIndexFieldValues(DataBinder binder,
			DualIndexRule rule, Vector<DualIndexFieldValue> indexedFieldValues,
			DualIndexItem dualIndexItem, FWFacade facade)
			throws DataException {

		Vector<DualIndexField> ruleFields = rule.getFields();

		if (DualIndexConfig.DEBUG_ENABLED) {
			Log.debug("Persisting dual index field values: "
					+ ruleFields.size() + " rule fields, "
					+ indexedFieldValues.size() + " previously-indexed "
					+ " dual index values");
		}

		// Iterate through the list of fields specified against the given
		// dual-indexing rule, and cross-check if these values have been changed
		for (int i = 0; i < ruleFields.size(); i++) {
			DualIndexField ruleField = ruleFields.get(i);
			// A field missing from the binder gives null, which is still saved, clearing any value
			// stored before.
			String newFieldValue = binder.getLocal(ruleField.getUcmFieldName());

			// Find any value already saved for this field
			DualIndexFieldValue existingFieldValue = null;
			// The scan does not stop at the first hit, so if two stored values share a field ID,
			// the last one is updated.
			for (int j = 0; j < indexedFieldValues.size(); j++) {
				DualIndexFieldValue fieldValue = indexedFieldValues.get(j);
				if (fieldValue.getFieldId() == ruleField.getFieldId()) {
					existingFieldValue = fieldValue;
				}
			}

			if (DualIndexConfig.DEBUG_ENABLED) {
				Log.debug("Dual Index Field: " + ruleField.getUcmFieldName()
						+ ", " + "binder value: " + newFieldValue
						+ ", existing dual index value: "
						+ (existingFieldValue != null ? existingFieldValue
								.getStrValue() : null));
			}

			// Update existing field value row
			if (existingFieldValue != null) {
				if (DualIndexConfig.DEBUG_ENABLED) {
					Log.debug("Updating value for existing Field Value ID "
							+ existingFieldValue.getDualIndexFieldValueId());
				}
				existingFieldValue.setStrValue(newFieldValue);
				existingFieldValue.persist(facade);
			}
			// Insert field
			else {
				if (DualIndexConfig.DEBUG_ENABLED) {
					Log.debug("Creating new Field Value");
				}
				DualIndexFieldValue
						.add(dualIndexItem.getDualIndexId(), ruleField
								.getFieldId(), newFieldValue, null, facade);
			}

			// If a value is passed, wipe it from the binder to avoid any
			// content data pollution
			if (newFieldValue != null) {
				if (DualIndexConfig.DEBUG_ENABLED) {
					Log.debug("Removing " + ruleField.getUcmFieldName()
							+ " field value from binder to avoid content"
							+ " data pollution");
				}
				binder.removeLocal(ruleField.getUcmFieldName());
			}
		}

		// Update original record
		dualIndexItem.setIndexDate(new Date());
		dualIndexItem.persist(facade);
	}

	/**
	 * Returns the stored dual index field values as a hashtable, where the
	 * field name exists as the key, and the corresponding field value exists
	 * as the value.
	 * 
	 * @param dualIndexItem
	 * @param rule
	 * @return
	 */
	public static Hashtable<String, String> getDualIndexFieldValues(
			DualIndexItem dualIndexItem, DualIndexRule rule, FWFacade facade)
			throws DataException {

		DataBinder binder = new DataBinder();
		BinderUtils.addIntParamToBinder(binder, "DUAL_INDEX_ITEM_ID",
				dualIndexItem.getDualIndexId());
		BinderUtils.addIntParamToBinder(binder, "DUAL_INDEX_RULE_ID", rule
				.getRuleId());
		DataResultSet rs = facade.createResultSet(
				"qGetDualIndexRuleFieldValues", binder);

		Hashtable<String, String> fieldValues = new Hashtable<String, String>();
		if (rs.first()) {
			do {
				// Keys are UCM field names, so when two rows share a name the later row's value
				// wins.
				fieldValues.put(rs.getStringValueByName("UCM_FIELD_NAME"), rs
						.getStringValueByName("CHAR_VALUE"));
			} while (rs.next());
		}

		return fieldValues;
	}

	/**
	 * Determines the difference between a recent dual indexing collection and a
	 * previous/cached version.
	 * 
	 * @param dualIndexItems
	 *            Cached dual indexing list of items
	 * @param newDualIndexItems
	 *            New (current) dual indexing list of items
	 * @return
	 */
	public static HashMap<String, DualIndexBatchComparisonResult.MismatchType> getItemMismatches(
			Vector<DualIndexItem> dualIndexItems, Vector<String> newDualIndexItems) {

		HashMap<String, DualIndexBatchComparisonResult.MismatchType> itemMismatches = new HashMap<String, DualIndexBatchComparisonResult.MismatchType>();

		// Add all items missing from the previous item set
		for (String docName : newDualIndexItems) {

			// Check if the item exists in the previous item set
			boolean matchFound = false;
			for (DualIndexItem dualIndexItem : dualIndexItems) {
				if (docName.equals(dualIndexItem.getDocName())) {
					matchFound = true;
					break;
				}
			}

			if (!matchFound) {
				itemMismatches.put(docName, DualIndexBatchComparisonResult.MismatchType.ADDED);
			}
		}

		// See if any existing items were removed
		for (DualIndexItem dualIndexItem : dualIndexItems) {
			boolean matchFound = false;
			for (String docName : newDualIndexItems) {
				if (docName.equals(dualIndexItem.getDocName())) {
					matchFound = true;
				}
			}

			if (!matchFound) {
				itemMismatches.put(dualIndexItem.getDocName(),
						DualIndexBatchComparisonResult.MismatchType.REMOVED);
			}
		}

		return itemMismatches;
	}

	/**
	 * Loops through all rows in the given DOC_INFO resultset rsBaseData. For
	 * any documents that are pending dual indexing, find the rule that exists
	 * for it and for each saved dual indexing field value, update the
	 * resultset rsBaseData with the saved value.
	 * 
	 * @param rsBaseData
	 * @param dualIndexItems
	 *            The list of pending dual indexed items for this bundle.
	 */
	public static void amendResultSetWithDualIndexData(
			DataResultSet rsBaseData, Vector<DualIndexItem> dualIndexItems, FWFacade facade)
			throws Exception {
		// Returns before touching the cursor when either side is empty; otherwise the cursor is
		// left on the first row on exit (see the reset after the loop).
		if (!rsBaseData.first() || dualIndexItems.isEmpty()) {
			return;
		}

		HashMap<String, Integer> fieldPositions = new HashMap<String, Integer>();
		int rowUpdates = 0;
		int fieldUpdates = 0;

		do {
			String docName = rsBaseData.getStringValueByName("dDocName");

			for (DualIndexItem dualIndexItem : dualIndexItems) {
				// Check passed-in document corresponds with the pending
				// dual-indexing item
				if (dualIndexItem.getDocName().equals(docName)) {
					if (DualIndexConfig.DEBUG_ENABLED) {
						Log.debug("Item "
								+ docName + " is pending dual indexing. "
								+ "Amending DOC_INFO ResultSet with "
								+ "dual index values");
					}

					// Determine what (dual index) rule applies to this
					// document class
					DualIndexRule rule = getDualIndexRule(rsBaseData);
					if (rule == null) {
						if (DualIndexConfig.DEBUG_ENABLED) {
							Log
									.warn("Unable to apply dual indexing field mask for pending"
											+ " document '"
											+ docName
											+ "', no matching rule found");
						}
					} else {
						// Get the field values that were saved against this
						// dual index rule
						Hashtable<String, String> fieldValues = getDualIndexFieldValues(
								dualIndexItem, rule, facade);
						rowUpdates++;

						// Update each field individually with it's corresponding saved value
						Enumeration<String> fieldValueList = fieldValues.keys();
						while (fieldValueList.hasMoreElements()) {
							String fieldName = fieldValueList
									.nextElement();
							String value = fieldValues.get(fieldName);

							// Get the field position for the BSE resultset
							Integer cachedPosition = fieldPositions
									.get(fieldName);
							if (cachedPosition == null) {
								for  (int i = 0; i < rsBaseData
										.getNumFields(); i++) {
									if (rsBaseData.getFieldName(i).equals(
											fieldName)) {
										cachedPosition = i;
										fieldPositions.put(fieldName,
												cachedPosition);
										break;
									}
								}
							}

							if (cachedPosition == null) {
								if (DualIndexConfig.DEBUG_ENABLED) {
									Log.warn("Unable to find Dual Index field "
											+ fieldName + " in ResultSet");
								}
							} else {
								rsBaseData.setCurrentValue(cachedPosition,
										value);
								fieldUpdates++;
							}
						}
					}

					// Only the first dual index item whose document name matches the row is
					// applied; later items for the same document are ignored.
					break;
				}
			}
		} while (rsBaseData.next());
		// The loop leaves the cursor past the last row, so it is rewound for callers that read the
		// result set from the start.
		rsBaseData.first();

		if (DualIndexConfig.DEBUG_ENABLED) {
			Log.debug("Amended ResultSet with Dual Index Data (" + rowUpdates
					+ " rows, " + fieldUpdates + " fields)");
		}
	}
	
	/**
	 * Fetches all dual index rule fields using the
	 * qIris_GetAllDualIndexRuleFields query.
	 * 
	 * @param facade
	 * @return
	 * @throws DataException
	 */
	public static DataResultSet getAllRuleFieldsData(FWFacade facade) throws DataException {
		DataBinder binder = new DataBinder();
		DataResultSet rsRuleFields = facade.createResultSet("qIris_GetAllDualIndexRuleFields", binder);
		return rsRuleFields;
	}

	/**
	 * Calls a query that extracts the next Dual Index Item ID for use.
	 */
	public static int getNextDualIndexId(FWFacade facade) throws DataException {
		DataResultSet rsDualIndexId = facade.createResultSet("qGetNextDualIndexItemId", new DataBinder());
		// Reads column 0 of the current row; a non-numeric or null value makes parseInt throw.
		return Integer.parseInt(rsDualIndexId.getStringValue(0));
	}

	/**
	 * Calls a query that extracts the next Dual Index Field Value ID for use.
	 */
	public static int getNextDualIndexFieldValueId(FWFacade facade) throws DataException {
		DataResultSet rsDualIndexFieldValueId = facade.createResultSet("qGetNextDualIndexFieldValueId", new DataBinder());
		return Integer.parseInt(rsDualIndexFieldValueId.getStringValue(0));
	}
}
