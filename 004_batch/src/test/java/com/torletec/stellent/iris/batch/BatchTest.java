/*
 * Exercises the IrisBatch component on one class-wide server with batch generation on. Letter and
 * Form check-ins trigger bundles and count as bundle items, and xStatus and xComments are copied
 * to a new bundle. Most documents enter through IRIS_BATCH_CHECKIN_NEW requests built by child.
 * The newBundleDocName response value, the item counts and the audit entries then show which
 * bundle each document landed in. Each test uses references of its own because the server and its
 * data last for the whole class.
 */
package com.torletec.stellent.iris.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import intradoc.apputilities.idccommand.IdcCommand;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.server.IdcServer;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The IrisBatch component (and validateDocument with BatchValidator), run by service name through
 * the stand-in server with bundle generation on; each test has bundle references of its own.
 */
public class BatchTest {

	@ClassRule
	public static TemporaryFolder dataDir = new TemporaryFolder();

	private static IdcServer server;

	/**
	 * Trigger and child types are both Letter and Form; Memo is neither.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Properties p = new Properties();
		p.setProperty("DataDir", dataDir.getRoot().getPath());
		p.setProperty("EnabledComponents", "IrisCore,AuditLog,IrisBatch");
		p.setProperty("Iris_enableBatchGeneration", "1");
		p.setProperty("Iris_batchTriggerDocTypes", "Letter,Form");
		p.setProperty("Iris_batchChildDocTypes", "Letter,Form");
		p.setProperty("Iris_batchCopyFields", "xStatus,xComments");
		p.setProperty("Iris_batchEditMode", "document");
		server = IdcServer.start(new File("stubs/idc"), p);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/* Requests as the sysadmin, each given as its local values (lines name=value). */
	private static List<DataBinder> run(String... requests) throws Exception {
		StringBuilder hda = new StringBuilder();
		for (String request : requests) {
			hda.append("@Properties LocalData\n").append(request).append("\n@end\n");
		}
		return IdcCommand.runCommands(server, "sysadmin", hda.toString(), null);
	}

	/* A bundle item checkin of the batch component, audited. */
	private static String child(String docName, String type, String ref, String more) {
		return "IdcService=IRIS_BATCH_CHECKIN_NEW\ndDocName=" + docName + "\ndDocTitle=" + docName + "\ndDocType=" + type
				+ "\ndSecurityGroup=Public\nxBundleRef=" + ref + "\ncreatePrimaryMetaFile=1\ndoAudit=1\nlApp=IRIS\nlAction=ADD-DOC\nlUser=sysadmin\n"
				+ more;
	}

	private static DataResultSet rs(DataBinder binder, String name) {
		return (DataResultSet) binder.getResultSet(name);
	}

	/* The rows of batchItemCounts as ref=count, sorted. */
	private static String counts(DataBinder binder) {
		// Collecting into a TreeSet gives a sorted text such as "[R30=3, R30X=1]" whatever the row
		// order.
		DataResultSet rs = rs(binder, "batchItemCounts");
		TreeSet<String> counts = new TreeSet<String>();
		for (boolean more = rs.first(); more; more = rs.next()) {
			counts.add(rs.getStringValueByName("xBundleRef") + "=" + rs.getStringValueByName("NUMDOCS"));
		}
		return counts.toString();
	}

	/**
	 * One request per call, reading the field from DOC_INFO's first row.
	 */
	private static String info(String docName, String field) throws Exception {
		return rs(run("IdcService=DOC_INFO_BY_NAME\ndDocName=" + docName).get(0), "DOC_INFO").getStringValueByName(field);
	}

	@Test
	public void firstChildOfANewReferenceCreatesItsBundleAndBothAreAuditedAgainstIt() throws Exception {
		// Both children share R27: the first creates the bundle, the second finds it.
		List<DataBinder> r = run(child("C27A", "Letter", "R27", "xStatus=Open"), child("C27B", "Letter", "R27", "xComments=Late"));
		String bundle = r.get(0).getLocal("newBundleDocName");
		assertNull(r.get(1).getLocal("newBundleDocName"));
		assertEquals("Bundle R27", info(bundle, "dDocTitle"));
		// Copy fields come from the first child only: its xStatus Open is copied, the second
		// child's xComments is not.
		assertEquals("Open", info(bundle, "xStatus"));
		assertEquals("", info(bundle, "xComments"));
		// Both ADD-DOC entries are filed under the bundle's name, with the reference as title.
		DataResultSet audit = rs(run("IdcService=AUDIT_GETENTRIES\ngetEntries=1\nlRef=" + bundle).get(0), "auditEntries");
		assertEquals(2, audit.getNumRows());
		assertEquals("R27", audit.getStringValueByName("lTitle"));
		assertTrue(audit.getStringValueByName("lMessage").endsWith("' added to bundle"));
	}

	@Test
	public void moveToAnotherReferenceWritesMoveFromOnTheDestinationBundle() throws Exception {
		// C28 starts under R28A and so creates R28A's bundle.
		String from = run(child("C28", "Letter", "R28A", "")).get(0).getLocal("newBundleDocName");
		// lRef and lParam3 name the source; the update moves C28 to R28B, which has no bundle yet.
		DataBinder move = run("IdcService=IRIS_BATCH_UPDATE_DOCINFO\ndDocName=C28\ndDocType=Letter\ndSecurityGroup=Public\nxBundleRef=R28B\n"
				+ "doAudit=1\nlApp=IRIS\nlAction=MOVE-TO\nlUser=sysadmin\nlRef=" + from + "\nlTitle=R28A\nlParam1=C28\nlParam2=C28\nlParam3=R28A\nlParam4=R28B").get(0);
		// The move creates R28B's bundle and reports it as a checkin does.
		String to = move.getLocal("newBundleDocName");
		assertEquals("R28B", info("C28", "xBundleRef"));
		// Besides MOVE-TO, a MOVE-FROM entry is written on the destination bundle, with the source
		// bundle in lParam5.
		DataResultSet audit = rs(run("IdcService=AUDIT_GETENTRIES\ngetEntries=1\nlAction=MOVE-FROM").get(0), "auditEntries");
		assertEquals(to, audit.getStringValueByName("lRef"));
		assertEquals("R28B", audit.getStringValueByName("lTitle"));
		assertEquals(from, audit.getStringValueByName("lParam5"));
		assertEquals("Document 'C28' moved from bundle R28A", audit.getStringValueByName("lMessage"));
	}

	@Test
	public void generatedAcknowledgementAndResponseAreAudited() throws Exception {
		// Shared request text; each use adds its own lRef and template id.
		String gen = "IdcService=IRIS_BATCH_GEN_DOC_AUDIT\ndoAudit=1\nlApp=IRIS\nlAction=GEN-DOC\nlTitle=R29\nlUser=sysadmin\nnewDocumentId=G29\ndDocTitle=Reply\n";
		// The first template id yields an acknowledgement, the letter template a response.
		List<DataBinder> r = run(gen + "lRef=B29A\ntemplateId=TAYSIDE_DEFAULT_ACK", gen + "lRef=B29B\ntemplateId=LETTER_TEMPLATE",
				"IdcService=AUDIT_GETENTRIES\ngetEntries=1\nlRef=B29A", "IdcService=AUDIT_GETENTRIES\ngetEntries=1\nlRef=B29B");
		DataResultSet ack = rs(r.get(2), "auditEntries");
		assertEquals("Acknowledgement document generated for bundle", ack.getStringValueByName("lMessage"));
		// lParam1 to lParam3 hold the new document id, its kind and its title.
		assertEquals("G29 Acknowledgement Reply", ack.getStringValueByName("lParam1") + " " + ack.getStringValueByName("lParam2") + " "
				+ ack.getStringValueByName("lParam3"));
		// The letter template's document is recorded as a Response.
		assertEquals("Response", rs(r.get(3), "auditEntries").getStringValueByName("lParam2"));
	}

	@Test
	public void itemServicesListCountAndUpdateTheBundleItems() throws Exception {
		// C30C gets a release date far ahead, so it stays in work; C30D belongs to R30X and is
		// left out of R30's counts.
		List<DataBinder> r = run(child("C30A", "Letter", "R30", ""), child("C30B", "Letter", "R30", ""),
				child("C30C", "Form", "R30", "dInDate=01/01/2099 00:00:00"), child("C30D", "Letter", "R30X", ""),
				"IdcService=IRIS_BATCH_GET_ITEMS\nbundleRef=R30\nreleasedBundleItemsOnly=1",
				"IdcService=IRIS_BATCH_GET_ITEM_COUNT\nbundleRef=R30",
				"IdcService=IRIS_BATCH_GET_WIP_ITEMS\nbundleRef=R30",
				"IdcService=IRIS_BATCH_GET_WIP_ITEM_COUNT\nbundleRef=R30",
				"IdcService=IRIS_BATCH_GET_ITEM_COUNTS\nbundleRefs='R30','R30X'",
				"IdcService=IRIS_BATCH_UPDATE_DOCUMENTS\nbundleRef=R30\nfieldsToUpdate=xComments\nxComments=Checked",
				"IdcService=IRIS_BATCH_UPDATE\nbatchDocNames=C30A,C30B\nbatchFields=xStatus\nxStatus=Closed");
		// Released items only: C30A and C30B.
		assertEquals(2, rs(r.get(4), "rsBatchItems").getNumRows());
		// The plain count includes the unreleased C30C.
		assertEquals("3", r.get(5).getLocal("batchItemCount"));
		assertEquals("C30C", rs(r.get(6), "rsWIPBatchItems").getStringValueByName("dDocName"));
		// Only C30C is in work.
		assertEquals("1", r.get(7).getLocal("batchItemCount"));
		assertEquals("[R30=3, R30X=1]", counts(r.get(8)));
		// All three R30 items are updated, the unreleased one included.
		assertEquals("3", r.get(9).getLocal("batchUpdateCount"));
		// The update also sets xIndexer to the requesting user.
		assertEquals("Checked sysadmin", info("C30C", "xComments") + " " + info("C30C", "xIndexer"));
		// IRIS_BATCH_UPDATE works on named documents instead of on a reference.
		assertEquals("Closed", info("C30B", "xStatus"));
	}

	@Test
	public void itemsWithTheDualIndexStatusOfAReferenceWithoutABundle() throws Exception {
		// A plain CHECKIN_NEW rather than the batch service, so R13 has no bundle.
		DataBinder items = run("IdcService=CHECKIN_NEW\ndDocName=C13\ndDocTitle=C13\ndDocType=Letter\ndSecurityGroup=Public\nxBundleRef=R13\ncreatePrimaryMetaFile=1",
				"IdcService=IRIS_BATCH_GET_ITEMS\nbundleRef=R13\ngetDualIndexStatus=1").get(1);
		// Asking for dual index status still succeeds and lists the item.
		assertEquals("0", items.getLocal("StatusCode"));
		assertEquals("C13", rs(items, "rsBatchItems").getStringValueByName("dDocName"));
	}

	@Test
	public void validationFailsUntilEveryItemHoldsItsRequiredFields() throws Exception {
		// Only C31B has xComments.
		String bundle = run(child("C31A", "Letter", "R31", ""), child("C31B", "Letter", "R31", "xComments=Seen")).get(0).getLocal("newBundleDocName");
		// Validates the bundle with BatchValidator against profile P31, which the next batch
		// creates before the first validation.
		String validate = "IdcService=IRIS_VALIDATE_DOCUMENT\nvalidationClass=com.torletec.stellent.iris.batch.BatchValidator\nprofileName=P31\ndDocName=" + bundle;
		// The profile makes xComments required on Letters; validation runs before and after
		// xComments is filled on every R31 item.
		List<DataBinder> r = run("IdcService=IRIS_CREATE_NEW_PROFILE\nprofileName=P31",
				"IdcService=IRIS_UPDATE_DEFINITION\npName=P31\nctList=Letter\nctName=Letter\nrequired=xComments", validate,
				"IdcService=IRIS_BATCH_UPDATE_DOCUMENTS\nbundleRef=R31\nfieldsToUpdate=xComments\nxComments=Done", validate);
		// The first validation sets the flag and names C31A alone.
		assertEquals("1", r.get(2).getLocal("requiredBatchItemFieldsMissing"));
		DataResultSet missing = rs(r.get(2), "rsBatchItemsMissingReqFields");
		assertEquals(1, missing.getNumRows());
		assertEquals("C31A", missing.getStringValueByName("docName"));
		// Once every item has xComments, validation passes and the flag is gone.
		assertEquals("1", r.get(4).getLocal("validationPassed"));
		assertNull(r.get(4).getLocal("requiredBatchItemFieldsMissing"));
	}

	@Test
	public void batchDocumentPanelGivesTheBundleInfoAndItsProfileData() throws Exception {
		String bundle = run(child("C32", "Letter", "R32", "")).get(0).getLocal("newBundleDocName");
		// The definition targets the Bundle content type, so its visible list is returned with the
		// bundle's panel data.
		List<DataBinder> r = run("IdcService=IRIS_CREATE_NEW_PROFILE\nprofileName=P32",
				"IdcService=IRIS_UPDATE_DEFINITION\npName=P32\nctList=Bundle\nctName=Bundle\nvisible=dDocTitle,xBundleRef\nlabel=Bundle",
				"IdcService=IRIS_BATCH_DOC_INFO\nprofileName=P32\ndID=" + info(bundle, "dID"));
		// The bundle is looked up by dID, and its DOC_INFO carries the reference.
		assertEquals("R32", rs(r.get(2), "DOC_INFO").getStringValueByName("xBundleRef"));
		assertEquals("dDocTitle,xBundleRef", rs(r.get(2), "rsProfileData").getStringValueByName("visible"));
	}

	@Test
	public void bundleReferencesAreQuotedAndOnlyChildTypesCount() throws Exception {
		// The apostrophe tests quoting in reference lookups, Memo is not a child type, and "A, B"
		// holds a comma.
		List<DataBinder> r = run(child("CQ1", "Letter", "O'Brien", ""), child("CQ2", "Letter", "O'Brien", ""),
				child("CQ3", "Memo", "O'Brien", ""), child("CQ4", "Letter", "A, B", ""),
				"IdcService=IRIS_BATCH_GET_ITEM_COUNT\nbundleRef=O'Brien",
				"IdcService=IRIS_BATCH_GET_ITEM_COUNTS\nbundleRefs='O''Brien', 'A, B' ,,NONE",
				"IdcService=IRIS_BATCH_GET_ITEM_COUNTS\nbundleRefs=NONE");
		// The second O'Brien child finds the bundle the first one created.
		assertNull(r.get(1).getLocal("newBundleDocName"));
		// The single-reference count gives 2 for O'Brien, its two Letters.
		assertEquals("2", r.get(4).getLocal("batchItemCount"));
		// The list accepts a doubled quote inside quotes, spaces, an empty entry and an unquoted
		// name; NONE has no items and does not appear, while O'Brien is counted as 3 here.
		assertEquals("[A, B=1, O'Brien=3]", counts(r.get(5)));
		// A list that names only NONE gives status -1.
		assertEquals("-1", r.get(6).getLocal("StatusCode"));
	}
}
