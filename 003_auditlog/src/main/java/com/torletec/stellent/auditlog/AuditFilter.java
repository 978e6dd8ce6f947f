/*
 * Runs as a filter on each service call, turns the called service into an audit action with the
 * shared AuditConfiguration, and writes one audit row through the workspace when an action
 * matches. Before matching, it copies document metadata into the binder's local data for WebDAV
 * gets, unlocks and credential checks, so that binder-field mappings can read it. A WebDAV get by
 * someone other than the checkout user is renamed so that it can map to its own action.
 * AuditConfiguration must be initialised before the first call; until then each call just logs the
 * error and continues.
 */
package com.torletec.stellent.auditlog;

import com.torletec.utils.Log;
import com.torletec.utils.stellent.LWDocument;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.Workspace;
import intradoc.shared.FilterImplementor;

import java.util.Enumeration;
import java.util.Hashtable;

public class AuditFilter implements FilterImplementor {
    
    public int doFilter(Workspace ws, DataBinder data, ExecutionContext cxt)
        throws DataException, ServiceException {
                
        // A call with no IdcService local value is passed straight on, with no lookup and no debug
        // output.
        String service = data.getLocal("IdcService");
        Log.debug("Service called " + service);
        if (service == null) return CONTINUE;
        
        try {
            AuditConfiguration ac = AuditConfiguration.getInstance();
            // This block must run before getActionForService, because it may rewrite the service
            // name that the lookup uses.
            if (ac.auditCOAO() == true) { // auditing COAO
                if (service.equals("WEBDAV_GET")) {
                    // we need to check if the checkout is a checkout as other user
                    DataResultSet rs = new DataResultSet();
                    // The filter works on a copy of DOC_INFO; when that set has no rows, first()
                    // is false and nothing is copied.
                    rs.copy(data.getResultSet("DOC_INFO"));
                    if (rs.first()) {
                        for (int i = 0 ; i < rs.getNumFields() ; i++) {
                            String fieldName = rs.getFieldName(i);
                            // copy the document metadata into the audit environment
                            data.putLocal(fieldName, rs.getStringValue(i));
                            if (fieldName.equals("dCheckoutUser")) {
                                // A get with no dUser set locally is not by the checkout user.
                                if (rs.getStringValue(i).equals(data.getLocal("dUser")) == false) {
                                    Log.debug("Spiking WEBDAV_GET call for auditing as user is not checkout user [" + 
                                        rs.getStringValue(i) + "/" + data.getLocal("dUser"));
                                    // Only the local variable changes, so the action lookup uses
                                    // this name; it needs its own entry in the service map to be
                                    // audited.
                                    service = "WEBDAV_GET_NO_LOCK";
                                }
                            }
                        }
                    }                    
                } else if (service.equals("WEBDAV_UNLOCK")) {
                    String id = data.getEnvironmentValue("LOCK-TOKEN");
                    // Keeps the text after the first colon and drops the token's last character;
                    // with no colon, indexOf gives -1 and the text starts at index 0.
                    id = id.substring(id.indexOf(":") + 1, id.length() - 1);                    
                    LWDocument doc = new LWDocument(id, true);
                    // copy the document metadata into the audit environment
                    Hashtable attrs = doc.getAttributes();
                    for (Enumeration keys = attrs.keys() ; keys.hasMoreElements() ;) {
                        String key = (String)keys.nextElement();
                        data.putLocal(key, (String)attrs.get(key));
                    }
                }
            }
            if (ac.auditViews() == true) { // auditing document views
                if (service.equals("CHECK_USER_CREDENTIALS")) {
                    DataResultSet rs = new DataResultSet();
                    rs.copy(data.getResultSet("DOC_INFO"));
                    if (rs.first()) {
                        for (int i = 0 ; i < rs.getNumFields() ; i++) {
                            // copy the document metadata into the audit environment
                            data.putLocal(rs.getFieldName(i), rs.getStringValue(i));
                        }
                    }
                    // The value is only checked here to warn that it is missing; the action is
                    // still chosen by getActionForService.
                    String action = data.getLocal("auditAction");
                    if (action == null || (action.trim().length() == 0)) {
                        Log.warn("To audit document views set auditAction in CHECK_USER_CREDENTIALS to 'View'");
                    }
                }
            }
            
            // detect any audit actions associated with the called service
            Object actionObj = ac.getActionForService(service, data);
            // A null result means no simple or binder-field mapping matched, so nothing is written
            // for this call.
            if (actionObj != null) {
                String action = (String)actionObj;
                // save off audit data for this service
                DataBinder binder = ac.getAuditDetails(action, data);
                // do the audit!
                ws.execute("qAddAudit", binder);
                Log.debug("Auditing action " + action + " [" + service + "]");
            }            
            // add in some easy to view debug data for the service and binder
            if (ac.doDebug()) {
                // The normal level logs the service, the user, the result set names and the local
                // data; the full level dumps the whole binder instead.
                if (ac.getDebugLevel() == AuditConfiguration.DEBUG_NORMAL) {
                    // name of service
                    String debugLine = ">> " + service + " [" + data.getActiveAllowMissing("dUser") + "] ";
                    // all result set names
                    Enumeration resultSets =  data.getResultSetList();
                    debugLine += " [";
                    while (resultSets.hasMoreElements()) {
                        Object x = resultSets.nextElement();
                        debugLine += x.toString() + ",";
                    }
                    debugLine += "] {" + data.getLocalData().toString() + "}";
                    Log.debug(debugLine);                    
                } else if (ac.getDebugLevel() == AuditConfiguration.DEBUG_FULL) {
                    Log.debug(">>> " + service + " " + data.toString());                    
                }
            }            
        } catch(Exception e) {
            // Any exception, including the uninitialised configuration or a failed insert, is only
            // logged, so auditing never stops the service itself.
            Log.error(e.getMessage(), e);
        }
        return CONTINUE;        
    }
}
