/*
 * Checks the AuditLog component in three areas: mapping rows that turn service requests into
 * tAudit rows, AUDIT_ADDENTRY and AUDIT_GETENTRIES on tAuditLogs, and the helper classes that
 * write rows directly. The mapping helper replaces the rows of the three TAUDITCONFIG tables with
 * plain SQL and then has the server reload them. Each test therefore runs with its own mapping
 * while the server stays up. Results are compared as text built by select, one line per row with
 * values joined by "|", so each expected string shows every column in query order.
 */
package com.torletec.stellent.auditlog;

import static org.junit.Assert.assertEquals;

import intradoc.apputilities.idccommand.IdcCommand;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.server.IdcServer;
import intradoc.shared.SharedObjects;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* One server for the class: the audit configuration is set up once a server process. Each test
 * sets the site's mapping rows and reloads them. */
public class AuditLogTest {

	/**
	 * Shared by all tests; rows written by one test stay in the tables, so each test filters on
	 * reference names of its own.
	 */
	@ClassRule
	public static TemporaryFolder dataDir = new TemporaryFolder();

	private static IdcServer server;

	/**
	 * A field size of 12 makes truncation visible: "Quarterly report 2024" is stored as "Quarterly
	 * re".
	 */
	@BeforeClass
	public static void start() throws Exception {
		Properties p = new Properties();
		p.setProperty("DataDir", dataDir.getRoot().getPath());
		p.setProperty("EnabledComponents", "AuditLog");
		p.setProperty("ECS_AuditLog_MAX_FIELD_SIZE", "12");
		server = IdcServer.start(new File("stubs/idc"), p);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void checkinAndUpdateWriteTheMappedAuditRows() throws Exception {
		// Three service rows: any checkin, an update of xStatus to any value, and an update of
		// xStatus to Closed; fixed and binder rows with an empty action apply to every action, as
		// AAPP and AREF_ID in all expected rows show.
		mapping(new String[] { "CHECKIN_NEW|||NEW_DOC", "UPDATE_DOCINFO|xStatus|*|UPDATE_DOC", "UPDATE_DOCINFO|xStatus|Closed|CLOSE_DOC" },
				new String[] { "|AAPP|IRIS", "CLOSE_DOC|AMESSAGE|Closed by user" },
				new String[] { "|AREF_ID|dDocName", "|AREF_TITLE|dDocTitle", "NEW_DOC|AFIELD7|dInDate", "UPDATE_DOC|AMESSAGE|xComments" });
		// The Closed update is logged as CLOSE_DOC with its fixed message, not as UPDATE_DOC; the
		// last update empties xStatus, and the expected text has no fourth row, so it writes no
		// entry.
		run("IdcService=CHECKIN_NEW\ndDocName=AUD22\ndDocTitle=Quarterly report 2024\ndDocType=Document\ncreatePrimaryMetaFile=1",
				"IdcService=UPDATE_DOCINFO\ndDocName=AUD22\nxStatus=Open\nxComments=checked",
				"IdcService=UPDATE_DOCINFO\ndDocName=AUD22\nxStatus=Closed",
				"IdcService=UPDATE_DOCINFO\ndDocName=AUD22\nxStatus=");
		// binder values are cut to ECS_AuditLog_MAX_FIELD_SIZE, missing ones are "-"
		assertEquals("NEW_DOC|sysadmin|IRIS|AUD22|Quarterly re|\n"
				+ "UPDATE_DOC|sysadmin|IRIS|AUD22|-|checked\n"
				+ "CLOSE_DOC|sysadmin|IRIS|AUD22|-|Closed by user\n",
				select("SELECT AACTION, AUSER, AAPP, AREF_ID, AREF_TITLE, AMESSAGE FROM tAudit WHERE AREF_ID = ? ORDER BY ROWID", "AUD22"));
	}

	@Test
	public void firstRowWinsAndActionValuesAndBinderFieldsComeFirst() throws Exception {
		// Traced in the expected row: FIRST beats SECOND and EXT, so only one row is written. AAPP
		// is DEFAULT, the first of two defaults. AREF_TYPE is sysadmin, the binder field dUser
		// over the fixed default. AREPOSITORY is the FIRST-specific fixed value over the default
		// binder field. AMESSAGE is the dID, the first FIRST-specific binder field, ahead of both
		// dDocName and the fixed value.
		mapping(new String[] { "CHECKOUT|||FIRST", "CHECKOUT|||SECOND", "CHECKOUT|dDocName|*|EXT" },
				new String[] { "|AAPP|DEFAULT", "|AAPP|DUPLICATE", "|AREF_TYPE|default type", "FIRST|AREPOSITORY|fixed", "FIRST|AMESSAGE|fixed" },
				new String[] { "|AREPOSITORY|dDocName", "|AREF_TYPE|dUser", "FIRST|AMESSAGE|dID", "FIRST|AMESSAGE|dDocName" });
		// The dID is read from the checkin's response so that the expected AMESSAGE can be built.
		String dID = run("IdcService=CHECKIN_NEW\ndDocName=AUDP\ndDocTitle=Precedence\ncreatePrimaryMetaFile=1",
				"IdcService=CHECKOUT\ndDocName=AUDP").get(0).getLocal("dID");
		assertEquals("FIRST|DEFAULT|fixed|sysadmin|" + dID + "\n",
				select("SELECT AACTION, AAPP, AREPOSITORY, AREF_TYPE, AMESSAGE FROM tAudit WHERE AACTION IN (?, ?, ?)", "FIRST", "SECOND", "EXT"));
	}

	@Test
	public void webdavGetByAnotherUserThanTheCheckoutUserIsNoLock() throws Exception {
		// No fixed values; only AREF_ID is mapped, so the rows can be selected by document.
		mapping(new String[] { "WEBDAV_GET|||DAV_GET", "WEBDAV_GET_NO_LOCK|||DAV_GET_NO_LOCK" }, new String[0], new String[] { "|AREF_ID|dDocName" });
		// sysadmin checks AUDW out and fetches it, which is logged as DAV_GET.
		run("IdcService=CHECKIN_NEW\ndDocName=AUDW\ndDocTitle=WebDAV\ncreatePrimaryMetaFile=1", "IdcService=CHECKOUT\ndDocName=AUDW",
				"IdcService=WEBDAV_GET\ndDocName=AUDW");
		// Another user fetching the document that sysadmin has checked out is logged under the
		// WEBDAV_GET_NO_LOCK row.
		runAs("weblogic", "IdcService=WEBDAV_GET\ndDocName=AUDW");
		assertEquals("DAV_GET|sysadmin\nDAV_GET_NO_LOCK|weblogic\n", select("SELECT AACTION, AUSER FROM tAudit WHERE AREF_ID = ? ORDER BY ROWID", "AUDW"));
	}

	@Test
	public void addAuditEntryWritesAnEntryAndNeedsItsFields() throws Exception {
		// The second request leaves out lTitle.
		List<DataBinder> r = run("IdcService=AUDIT_ADDENTRY\ndoAudit=1\nlApp=IRIS\nlAction=NOTE\nlRef=AUD23\nlTitle=Invoice\nlUser=sysadmin\nlMessage=Checked\nlParam1=p1",
				"IdcService=AUDIT_ADDENTRY\ndoAudit=1\nlApp=IRIS\nlAction=NOTE\nlRef=AUD23\nlUser=sysadmin");
		assertEquals("0", r.get(0).getLocal("StatusCode"));
		assertEquals("Unable to generate audit entry: Required field 'lTitle' is missing.", r.get(1).getLocal("StatusMessage"));
		// A direct call with a null message and two parameters; the message reads back empty, and
		// a and b fill lParam1 and lParam2.
		AuditUtils.addAuditEntry("IRIS", "DI-DOC-FORCE-PASS", "AUD23", "Invoice", "weblogic", null, new Vector<String>(Arrays.asList("a", "b")));
		assertEquals("IRIS|NOTE|Invoice|sysadmin|Checked|p1|\nIRIS|DI-DOC-FORCE-PASS|Invoice|weblogic||a|b\n",
				select("SELECT lApp, lAction, lTitle, lUser, lMessage, lParam1, lParam2 FROM tAuditLogs WHERE lRef = ? ORDER BY ROWID", "AUD23"));
	}

	@Test
	public void getAuditEntriesFiltersByFieldsAndDatesNewestFirst() throws Exception {
		// Five rows for AUD24; only the two IRIS CLOSE rows dated in 2023 should match, while the
		// others differ by action, by year or by application.
		String[][] entries = { { "IRIS", "CLOSE", "01/01/2023 10:00:00" }, { "IRIS", "CLOSE", "01/06/2023 10:00:00" },
				{ "IRIS", "OPEN", "02/06/2023 10:00:00" }, { "IRIS", "CLOSE", "01/01/2024 10:00:00" }, { "OTHER", "CLOSE", "01/03/2023 10:00:00" } };
		for (String[] e : entries) {
			server.getWorkspace().executeSQL("INSERT INTO tAuditLogs (lApp, lAction, lRef, lTitle, lUser, lDate) VALUES (?, ?, ?, ?, ?, ?)",
					e[0], e[1], "AUD24", "Invoice", "sysadmin", SharedObjects.parseDate(e[2]));
		}
		// lApp=RIS still matches IRIS but not OTHER, so the application filter matches part of a
		// value; the date bounds use "yyyy-MM-dd HH:mm:ss" while lDate comes back in the server's
		// display form.
		DataResultSet rs = (DataResultSet) run("IdcService=AUDIT_GETENTRIES\ngetEntries=1\nlApp=RIS\nlAction=CLOSE\nlRef=AUD24\n"
				+ "dateAfter=2022-12-31 00:00:00\ndateBefore=2023-12-31 00:00:00").get(0).getResultSet("auditEntries");
		// Rows come back newest first.
		assertEquals(2, rs.getNumRows());
		rs.first();
		assertEquals("01/06/2023 10:00:00", rs.getStringValueByName("lDate"));
		rs.next();
		assertEquals("01/01/2023 10:00:00", rs.getStringValueByName("lDate"));
	}

	@Test
	public void reloadAuditConfigTakesTheChangedMappingAndKeepsTheSettings() throws Exception {
		// DOC_INFO_BY_NAME is mapped to VIEW_A, with reference and title.
		mapping(new String[] { "DOC_INFO_BY_NAME|||VIEW_A" }, new String[0], new String[] { "|AREF_ID|dDocName", "|AREF_TITLE|dDocTitle" });
		String view = "IdcService=DOC_INFO_BY_NAME\ndDocName=AUD25";
		run("IdcService=CHECKIN_NEW\ndDocName=AUD25\ndDocTitle=Quarterly report 2025\ncreatePrimaryMetaFile=1", view);
		// Changes the mapping directly in the database; until a reload, the server keeps using the
		// row it already loaded.
		server.getWorkspace().executeSQL("UPDATE TAUDITCONFIG_SERVICEMAP SET AC_ACTION = ?", "VIEW_B");
		// Three views give VIEW_A before the reload and VIEW_B after it, and the title is still
		// cut to 12 characters, so the reload keeps the field size setting.
		run(view, "IdcService=AUDIT_RELOADCONFIG", view);
		assertEquals("VIEW_A|Quarterly re\nVIEW_A|Quarterly re\nVIEW_B|Quarterly re\n",
				select("SELECT AACTION, AREF_TITLE FROM tAudit WHERE AREF_ID = ? ORDER BY ROWID", "AUD25"));
	}

	@Test
	public void addLogWritesLogEntries() throws Exception {
		// The four-argument form leaves type, case status and title empty; the seven-argument form
		// fills them.
		AuditLogHelper.getInstance().addLog("IRIS_CHECKIN", "AUD26", "weblogic", "Checked in");
		AuditLogHelper.getInstance().addLog("IRIS_CLOSE", "AUD26", "weblogic", "Closed", "Complaint", "Closed", "Case 26");
		// NVL2 turns lDate into LOG when it is set and "-" when it is not, which proves a date was
		// written without depending on its value.
		assertEquals("LOG|IRIS_CHECKIN|weblogic|Checked in|||\nLOG|IRIS_CLOSE|weblogic|Closed|Complaint|Closed|Case 26\n",
				select("SELECT NVL2(lDate, ?, ?), lService, lUser, lMessage, lType, lCaseStatus, lTitle FROM tLogEntries WHERE lRef = ? ORDER BY ROWID",
						"LOG", "-", "AUD26"));
	}

	/* The site's mapping rows, "value|value|..." in the columns' order, then AUDIT_RELOADCONFIG. */
	private static void mapping(String[] services, String[] fixedValues, String[] binderFields) throws Exception {
		// Service rows, then fixed values, then binder fields; each table is emptied before its
		// rows go in.
		rows("TAUDITCONFIG_SERVICEMAP", services);
		rows("TAUDITCONFIG_FIXEDMAP", fixedValues);
		rows("TAUDITCONFIG_BINDERMAP", binderFields);
		// The reload must succeed, or the test's mapping would not be in force.
		assertEquals("!syOK", run("IdcService=AUDIT_RELOADCONFIG").get(0).getLocal("StatusMessage"));
	}

	private static void rows(String table, String[] rows) throws DataException {
		// Removes every row, so rows from an earlier test do not mix in.
		server.getWorkspace().executeSQL("DELETE FROM " + table);
		for (String row : rows) {
			// A limit of -1 keeps empty fields, so "CHECKIN_NEW|||NEW_DOC" gives four values, one
			// for each column.
			Object[] values = row.split("\\|", -1);
			// Three characters per value minus the trailing ", ": four values give 10, the whole
			// string, and three give 7, "?, ?, ?"; a row may hold one to four values.
			String marks = "?, ?, ?, ?".substring(0, values.length * 3 - 2);
			server.getWorkspace().executeSQL("INSERT INTO " + table + " VALUES (" + marks + ")", values);
		}
	}

	private static List<DataBinder> run(String... requests) throws Exception {
		// Same as runAs, with sysadmin as the user.
		return runAs("sysadmin", requests);
	}

	/**
	 * Builds the same LocalData script as ProfileTest's helper, but runs it as the given user,
	 * which the WebDAV test needs.
	 */
	private static List<DataBinder> runAs(String user, String... requests) throws Exception {
		StringBuilder hda = new StringBuilder();
		for (String request : requests) {
			hda.append("@Properties LocalData\n").append(request).append("\n@end\n");
		}
		return IdcCommand.runCommands(server, user, hda.toString(), null);
	}

	/* The rows of a query, "value|value|..." a line. */
	private static String select(String sql, Object... values) throws DataException {
		// The values bind to the "?" marks in order.
		DataResultSet rs = server.getWorkspace().createResultSetSQL(sql, values);
		StringBuilder sb = new StringBuilder();
		// Walks the rows from first() while next() returns true; an empty result gives an empty
		// string.
		for (boolean more = rs.first(); more; more = rs.next()) {
			for (int i = 0; i < rs.getNumFields(); i++) {
				sb.append(i > 0 ? "|" : "").append(rs.getStringValue(i));
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
