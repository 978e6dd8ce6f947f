/*
 * Runs the dual index sample scripts against a server whose site data comes from the sample SQL
 * file, with object caching off. The run helper fails the test on the first response with a
 * non-zero status. The responses helper picks out the responses of one service, so the assertions
 * do not depend on where a request sits in a script. Comparisons are checked for a pass, a failed
 * value and a failed item count, and the audit entries they wrote are then matched as a sorted
 * list.
 */
package com.torletec.stellent.iris.batch.dualindex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import intradoc.apputilities.idccommand.IdcCommand;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.server.IdcServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The README's dual index samples as a user runs them, the update filters reading their
 * rule and item themselves (no object caching).
 */
public class DualIndexServicesTest {

	@Rule
	public TemporaryFolder dataDir = new TemporaryFolder();

	private static List<DataBinder> run(IdcServer server, String sample) throws Exception {
		// Reads the whole sample as UTF-8 and runs it as sysadmin.
		String hda = new String(Files.readAllBytes(new File("004_batch/samples/" + sample).toPath()), "UTF-8");
		List<DataBinder> r = IdcCommand.runCommands(server, "sysadmin", hda, null);
		for (DataBinder response : r) {
			assertEquals(response.getLocal("StatusMessage"), "0", response.getLocal("StatusCode"));
		}
		return r;
	}

	private static List<DataBinder> responses(List<DataBinder> r, String service) {
		List<DataBinder> found = new ArrayList<DataBinder>();
		for (DataBinder response : r) {
			// Matches on the IdcService local value the response still carries.
			if (service.equals(response.getLocal("IdcService"))) {
				found.add(response);
			}
		}
		return found;
	}

	private static DataResultSet rs(DataBinder binder, String name) {
		return (DataResultSet) binder.getResultSet(name);
	}

	@Test
	public void comparisonsPassFailOnAValueOrOnTheItemCountAndAreAudited() throws Exception {
		Properties p = new Properties();
		p.setProperty("DataDir", dataDir.getRoot().getPath());
		p.setProperty("EnabledComponents", "IrisCore,AuditLog,IrisBatch");
		p.setProperty("Iris_enableDualIndexing", "1");
		p.setProperty("Iris_batchChildDocTypes", "Letter,Form");
		IdcServer server = IdcServer.start(new File("stubs/idc"), p);
		try {
			// Splits on ";" and runs only the text from "INSERT" onward in each piece, so leading
			// text and pieces without an insert are skipped.
			for (String sql : new String(Files.readAllBytes(new File("004_batch/samples/dualindex_site.sql").toPath()), "UTF-8").split(";")) {
				if (sql.indexOf("INSERT") >= 0) {
					server.getWorkspace().executeSQL(sql.substring(sql.indexOf("INSERT")));
				}
			}
			// The rules script asks for the configuration twice: the first response has no field
			// set for rule 1, the second has rule 1 enabled with two fields.
			List<DataBinder> config = responses(run(server, "dualindex_rules.hda"), "IRIS_GET_DUAL_INDEX_CONFIGURATION");
			assertNull(config.get(0).getResultSet("rsRuleFields_1"));
			assertEquals("1", rs(config.get(1), "rsDualIndexRules").getStringValueByName("IS_ENABLED"));
			assertEquals(2, rs(config.get(1), "rsRuleFields_1").getNumRows());

			List<DataBinder> r = run(server, "dualindex.hda");
			List<DataBinder> compare = responses(r, "IRIS_COMPARE_BUNDLE_DUAL_INDEX_DATA");
			// The first comparison passes.
			assertEquals("1", compare.get(0).getLocal("bundleDualIndexChecksPassed"));

			// The second fails on DI_INV3 with one mismatched field: its name, then the two values
			// 100.00 and 1000.00.
			assertNull(compare.get(1).getLocal("bundleDualIndexChecksPassed"));
			assertEquals("DI_INV3", rs(compare.get(1), "rsDualIndexFailedDocNames").getStringValue(0));
			DataResultSet fields = rs(compare.get(1), "rsMismatchedFields_DI_INV3");
			assertEquals(1, fields.getNumRows());
			assertEquals("xAmount 100.00 1000.00", fields.getStringValue(0) + " " + fields.getStringValue(1) + " " + fields.getStringValue(2));

			// The third fails on the item list, with DI_INV5 marked ADDED, and names no failed
			// documents.
			assertNull(compare.get(2).getLocal("bundleDualIndexChecksPassed"));
			DataResultSet items = rs(compare.get(2), "rsDualIndexMismatchedItems");
			assertEquals("DI_INV5 ADDED", items.getStringValue(0) + " " + items.getStringValue(1));
			assertNull(compare.get(2).getResultSet("rsDualIndexFailedDocNames"));

			// The script's last request is an audit query.
			DataResultSet audit = rs(r.get(r.size() - 1), "auditEntries");
			List<String> actions = new ArrayList<String>();
			for (boolean more = audit.first(); more; more = audit.next()) {
				actions.add(audit.getStringValueByName("lAction") + " " + audit.getStringValueByName("lRef"));
			}
			// Sorted because the order of the entries is not part of the check.
			Collections.sort(actions);
			// Bundle entries record each comparison's outcome, with COUNT-FAIL for the item count
			// case, and DI_INV3 has both a failure and a forced pass.
			assertEquals("[DI-BUNDLE-COUNT-FAIL DI_BUNDLE3, DI-BUNDLE-FAIL DI_BUNDLE2, DI-BUNDLE-PASS DI_BUNDLE1, DI-DOC-FAIL DI_INV3, "
					+ "DI-DOC-FORCE-PASS DI_INV3, DI-DOC-PASS DI_INV1, DI-DOC-PASS DI_INV2, DI-DOC-PASS DI_INV4]", actions.toString());
		} finally {
			server.stop();
		}
	}
}
