/*
 * Writes free-text log entries by calling a content server log service with a binder built from
 * the caller's values. The short public form calls LOG_ADDENTRY; the longer one calls
 * LOG_ADDENTRY_EXT with type, status and title as well. Both lead to one private method that
 * stamps the time and sends the request.
 */
package com.torletec.stellent.auditlog;

import com.torletec.utils.Log;
import com.torletec.utils.stellent.ServiceUtils;

import intradoc.data.DataBinder;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class AuditLogHelper {
    private static AuditLogHelper instance = null;
    
    private AuditLogHelper() {
    }
    
    /**
     * Lazy singleton created under a class lock with a second null check, so that two threads
     * racing here build at most one helper.
     */
    public static AuditLogHelper getInstance() {
        if (instance == null) {
            synchronized(AuditLogHelper.class) {
                if (instance == null) {
                    instance = new AuditLogHelper();
                }
            }
        }
        return instance;
    }
    
    public void addLog(String serviceName, String reference, String userName, 
        String message) {        
        // The base service takes no type, status or title, so those are passed as null and left
        // out of the binder.
        String logService = "LOG_ADDENTRY";
        addLog(logService, serviceName, reference, 
            userName, message, null, null, null);        
    }
    
    public void addLog(String serviceName, String reference, String userName, 
        String message, String type, String status, String title) {        
        String logService = "LOG_ADDENTRY_EXT";
        addLog(logService, serviceName, reference, userName, message, type, status, title);        
    }        
    
    private void addLog(String logService, String serviceName, String reference, String userName, 
        String message, String type, String status, String title) {

        Log.debug("AuditLog: [" + logService + "] " + serviceName + "/" 
            + reference + "/" + userName + "/" + message);
        try {
            GregorianCalendar logTS = new GregorianCalendar();
            // A new formatter on each call shares no state between threads; its time has minute
            // precision only.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            String logTimeStamp = sdf.format(logTS.getTime());
            
            DataBinder auditLogBinder = new DataBinder();
            auditLogBinder.putLocal("lService", serviceName);
            auditLogBinder.putLocal("lRef", reference);
            auditLogBinder.putLocal("lUser", userName);
            auditLogBinder.putLocal("lMessage", message);
            // Optional fields are set only when they are non-null, so the base entry never carries
            // them.
            if (type != null) {
                auditLogBinder.putLocal("lType", type);
            }
            if (status != null) {
                auditLogBinder.putLocal("lCaseStatus", status);
            }
            if (title != null) {
                auditLogBinder.putLocal("dDocTitle", title);
            }            
            auditLogBinder.putLocal("lDate", logTimeStamp);
            auditLogBinder.putLocal("IsJava", "1");
            // IdcService names the service that callService runs, and the binder's local values
            // are its parameters.
            auditLogBinder.putLocal("IdcService", logService);
            ServiceUtils.callService(auditLogBinder);
        } catch (Exception e) {
            // Failures are logged and swallowed, so callers cannot tell whether the entry was
            // written.
            Log.error(e.getMessage(), e);
        }
    }        
}
