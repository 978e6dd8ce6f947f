/*
 * Holds the dual-indexing switches, which are read from environment values once when the class
 * loads, and an in-memory cache of rules and fields built by init. init makes three new maps and
 * fills the two field maps by UCM field name and by ID. It then attaches fields to each rule by
 * matching rule-field link rows, and keys the rules by document class. getDualIndexRule only reads
 * the rule map, so init must have run with dual indexing enabled before any lookup, because the
 * maps are only created there.
 */
package com.torletec.stellent.iris.batch.dualindex;

import com.torletec.stellent.iris.batch.dualindex.data.DualIndexField;
import com.torletec.stellent.iris.batch.dualindex.data.DualIndexRule;
import com.torletec.utils.Log;
import com.torletec.utils.StringUtils;
import com.torletec.utils.stellent.DataResultSetUtils;
import com.torletec.utils.stellent.embedded.FWFacade;

import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.server.Service;
import intradoc.shared.SharedObjects;

import java.util.HashMap;
import java.util.Vector;

public class DualIndexConfig extends Service {
    /**
     * Toggles whether dual indexing is enabled.
     * Enabled when the environment value Iris_enableDualIndexing is set.
     */
    public static final boolean ENABLE_DUAL_INDEXING = !StringUtils.stringIsBlank(SharedObjects.getEnvironmentValue("Iris_enableDualIndexing"));
    
    /**
     * Maximum number of dual index attempts (defaults to 1).
     */
    public static final int MAX_INDEX_ATTEMPTS = SharedObjects.getEnvironmentInt("Iris_maxDualIndexAttempts", 1);
    
    /**
     * Toggles whether additional debugging is enabled for dual indexing functionality.
     */
    public static final boolean DEBUG_ENABLED = !StringUtils.stringIsBlank(SharedObjects.getEnvironmentValue("Iris_enableDualIndexDebug"));
    
    /**
     * Toggles whether the Dual Index service object caching is enabled.
     */
    public static final boolean USE_DUAL_INDEX_SERVICE_OBJECT_CACHING = !StringUtils.stringIsBlank(SharedObjects.getEnvironmentValue("Iris_enableDualIndexObjectServiceCaching"));
    
    public static enum CachedObjectNames {
        DualIndexItem,
        DualIndexRule,
        DualIndexFields
    }

	/**
     * Cache of fields indexed by UCMFieldName
     */
    private static HashMap<String,DualIndexField> FIELDS_NAME_CACHE;
    
    /**
     * Cache of fields indexed by ID
     */
    private static HashMap<Integer,DualIndexField> FIELDS_ID_CACHE;
    
    /**
     * Cache of rules indexed by DocumentClass
     */
    private static HashMap<String,DualIndexRule> RULES_CACHE;
    
    /**
     * Rebuilds the whole cache from the database, and service methods call it again after rule
     * edits. The three maps are replaced with new instances rather than cleared, so a refresh
     * never mixes old and new entries.
     */
    public static void init(FWFacade facade) throws DataException {
    	
    	// When disabled, the method returns before touching the maps, so they keep whatever they
    	// held before, or stay null if init never ran past this point.
    	if (!ENABLE_DUAL_INDEXING) {
    		Log.debug("Dual Indexing functionality disabled - no caching will be performed.");
    		return;
    	}
    	
    	Log.debug("Initializing Dual Index cache");
    	
    	// Prime the cache
    	FIELDS_NAME_CACHE = new HashMap<String,DualIndexField>();
    	FIELDS_ID_CACHE = new HashMap<Integer,DualIndexField>();
    	RULES_CACHE = new HashMap<String,DualIndexRule>();
    	
    	DataResultSet rsFields = DualIndexField.getAllFields(facade);
    	DataResultSet rsRules = DualIndexRule.getAllRules(facade);
    	DataResultSet rsRuleFields = DualIndexUtils.getAllRuleFieldsData(facade);
    	
    	// first() is false for an empty result set, so the do-while body is skipped and no fields
    	// are cached.
    	if (rsFields.first()) {
    		
    		do {
    			
    			DualIndexField field = DualIndexField.get(rsFields);
    			// If two rows share a name or an ID, the later row overwrites the earlier entry in
    			// that map.
    			FIELDS_NAME_CACHE.put(field.getUcmFieldName(), field);
    			FIELDS_ID_CACHE.put(field.getFieldId(), field);
    			
    		} while (rsFields.next());
    		
    	}
    	
    	if (rsRules.first()) {
    		
    		do {
    			
    			DualIndexRule rule = DualIndexRule.get(rsRules); 
    			
    			// Now let's populate the fields that are attached to this rule
    			Vector<DualIndexField> fields = new Vector<DualIndexField>();
    			
    			// The rule-field set is rewound for every rule, so each link row is scanned once
    			// per rule; three rules and twenty links means sixty row checks.
    			if (rsRuleFields.first()) {
    				
    				do {
    					
    					int ruleId = DataResultSetUtils.getResultSetIntegerValue(rsRuleFields, "DUAL_INDEX_RULE_ID");
    					if (rule.getRuleId() == ruleId) {
    						int fieldId = DataResultSetUtils.getResultSetIntegerValue(rsRuleFields, "FIELD_ID");
    						// Fields are taken from the ID cache filled above, so fields must be
    						// loaded before rules. A link to an ID missing from that cache adds a
    						// null entry to the rule's field list.
    						fields.add(FIELDS_ID_CACHE.get(fieldId));
    					}
    					
    					
    				} while (rsRuleFields.next());
    				
    			}
    			
    			rule.setFields(fields);
    			
    			// Disabled rules are cached as well. Two rules with the same document class leave
    			// only the later one in the map.
    			RULES_CACHE.put(rule.getDocumentClass(), rule);
    			
                String disabledStr = ""; 
                if (!rule.isEnabled()) {
                    disabledStr = " [DISABLED]";
                }
    			
    			Log.debug("Cached Dual Index Rule '" + rule.getDocumentClass() + "' with " + fields.size() + " fields " + disabledStr);
    			
    		} while (rsRules.next());
    		
    	}
    	
    	Log.debug("Cached " + RULES_CACHE.size() + " Dual Index Rules.");
    	
    }
    
    /**
     * Returns the cached rule for the document class, or null when none was loaded.
     */
    public static DualIndexRule getDualIndexRule(String docClass) {
    	
    	if (RULES_CACHE.containsKey(docClass)) {
    		
    		return RULES_CACHE.get(docClass);
    		
    	}
    	
    	return null;
    	
    }

}
