/*
 * Runs the profile services with Iris_UseProfileCaching set and checks they answer as they would
 * without the cache. Resolution must reflect condition updates, copies and deletions, the cache
 * counts must track the profiles loaded, and a profile that cannot be checked out must not be
 * saved. Requests go in batches through ProfileTest.run, and responses are read by position. One
 * server serves the whole class, so the cache count is compared relatively in the second test.
 */
package com.torletec.stellent.iris.definition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
 * With Iris_UseProfileCaching set, profiles come from the profile cache.
 */
public class ProfileCacheTest {

	@ClassRule
	public static TemporaryFolder dataDir = new TemporaryFolder();

	private static IdcServer server;

	@BeforeClass
	public static void start() throws Exception {
		Properties p = new Properties();
		p.setProperty("DataDir", dataDir.getRoot().getPath());
		p.setProperty("EnabledComponents", "IrisCore");
		// The flag that makes the profile services read profiles through the profile cache.
		p.setProperty("Iris_UseProfileCaching", "1");
		server = IdcServer.start(new File("stubs/idc"), p);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void profilesComeFromTheCacheRefreshedOnAMissAndAfterUpdates() throws Exception {
		// Appended to each request that names the profile by pName; creation and resolution name
		// it by profileName instead.
		String p = "\npName=PROF20";
		String resolve = "IdcService=IRIS_GET_CONDITION_FOR_PARAMS\nprofileName=PROF20\nmetaField=xStatus\nmetaValue=Urgent";
		List<DataBinder> r = ProfileTest.run(server, "IdcService=IRIS_GET_PROFILE_CACHE_INFO",
				"IdcService=IRIS_CREATE_NEW_PROFILE\nprofileName=PROF20",
				"IdcService=IRIS_UPDATE_CONDITION\ncName=Fast\ncField=xStatus\ncOp=matches\ncValue=Urgent" + p,
				"IdcService=IRIS_UPDATE_DEFINITION\ncName=Fast\nctList=Invoice\nctName=Invoice" + p, resolve,
				"IdcService=IRIS_UPDATE_CONDITION\ncName=Fast\ncField=xStatus\ncOp=in\ncValue=Late,Overdue" + p, resolve,
				"IdcService=IRIS_GET_PROFILE_CACHE_INFO",
				"IdcService=IRIS_LOAD_CONDITIONS\npName=NO_SUCH_PROFILE");
		// The cache holds no profile at the first request of this batch.
		assertEquals("0", r.get(0).getLocal("numProfiles"));
		// Urgent matches the matches condition Fast, which now has a definition, so Fast is
		// resolved.
		assertEquals("Fast", r.get(4).getLocal("latestConditionName"));
		// Once Fast becomes in Late,Overdue, Urgent no longer matches, so resolution reflects the
		// update rather than the earlier profile; an empty name means no condition.
		assertEquals("", r.get(6).getLocal("latestConditionName"));
		// One profile is cached, and a last-update time is recorded.
		assertEquals("1", r.get(7).getLocal("numProfiles"));
		assertTrue(r.get(7).getLocal("lastProfileUpdate").length() > 0);
		// Loading an unknown profile sets profileNotFound and fails with -1.
		assertEquals("1", r.get(8).getLocal("profileNotFound"));
		assertEquals("-1", r.get(8).getLocal("StatusCode"));
	}

	@Test
	public void copiedAndDeletedProfilesAnswerAsWithoutTheCache() throws Exception {
		String p = "\npName=PROFC";
		String resolve = "IdcService=IRIS_GET_CONDITION_FOR_PARAMS\nprofileName=PROFC\nmetaField=xStatus\nmetaValue=Frozen";
		List<DataBinder> r = ProfileTest.run(server, "IdcService=IRIS_CREATE_NEW_PROFILE\nprofileName=PROFC",
				"IdcService=IRIS_UPDATE_CONDITION\ncName=Hot\ncField=xStatus\ncOp=matches\ncValue=Hot" + p,
				"IdcService=IRIS_UPDATE_CONDITION\ncName=Cold\ncField=xStatus\ncOp=in\ncValue=Cold,Frozen" + p,
				"IdcService=IRIS_UPDATE_DEFINITION\ncName=Hot\nctList=Invoice\nctName=Invoice" + p, resolve,
				"IdcService=IRIS_COPY_DEFINITION\ncSource=Hot\ncDest=Cold" + p, resolve,
				"IdcService=IRIS_UPDATE_DEFINITION\ncName=Cold\nctList=Invoice,Receipt\nctName=Receipt" + p,
				"IdcService=IRIS_LOAD_DEFINITION\ncName=Hot" + p,
				"IdcService=IRIS_GET_PROFILE_CACHE_INFO",
				"IdcService=IRIS_DELETE_PROFILE\ndocName=PROFC\ndDocName=PROFC",
				"IdcService=IRIS_LOAD_CONDITIONS" + p,
				"IdcService=IRIS_GET_PROFILE_CACHE_INFO");
		// Before the copy, Frozen matches Cold, which has no definition yet, so nothing resolves.
		assertEquals("", r.get(4).getLocal("latestConditionName"));
		// Copying Hot's definition to Cold gives Cold a definition, so Frozen now resolves to
		// Cold.
		assertEquals("Cold", r.get(6).getLocal("latestConditionName"));
		// Hot still lists one content type after Cold's list is changed to two, so the copy has
		// its own list.
		assertEquals(1, ((DataResultSet) r.get(8).getResultSet("rsContentTypeConfig")).getNumRows());
		// After deletion, loading PROFC reports the profile as not found.
		assertEquals("1", r.get(11).getLocal("profileNotFound"));
		// Deleting removes exactly one profile from the cached count.
		assertEquals(Integer.parseInt(r.get(9).getLocal("numProfiles")) - 1, Integer.parseInt(r.get(12).getLocal("numProfiles")));
	}

	@Test
	public void aProfileThatCannotBeCheckedOutIsNeitherReportedNorCachedAsSaved() throws Exception {
		String p = "\npName=PROFOUT";
		// A plain CHECKOUT takes the profile item first, so the condition update that follows
		// cannot check it out itself.
		List<DataBinder> r = ProfileTest.run(server, "IdcService=IRIS_CREATE_NEW_PROFILE\nprofileName=PROFOUT", "IdcService=CHECKOUT\ndDocName=PROFOUT",
				"IdcService=IRIS_UPDATE_CONDITION\ncName=Open\ncField=xStatus\ncOp=matches\ncValue=Open" + p, "IdcService=IRIS_LOAD_CONDITIONS" + p);
		// The update fails with -1 instead of reporting a save.
		assertEquals("-1", r.get(2).getLocal("StatusCode"));
		// Loading afterwards returns no conditions, so the failed update left nothing in the cache
		// either.
		assertEquals(0, ((DataResultSet) r.get(3).getResultSet("rsConditions")).getNumRows());
	}
}
