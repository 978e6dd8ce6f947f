package com.torletec.stellent.iris.definition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import intradoc.data.DataBinder;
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
 * Job 20: with Iris_UseProfileCaching set, profiles come from the profile cache.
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
		p.setProperty("Iris_UseProfileCaching", "1");
		server = IdcServer.start(new File("stubs/idc"), p);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void job20ProfilesComeFromTheCacheRefreshedOnAMissAndAfterUpdates() throws Exception {
		String p = "\npName=PROF20";
		String resolve = "IdcService=IRIS_GET_CONDITION_FOR_PARAMS\nprofileName=PROF20\nmetaField=xStatus\nmetaValue=Urgent";
		List<DataBinder> r = ProfileTest.run(server, "IdcService=IRIS_GET_PROFILE_CACHE_INFO",
				"IdcService=IRIS_CREATE_NEW_PROFILE\nprofileName=PROF20",
				"IdcService=IRIS_UPDATE_CONDITION\ncName=Fast\ncField=xStatus\ncOp=matches\ncValue=Urgent" + p,
				"IdcService=IRIS_UPDATE_DEFINITION\ncName=Fast\nctList=Invoice\nctName=Invoice" + p, resolve,
				"IdcService=IRIS_UPDATE_CONDITION\ncName=Fast\ncField=xStatus\ncOp=in\ncValue=Late,Overdue" + p, resolve,
				"IdcService=IRIS_GET_PROFILE_CACHE_INFO",
				"IdcService=IRIS_LOAD_CONDITIONS\npName=NO_SUCH_PROFILE");
		assertEquals("0", r.get(0).getLocal("numProfiles"));
		assertEquals("Fast", r.get(4).getLocal("latestConditionName"));
		assertEquals("", r.get(6).getLocal("latestConditionName"));
		assertEquals("1", r.get(7).getLocal("numProfiles"));
		assertTrue(r.get(7).getLocal("lastProfileUpdate").length() > 0);
		assertEquals("1", r.get(8).getLocal("profileNotFound"));
		assertEquals("-1", r.get(8).getLocal("StatusCode"));
	}
}
