/*
 * Represents a comparison rule for one document class, with an id, an enabled flag and an optional
 * list of fields. getRules reads every row of qIris_GetDualIndexRules and maps each one through
 * get, which leaves fields null. setFields has to be called before getFieldsAsResultSet, which
 * throws otherwise. persist writes the id, class and enabled flag back through
 * qIris_UpdateDualIndexRule; the field list is not written.
 */
package com.torletec.stellent.iris.batch.dualindex.data;

import com.torletec.utils.stellent.BinderUtils;
import com.torletec.utils.stellent.DataResultSetUtils;
import com.torletec.utils.stellent.embedded.FWFacade;

import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;

import java.util.Iterator;
import java.util.Vector;

public class DualIndexRule{
	private int ruleId; 
	private String documentClass;	
	private boolean enabled;
	/**
	 * Null for rules built by get until setFields supplies the list.
	 */
	private Vector<DualIndexField> fields;
	
	public DualIndexRule(int ruleId, String documentClass, boolean enabled, Vector<DualIndexField> fields){
		this.ruleId = ruleId;
		this.documentClass = documentClass;
		this.enabled = enabled;
		this.fields = fields;
	}

	public int getRuleId() {
		return ruleId;
	}

	public void setRuleId(int ruleId) {
		this.ruleId = ruleId;
	}

	public String getDocumentClass() {
		return documentClass;
	}

	public void setDocumentClass(String documentClass) {
		this.documentClass = documentClass;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setFields(Vector<DualIndexField> fields) {
		this.fields = fields;
	}

	public Vector<DualIndexField> getFields() {
		return fields;
	}

    public static DataResultSet getAllRules(FWFacade facade) throws DataException{
    	DataBinder binder = new DataBinder();
    	DataResultSet rsAllRules = facade.createResultSet("qIris_GetDualIndexRules", binder);
    	return rsAllRules;
    }
    
    public static Vector<DualIndexRule> getRules(FWFacade facade) throws DataException{
    	DataResultSet rsRules = DualIndexRule.getAllRules(facade);
    	Vector<DualIndexRule> rules = new Vector<DualIndexRule>();
    	// Skips the loop on an empty result, so an empty vector is returned. Each pass maps the
    	// current row before next() moves on.
    	if (rsRules.first()){                                        
    		  do {
    			  DualIndexRule rule = DualIndexRule.get(rsRules);
    			  rules.add(rule);
    		  } while (rsRules.next());
    	}
    	return rules;
    }
    
    /**
     * Returns null only if the whole set is empty; otherwise maps the current row.
     */
    public static DualIndexRule get(DataResultSet rs) throws DataException {
		  if(rs.isEmpty()) return null;
		  Integer ruleId = DataResultSetUtils.getResultSetIntegerValue(rs,"DUAL_INDEX_RULE_ID");
		  String documentClass = DataResultSetUtils.getResultSetStringValue(rs,"DOCUMENT_CLASS");
		  boolean isEnabled = DataResultSetUtils.getResultSetBoolValue(rs,"IS_ENABLED");
		  return new DualIndexRule(ruleId, documentClass, isEnabled, null);
	}
    
    public void persist(FWFacade facade) throws DataException{
    	DataBinder binder = new DataBinder();
    	addFieldsToBinder(binder);
    	facade.execute("qIris_UpdateDualIndexRule",binder);
    }
    
    
    /**
     * Binds only the three scalar columns; the fields vector is not part of the update.
     */
    public void addFieldsToBinder(DataBinder binder){
		BinderUtils.addIntParamToBinder(binder, "DUAL_INDEX_RULE_ID", this.getRuleId());
		BinderUtils.addParamToBinder(binder, "DOCUMENT_CLASS",this.getDocumentClass());
		BinderUtils.addBooleanParamToBinder(binder, "IS_ENABLED",this.isEnabled());
    }
    
    /**
     * Builds a one-column result set named DUAL_INDEX_FIELD with one row per field, holding its
     * UCM field name in the vector's order. For example, fields A and B give two rows, "A" and
     * "B". Throws DataException when fields was never set, and an empty vector gives a set with no
     * rows.
     */
    public DataResultSet getFieldsAsResultSet() throws DataException{
    	if(this.getFields() == null) throw new DataException("Rule fields set not initialized");
    	DataResultSet rsFields = new DataResultSet(new String[]{"DUAL_INDEX_FIELD"});
        Iterator<DualIndexField> it = this.getFields().iterator();
        while(it.hasNext()){
        	 DualIndexField field = it.next();
        	 Vector<String> v = new Vector();
        	 v.add(field.getUcmFieldName());
        	 rsFields.addRow(v);
        }
    	return rsFields;
    }

}
