/*
 * Starts a site three times on one data directory: without the component, with it, and without it
 * again. A start with AuditLog on a database that lacks the configuration tables must fail with a
 * DataException naming TAUDITCONFIG_SERVICEMAP. The final start shows that tAudit, with the listed
 * columns, still exists after that failed start.
 */
package com.torletec.stellent.auditlog;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import intradoc.data.DataException;
import intradoc.server.IdcServer;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AuditStartupFilterTest {

	/**
	 * A folder per test, since this test needs a site database of its own.
	 */
	@Rule
	public TemporaryFolder dataDir = new TemporaryFolder();

	@Test
	public void startupCreatesTheAuditTableAndStopsWithoutTheConfigurationTables() throws Exception {
		Properties p = new Properties();
		p.setProperty("DataDir", dataDir.getRoot().getPath());
		p.setProperty("EnabledComponents", "none");
		// a site database from before the component was installed
		IdcServer.start(new File("stubs/idc"), p).stop();
		p.setProperty("EnabledComponents", "AuditLog");
		try {
			// This start must throw; reaching fail() means the missing table was not reported.
			IdcServer.start(new File("stubs/idc"), p);
			fail();
		} catch (DataException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("ECS_AuditLog table TAUDITCONFIG_SERVICEMAP does not exist."));
		}
		p.setProperty("EnabledComponents", "none");
		// Started without the component only to query tAudit; the select throws if the table or
		// one of the listed columns is missing.
		IdcServer server = IdcServer.start(new File("stubs/idc"), p);
		try {
			server.getWorkspace().createResultSetSQL("SELECT AACTION, AUSER, ATIME, AREF_ID, AFIELD8 FROM tAudit");
		} finally {
			server.stop();
		}
	}
}
