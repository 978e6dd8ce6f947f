package com.torletec.stellent.auditlog;

import com.torletec.utils.Log;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.Workspace;
import intradoc.shared.FilterImplementor;
import intradoc.shared.SharedObjects;

/**
 * System Database Startup Filter which ensures that the audit log table is
 * present at system start up
 *
 */
public class AuditStartupFilter implements FilterImplementor {
	
	/**
	 * System database table name for auditing : {@value}
	 */
	private static final String AUDIT30_TABLE = "tAudit";
	
	/**
	 * Resource ID for the SQL to create the audit table in the system database : {@value}
	 */
	private static final String CREATE_AUDIT30_TABLE = "qCreateAuditTable";
	
	/**
	 * Audit 3.0 table name for service name to binder 
	 * field value and audit action name mapping
	 */
	public static final String AUDIT30_CONFIG_SERVICE_TO_ACTION_TABLE = "TAUDITCONFIG_SERVICEMAP";
	
	/**
	 * List of columns populated from the mapping table : {@value}
	 */
	public static final String AUDIT30_ACTION_FIELDS = "AC_SERVICE,AC_BINDER_FIELD,AC_BINDER_VALUE,AC_ACTION";

	
	
	/**
	 * Audit 3.0 table for action fields and name to value mapping
	 */
	public static final String AUDIT30_CONFIG_ACTION_FIXED_VALUES_TABLE = "TAUDITCONFIG_FIXEDMAP";

	/**
	 * List of columns populated from the mapping table : {@value}
	 */
	public static final String AUDIT30_FIXED_FIELDS = "AC_ACTION,AC_FIELD,AC_VALUE";
	
	/**
	 * Audit 3.0 table for action fields and name to binder field
	 */
	public static final String AUDIT30_CONFIG_ACTION_BINDER_VALUES_TABLE = "TAUDITCONFIG_BINDERMAP";
	
	/**
	 * List of columns populated from the mapping table : {@value}
	 */
	public static final String AUDIT30_BINDER_FIELDS = "AC_ACTION,AC_FIELD,AC_BINDERFIELD";
	
	/**
	 * Environment file variable name for debug level
	 */
	private static final String AUDIT_DEBUG_FLAG = "ECS_AuditLog_DEBUG";
	
	/**
	 * Environment file variable name for max field size
	 */
	private static final String AUDIT_MAX_FIELD_SIZE = "ECS_AuditLog_MAX_FIELD_SIZE";
	
	
	/**
	 * Environment file variable name for document views
	 */
	private static final String AUDIT_DOCUMENT_VIEWS = "ECS_AuditLog_DOCUMENT_VIEWS";
	
	/**
	 * Environment file variable name for Check out and Open auditing
	 */
	private static final String AUDIT_COAO = "ECS_AuditLog_COAO";
	
	/**
	 * List of audit tables
	 */
	private static final String AUDIT30_TABLES[] = new String[]{
		AUDIT30_TABLE,
		AUDIT30_CONFIG_SERVICE_TO_ACTION_TABLE,
		AUDIT30_CONFIG_ACTION_FIXED_VALUES_TABLE,
		AUDIT30_CONFIG_ACTION_BINDER_VALUES_TABLE
	};
	
	/**
	 * Overridden method to check if audit 3.0 table exists, otherwise
	 * creates it
	 */
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext context) 
	throws DataException ,ServiceException {
		
		// Each table is probed with a plain SELECT. Any DataException counts as the table being
		// missing, whatever its actual cause.
		for(int i = 0 ; i < AUDIT30_TABLES.length ; i++) {
			try {
				ws.createResultSetSQL("SELECT * FROM " + AUDIT30_TABLES[i]);
				AuditConfiguration.output("AuditStartupFilter: audit table " + AUDIT30_TABLES[i] + " found");				
				
			} catch(DataException de) {
		
				Log.warn("Error running query on " + AUDIT30_TABLES[i], de);
				
				// Only the main audit table is created automatically. The three configuration
				// tables must already exist, or startup is aborted below.
				if(AUDIT30_TABLES[i].equals(AUDIT30_TABLE)) {
				
					AuditConfiguration.output("AuditStartupFilter: unable to query main audit table. Generating now... [" + CREATE_AUDIT30_TABLE + "]");
					
					// If the create query fails, its DataException leaves doFilter and the
					// remaining tables are not checked.
					ws.execute(CREATE_AUDIT30_TABLE, binder);
					
					AuditConfiguration.output("Audit table " + AUDIT30_TABLES[i] + " generated successfully!");
					// Skips the abort below, so the remaining tables are still probed.
					continue;
				}
				
				String s = "ECS_AuditLog table " + AUDIT30_TABLES[i] + " does not exist. " +
						"Run ECS_AuditLog archive configuration to establish configuration " +
						"tables, see component install steps for more details";
		        Log.error(s);
		        // Thrown from inside the catch, so it propagates out of doFilter rather than being
		        // swallowed.
		        throw new DataException(s);
			}
		}
		
		// Initialise config object
		try {
			
			// The mapping tables are read only after every table has passed the probe. Any failure
			// from here to initialise is rewrapped as a single DataException.
			DataResultSet serviceMap = new DataResultSet();
			serviceMap.copy(ws.createResultSetSQL("SELECT " + AUDIT30_ACTION_FIELDS + " FROM " + AUDIT30_CONFIG_SERVICE_TO_ACTION_TABLE));
				
			DataResultSet fixedMap = new DataResultSet();
			fixedMap.copy(ws.createResultSetSQL("SELECT " + AUDIT30_FIXED_FIELDS + " FROM " + AUDIT30_CONFIG_ACTION_FIXED_VALUES_TABLE));
			
			DataResultSet binderMap = new DataResultSet();
			binderMap.copy(ws.createResultSetSQL("SELECT " + AUDIT30_BINDER_FIELDS + " FROM " + AUDIT30_CONFIG_ACTION_BINDER_VALUES_TABLE));
			
			// Configuration is initialised here, before the environment settings below are applied
			// to it through getInstance().
			AuditConfiguration.initialise(serviceMap, fixedMap, binderMap);
		} catch(Exception e) {
			throw new DataException("Unable to intialise audit config " + e.getMessage(), e);
		}
		
		
		
		
		// Check env for debug setting
		String doDebug = SharedObjects.getEnvironmentValue(AUDIT_DEBUG_FLAG);
		
		// Debugging is changed only when the variable is non-empty. A non-numeric value throws
		// from parseInt, which aborts startup.
		if(doDebug != null && doDebug.length() > 0) {
			
			int debugLevel = 0;
			try {
				debugLevel = Integer.parseInt(doDebug);
				AuditConfiguration.output("AuditStartupFilter: " + AUDIT_DEBUG_FLAG + " set to " + debugLevel + ", switching on debugging");
				// The level logged next is the one returned by setDebugLevel, not the raw parsed
				// value.
				debugLevel = AuditConfiguration.getInstance().setDebugLevel(debugLevel);
				AuditConfiguration.output("AuditStartupFilter: debugging level set to " + debugLevel);
			} catch (Exception e) {
				throw new DataException("Unable to set audit debug " + e.getMessage(), e);
			}
			
		}
		
		// Check env for max field length
		String maxField = SharedObjects.getEnvironmentValue(AUDIT_MAX_FIELD_SIZE);
		try {
			// Null, empty, "0" or "-5" keep the default size, while "4000" sets 4000. A
			// non-numeric value throws from parseInt and is rethrown as DataException.
			if(maxField == null || maxField.length() == 0 || Integer.parseInt(maxField) <= 0) {
			
				AuditConfiguration.output("AuditStartupFilter: " + AUDIT_MAX_FIELD_SIZE + " cannot be read or is not an integer, using default field size of " + AuditConfiguration.getInstance().getMaxFieldSize());			
				
				
			} else {
				
				AuditConfiguration.getInstance().setMaxFieldSize(Integer.parseInt(maxField));
				AuditConfiguration.output("AuditStartupFilter: " + AUDIT_MAX_FIELD_SIZE + " set to " + AuditConfiguration.getInstance().getMaxFieldSize() );
				
			}
		} catch (Exception e) {
			throw new DataException("Unable to set audit max field size " + e.getMessage(), e);
		}
		
		// Check env for document views
		String auditViews = SharedObjects.getEnvironmentValue(AUDIT_DOCUMENT_VIEWS);
		try {
			// A missing or blank value enables view auditing.
			if(auditViews == null || auditViews.trim().length() == 0) {
			
				AuditConfiguration.output("AuditStartupFilter: " + AUDIT_DOCUMENT_VIEWS + " cannot be read or is not set, document views will be audited by default");
				AuditConfiguration.getInstance().auditViews(true);
				// default when not set
				
				
			} else {
				// The value is trimmed and compared case-insensitively. Only "0" or "false"
				// disable auditing, so " FALSE " disables it, while "no" or "off" enable it.
				auditViews = auditViews.trim().toLowerCase();
				if(auditViews.equals("0") || auditViews.equals("false")) {

					// if explicitly false
					AuditConfiguration.output("AuditStartupFilter: " + AUDIT_DOCUMENT_VIEWS + " set to FALSE [" + auditViews + "], document views will NOT be audited");
					AuditConfiguration.getInstance().auditViews(false);
					
				} else {
					
					// assume value is true if explicit not 0 or false
					AuditConfiguration.output("AuditStartupFilter: " + AUDIT_DOCUMENT_VIEWS + " not set to FALSE [" + auditViews + "], document views will be audited");
					AuditConfiguration.getInstance().auditViews(true);
					
				}
				
			}
		} catch (Exception e) {
			throw new DataException("Unable to set audit document views " + e.getMessage(), e);
		}
		
		// Check env for Check out and Open (COAO) auditing
		String auditCOAO = SharedObjects.getEnvironmentValue(AUDIT_COAO);
		try {
			// Same rule as for document views: blank enables auditing, and only "0" or "false"
			// (trimmed, any case) disable it.
			if(auditCOAO == null || auditCOAO.trim().length() == 0) {
			
				AuditConfiguration.output("AuditStartupFilter: " + AUDIT_COAO + " cannot be read or is not set, Check out and Open (COAO) requests will be audited by default");
				AuditConfiguration.getInstance().auditCOAO(true);
				// default when not set
				
				
			} else {
				auditCOAO = auditCOAO.trim().toLowerCase();
				if(auditCOAO.equals("0") || auditCOAO.equals("false")) {

					// if explicitly false
					AuditConfiguration.output("AuditStartupFilter: " + AUDIT_COAO + " set to FALSE [" + auditCOAO + "], Check out and Open (COAO) requests will NOT be audited");
					AuditConfiguration.getInstance().auditCOAO(false);
					
				} else {
					
					// assume value is true if explicit not 0 or false
					AuditConfiguration.output("AuditStartupFilter: " + AUDIT_COAO + " not set to FALSE [" + auditCOAO + "], Check out and Open (COAO) requests will be audited");
					AuditConfiguration.getInstance().auditCOAO(true);
					
				}
				
			}
		} catch (Exception e) {
			throw new DataException("Unable to set audit document views " + e.getMessage(), e);
		}		
		
		// CONTINUE lets the remaining startup filters run.
		return CONTINUE;
	}


}
