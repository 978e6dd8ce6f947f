/*
 * Loads the configured field definitions, each a numeric id plus a UCM field name, through the
 * query qIris_GetDualIndexFields and turns each row into a DualIndexField. getFields walks the
 * whole result set and calls get once per row.
 */
package com.torletec.stellent.iris.batch.dualindex.data;

import com.torletec.utils.stellent.DataResultSetUtils;
import com.torletec.utils.stellent.embedded.FWFacade;

import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;

import java.util.Vector;

public class DualIndexField {
	private int fieldId; 
	private String ucmFieldName;	 
	
	
	public DualIndexField(int fieldId, String ucmFieldName){
		this.fieldId =fieldId;
		this.ucmFieldName =ucmFieldName;
	}

	public void setFieldId(int fieldId) {
		this.fieldId = fieldId;
	}

	public int getFieldId() {
		return fieldId;
	}

	public void setUcmFieldName(String ucmFieldName) {
		this.ucmFieldName = ucmFieldName;
	}

	public String getUcmFieldName() {
		return ucmFieldName;
	}

    public static DataResultSet getAllFields(FWFacade facade) throws DataException{
    	DataBinder binder = new DataBinder();
    	DataResultSet rsAllfields = facade.createResultSet("qIris_GetDualIndexFields", binder);
    	return rsAllfields;
    }
    
    /**
     * Maps the row the result set is currently on, and returns null only when the set has no rows
     * at all.
     */
    public static DualIndexField get(DataResultSet rs) throws DataException {
		  if(rs.isEmpty()) return null;
		  Integer fieldid = DataResultSetUtils.getResultSetIntegerValue(rs,"FIELD_ID");
		  String fieldName = DataResultSetUtils.getResultSetStringValue(rs,"UCM_FIELD_NAME");
		  return new DualIndexField(fieldid, fieldName);
	}
    public static Vector<DualIndexField> getFields(FWFacade facade) throws DataException{
    	DataResultSet rsFields = DualIndexField.getAllFields(facade);
    	Vector<DualIndexField> fields = new Vector<DualIndexField>();
    	// first() is false on an empty result, so the loop is skipped and an empty vector is
    	// returned. The do/while reads the first row before next() advances.
    	if (rsFields.first()){                                        
    		  do {
    			  DualIndexField field = DualIndexField.get(rsFields);
    			  fields.add(field);
    		  } while (rsFields.next());
    	}
    	return fields;
    }
}
