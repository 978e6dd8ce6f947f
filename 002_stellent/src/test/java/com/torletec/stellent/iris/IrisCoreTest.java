/*
 * Exercises the IrisCore component's services by name through a content server started once for
 * the class. The server also has AuditLog enabled, two decimal fields and an audit action field
 * configured. Tests send requests as sysadmin or weblogic through run, create items with checkin
 * and read stored metadata with info, so each check sees what a later request observes. All tests
 * share the server and its data directory, so each test uses its own item names. Asynchronous
 * services are awaited with IdcCommand.waitForServiceThreads before their effect is read.
 */
package com.torletec.stellent.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import intradoc.apputilities.idccommand.IdcCommand;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.server.IdcServer;
import intradoc.shared.UserData;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The IrisCore component, run by service name through the stand-in server.
 */
public class IrisCoreTest {

	/**
	 * A class rule, so the directory exists before start runs and lasts until every test has
	 * finished.
	 */
	@ClassRule
	public static TemporaryFolder dataDir = new TemporaryFolder();

	/**
	 * Shared by every test; it is set in start and stopped in stop.
	 */
	private static IdcServer server;

	@BeforeClass
	public static void start() throws Exception {
		Properties p = new Properties();
		p.setProperty("DataDir", dataDir.getRoot().getPath());
		p.setProperty("EnabledComponents", "IrisCore,AuditLog");
		p.setProperty("DECIMAL_FIELDS", "xTotalAmount,xAmountDue");
		p.setProperty("Iris_auditNote_actionField", "xAction");
		server = IdcServer.start(new File("stubs/idc"), p);
	}

	@AfterClass
	public static void stop() throws Exception {
		// Waiting first lets background service threads left by the last tests finish before their
		// server is stopped.
		IdcCommand.waitForServiceThreads();
		server.stop();
	}

	/* One request as the user, given as its local values. */
	private static DataBinder run(String user, String... values) throws Exception {
		// Builds one HDA LocalData section with a name=value line per value; exactly one command
		// is sent, so only the first response is returned.
		StringBuilder hda = new StringBuilder("@Properties LocalData\n");
		for (String value : values) {
			hda.append(value).append('\n');
		}
		return IdcCommand.runCommands(server, user, hda.append("@end\n").toString(), null).get(0);
	}

	private static String checkin(String docName, String... values) throws Exception {
		// The six defaults come first and the caller's values follow, so a caller value with the
		// same name, such as dDocTitle or dSecurityGroup in the search test, is the one the item
		// ends up with.
		String[] request = new String[values.length + 6];
		System.arraycopy(new String[] { "IdcService=CHECKIN_NEW", "dDocName=" + docName, "dDocTitle=" + docName,
				"dDocType=Document", "dSecurityGroup=Public", "createPrimaryMetaFile=1" }, 0, request, 0, 6);
		System.arraycopy(values, 0, request, 6, values.length);
		DataBinder response = run("sysadmin", request);
		// A failed check-in stops the test at this point, with the server's status message as the
		// assertion text.
		assertEquals(response.getLocal("StatusMessage"), "0", response.getLocal("StatusCode"));
		return response.getLocal("dID");
	}

	/* A field of the item's latest revision, read by a later request. */
	private static String info(String docName, String field) throws Exception {
		// DOC_INFO_BY_NAME returns the latest revision in DOC_INFO, and the field is read from
		// that result set's current row.
		DataBinder response = run("sysadmin", "IdcService=DOC_INFO_BY_NAME", "dDocName=" + docName);
		return ((DataResultSet) response.getResultSet("DOC_INFO")).getStringValueByName(field);
	}

	@Test
	public void currencyFilterScalesEveryIrisCheckinKeepingSignAndRoundingHalfEven() throws Exception {
		// Only check-ins with isIris=1 are converted, and only in the DECIMAL_FIELDS set at start.
		// -1,234.56 becomes -123456: the grouping comma goes, the value is scaled by 100 and the
		// sign is kept. xAmount stays 12.50.
		checkin("CUR1", "isIris=1", "xTotalAmount=-1,234.56", "xAmount=12.50");
		checkin("CUR2", "isIris=1", "xTotalAmount=0.125");
		checkin("CUR3", "xTotalAmount=7");
		assertEquals("-123456", info("CUR1", "xTotalAmount"));
		assertEquals("12.50", info("CUR1", "xAmount"));
		// 0.125 times 100 is 12.5, which rounds half-even to 12; CUR3 had no isIris flag, so its 7
		// is stored as sent.
		assertEquals("12", info("CUR2", "xTotalAmount"));
		assertEquals("7", info("CUR3", "xTotalAmount"));
		// An UPDATE_DOCINFO carrying isIris=1 stores 5 unscaled, so the conversion applies to
		// check-ins only.
		run("sysadmin", "IdcService=UPDATE_DOCINFO", "dDocName=CUR3", "isIris=1", "xTotalAmount=5");
		assertEquals("5", info("CUR3", "xTotalAmount"));
	}

	@Test
	public void asyncMetaDataUpdateChangesTheItemAfterTheRequest() throws Exception {
		String dID = checkin("ASYNC1", "xStatus=Open");
		// The service reports success before the change is made, which is why the test waits on
		// the service threads before reading.
		assertEquals("0", run("sysadmin", "IdcService=IRIS_ASYNC_METADATA_UPDATE", "dID=" + dID,
				"wfUpdateFieldValuePairs=xStatus,Closed").getLocal("StatusCode"));
		IdcCommand.waitForServiceThreads();
		assertEquals("Closed", info("ASYNC1", "xStatus"));
	}

	@Test
	public void ecsMetaDataUpdateSetsEachFieldValuePair() throws Exception {
		String dID = checkin("META1", "xStatus=Open");
		// Pairs alternate field and value, so this sets xStatus to Closed and xComments to ok.
		run("sysadmin", "IdcService=ECS_METADATAUPDATE", "dID=" + dID, "wfUpdateFieldValuePairs=xStatus,Closed,xComments,ok");
		assertEquals("Closed", info("META1", "xStatus"));
		assertEquals("ok", info("META1", "xComments"));
		// An unknown dID makes the request fail with status -1.
		assertEquals("-1", run("sysadmin", "IdcService=ECS_METADATAUPDATE", "dID=99999", "wfUpdateFieldValuePairs=xStatus,Closed").getLocal("StatusCode"));
	}

	@Test
	public void asyncApprovalReleasesTheRevisionWithItsMetadata() throws Exception {
		// A future in-date keeps the new revision unreleased, and its status reads DONE until
		// approval.
		String dID = checkin("APPR1", "dInDate=01/01/2099 00:00:00");
		assertEquals("DONE", info("APPR1", "dStatus"));
		// The approval is sent as weblogic; after it completes, the fields sent with it are stored
		// and weblogic is the author.
		assertEquals("0", run("weblogic", "IdcService=IRIS_ASYNC_APPROVAL", "dID=" + dID, "wfApproveMessage=ok",
				"xComments=approved", "xStatus=Approved").getLocal("StatusCode"));
		IdcCommand.waitForServiceThreads();
		assertEquals("RELEASED", info("APPR1", "dStatus"));
		assertEquals("approved", info("APPR1", "xComments"));
		assertEquals("Approved", info("APPR1", "xStatus"));
		assertEquals("weblogic", info("APPR1", "dDocAuthor"));
	}

	@Test
	public void userAccountPrivilegeComesFromTheParentAccounts() throws Exception {
		// weblogic's privilege for a nested account path separated by backslashes comes from its
		// parent accounts and is returned as 7.
		assertEquals("7", run("weblogic", "IdcService=IRIS_GET_USER_ACCOUNT_PRIVILEGE", "docAccount=Fin\\Pay\\2024").getLocal("userAccPriv"));
		// Without docAccount, no userAccPriv value is set at all.
		assertNull(run("weblogic", "IdcService=IRIS_GET_USER_ACCOUNT_PRIVILEGE").getLocal("userAccPriv"));
	}

	@Test
	public void accountPrivilegeIsTheHighestOfAllAndParentsAndNoPrefixMatch() {
		// A role attribute does not count toward an account privilege.
		UserData user = new UserData("u");
		user.addAttribute("role", "contributor", 3);
		user.addAttribute("account", "Fin", 1);
		user.addAttribute("account", "Fin\\Pay", 7);
		user.addAttribute("account", "#all", 3);
		SecurityAttributes sa = new SecurityAttributes(user.m_attributes);
		// Fin\Pay\2024 has the parents Fin (1) and Fin\Pay (7), plus #all (3); the highest, 7,
		// wins. Fin\Other only gets Fin's 1 and #all's 3, so 3.
		assertEquals(7, sa.getAccountPrivilege("Fin\\Pay\\2024"));
		assertEquals(3, sa.getAccountPrivilege("Fin\\Other"));
		user = new UserData("v");
		user.addAttribute("account", "Fin", 1);
		// A forward slash also separates levels, so Fin/Other/2024 gets Fin's 1. Finance only
		// shares a text prefix with Fin, not a level, so it gets 0.
		assertEquals(1, new SecurityAttributes(user.m_attributes).getAccountPrivilege("Fin/Other/2024"));
		assertEquals(0, new SecurityAttributes(user.m_attributes).getAccountPrivilege("Finance"));
	}

	@Test
	public void markAsExpiredSetsTheOutDateOfEachSelectedItem() throws Exception {
		checkin("EXP1");
		checkin("EXP2");
		// sel lists the names to expire, and the same list is appended to the redirect as
		// delDocNames.
		DataBinder response = run("sysadmin", "IdcService=IRIS_MARK_AS_EXPIRED", "sel=EXP1,EXP2", "RedirectUrl=home");
		assertEquals("home&delDocNames=EXP1,EXP2", response.getLocal("RedirectUrl"));
		assertTrue(info("EXP1", "dOutDate").length() > 0);
		assertTrue(info("EXP2", "dOutDate").length() > 0);
		// A name that does not exist makes the request fail.
		assertEquals("-1", run("sysadmin", "IdcService=IRIS_MARK_AS_EXPIRED", "dDocName=NOPE").getLocal("StatusCode"));
	}

	@Test
	public void sqlSearchMatchesTheQueryFieldsSorted() throws Exception {
		// SRCH2 is checked in before SRCH1, so only the ascending sort, not insertion order, can
		// put SRCH1 first.
		checkin("SRCH2", "dDocTitle=Budget plan B");
		checkin("SRCH1", "dDocTitle=Budget plan A");
		checkin("SRCH3", "dDocTitle=Budget plan C", "dSecurityGroup=Secure");
		// QueryText begins with AND and restricts the alias r to Public. QueryFieldList names
		// title, whose short name t is the parameter holding the search text and whose idcname is
		// the column searched. sf and so give the sort field and order. All three titles contain
		// plan, and the Public condition drops SRCH3.
		DataBinder response = run("sysadmin", "IdcService=IRIS_PERFORM_SQL_SEARCH", "QueryText=AND r.dSecurityGroup = 'Public'",
				"QueryFieldList=title", "SF_title_shortname=t", "SF_title_idcname=dDocTitle", "t=plan", "sf=dDocName", "so=asc");
		DataResultSet rs = (DataResultSet) response.getResultSet("SearchResults");
		assertEquals(2, rs.getNumRows());
		assertEquals("SRCH1", rs.getStringValueByName("dDocName"));
	}

	@Test
	public void selectedDocSearchOrsTheSelectedNames() throws Exception {
		// Each selected name becomes a parenthesised matches clause, and the clauses are joined
		// with <OR>.
		assertEquals("(dDocName <matches> 'A') <OR> (dDocName <matches> 'B')",
				run("sysadmin", "IdcService=IRIS_BUILD_SELECTED_DOC_SEARCH", "sel=A,B").getLocal("selQuery"));
	}

	@Test
	public void asyncUpdateRunsAsTheRequestingUser() throws Exception {
		String dID = checkin("ASYNC2");
		// Sent as weblogic; the change is only visible once the service threads have finished.
		run("weblogic", "IdcService=IRIS_ASYNC_UPDATE", "dID=" + dID, "wfUpdateFieldValuePairs=xComments,async");
		IdcCommand.waitForServiceThreads();
		assertEquals("async", info("ASYNC2", "xComments"));
	}

	@Test
	public void linkedDocCheckinAuditsItsLinkParams() throws Exception {
		// doAudit with the l-prefixed link values makes the check-in write an audit row that can
		// be found by lRef.
		DataBinder response = run("sysadmin", "IdcService=IRIS_CHECKIN_LINKED_DOC", "dDocName=LINK1", "dDocTitle=Letter",
				"dDocType=Document", "dSecurityGroup=Public", "createPrimaryMetaFile=1",
				"doAudit=1", "lApp=Iris", "lAction=LINK", "lRef=CASE-1", "lTitle=Case 1", "lUser=sysadmin");
		assertEquals(response.getLocal("StatusMessage"), "0", response.getLocal("StatusCode"));
		// The audit row is read directly from tAuditLogs with a bound parameter.
		DataResultSet rs = server.getWorkspace().createResultSetSQL("SELECT lParam1, lParam2, lMessage FROM tAuditLogs WHERE lRef = ?", "CASE-1");
		assertTrue(rs.first());
		// lParam1 and lParam2 hold the linked item's name and title, and the message quotes the
		// title.
		assertEquals("LINK1", rs.getStringValueByName("lParam1"));
		assertEquals("Letter", rs.getStringValueByName("lParam2"));
		assertEquals("Document 'Letter' linked to item", rs.getStringValueByName("lMessage"));
	}

	@Test
	public void itemLockIsHeldByOneUserAndShownInLockInfo() throws Exception {
		assertEquals("1", run("sysadmin", "IdcService=IRIS_ACQUIRE_ITEM_LOCK", "dDocName=LOCK1").getLocal("itemLockAcquired"));
		// A second user cannot take a held lock, and the message names the user who holds it.
		assertEquals("Unable to acquire item lock: already taken by sysadmin",
				run("weblogic", "IdcService=IRIS_ACQUIRE_ITEM_LOCK", "dDocName=LOCK1").getLocal("StatusMessage"));
		DataBinder info = run("weblogic", "IdcService=IRIS_GET_ITEM_LOCK_INFO", "dDocName=LOCK1");
		assertEquals("sysadmin", info.getLocal("Iris_itemLockUser"));
		assertTrue(info.getLocal("Iris_itemLockTime").length() > 0);
		// Without lockUserMustMatch, weblogic removes the lock held by sysadmin, after which
		// weblogic can acquire it.
		assertEquals("1", run("weblogic", "IdcService=IRIS_REMOVE_ITEM_LOCK", "dDocName=LOCK1").getLocal("itemLockRemoved"));
		assertEquals("1", run("weblogic", "IdcService=IRIS_ACQUIRE_ITEM_LOCK", "dDocName=LOCK1").getLocal("itemLockAcquired"));
	}

	@Test
	public void autoUnlockKeepsAnotherUsersLockAndAnOwnLockYoungerThanTheDelay() throws Exception {
		run("sysadmin", "IdcService=IRIS_ACQUIRE_ITEM_LOCK", "dDocName=LOCK2");
		// With lockUserMustMatch, another user cannot remove the lock, and neither can its owner
		// while the lock is younger than the minimum delay.
		assertNull(run("weblogic", "IdcService=IRIS_REMOVE_ITEM_LOCK", "dDocName=LOCK2", "lockUserMustMatch=1").getLocal("itemLockRemoved"));
		assertNull(run("sysadmin", "IdcService=IRIS_REMOVE_ITEM_LOCK", "dDocName=LOCK2", "lockUserMustMatch=1").getLocal("itemLockRemoved"));
		assertEquals("sysadmin", run("sysadmin", "IdcService=IRIS_GET_ITEM_LOCK_INFO", "dDocName=LOCK2").getLocal("Iris_itemLockUser"));
		// Sleeping past the delay plus a 100 ms margin makes the owner's next removal succeed and
		// clears the lock info.
		Thread.sleep(ItemLockUtils.AUTO_UNLOCK_MINIMUM_TIME_DELAY + 100);
		assertEquals("1", run("sysadmin", "IdcService=IRIS_REMOVE_ITEM_LOCK", "dDocName=LOCK2", "lockUserMustMatch=1").getLocal("itemLockRemoved"));
		assertNull(run("sysadmin", "IdcService=IRIS_GET_ITEM_LOCK_INFO", "dDocName=LOCK2").getLocal("Iris_itemLockUser"));
	}

	@Test
	public void validateDocumentWithoutDocNameOnlyWarns() throws Exception {
		// Without dDocName, the request succeeds even though the named validator class does not
		// exist.
		DataBinder response = run("sysadmin", "IdcService=IRIS_VALIDATE_DOCUMENT", "validationClass=no.such.Validator");
		assertEquals("0", response.getLocal("StatusCode"));
	}

	@Test
	public void uploaderChecksInAnApDocumentInPublic() throws Exception {
		// The file is written into the shared data directory so that save can read it from disk.
		File file = new File(dataDir.getRoot(), "invoice.txt");
		Files.write(file.toPath(), "invoice".getBytes());
		Hashtable attributes = new Hashtable();
		attributes.put("dUser", "weblogic");
		attributes.put("dDocAccount", "Fin\\Pay");
		attributes.put("xComments", "paid");
		// The calls follow the uploader's order: initialise with the file name, set the title and
		// attributes, then save. dUser becomes the author, dDocAccount and the other attributes
		// are stored, and the type and security group are set by the uploader.
		TLCDocumentUploader uploader = new TLCDocumentUploader();
		uploader.initialise("invoice.txt");
		uploader.setTitle("Invoice 1001");
		uploader.setAttributes(attributes);
		assertTrue(uploader.save(file));
		DataResultSet rs = server.getWorkspace().createResultSetSQL("SELECT * FROM Revisions WHERE dDocTitle = ?", "Invoice 1001");
		assertTrue(rs.first());
		assertEquals("TLC_APDocument", rs.getStringValueByName("dDocType"));
		assertEquals("Public", rs.getStringValueByName("dSecurityGroup"));
		assertEquals("Fin\\Pay", rs.getStringValueByName("dDocAccount"));
		assertEquals("weblogic", rs.getStringValueByName("dDocAuthor"));
		// The item's generated dDocName is taken from the row so that xComments can be read
		// through DOC_INFO_BY_NAME.
		assertEquals("paid", info(rs.getStringValueByName("dDocName"), "xComments"));
	}

	@Test
	public void companionFileIsReadIntoTheResponse() throws Exception {
		// The companion is read from workflow/states/public/comp1.hda in the data directory for
		// dDocName COMP1 and group Public, so both parts are lowercased.
		File companion = new File(dataDir.getRoot(), "workflow/states/public/comp1.hda");
		companion.getParentFile().mkdirs();
		Files.write(companion.toPath(), "@Properties LocalData\nwfStep=Review\n@end\n".getBytes());
		assertEquals("Review", run("sysadmin", "IdcService=IRIS_READ_COMPANION_FILE", "dDocName=COMP1", "dSecurityGroup=Public").getLocal("wfStep"));
	}

	@Test
	public void companionPathMustStayInsideTheStatesFolder() throws Exception {
		// A name that climbs out with .. fails. So does a group that resolves to a sibling folder
		// whose name merely begins with states; the resolved file must lie inside the states
		// folder itself.
		assertEquals("-1", run("sysadmin", "IdcService=IRIS_READ_COMPANION_FILE", "dDocName=../../comp1", "dSecurityGroup=Public").getLocal("StatusCode"));
		assertEquals("-1", run("sysadmin", "IdcService=IRIS_READ_COMPANION_FILE", "dDocName=comp1", "dSecurityGroup=../states_x").getLocal("StatusCode"));
	}

	@Test
	public void checkOutCheckInStoresTheContentAtDocUrl() throws Exception {
		File v1 = new File(dataDir.getRoot(), "v1.txt");
		// The space in this name is percent-encoded in the file URI, so the service must decode
		// DocUrl to find the file.
		File v2 = new File(dataDir.getRoot(), "v 2.txt");
		Files.write(v1.toPath(), "one".getBytes());
		Files.write(v2.toPath(), "two".getBytes());
		checkin("CO1", "primaryFile=" + v1.getPath());
		// Checks the item out and checks in a new revision whose content is read from DocUrl.
		DataBinder response = run("sysadmin", "IdcService=IRIS_CHECKOUT_CHECKIN", "dDocName=CO1", "DocUrl=" + v2.toURI());
		assertEquals(response.getLocal("StatusMessage"), "0", response.getLocal("StatusCode"));
		// The check-in creates revision 2 of CO1.
		assertEquals("2", info("CO1", "dRevisionID"));
		// GET_FILE reports where the latest primary file is stored, and its content must be the
		// second file's.
		String path = run("sysadmin", "IdcService=GET_FILE", "dDocName=CO1").getLocal("FilePath");
		assertEquals("two", new String(Files.readAllBytes(new File(path).toPath())));
	}
}
