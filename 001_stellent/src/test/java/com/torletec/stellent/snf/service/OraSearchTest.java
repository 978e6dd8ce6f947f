/*
 * Runs the paged database search service GET_DB_RESULTS end to end against a server with the
 * SnfSearch component. Six items are checked in, then seven searches with different paging,
 * ordering and validation settings follow in the same batch, and each response is read back by its
 * position. A second test captures standard output to check the SQL that OraSearch.main prints for
 * its built-in sample query.
 */
package com.torletec.stellent.snf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import intradoc.apputilities.idccommand.IdcCommand;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.server.IdcServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OraSearchTest {

	@Rule
	public TemporaryFolder dataDir = new TemporaryFolder();

	@Test
	public void searchesPagedThroughTheServer() throws Exception {
		// Each entry is title,type; the lowercase "case" of the second item only matches a
		// case-insensitive search.
		String[] items = { "Alpha memo,Case", "Beta report,case", "Gamma report,Case", "Delta report,Case", "Epsilon report,Memo", "Zeta report,Case" };
		StringBuilder cmds = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			String[] item = items[i].split(",");
			// Items are named SNF1 to SNF6 in array order, and each in-date's leading field is the
			// item's position, from 01 to 06.
			cmds.append("@Properties LocalData\nIdcService=CHECKIN_NEW\ncreatePrimaryMetaFile=1\ndDocName=SNF" + (i + 1)
					+ "\ndDocTitle=" + item[0] + "\ndDocType=" + item[1] + "\ndInDate=0" + (i + 1) + "/01/2020 10:00:00\n@end\n");
		}
		String search = "@Properties LocalData\nIdcService=GET_DB_RESULTS\nSF_QueryTable=Revisions\n";
		// Case-insensitively, type Case and a title containing report select SNF2, SNF3, SNF4 and
		// SNF6. Excluding snf3 and the date bound drop SNF3 and SNF6, which leaves SNF4,SNF2 in
		// descending order. StartRow=2 with ResultCount=1 then returns only SNF2, with TotalRows
		// 2.
		cmds.append(search + "QueryText=dDocType <matches> `CASE` <and> dDocTitle <substring> `REPORT` <and> <not> dDocName <matches> `snf3`"
				+ " <and> dInDate <lt> `05/01/2020 00:00:00`\nSF_CaseInsensitive=1\nSF_QueryProvider=SnfDatabase\n"
				+ "SortField=dDocName\nSortOrder=DESC\nStartRow=2\nResultCount=1\n@end\n");
		// Without SF_CaseInsensitive only the exact type Case matches, so SNF1, SNF3, SNF4 and
		// SNF6 are selected. SF_PreventPaging returns all four despite ResultCount=1, in ascending
		// dDocName order.
		cmds.append(search + "QueryText=dDocType <matches> `Case`\nSF_PreventPaging=1\nSortField=dDocName\nResultCount=1\n@end\n");
		// With no query text all six items match; sorted by title, Alpha and Beta come first,
		// giving SNF1,SNF2 out of a total of 6.
		cmds.append(search + "SF_PreventRowIdOrdering=1\nSortField=dDocTitle\nResultCount=2\n@end\n");
		// This request omits SF_QueryTable and is expected to fail with a message saying it is
		// required.
		cmds.append("@Properties LocalData\nIdcService=GET_DB_RESULTS\nQueryText=dDocType <matches> `Case`\n@end\n");
		// A comma-separated list is rejected as a table name.
		cmds.append("@Properties LocalData\nIdcService=GET_DB_RESULTS\nSF_QueryTable=Revisions, Documents\nSF_PreventPaging=1\n@end\n");
		// The sort field must be a single column of the query table, so a list of two fails.
		cmds.append(search + "SortField=dDocType, dDocName\n@end\n");
		// A function name such as LOWER in the query text is rejected because it is not a field of
		// the table.
		cmds.append(search + "QueryText=LOWER(dDocTitle) <substring> `memo`\n@end\n");

		Properties p = new Properties();
		p.setProperty("DataDir", dataDir.getRoot().getPath());
		p.setProperty("EnabledComponents", "SnfSearch");
		IdcServer server = IdcServer.start(new File("stubs/idc"), p);
		try {
			// Responses return in command order: indices 0 to 5 are the six check-ins, and 6
			// onward are the searches.
			List<DataBinder> r = IdcCommand.runCommands(server, "sysadmin", cmds.toString(), null);
			assertPage(r.get(6), "2", "SNF2");
			assertPage(r.get(7), "4", "SNF1,SNF3,SNF4,SNF6");
			assertPage(r.get(8), "6", "SNF1,SNF2");
			assertEquals("-1", r.get(9).getLocal("StatusCode"));
			assertEquals("SF_QueryTable must be passed in the binder", r.get(9).getLocal("StatusMessage"));
			assertEquals("SF_QueryTable must be the name of a table or view", r.get(10).getLocal("StatusMessage"));
			assertEquals("SortField 'dDocType, dDocName' is not a field of Revisions", r.get(11).getLocal("StatusMessage"));
			assertEquals("QueryText may only name fields of Revisions, not 'LOWER'", r.get(12).getLocal("StatusMessage"));
		} finally {
			server.stop();
		}
	}

	/**
	 * Asserts success, using the status message as the failure text, then the total row count
	 * across all pages, then the comma-joined dDocName values of the returned rows in order.
	 */
	private static void assertPage(DataBinder response, String totalRows, String docNames) {
		assertEquals(response.getLocal("StatusMessage"), "0", response.getLocal("StatusCode"));
		assertEquals(totalRows, response.getLocal("TotalRows"));
		DataResultSet rs = (DataResultSet) response.getResultSet("SearchResults");
		StringBuilder names = new StringBuilder();
		// first() returns false on an empty set, so an empty page yields "".
		for (boolean more = rs.first(); more; more = rs.next()) {
			names.append(names.length() > 0 ? "," : "").append(rs.getStringValueByName("dDocName"));
		}
		assertEquals(docNames, names.toString());
	}

	@Test
	public void mainPrintsTheTranslatedSample() {
		// System.out is saved and restored in finally so that later tests print normally even if
		// main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			OraSearch.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Only a fragment of the printed SQL is checked: a negated case-insensitive match and a
		// date bound converted with a seconds mask.
		assertTrue(buffer.toString(), buffer.toString().contains("NOT UPPER ( xCM_Status ) = UPPER ( 'Closed' ) ) AND ( xCM_CustomDate1 > "
				+ "to_date ( '23/07/2009 00:00:00','DD/MM/YYYY HH24:MI:SS' ) )"));
	}
}
