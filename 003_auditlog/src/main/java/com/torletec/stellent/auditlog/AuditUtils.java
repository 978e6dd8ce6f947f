/*
 * Writes audit rows and reads them back. The static addAuditEntry overloads fill a DataBinder with
 * the l* fields, check it and run the qAddAuditEntry query on the SystemDatabase provider's
 * Workspace. The instance methods act as service actions on the request's m_binder and
 * m_workspace: one stamps and adds an entry, one builds a filtered query over tAuditLogs into the
 * auditEntries result set, and one re-reads the three configuration tables named in
 * AuditStartupFilter into AuditConfiguration.
 */
package com.torletec.stellent.auditlog;

import com.torletec.utils.Log;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import intradoc.provider.Provider;
import intradoc.provider.Providers;
import intradoc.server.Service;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Vector;

public class AuditUtils extends Service {
    /**
     * Day first, then month, four-digit year and 24-hour time; lDate values are stored as text in
     * this form.
     */
    static String AUDIT_DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";
    /**
     * A single formatter shared by all threads, reached only through the synchronized
     * getTimeStamp.
     */
    static SimpleDateFormat sdf = new SimpleDateFormat(AUDIT_DATE_FORMAT);
    /**
     * Fields that checkForRequiredFields demands be non-blank; lDate is not listed because every
     * caller sets it just before the check.
     */
    static String reqFieldList = "lApp,lAction,lRef,lTitle,lUser";
    /**
     * addMissingParams fills lParam1 to lParam6 only; higher-numbered params from a longer Vector
     * are passed through as given.
     */
    static int numParams = 6;
    
    /**
     * While true, debugLogEntry logs six fields for every entry written.
     */
    static boolean debug = true;

    /* Adds a new audit entry to the audit table */
    public static void addAuditEntry(String app, String action, String ref,
            String title, String user, String message, Vector params)
            throws ServiceException {

        DataBinder auditBinder = new DataBinder();

        // Without this flag the binder overload would skip the entry.
        auditBinder.putLocal("doAudit", "1");

        auditBinder.putLocal("lApp", app);
        auditBinder.putLocal("lAction", action);
        auditBinder.putLocal("lRef", ref);
        auditBinder.putLocal("lTitle", title);
        auditBinder.putLocal("lUser", user);

        auditBinder.putLocal("lDate", getTimeStamp());

        // A null message is left unset here and becomes "" in addMissingParams.
        if (message != null) {
            auditBinder.putLocal("lMessage", message);
        }

        // params must not be null; element i goes to lParam(i+1), so element 0 becomes lParam1.
        for (int i = 0; i < params.size(); i++) {
            String thisParam = (String) params.get(i);
            auditBinder.putLocal("lParam" + (i + 1), thisParam);
        }

        addAuditEntry(auditBinder);
    }

    /**
     * Requires a non-empty doAudit; then checks required fields, logs, fills blanks and runs the
     * insert, in that order.
     */
    public static void addAuditEntry(DataBinder binder)
            throws ServiceException {

        String doAudit = binder.getLocal("doAudit");
        // A null or empty flag returns quietly with no exception, so callers cannot tell a skip
        // from a write.
        if (doAudit == null ) {
            Log.debug("AuditUtils: doAudit flag not present in binder, skipping this audit.");
            return;
            
        } else if (doAudit.equals("")) {
            Log.debug("AuditUtils: doAudit flag not present in binder, skipping this audit.");
            return;
        }

        // Throws before anything is written if lApp, lAction, lRef, lTitle or lUser is missing.
        checkForRequiredFields(binder);
        
        Log.debug("AuditUtils: Adding new audit entry...");

        debugLogEntry(binder);
        
        // Runs before the insert so the query finds all of lParam1 to lParam6 and lMessage.
        addMissingParams(binder);
        
        Provider provider = Providers.getProvider("SystemDatabase");
        Workspace ws = null;
        if (provider != null) {
            ws = (Workspace) provider.getProvider();
        }

        // A DataException is logged and swallowed, so the caller carries on as if the entry was
        // written.
        try {
            ws.execute("qAddAuditEntry", binder);
        } catch (DataException e) {
            Log.error("Error in addAuditEntry()",e);
            e.printStackTrace();
        }

        // Cleared even after a failed insert, so calling again with the same binder skips unless
        // doAudit is set again.
        binder.putLocal("doAudit", "");
    }

    /**
     * Only null values are replaced; a value already present, even "", is kept.
     */
    private static void addMissingParams(DataBinder binder) {
        for(int i=1; i <= numParams; i++) {
            String thisParam = binder.getLocal("lParam" + i);
            
            if(thisParam == null) {
                binder.putLocal("lParam" + i, "");
            }
        }
        
        // Log Message
        String msg = binder.getLocal("lMessage");
        if(msg == null) {
            binder.putLocal("lMessage", "");
        }
        
    }

    private static void checkForRequiredFields(DataBinder binder) throws ServiceException
    {
        String [] reqParams = reqFieldList.split(",");
        
        for(int i=0; i < reqParams.length; i++) {
            
            String thisValue = binder.getLocal(reqParams[i]);
            // Whitespace-only values count as missing.
            if(thisValue == null || thisValue.trim().equals("")) {
                throw new ServiceException("Unable to generate" +
                    " audit entry: Required field '" + reqParams[i] + "'" +
                    " is missing.");
            }
        }
    }
    
    private static void debugLogEntry(DataBinder binder) {
        
        if (debug) {
            String[] fields = 
                new String[] {
                "lApp", "lAction", "lRef", "lTitle", "lUser", "lDate"
            };
            
            for(int i=0; i < fields.length; i++) {
                Log.debug("+" + fields[i] + "='" + binder.getLocal(fields[i]) + "'");
            }
        }
    }

    /**
     * Service action: stamps lDate on the request binder, so the request itself must carry doAudit
     * and the required fields.
     */
    public void addAuditEntry() throws ServiceException
    {

        m_binder.putLocal("lDate", getTimeStamp());

        addAuditEntry(m_binder);
    }

    /**
     * Synchronized because SimpleDateFormat keeps internal state while formatting and sdf is
     * shared.
     */
    private static synchronized String getTimeStamp()
    {
        GregorianCalendar logTS = new GregorianCalendar();
        return sdf.format(logTS.getTime());
    }

    /**
     * Sends the message both to the log and to standard output.
     */
    public static void output(String s)
    {
        Log.debug(s);
        System.out.println(s);
    }

    public void getAuditEntries() throws DataException
    {

        // Any value, even "", lets the query run; only an absent getEntries skips it.
        String getEntries = m_binder.getLocal("getEntries");

        if (getEntries == null) {
            return;
        }

        String app = m_binder.getLocal("lApp");
        String action = m_binder.getLocal("lAction");
        String ref = m_binder.getLocal("lRef");
        String title = m_binder.getLocal("lTitle");
        String user = m_binder.getLocal("lUser");
        String before = m_binder.getLocal("dateBefore");
        String after = m_binder.getLocal("dateAfter");

        // Filters are joined by appendToSQL; app "x" and user "bob" give " WHERE (lApp LIKE '%x%')
        // AND (lUser LIKE '%bob%')".
        String sqlPrefix = "SELECT * FROM tAuditLogs";
        String sql = "";

        if (!isEmptyParam(app)) {
            sql = appendToSQL(sql, "(lApp LIKE '%" + escapeSQL(app) + "%')");
        }

        if (!isEmptyParam(action)) {
            sql = appendToSQL(sql, "(lAction LIKE '%" + escapeSQL(action) + "%')");
        }

        if (!isEmptyParam(ref)) {
            sql = appendToSQL(sql, "(lRef LIKE '%" + escapeSQL(ref) + "%')");
        }

        if (!isEmptyParam(title)) {
            sql = appendToSQL(sql, "(lTitle LIKE '%" + escapeSQL(title) + "%')");
        }

        if (!isEmptyParam(user)) {
            sql = appendToSQL(sql, "(lUser LIKE '%" + escapeSQL(user) + "%')");
        }

        // The date text goes inside a JDBC timestamp escape as given; both comparisons are strict,
        // so an entry at exactly the bound is left out.
        if (!isEmptyParam(before)) {
            sql = appendToSQL(sql, "(lDate < {ts '" + escapeSQL(before) + "'})");
        }

        if (!isEmptyParam(after)) {
            sql = appendToSQL(sql, "(lDate > {ts '" + escapeSQL(after) + "'})");
        }

        String fullSQL = sqlPrefix + sql;
        // Newest entries come first.
        fullSQL = fullSQL + " ORDER BY lDate DESC";
        Log.debug("AuditUtils: Running query: " + fullSQL);

        ResultSet rs = m_workspace.createResultSetSQL(fullSQL);
        DataResultSet drs = new DataResultSet();
        drs.copy(rs);

        m_binder.addResultSet("auditEntries", drs);
    }
    
    /**
     * Unlike the startup filter, this selects every column and calls reinitialise rather than
     * initialise.
     */
    public void reloadAuditConfig() throws DataException, ServiceException, Exception {
        DataResultSet serviceMap = new DataResultSet();
        serviceMap.copy(m_workspace.createResultSetSQL("SELECT * FROM " + AuditStartupFilter.AUDIT30_CONFIG_SERVICE_TO_ACTION_TABLE));
            
        DataResultSet fixedMap = new DataResultSet();
        fixedMap.copy(m_workspace.createResultSetSQL("SELECT * FROM " + AuditStartupFilter.AUDIT30_CONFIG_ACTION_FIXED_VALUES_TABLE));

        DataResultSet binderMap = new DataResultSet();
        binderMap.copy(m_workspace.createResultSetSQL("SELECT * FROM " + AuditStartupFilter.AUDIT30_CONFIG_ACTION_BINDER_VALUES_TABLE));
        
        AuditConfiguration.reinitialise(serviceMap, fixedMap, binderMap);
    }

    private boolean isEmptyParam(String s)
    {
        // Only null or zero length counts as empty; "  " still adds a filter.
        if (s == null) {
            return true;
        }
        if (s.length() == 0) {
            return true;
        }
        return false;
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private String escapeSQL(String s)
    {
        return s.replace("'", "''");
    }

    private String appendToSQL(String sql, String append)
    {
        // The first condition opens with WHERE, each later one with AND.
        if (sql.length() > 0) {
            sql = sql + " AND " + append;
        } else {
            sql = " WHERE " + append;
        }

        return sql;
    }
}
