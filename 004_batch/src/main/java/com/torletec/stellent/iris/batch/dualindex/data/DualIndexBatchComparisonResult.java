/*
 * Holds the outcome of one batch comparison. It keeps a map from key to ADDED or REMOVED, and a
 * map from key to the list of FieldValueComparison entries that differ. The result passes only
 * when both maps are null or empty.
 */
package com.torletec.stellent.iris.batch.dualindex.data;

import java.util.HashMap;
import java.util.Vector;

public class DualIndexBatchComparisonResult {
	public static enum MismatchType {ADDED, REMOVED};
	private HashMap<String, MismatchType> itemMismatches;
	private HashMap<String, Vector<FieldValueComparison>> fieldValueMismatches;
	
	public DualIndexBatchComparisonResult (HashMap<String, MismatchType> itemMismatches, HashMap<String, Vector<FieldValueComparison>> fieldValueMismatches){
		this.itemMismatches = itemMismatches;
		this.fieldValueMismatches = fieldValueMismatches;
	}

	/**
	 * For example, an empty item map together with a null field map gives true.
	 */
	public boolean isPassed(){
		return !isItemMismatch() && !isFieldValueMismatch();
	}
	
	public boolean isItemMismatch(){
		return itemMismatches != null && !itemMismatches.isEmpty();
	}
	
	public boolean isFieldValueMismatch(){
		return fieldValueMismatches != null && !fieldValueMismatches.isEmpty();
	}
	
	public HashMap<String, MismatchType> getItemMismatches() {
		return itemMismatches;
	}
	public HashMap<String, Vector<FieldValueComparison>> getFieldValueMismatches() {
		return fieldValueMismatches;
	}
}
