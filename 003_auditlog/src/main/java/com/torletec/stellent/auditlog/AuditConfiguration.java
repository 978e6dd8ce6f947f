package com.torletec.stellent.auditlog;

import com.torletec.utils.Log;

import intradoc.common.IdcDateFormat;
import intradoc.common.ParseStringException;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Holds the audit mapping tables built once from three result sets, and builds the audit binder
 * for a service call from them. Only one instance is reachable, through initialise, reinitialise
 * and getInstance.
 */
public class AuditConfiguration {    
    // the names of the action, user and time fields on the audit record
    private static String AUDIT_ACTION = "AACTION";
    private static String AUDIT_USER = "AUSER";
    private static String AUDIT_TIME = "ATIME";        
    // the mappable fields on the audit record
    private static String[] AUDIT_FIELDS = {
        "AAPP",
        "AREPOSITORY",
        "AMESSAGE",
        "AREF_ID",
        "AREF_ID2",
        "AREF_TITLE" , 
        "AREF_TYPE",
        "APARENT_ID",
        "APARENT_TYPE",
        "AFIELD1",
        "AFIELD2",
        "AFIELD3",
        "AFIELD4",
        "AFIELD5",
        "AFIELD6",
        "AFIELD7",
        "AFIELD8"
    };

    // the fields defined on the audit record that are not mandatory
    private static String[] OPTIONAL_AUDIT_FIELDS = {
        "AFIELD1",
        "AFIELD2",
        "AFIELD3",
        "AFIELD4",
        "AFIELD5",
        "AFIELD6",
        "AFIELD7",
        "AFIELD8"
    };
    // the format of dates on the audit record 
    private final static String AUDIT_DEFAULT_DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";
    private static String[] AUDIT_DATE_FIELDS = { "AFIELD7", "AFIELD8" };
    /**
     * SimpleDateFormat keeps mutable state, so this shared formatter is not safe for concurrent
     * format calls on the same instance; getAuditDetails synchronises on it.
     */
    private SimpleDateFormat AUDIT_DEFAULT_DATE_FORMATTER = new SimpleDateFormat(AUDIT_DEFAULT_DATE_FORMAT);
    // the special field value that matches any non-empty binder field value
    private static final String AUDIT_MULTI_MATCH_TOKEN = "*";

    // the singleton instance of this class
    private static AuditConfiguration instance = null;

    // Hashtable of String:Hashtable[2] where first map is audit field name (key) to value (value)
    // and second map is audit field name (value) to binder field (value)
    // the key of this map is the action
    Hashtable audit = new Hashtable();

    // an ordered list of services that may be mapped to an audit action
    TreeSet orderedServices = new TreeSet();
    // an ordered list of actions
    TreeSet orderedActions = new TreeSet();

    // hashtable of service to action.
    // this map must be at most a one to one mapping
    Hashtable serviceActionMapSimple = new Hashtable();
    
    // hashtable of service to Hashtable of binder field to Hashtable of field value to action(value)
    // this map provides support for dependences on additional binder field values. A field value may
    // have an action but a binder field may have a null/empty value which in turn excludes the matching
    // of the catch all (*) if the field value does not match any defined values.
    Hashtable serviceActionMapExt = new Hashtable();

    // the default mapping of audit field values
    // key is audit field name, value is field value
    Hashtable auditFieldFixedValues = new Hashtable();    
    // specific mapping of audit field values for the key action
    // key is action, value is key is audit field name, value is field value
    Hashtable auditFieldsFixedValuesByAction = new Hashtable();
    
    // the default mapping of audit field values to binder fields
    // key is audit field name, value is binder field
    Hashtable auditFieldBinderValues = new Hashtable();
    // specific mapping of audit field values to binder fields on the key action
    // key is action, value is key is audit field name, value is binder field
    Hashtable auditFieldBinderValuesByAction = new Hashtable();
    
    // enable debugging on binder and auditing
    boolean debug = false;
    // the debug level for in-depth or not
    int debugLevel = DEBUG_NONE;
    
    // debug levels
    public final static int DEBUG_NONE = 0; 
    /**
     * Any level above DEBUG_FULL is treated as DEBUG_FULL by setDebugLevel, and any level below
     * DEBUG_NORMAL, negatives included, is treated as DEBUG_NONE.
     */
    public final static int DEBUG_NORMAL = 1;
    public final static int DEBUG_FULL = 2;
    
    // the maximum size of field values on the audit record    
    int maxFieldSize = 100;
    // audit the Check Out As Other Option usage
    boolean auditCOAO = true;
    // audit document view usage
    boolean auditViews = true;
    
    /**
     * Constructor used for initialising the supplied audit hashmap to default service to
     * action, action to fixed value and audit field to binder field mappings.
     * @param serviceMap
     * @param actionMap
     * @param binderMap
     */
    private AuditConfiguration(ResultSet serviceMap,
        ResultSet actionMap, ResultSet binderMap) {    
        // Columns are read by position: services are service, binder field, field value, action;
        // actions are action, audit field, value; binder maps are action, audit field, binder
        // field.
        Log.info("Initialising AuditConfiguration ***");
        
        // An empty set only logs a warning, so every action lookup later returns null and nothing
        // is audited.
        if (serviceMap.isEmpty()) {
            Log.warn("Service to action result set is empty");
        } else {
            serviceMap.first();
            do {            
                String service = trim(serviceMap.getStringValue(0));
                String bFieldName = trim(serviceMap.getStringValue(1));
                String bFieldValue = trim(serviceMap.getStringValue(2));
                String action = trim(serviceMap.getStringValue(3));
                // Actions are collected even when the mapping row is later ignored as a duplicate,
                // so an audit entry is still built for every action named here.
                orderedActions.add(action);
                orderedServices.add(service);
                // A blank binder field name makes this an unconditional mapping. The first row for
                // a service wins and later rows are only logged.
                if ((bFieldName == null) || (bFieldName.length() == 0)) {
                    // simple mapping check for unique service mapping
                    if (serviceActionMapSimple.containsKey(service)) {
                        Log.warn("Ignoring service to action mapping " +
                            service + "->" + action +
                            " as this service is already mapped." +
                            "[Existing map is to action " +
                            serviceActionMapSimple.get(service) + "]");
                    } else {
                        serviceActionMapSimple.put(service, action);
                    }
                } else {
                    // get existing service mappings
                    Hashtable fields = null;
                    if (serviceActionMapExt.containsKey(service)) {
                        fields = (Hashtable)serviceActionMapExt.get(service);
                    } else {
                        fields = new Hashtable();
                        serviceActionMapExt.put(service, fields);
                    }
                    // get existing binder field mappings
                    Hashtable values = null;
                    if (fields.containsKey(bFieldName)) {
                        values = (Hashtable)fields.get(bFieldName);
                    } else {
                        values = new Hashtable();
                        fields.put(bFieldName, values);
                    }
                    // check if this is a unique field value on the binder field
                    if (values.containsKey(bFieldValue)) {
                        Log.warn("Ignoring service to action mapping " +
                            service + "->" + action +
                            " on field " + bFieldName + "->" + bFieldValue +
                            " since this field value has already" +
                            " been defined. [Existing value maps to action " +
                            values.get(bFieldValue));
                    } else {
                        // The first row for a service, field and value wins. For example, rows for
                        // field dStatus with value "A" to action X and then "A" to action Y keep
                        // X.
                        values.put(bFieldValue, action);
                    }
                }
            } while (serviceMap.next());
        }

        if (actionMap.isEmpty()) {
            Log.warn("Action to fixed value result set is empty");
        } else {            
            actionMap.first();
            do {
                String action = trim(actionMap.getStringValue(0));
                String auditField = trim(actionMap.getStringValue(1));
                String auditValue = trim(actionMap.getStringValue(2));
                // A blank action marks a default applied to every action. A specific action row
                // overrides the default for that field.
                if ((action == null) || (action.length() == 0)) {
                    // default action - check for unique list of mappings   
                    if (auditFieldFixedValues.containsKey(auditField)) {
                        Log.warn("Ignoring default action to fixed value mapping " + 
                            auditField + "->" + auditValue +
                            " as this audit field is already mapped." + 
                            "[Existing map for this audit field is to value " +
                            auditFieldFixedValues.get(auditField) + "]");                        
                    } else {
                        auditFieldFixedValues.put(auditField, auditValue);
                    }
                } else {
                    // specific action - get audit field mappings for this action
                    Hashtable fieldToValue = null;
                    if (auditFieldsFixedValuesByAction.containsKey(action)) {
                        fieldToValue = (Hashtable)auditFieldsFixedValuesByAction.get(action);
                    } else {
                        fieldToValue = new Hashtable();
                        auditFieldsFixedValuesByAction.put(action, fieldToValue);
                    }
                    // check if this action field has been assigned already
                    if (fieldToValue.containsKey(auditField)) {
                        Log.warn("Ignoring action to fixed value mapping " +
                            action + "/" + auditField + "->" + auditValue + 
                            " as this audit field " + "is already mapped." +
                            " [Existing map for this audit field is to value " +
                            fieldToValue.get(auditField) + "]");
                    } else {
                        fieldToValue.put(auditField, auditValue);
                    }
                }                
            } while (actionMap.next());
        }
        
        if (binderMap.isEmpty()) {
            // This message repeats the fixed value wording although this set holds binder field
            // mappings.
            Log.warn("Action to fixed value result set is empty");
        } else {            
            binderMap.first();
            do {
                String action = trim(binderMap.getStringValue(0));
                String auditField = trim(binderMap.getStringValue(1));
                String binderField = trim(binderMap.getStringValue(2));
                if ((action == null) || (action.length() == 0)) {
                    // default action - check for unique list of mappings   
                    if (auditFieldBinderValues.containsKey(auditField)) {
                        Log.warn("Ignoring default action to binder field mapping " + 
                            auditField + "->" + binderField +
                            " as this audit field is already mapped." + 
                            "[Existing map for this audit field is to binder field " +
                            auditFieldBinderValues.get(auditField) + "]");                        
                    } else {
                        auditFieldBinderValues.put(auditField, binderField);
                    }
                } else {
                    // specific action - get audit field mappings for this action
                    Hashtable fieldToValue = null;
                    if (auditFieldBinderValuesByAction.containsKey(action)) {
                        fieldToValue = (Hashtable)auditFieldBinderValuesByAction.get(action);
                    } else {
                        fieldToValue = new Hashtable();
                        auditFieldBinderValuesByAction.put(action, fieldToValue);
                    }
                    // check if this action field has been assigned already
                    if (fieldToValue.containsKey(auditField)) {
                        Log.warn("Ignoring action to fixed binder field mapping " +
                            action + "/" + auditField + "->" + binderField + 
                            " as this audit field " + "is already mapped." +
                            " [Existing map for this audit field is to " +
                            "binder field " + fieldToValue.get(auditField) + "]");
                    } else {
                        fieldToValue.put(auditField, binderField);
                    }
                }                
            } while (binderMap.next());
        }
        
        // construct the action to audit field and value map
        // for each field for each action, the order of assignment is
        // 1) default value for all actions
        // 2) specific action value
        // 3) default binder field for all actions (skipped if a specific action value exists)
        // 4) specific action binder field
        // 5) blank value for fields left unmapped
        // a later value or binder field replaces an earlier one, and a
        // binder field takes precedence over a value when the audit is built
        Iterator actionIterator = orderedActions.iterator();
        // Actions are taken in sorted order, but the order has no effect because each action gets
        // its own pair of maps.
        while (actionIterator.hasNext()) {
            Hashtable[] maps = new Hashtable[2];
            maps[0] = new Hashtable();
            maps[1] = new Hashtable();
            
            String action = (String)actionIterator.next();
            // convert action to fixed value audit fields
            maps[0].putAll(auditFieldFixedValues);
            if (auditFieldsFixedValuesByAction.containsKey(action)) {
                Hashtable values = (Hashtable)auditFieldsFixedValuesByAction.get(action);
                // The inner copy is repeated once per entry. Each pass puts the same pairs, so the
                // result equals a single copy.
                for (int j = 0 ; j < values.size() ; j++) {
                    Enumeration valueKeys = values.keys();
                    while (valueKeys.hasMoreElements()) {
                        Object key = valueKeys.nextElement();
                        maps[0].put(key, values.get(key));
                    }
                }
            }
            // convert action to binder audit fields
            Enumeration binderKeys = auditFieldBinderValues.keys();
            while (binderKeys.hasMoreElements()) {
                Object key = binderKeys.nextElement();
                // A default binder mapping is skipped when this action gives a fixed value for the
                // same field. A default fixed value does not block it.
                if (auditFieldsFixedValuesByAction.containsKey(action)) {
                    if (((Hashtable)auditFieldsFixedValuesByAction.get(action))
                        .containsKey(key)) {
                        Log.debug("Ignoring default binder map on " + key +
                            " since it has previously been defined as a value map" +
                            " on action "  + action);
                        continue;
                    }
                }
                maps[1].put(key, auditFieldBinderValues.get(key));
            }
            if (auditFieldBinderValuesByAction.containsKey(action)) {
                Hashtable fields = (Hashtable)auditFieldBinderValuesByAction.get(action);
                for (int j = 0 ; j < fields.size() ; j++) {
                    Enumeration fieldKeys = fields.keys();
                    while (fieldKeys.hasMoreElements()) {
                        Object key = fieldKeys.nextElement();
                        maps[1].put(key, fields.get(key));
                    }
                }
            }
            // add blank values for fields without an assigned mapping
            for (int j = 0 ; j < AUDIT_FIELDS.length; j++) {
                String field = AUDIT_FIELDS[j];
                if ((maps[0].containsKey(field) == false) &&
                    (maps[1].containsKey(field) == false)) {
                    maps[0].put(field, "");
                }
            }
            // The element at index 0 maps audit field to fixed value, and the element at index 1
            // maps audit field to binder field. A field in both uses the binder field, because
            // that is written second.
            audit.put(action, maps);
        }        
        sendServiceMapToDebug();        
        sendActionMapToDebug();
    }

    /**
     * Logs the service to action table at debug level, in sorted service order. A service in both
     * tables shows only its unconditional mapping, matching the lookup order.
     */
    public void sendServiceMapToDebug() {
        Log.debug("AUDIT Service IDC_SERVICE to ACTION map START");
        if (orderedServices.size() == 0) Log.debug(" *** no services mapped to audit actions");
        Iterator i = orderedServices.iterator();
        while (i.hasNext()) {
            String service = (String)i.next();
            if (serviceActionMapSimple.containsKey(service)) {
                Log.debug(" " + service + " maps to action " + serviceActionMapSimple.get(service));
            } else if (serviceActionMapExt.containsKey(service)) {
                Hashtable fields = (Hashtable)serviceActionMapExt.get(service);
                for(Enumeration e = fields.keys() ; e.hasMoreElements() ;) {
                    String fieldName = (String)e.nextElement();
                    String output = " " + service + " depends on binder field " + fieldName + " ";
                    Hashtable valueActionMap = (Hashtable)fields.get(fieldName);
                    for (Enumeration g = valueActionMap.keys() ; g.hasMoreElements() ;) {
                        String fieldValue = (String)g.nextElement();
                        String action = (String)valueActionMap.get(fieldValue);
                        output += "=" + fieldValue + "->" + action + " ";
                    }
                    Log.debug(output);
                }
            } else {
                Log.debug(" ***** service " + service + " does not map to any action");
            }
        }        
        Log.debug("AUDIT Service IDC_SERVICE to ACTION map END");              
    }
    
    /**
     * Logs each action's resolved field assignments. Optional fields with an empty value are left
     * out, so blank defaults do not flood the log.
     */
    public void sendActionMapToDebug() {

        Log.debug("AUDIT Service ACTION configuration START");
        if (audit.size() == 0) Log.debug(" *** no fields mapped to audit actions");
        Vector optionalFields = new Vector();
        for ( int i = 0 ; i < OPTIONAL_AUDIT_FIELDS.length ; i++) {
            optionalFields.add(OPTIONAL_AUDIT_FIELDS[i]);
        }
        
        for (Enumeration e = audit.keys() ; e.hasMoreElements() ;) {
            String action = (String)e.nextElement();
            Log.debug("ACTION - " + action);
            Hashtable[] maps = (Hashtable[])audit.get(action);

            for (int i = 0 ; i < AUDIT_FIELDS.length ; i++) {
                String field = AUDIT_FIELDS[i];
                // only one map should have the field set
                String value = null;
                String wording = null;
                String extraWording = "";
                if (maps[1].containsKey(field)) { // has binder field
                    value = (String)maps[1].get(field);
                    wording = " assigned from binder field ";
                    if (maps[0].containsKey(field)) {
                        extraWording = " [assigned value map to '" +
                            maps[0].get(field) + "' will be ignored]";
                    }
                } else if (maps[0].containsKey(field)){ // has value
                    value = (String)maps[0].get(field);
                    wording = " assigned value ";
                } else { // field has not been mapped.
                    Log.debug(" ***** field " + field + " is not mapped for this action");
                }
                // now log configuration if possible
                if (value != null) {
                    if (optionalFields.contains(field)) {
                        if (value.length() > 0) {
                            Log.debug(" *" + field + wording + "'" + value + "'" + extraWording);
                        }
                    } else {
                        Log.debug(" " + field + wording + "'" + value + "'" + extraWording);
                    }
                }
            }
        }        
        Log.debug("AUDIT Service ACTION configuration END");              
    }
    
    /**
     * Returns the action mapped to the supplied service, or null if the service
     * does not map to any action.
     * @param service
     * @return
     */
    public Object getActionForService(String service, DataBinder binder) {    
        // The unconditional mapping is checked first. Conditional mappings are only tried when
        // there is none.
        Object action = serviceActionMapSimple.get(service);
        if (action == null) {
            // attempt to map the service against multiple field simple values       
            Hashtable fields = (Hashtable)serviceActionMapExt.get(service);                                    
            if (fields != null) {
                // walk through the binder fields
                for(Enumeration e = fields.keys() ; e.hasMoreElements() ;) {
                    String fieldName = (String)e.nextElement();
                    String fieldValue = binder.getActiveAllowMissing(fieldName);     
                    // A missing binder field is skipped. An empty value still matches an exact
                    // empty key, but not the wildcard.
                    if (fieldValue != null) {
                        fieldValue = fieldValue.trim();
                        Hashtable values = (Hashtable)fields.get(fieldName);
                        if (values.containsKey(fieldValue)) {
                            // assign specific value
                            action = values.get(fieldValue);
                            break;
                        } else if ((fieldValue.length() > 0) &&
                            values.containsKey(AUDIT_MULTI_MATCH_TOKEN)) {
                            // multi-match token present on this value map
                            action = values.get(AUDIT_MULTI_MATCH_TOKEN);
                            break;
                        }
                        // otherwise keep looking for a matching field
                    }
                }        
            }
        }
        return action;
    }
    
    /**
     * Builds the row for qAddAudit. Throws NullPointerException when the action has no entry in
     * audit, for example an action that never appeared in the service map.
     */
    public DataBinder getAuditDetails(String action, DataBinder binder) throws ParseStringException {
        DataBinder data = new DataBinder();
        Hashtable[] maps = (Hashtable[])audit.get(action);
        // map hardcoded values to the audit binder
        Enumeration e = maps[0].keys();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            String value = (String)maps[0].get(key);
            data.putLocal(key, value);
        }
        // map binder values to the audit binder
        for (e = maps[1].keys() ; e.hasMoreElements();) {
            String key = (String)e.nextElement();
            String binderField = (String)maps[1].get(key);
            String binderValue = binder.getActiveAllowMissing(binderField);
            if (binderValue == null) {
                // A missing binder value is stored as "-", so it can be told apart from a field
                // mapped to an empty fixed value.
                data.putLocal(key,"-"); // default of hyphen for missing binder value
            } else if (binderValue.length() > maxFieldSize) {                
                // Values are cut to maxFieldSize characters. For example, with 100, a 150
                // character value keeps characters 0 to 99. A negative size fails in substring,
                // because the length is always greater than the size.
                data.putLocal(key,binderValue.substring(0,Math.max(maxFieldSize, 0)));
            } else {
                data.putLocal(key,binderValue);
            }
        }
        // always assign the action
        data.putLocal(AUDIT_ACTION, action);
        // add the current user
        data.putLocal(AUDIT_USER, binder.getLocal("dUser"));
        // The format is read from the new audit binder, so it only takes effect when a fixed value
        // mapping sets blDateFormat.
        String dateFormat = data.getLocal("blDateFormat");
        if ((dateFormat != null) && (dateFormat.length() > 0)) {
            IdcDateFormat dateLocaleFormat = new IdcDateFormat();
            dateLocaleFormat.init(dateFormat);        
            data.putLocal(AUDIT_TIME, dateLocaleFormat.format(new Date()));
        } else {
            synchronized (AUDIT_DEFAULT_DATE_FORMATTER) {
                data.putLocal(AUDIT_TIME, AUDIT_DEFAULT_DATE_FORMATTER.format(new Date()));
            }
        }
        return data;        
    }
    
    /**
     * Throws an Exception until initialise has run, so callers fail instead of auditing with no
     * configuration.
     */
    public static synchronized AuditConfiguration getInstance() throws Exception {
        if (instance == null) {
            throw new Exception("AuditConfig not yet initialised");
        }
        return instance;
    }

    public static synchronized void reinitialise(DataResultSet services, DataResultSet actions, 
        DataResultSet binderFields) throws Exception {
        // Clearing the instance lets initialise build a new one. Readers wait in getInstance
        // until the reload is done.
        AuditConfiguration previous = instance;
        if (instance != null) instance = null;
        initialise(services, actions, binderFields);
        // keep the settings the startup filter took from the environment
        if (previous != null) {
            instance.setDebugLevel(previous.debugLevel);
            instance.maxFieldSize = previous.maxFieldSize;
            instance.auditCOAO = previous.auditCOAO;
            instance.auditViews = previous.auditViews;
        }
    }
    
    /**
     * Calling this a second time throws. Use reinitialise to reload the mappings.
     */
    public static void initialise(DataResultSet services, DataResultSet actions, 
        DataResultSet binderFields) throws Exception {
        if (instance == null) {
            synchronized(AuditConfiguration.class) {
                if (instance == null) {
                    instance = new AuditConfiguration(services, actions, binderFields);
                }
            }
        } else {
            throw new Exception("AuditConfiguration already initialised");            
        }
    }
    
    public int setDebugLevel(int level) {
        if (level == DEBUG_NORMAL) {
            debugLevel = DEBUG_NORMAL;
            debug = true;
        } else if (level >= DEBUG_FULL) {
            debugLevel = DEBUG_FULL;
            debug = true;
        } else {
            debugLevel = DEBUG_NONE;
            debug = false;
        }

        return debugLevel;
    }
    
    public boolean doDebug() {
        return debug;
    }
    
    public int getDebugLevel() {
        return debugLevel;
    }
    
    public void setMaxFieldSize(int size) {
        maxFieldSize = size;
    }
    
    public int getMaxFieldSize() {
        return maxFieldSize;
    }
    
    public boolean auditCOAO() {
        return auditCOAO;
    }
    
    public void auditCOAO(boolean enabled) {
        auditCOAO = enabled;
    }

    public boolean auditViews() {
        return auditViews;
    }
    
    public void auditViews(boolean enabled) {
        auditViews = enabled;
    }
    
    private String trim(String text) {
        if (text == null) return null;
        return text.trim();
    }

    public static void output(String message) {
        Log.debug(message);
        System.out.println(message);
    }    
}
