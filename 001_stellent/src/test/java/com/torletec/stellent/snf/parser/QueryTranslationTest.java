/*
 * Checks how the bracketed query syntax becomes SQL fragments. Mappings.process is run with and
 * without case-insensitive wrapping, and OraDate.setDates is run on date literals.
 */
package com.torletec.stellent.snf.parser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QueryTranslationTest {

	@Test
	public void caseInsensitiveComparisonsWrapFieldAndValue() {
		// With the flag true, UPPER wraps both the field and the quoted value, and the operator
		// words come out uppercase whatever their input case.
		assertEquals("UPPER ( xAddr2Line ) = UPPER ( 'a' ) AND NOT UPPER ( dDocTitle ) LIKE UPPER ( '%b%' ) ",
				Mappings.process("xAddr2Line <matches> `a` <AND> <not> dDocTitle <substring> `b`", true));
	}

	@Test
	public void blankValueIsNullAndQuotesStayInTheLiteral() {
		// The single quote in O'Brien is doubled inside the literal, and an empty backquoted value
		// turns matches into IS NULL.
		assertEquals("dDocTitle LIKE '%O''Brien%' OR xStatus IS NULL ",
				Mappings.process("dDocTitle <substring> `O'Brien` <or> xStatus <matches> ``", false));
	}

	@Test
	public void parenthesesAndSpacesStayInTheLiteral() {
		assertEquals("UPPER ( dDocTitle ) LIKE UPPER ( '%Memo (draft)  2%' ) ",
				Mappings.process("dDocTitle <substring> `Memo (draft)  2`", true));
	}

	@Test
	public void datesBecomeToDate() {
		// The mask follows the literal: a value with seconds gets HH24:MI:SS, one without gets
		// HH24:MI, and the other operator tokens pass through unchanged.
		assertEquals("dInDate <gt> to_date('01/02/2024 10:00','DD/MM/YYYY HH24:MI') <and> dOutDate <lt> to_date('01/03/2024 10:00:00','DD/MM/YYYY HH24:MI:SS')",
				OraDate.setDates("dInDate <gt> `01/02/2024 10:00` <and> dOutDate <lt> `01/03/2024 10:00:00`"));
	}
}
