/*
 * Maps one row of a field-value table: each value belongs to an item and a field, and stores a
 * string value, a date value and an outcome. add inserts a new row with an id drawn from
 * DualIndexUtils and no outcome. get reads a row back by item and field, and persist writes the
 * object's current state through an update query. add and persist both use addFieldsToBinder, so
 * both queries see the same column-named parameters.
 */
package com.torletec.stellent.iris.batch.dualindex.data;

import com.torletec.stellent.iris.batch.dualindex.DualIndexUtils;
import com.torletec.utils.stellent.BinderUtils;
import com.torletec.utils.stellent.DataResultSetUtils;
import com.torletec.utils.stellent.embedded.FWFacade;

import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;

import java.util.Date;

public class DualIndexFieldValue {
	private int dualIndexFieldValueId;
	private int dualIndexItemId;
	private int	fieldId; 
	private String strValue;
	private Date dateValue;
	/**
	 * Nullable; add stores null here, which means no outcome has been set yet.
	 */
	private Integer outcome;
	
	public DualIndexFieldValue(int dualIndexFieldValueId, int dualIndexItemId, int fieldId, String strValue, Date dateValue, Integer outcome){
		this.dualIndexFieldValueId = dualIndexFieldValueId;
		this.dualIndexItemId = dualIndexItemId;
		this.fieldId = fieldId;
		this.strValue = strValue;
		this.dateValue = dateValue;
		this.outcome = outcome;
	}
	
	/**
	 * Takes the next id before building the object, so the inserted row's
	 * DUAL_INDEX_FIELD_VALUE_ID comes from DualIndexUtils rather than from the caller. The outcome
	 * is always inserted as null.
	 */
	public static void add(int dualIndexItemId, int fieldId, String strValue, Date dateValue, FWFacade facade) throws DataException{
		int fieldValueId = DualIndexUtils.getNextDualIndexFieldValueId(facade);
		DualIndexFieldValue fieldValue = new DualIndexFieldValue(fieldValueId, dualIndexItemId, fieldId, strValue, dateValue,null);
		DataBinder binder = new DataBinder();
		fieldValue.addFieldsToBinder(binder);
    	facade.execute("qAddDualIndexFieldValue",binder);
	}
	
    /**
     * The lookup parameters use the camel-case names dualIndexItemId and fieldId, unlike the
     * column-named keys of addFieldsToBinder. Returns null when no row matches; otherwise maps the
     * current row.
     */
    public static DualIndexFieldValue get(int dualIndexItemId, int fieldId, FWFacade facade) throws DataException{
    	DataBinder binder = new DataBinder();
   	    BinderUtils.addIntParamToBinder(binder, "dualIndexItemId", dualIndexItemId);
   	    BinderUtils.addIntParamToBinder(binder, "fieldId", fieldId);
    	DataResultSet rsFieldValue = facade.createResultSet("qGetDualIndexItemFieldValueByValues", binder);
    	if (rsFieldValue.isEmpty()){
    		return null;
    	}
		return get(rsFieldValue);
    	
    }
    
    /**
     * Reads the row the result set is currently on. The caller passes a set that has a current
     * row, as the other get does after its empty check.
     */
    public static DualIndexFieldValue get(DataResultSet rs) throws DataException {
		  return new DualIndexFieldValue(
				  DataResultSetUtils.getResultSetIntegerValue(rs,"DUAL_INDEX_FIELD_VALUE_ID"),
				  DataResultSetUtils.getResultSetIntegerValue(rs,"DUAL_INDEX_ITEM_ID"),
				  DataResultSetUtils.getResultSetIntegerValue(rs,"FIELD_ID"),
				  rs.getStringValueByName("CHAR_VALUE"),
				  rs.getDateValueByName("DATE_VALUE"),
				  DataResultSetUtils.getResultSetIntegerValue(rs,"OUTCOME")
		  );
	}
    
    /**
     * Keys are the table's column names. The same binder layout feeds both qAddDualIndexFieldValue
     * and qUpdateDualIndexFieldValue, so a renamed key must still match both queries.
     */
    public void addFieldsToBinder(DataBinder binder){
		BinderUtils.addIntParamToBinder(binder, "DUAL_INDEX_FIELD_VALUE_ID", this.getDualIndexFieldValueId());
		BinderUtils.addIntParamToBinder(binder, "DUAL_INDEX_ITEM_ID",this.getDualIndexItemId());
		BinderUtils.addIntParamToBinder(binder, "FIELD_ID",this.getFieldId());
		BinderUtils.addParamToBinder(binder, "CHAR_VALUE",this.getStrValue());
		BinderUtils.addDateParamToBinder(binder, "DATE_VALUE",this.getDateValue());
		BinderUtils.addIntParamToBinder(binder, "OUTCOME",this.getOutcome());
    }
    
    public void persist(FWFacade facade) throws DataException{
    	DataBinder binder = new DataBinder();
    	addFieldsToBinder(binder);
    	facade.execute("qUpdateDualIndexFieldValue",binder);
    }
	
	public int getDualIndexFieldValueId() {
		return dualIndexFieldValueId;
	}


	public void setDualIndexFieldValueId(int dualIndexFieldValueId) {
		this.dualIndexFieldValueId = dualIndexFieldValueId;
	}


	public int getDualIndexItemId() {
		return dualIndexItemId;
	}


	public void setDualIndexItemId(int dualIndexItemId) {
		this.dualIndexItemId = dualIndexItemId;
	}


	public int getFieldId() {
		return fieldId;
	}


	public void setFieldId(int fieldId) {
		this.fieldId = fieldId;
	}


	public String getStrValue() {
		return strValue;
	}


	public void setStrValue(String strValue) {
		this.strValue = strValue;
	}


	public Date getDateValue() {
		return dateValue;
	}


	public void setDateValue(Date dateValue) {
		this.dateValue = dateValue;
	}


	public Integer getOutcome() {
		return outcome;
	}


	public void setOutcome(Integer outcome) {
		this.outcome = outcome;
	}
	

}
