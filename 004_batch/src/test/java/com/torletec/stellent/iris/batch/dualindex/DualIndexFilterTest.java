/*
 * Inserts a dual index rule into a site's tables, restarts the server so the rule is read at
 * startup, and then sends a dual index update to a bundle item. Fields the rule covers keep their
 * document values, and the update's values land as second values of the item. A field outside the
 * rule still changes on the document.
 */
package com.torletec.stellent.iris.batch.dualindex;

import static org.junit.Assert.assertEquals;

import intradoc.apputilities.idccommand.IdcCommand;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.server.IdcServer;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A rule a site admin inserted is cached when the server starts again, and a dual index update stores the
 * second values through PreUpdateFilter's cached rule and item instead of changing the item.
 */
public class DualIndexFilterTest {

	/**
	 * A folder per test; the server is started twice on it.
	 */
	@Rule
	public TemporaryFolder dataDir = new TemporaryFolder();

	private static List<DataBinder> run(IdcServer server, String... requests) throws Exception {
		StringBuilder hda = new StringBuilder();
		for (String request : requests) {
			hda.append("@Properties LocalData\n").append(request).append("\n@end\n");
		}
		return IdcCommand.runCommands(server, "sysadmin", hda.toString(), null);
	}

	@Test
	public void dualIndexUpdateStoresTheRuleFieldsAsSecondValues() throws Exception {
		Properties p = new Properties();
		p.setProperty("DataDir", dataDir.getRoot().getPath());
		p.setProperty("EnabledComponents", "IrisBatch");
		p.setProperty("Iris_enableDualIndexing", "1");
		p.setProperty("Iris_enableDualIndexObjectServiceCaching", "1");
		p.setProperty("Iris_batchChildDocTypes", "Letter,Form");
		IdcServer server = IdcServer.start(new File("stubs/idc"), p);
		// Rule 1 for document class Invoice covers field 1, xClientNumber, and field 2, xAmount.
		server.getWorkspace().executeSQL("INSERT INTO DUAL_INDEX_FIELD (FIELD_ID, UCM_FIELD_NAME) VALUES (?, ?), (?, ?)", 1, "xClientNumber", 2, "xAmount");
		server.getWorkspace().executeSQL("INSERT INTO DUAL_INDEX_RULE (DUAL_INDEX_RULE_ID, DOCUMENT_CLASS, IS_ENABLED) VALUES (?, ?, ?)", 1, "Invoice", 1);
		server.getWorkspace().executeSQL("INSERT INTO DUAL_INDEX_RULE_FIELD (DUAL_INDEX_RULE_ID, FIELD_ID) VALUES (?, ?), (?, ?)", 1, 1, 1, 2);
		// A second start on the same data directory, so the inserted rule is read and cached at
		// startup.
		server = IdcServer.start(new File("stubs/idc"), p);
		try {
			// The bundle is checked in directly as type Bundle for FREF;
			// IRIS_ADD_BUNDLE_DUAL_INDEX_ITEMS then makes an item for F_INV, whose class Invoice
			// matches rule 1.
			List<DataBinder> r = run(server,
					"IdcService=CHECKIN_NEW\ndDocName=F_BUNDLE\ndDocTitle=Bundle FREF\ndDocType=Bundle\nxBundleRef=FREF\ncreatePrimaryMetaFile=1",
					"IdcService=CHECKIN_NEW\ndDocName=F_INV\ndDocTitle=Invoice\ndDocType=Form\nxBundleRef=FREF\nxDocumentClass=Invoice\n"
							+ "xClientNumber=C1\nxAmount=5.00\ncreatePrimaryMetaFile=1",
					"IdcService=IRIS_ADD_BUNDLE_DUAL_INDEX_ITEMS\ndDocName=F_BUNDLE\nbundleRef=FREF",
					"IdcService=UPDATE_DOCINFO\ndDocName=F_INV\nisDualIndexUpdate=1\nxAmount=9.00\nxComments=Second look",
					"IdcService=DOC_INFO_BY_NAME\ndDocName=F_INV");
			// The dual index update must end with the success message.
			assertEquals("!syOK", r.get(3).getLocal("StatusMessage"));
			DataResultSet info = (DataResultSet) r.get(4).getResultSet("DOC_INFO");
			// xAmount keeps 5.00 on the document, while xComments, which is not a rule field,
			// takes the new value.
			assertEquals("C1 5.00 Second look", info.getStringValueByName("xClientNumber") + " " + info.getStringValueByName("xAmount") + " "
					+ info.getStringValueByName("xComments"));
			// Second values of F_INV's item, one per rule field, in FIELD_ID order.
			DataResultSet values = server.getWorkspace().createResultSetSQL("SELECT v.FIELD_ID, v.CHAR_VALUE FROM DUAL_INDEX_FIELD_VALUE v "
					+ "INNER JOIN DUAL_INDEX_ITEM i ON i.DUAL_INDEX_ITEM_ID = v.DUAL_INDEX_ITEM_ID WHERE i.DOCNAME = ? ORDER BY v.FIELD_ID", "F_INV");
			assertEquals(2, values.getNumRows());
			// xClientNumber was not in the update, so its second value is empty.
			assertEquals("", values.getStringValue(1));
			values.next();
			// xAmount holds the value the update gave.
			assertEquals("9.00", values.getStringValue(1));
		} finally {
			server.stop();
		}
	}
}
