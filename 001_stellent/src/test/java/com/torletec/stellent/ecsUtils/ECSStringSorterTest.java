/*
 * Checks the sortByKey and sortByValue script functions by evaluating them through a content
 * server. The server is started with the SnfSearch component and an empty temporary data
 * directory. The test covers ordering, the argument count and the need for user data.
 */
package com.torletec.stellent.ecsUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import intradoc.apputilities.idccommand.IdcCommand;
import intradoc.common.ServiceException;
import intradoc.server.IdcServer;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ECSStringSorterTest {

	@Rule
	public TemporaryFolder dataDir = new TemporaryFolder();

	@Test
	public void sortsThroughTheServer() throws Exception {
		Properties p = new Properties();
		p.setProperty("DataDir", dataDir.getRoot().getPath());
		p.setProperty("EnabledComponents", "SnfSearch");
		IdcServer server = IdcServer.start(new File("stubs/idc"), p);
		try {
			// The input is a flat list of key,value pairs, and sortByKey orders the pairs by key:
			// z,2 x,3 y,1 becomes x,3 y,1 z,2.
			assertEquals("x,3,y,1,z,2", IdcCommand.evaluate(server, "sysadmin", "sortByKey(\"z,2,x,3,y,1\")"));
			assertEquals("y,1,z,2,x,3", IdcCommand.evaluate(server, "sysadmin", "sortByValue(\"x,3,y,1,z,2\")"));
			// Equal values keep their input order, so y,1 comes before w,1 because it appears
			// first.
			assertEquals("y,1,w,1,z,2,x,3", IdcCommand.evaluate(server, "sysadmin", "sortByValue(\"x,3,y,1,z,2,w,1\")"));
			try {
				// Two string arguments are passed where one is expected; the message carries the
				// function name and the expected count.
				IdcCommand.evaluate(server, "sysadmin", "sortByKey(\"x,3\", \"y,1\")");
				fail();
			} catch (IllegalArgumentException e) {
				assertEquals("!csScriptEvalNotEnoughArgs,sortByKey,1", e.getMessage());
			}
			try {
				// A null user supplies no user data, and evaluation fails with a ServiceException
				// naming the function.
				IdcCommand.evaluate(server, null, "sortByValue(\"x,3\")");
				fail();
			} catch (ServiceException e) {
				assertEquals("!csUserDataNotAvailable,sortByValue", e.getMessage());
			}
		} finally {
			// Stopping in finally releases the server even when an assertion fails.
			server.stop();
		}
	}
}
