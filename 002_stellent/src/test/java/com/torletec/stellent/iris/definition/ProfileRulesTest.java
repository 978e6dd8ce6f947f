/*
 * Checks profile logic on in-memory objects, with no server. It covers condition resolution from a
 * one-row result set, the customFields string that XMLProfileReader parses and writes back, and
 * node synchronisation from wfList, stepList and ctList. Private reader methods are called
 * reflectively by name, each on a reader whose binder is first filled with local values.
 */
package com.torletec.stellent.iris.definition;

import static org.junit.Assert.assertEquals;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules the profile services rest on: condition resolution by field value, the customFields
 * format and the node sync with wfList/stepList/ctList.
 */
public class ProfileRulesTest {

	/**
	 * Every condition built here tests xStatus; only the name, operator and value vary.
	 */
	private static Condition condition(String name, String operator, String value) {
		Condition c = new Condition();
		c.setName(name);
		c.setField("xStatus");
		c.setOperator(operator);
		c.setValue(value);
		return c;
	}

	/**
	 * A definition with an empty condition string serves as the profile's default, as the first
	 * test relies on.
	 */
	private static IrisDefinition definition(IrisProfile profile, String condition) {
		IrisDefinition def = new IrisDefinition();
		def.setCondition(condition);
		profile.addDefinition(def);
		return def;
	}

	/**
	 * The result set has one column named after the field and one row holding the value.
	 */
	private static String resolve(IrisProfile profile, String field, String value) {
		DataResultSet rs = new DataResultSet(new String[] { field });
		rs.addRow(new Vector<String>(Arrays.asList(value)));
		return XMLProfileReader.resolveConditionForDocument(rs, profile);
	}

	@Test
	public void conditionIsResolvedByFieldValueElseTheDefaultDefinition() {
		IrisProfile profile = new IrisProfile();
		profile.addCondition(condition("Open", "matches", "Open"));
		// An in condition splits its value at commas and trims each item, so " Archived" matches
		// Archived.
		profile.addCondition(condition("Closed", "in", "Closed, Archived"));
		profile.addCondition(condition("NoDefinition", "matches", "Draft"));
		definition(profile, "Open");
		definition(profile, "Closed");
		assertEquals("Open", resolve(profile, "xStatus", "Open"));
		assertEquals("Closed", resolve(profile, "xStatus", "Archived"));
		// The whole string "Closed, Archived" is not one of the trimmed items, so nothing
		// resolves.
		assertEquals("", resolve(profile, "xStatus", "Closed, Archived"));
		// Draft matches NoDefinition, but that condition has no definition, so the result is
		// empty.
		assertEquals("", resolve(profile, "xStatus", "Draft"));
		// A result set without an xStatus column matches no condition.
		assertEquals("", resolve(profile, "xComments", "Open"));
		IrisProfile withDefault = new IrisProfile();
		withDefault.addCondition(condition("Open", "matches", "Open"));
		definition(withDefault, "Open");
		IrisDefinition dflt = definition(withDefault, "");
		// With an empty-condition definition present, a result set that has the column but no rows
		// gets that default definition.
		assertEquals(dflt, withDefault.getDefinitionByDocumentData(new DataResultSet(new String[] { "xStatus" })));
	}

	/**
	 * Invokes the first declared method with that name, whatever its parameters, after
	 * setAccessible so that private methods can be called.
	 */
	private static Object call(XMLProfileReader reader, String method, Object... args) throws Exception {
		for (Method m : XMLProfileReader.class.getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				return m.invoke(reader, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/**
	 * Values alternate name and value, and each pair becomes a local value in a fresh binder.
	 */
	private static XMLProfileReader reader(String... values) {
		XMLProfileReader reader = new XMLProfileReader();
		reader.m_binder = new DataBinder();
		for (int i = 0; i < values.length; i += 2) {
			reader.m_binder.putLocal(values[i], values[i + 1]);
		}
		return reader;
	}

	@Test
	public void customFieldsAreParsedAndWrittenBackAsNameCaptionInclude() throws Exception {
		// Entries are separated by commas and their parts by ~: name, caption and include. f2 has
		// no third part, so its include is "".
		FieldSpec spec = (FieldSpec) call(reader("customFields", "f1~Cap 1~yes,f2~Cap2"), "createFieldSpec");
		List fields = spec.getCustomDisplayField();
		assertEquals(2, fields.size());
		CustomDisplayField f2 = (CustomDisplayField) fields.get(1);
		assertEquals("f2", f2.getName());
		assertEquals("Cap2", f2.getCustCaption());
		assertEquals("", f2.getInclude());
		// Writing back always emits all three parts, so f2 gains a trailing ~.
		assertEquals("f1~Cap 1~yes,f2~Cap2~", call(reader(), "getCustomDisplayFieldString", fields));
		// An empty customFields yields no fields.
		assertEquals(0, ((FieldSpec) call(reader("customFields", ""), "createFieldSpec")).getCustomDisplayField().size());
		// Missing captions and includes come back as name~~, whether the entry had empty parts or
		// just a name.
		FieldSpec uncaptioned = (FieldSpec) call(reader("customFields", "f1~~,f2"), "createFieldSpec");
		assertEquals("f1~~,f2~~", call(reader(), "getCustomDisplayFieldString", uncaptioned.getCustomDisplayField()));
	}

	private static String names(List nodes) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Object node : nodes) {
			// getName is called reflectively so that the helper serves workflows, steps and
			// content types alike.
			sb.append(sb.length() > 0 ? "," : "").append(node.getClass().getMethod("getName").invoke(node));
		}
		return sb.toString();
	}

	@Test
	public void nodeSyncAddsListedNodesRemovesUnlistedAndKeepsExistingOnes() throws Exception {
		IrisDefinition def = new IrisDefinition();
		for (String name : new String[] { "A", "B" }) {
			Workflow wf = new Workflow();
			wf.setName(name);
			def.addWorkflow(wf);
		}
		Workflow a = (Workflow) def.getWorkflow().get(0);
		a.setProperties(new Properties());
		for (String name : new String[] { "s1", "s2" }) {
			Step step = new Step();
			step.setName(name);
			a.addStep(step);
		}
		for (String name : new String[] { "X", "Y" }) {
			ContentType ct = new ContentType();
			ct.setName(name);
			def.addContentType(ct);
		}
		// wfList names workflows A and C, and wfName selects A for the stepList s2,s3. The content
		// types are listed as Y,Z.
		call(reader("wfList", "A,C", "wfName", "A", "stepList", "s2,s3", "ctList", "Y,Z"), "synchronizeNodes", def);
		assertEquals("A,C", names(def.getWorkflow()));
		// The existing A object is kept rather than replaced, so its properties and steps survive
		// the sync.
		assertEquals(a, def.getWorkflow().get(0));
		// Only A's steps change: s1 is dropped and s3 is added.
		assertEquals("s2,s3", names(a.getStep()));
		assertEquals("Y,Z", names(def.getContentType()));
		// An empty wfList leaves the workflows unchanged, while ctList Q replaces both content
		// types.
		call(reader("wfList", "", "ctList", "Q"), "synchronizeNodes", def);
		assertEquals("A,C", names(def.getWorkflow()));
		assertEquals("Q", names(def.getContentType()));
	}
}
