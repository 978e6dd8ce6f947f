/*
 * Checks DualIndexUtils against small hand-built inputs. getItemMismatches is called directly, and
 * the private compareFieldValues is reached through reflection. Each result is copied into a
 * TreeMap or TreeSet, so its string form has a fixed order for assertEquals.
 */
package com.torletec.stellent.iris.batch.dualindex;

import static org.junit.Assert.assertEquals;

import com.torletec.stellent.iris.batch.dualindex.data.DualIndexItem;
import com.torletec.stellent.iris.batch.dualindex.data.FieldValueComparison;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules a comparison rests on: which items were added or removed, and which field values differ.
 */
public class DualIndexUtilsTest {

	private static DualIndexItem item(String docName) {
		// Only the document name varies between test items; every other constructor argument is
		// the same fixed value.
		return new DualIndexItem(1, docName, "B", null, 1, null, null, null, null);
	}

	@Test
	public void itemMismatchesNameAddedAndRemovedItems() {
		Vector<DualIndexItem> indexed = new Vector<DualIndexItem>(Arrays.asList(item("A"), item("B")));
		Vector<String> eligible = new Vector<String>(Arrays.asList("B", "C", "D"));
		// A is indexed but not eligible, so REMOVED; C and D are eligible but not indexed, so
		// ADDED; B is in both and gives no entry.
		assertEquals("{A=REMOVED, C=ADDED, D=ADDED}", new TreeMap<Object, Object>(DualIndexUtils.getItemMismatches(indexed, eligible)).toString());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void fieldValuesMustBeIdenticalUnlessBothAreBlank() throws Exception {
		Hashtable<String, String> base = new Hashtable<String, String>();
		base.put("xAmount", "100.00");
		base.put("xClientNumber", "");
		base.put("xStatus", "Open");
		Hashtable<String, String> second = new Hashtable<String, String>();
		second.put("xAmount", "100.0");
		second.put("xClientNumber", " ");
		second.put("xStatus", "");
		second.put("xNotInBase", "X");
		// compareFieldValues is private and invoked with a null target, so it must be static; it
		// is looked up by its two Hashtable parameters and opened with setAccessible.
		Method compare = DualIndexUtils.class.getDeclaredMethod("compareFieldValues", Hashtable.class, Hashtable.class);
		compare.setAccessible(true);
		TreeSet<String> mismatches = new TreeSet<String>();
		for (FieldValueComparison c : (Vector<FieldValueComparison>) compare.invoke(null, base, second)) {
			mismatches.add(c.getFieldName() + " '" + c.getBaseValue() + "' '" + c.getNewValue() + "'");
		}
		// 100.00 and 100.0 differ as text. xStatus differs because only one side is blank. '' and
		// ' ' both count as blank, so xClientNumber passes. xNotInBase is missing from base and is
		// not reported.
		assertEquals("[xAmount '100.00' '100.0', xStatus 'Open' '']", mismatches.toString());
	}
}
