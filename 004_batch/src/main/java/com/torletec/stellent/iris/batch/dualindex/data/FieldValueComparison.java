/*
 * Records one differing field as its name, base value and new value. getResultSet converts a list
 * of such records into a result set with the columns FIELD_NAME, BASE_VALUE and NEW_VALUE.
 */
package com.torletec.stellent.iris.batch.dualindex.data;

import intradoc.data.DataResultSet;

import java.util.Vector;

public class FieldValueComparison {

	private String fieldName;
	private String baseValue;
	private String newValue;
	
	private static final String [] RESULTSET_FIELDS = {"FIELD_NAME", "BASE_VALUE", "NEW_VALUE"};
	
	public FieldValueComparison(String fieldName, String baseValue, String newValue){
		this.fieldName = fieldName;
		this.baseValue = baseValue;
		this.newValue = newValue;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getBaseValue() {
		return baseValue;
	}

		public String getNewValue() {
		return newValue;
	}

	public static DataResultSet getResultSet(Vector<FieldValueComparison> comparisons){
		DataResultSet rs = new DataResultSet(RESULTSET_FIELDS);
		for(FieldValueComparison thisComp : comparisons){
			// Values are added in the same order as RESULTSET_FIELDS, since each row's values line
			// up with the columns by position.
			Vector<String> v = new Vector<String>();
			v.add(thisComp.getFieldName());
			v.add(thisComp.getBaseValue());
			v.add(thisComp.getNewValue());
			rs.addRow(v);
		}
		return rs;
	}
}
