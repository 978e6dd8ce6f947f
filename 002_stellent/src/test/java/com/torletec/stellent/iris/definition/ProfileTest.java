/*
 * Runs profile, condition and definition services against one server started for the whole class
 * with IrisCore enabled, then checks each response binder by its position in the batch. The run
 * helper wraps each request in a LocalData section and sends all of them as one command script for
 * sysadmin. A later request therefore sees what earlier ones stored, and index i of the result is
 * the i-th request. Each test uses profile and document names of its own because the data
 * directory is shared by every test in the class.
 */
package com.torletec.stellent.iris.definition;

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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Profiles stored as IrisProfile content items, written and read back with Castor.
 */
public class ProfileTest {

	/**
	 * As a class rule the folder exists before start() and is removed after stop(), so every test
	 * works on the same site data.
	 */
	@ClassRule
	public static TemporaryFolder dataDir = new TemporaryFolder();

	private static IdcServer server;

	/**
	 * Only IrisCore is enabled, and the server's data directory lives inside the temporary folder.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Properties p = new Properties();
		p.setProperty("DataDir", dataDir.getRoot().getPath());
		p.setProperty("EnabledComponents", "IrisCore");
		server = IdcServer.start(new File("stubs/idc"), p);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/* Each request "name=value\n...", run in turn as sysadmin. */
	static List<DataBinder> run(IdcServer server, String... requests) throws Exception {
		StringBuilder hda = new StringBuilder();
		for (String request : requests) {
			hda.append("@Properties LocalData\n").append(request).append("\n@end\n");
		}
		return IdcCommand.runCommands(server, "sysadmin", hda.toString(), null);
	}

	/**
	 * Reads the field from the current row of the named set, after casting it to DataResultSet.
	 */
	static String value(DataBinder binder, String rsName, String field) {
		return ((DataResultSet) binder.getResultSet(rsName)).getStringValueByName(field);
	}

	@Test
	public void profileConditionsAndDefinitionsResolveForADocument() throws Exception {
		// Appended to the condition and definition requests so that they all act on PROF19.
		String p = "\npName=PROF19";
		// The order matters: the second create must meet the first, the copy needs Open's
		// definition in place, and the Archived check-in is resolved against conditions stored
		// before it.
		List<DataBinder> r = run(server, "IdcService=IRIS_CREATE_NEW_PROFILE\nprofileName=PROF19",
				"IdcService=IRIS_CREATE_NEW_PROFILE\nprofileName=PROF19",
				"IdcService=IRIS_UPDATE_CONDITION\ncName=Open\ncField=xStatus\ncOp=matches\ncValue=Open" + p,
				"IdcService=IRIS_UPDATE_CONDITION\ncName=Closed\ncField=xStatus\ncOp=in\ncValue=Closed,Archived" + p,
				"IdcService=IRIS_UPDATE_DEFINITION\ncName=Open\nctList=Invoice\nctName=Invoice\nlabel=Invoice\ncustomFields=xComments~Notes~yes" + p,
				"IdcService=IRIS_UPDATE_DEFINITION\ncName=Open\nwfList=Approval\nwfName=Approval\nstepList=Review\nstepName=Review\n"
						+ "hideReject=true\napproveText=Pay\nlabel=Review" + p,
				"IdcService=IRIS_COPY_DEFINITION\ncSource=Open\ncDest=Closed" + p,
				"IdcService=IRIS_LOAD_CONDITIONS" + p,
				"IdcService=IRIS_LOAD_DEFINITION\ncName=Closed" + p,
				"IdcService=CHECKIN_NEW\ndDocName=INV19\ndDocType=Invoice\nxStatus=Archived\ncreatePrimaryMetaFile=1",
				"IdcService=IRIS_LOAD_DEFINITION_FOR_DOCUMENT\nprofileName=PROF19\ndDocName=INV19\ndWfName=Approval\ndWfStepName=Review",
				"IdcService=IRIS_LOAD_DEFINITION_FOR_DOCUMENT\nprofileName=PROF19\ndDocName=INV19",
				"IdcService=IRIS_GET_CONDITION_FOR_PARAMS\nprofileName=PROF19\nmetaField=xStatus\nmetaValue=Open",
				"IdcService=IRIS_TEST_LW_OBJECT\ndocName=PROF19",
				"IdcService=IRIS_DELETE_CONDITION\ncName=Closed" + p,
				"IdcService=IRIS_LOAD_CONDITIONS" + p,
				"IdcService=IRIS_DELETE_PROFILE\ndocName=PROF19\ndDocName=PROF19",
				"IdcService=DOC_INFO_BY_NAME\ndDocName=PROF19");
		// Every response but the last must report status 0, including the duplicate create; the
		// last one looks up the deleted profile and is checked on its own.
		for (int i = 0; i < r.size() - 1; i++) {
			assertEquals(i + ": " + r.get(i).getLocal("StatusMessage"), "0", r.get(i).getLocal("StatusCode"));
		}
		assertEquals("success", r.get(0).getLocal("newProfileStatus"));
		assertEquals("duplicate", r.get(1).getLocal("newProfileStatus"));
		// Response 7 lists both conditions, Open and Closed.
		assertEquals(2, ((DataResultSet) r.get(7).getResultSet("rsConditions")).getNumRows());
		// Response 8 loads Closed, whose step and content type settings came only from the copy of
		// Open.
		assertEquals("true", value(r.get(8), "rsStepConfig", "hideReject"));
		assertEquals("xComments~Notes~yes", value(r.get(8), "rsContentTypeConfig", "customDisplayFields"));
		// INV19 has xStatus=Archived, which Closed's "in" list Closed,Archived matches; with the
		// workflow step given, the step's approve text comes back.
		assertEquals("Closed", r.get(10).getLocal("conditionName"));
		assertEquals("Pay", value(r.get(10), "rsProfileData", "approveText"));
		// Without workflow values, response 11 gives the Invoice content type data and the caption
		// that is the second part of "xComments~Notes~yes".
		assertEquals("Invoice", value(r.get(11), "rsProfileData", "label"));
		assertEquals("Notes", value(r.get(11), "rsCustomDisplayFields", "custCaption"));
		// Response 12 names the condition that matches xStatus=Open.
		assertEquals("Open", r.get(12).getLocal("latestConditionName"));
		// Response 13 carries the stored profile as XML text.
		assertTrue(r.get(13).getLocal("docContent").contains("<iris-profile name=\"PROF19\">"));
		// After Closed is deleted, one condition remains.
		assertEquals(1, ((DataResultSet) r.get(15).getResultSet("rsConditions")).getNumRows());
		// Looking up the deleted profile item fails.
		assertEquals("-1", r.get(17).getLocal("StatusCode"));
	}

	@Test
	public void documentsAtUnconfiguredWorkflowStepsOrWithoutTheirProfileGetNoProfileData() throws Exception {
		// Review and Sign are both in the step list, but only Review is given a configuration.
		List<DataBinder> r = run(server, "IdcService=IRIS_CREATE_NEW_PROFILE\nprofileName=PROFWF",
				"IdcService=IRIS_UPDATE_DEFINITION\npName=PROFWF\nwfList=Approval\nwfName=Approval\nstepList=Review,Sign\nstepName=Review\nlabel=Review",
				"IdcService=CHECKIN_NEW\ndDocName=INVWF\ndDocType=Invoice\ncreatePrimaryMetaFile=1",
				"IdcService=IRIS_LOAD_DEFINITION_FOR_DOCUMENT\nprofileName=PROFWF\ndDocName=INVWF\ndWfName=Approval\ndWfStepName=Sign",
				"IdcService=IRIS_LOAD_DEFINITION_FOR_DOCUMENT\nprofileName=NO_SUCH_PROFILE\ndDocName=INVWF");
		// A document at the unconfigured Sign step still succeeds but gets no rsProfileData.
		assertEquals("0", r.get(3).getLocal("StatusCode"));
		assertNull(r.get(3).getResultSet("rsProfileData"));
		// An unknown profile name is not an error; the response sets irisProfileNull instead.
		assertEquals("0", r.get(4).getLocal("StatusCode"));
		assertEquals("1", r.get(4).getLocal("irisProfileNull"));
	}
}
