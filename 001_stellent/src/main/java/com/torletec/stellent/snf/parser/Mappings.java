package com.torletec.stellent.snf.parser;

import com.torletec.utils.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Mappings {

	private static Hashtable mappings = null;
	private static Hashtable ignoreCaseMap = null;
	/**
	 * Entries pair by index with regexReplacement: parentheses get spaces around them, then
	 * whitespace runs collapse to one space.
	 */
	private static String[] regexString = {"\\(", "\\)", "\\s+"};
	private static String[] regexReplacement = {" ( ", " ) ", " "};
	static 
	{
		// Keys are matched against the lowercased query, so each key must be lowercase. Hashtable
		// enumeration order is not fixed, so no mapping may rely on another having run first.
		mappings = new Hashtable();
		
		/**
		 * mappings is used to convert QL to SQL
		 */
		mappings.put("  ", " ");
		mappings.put("<matches>", " = ");
		mappings.put("<gt>", " > ");
		mappings.put("<lt>", " < ");
		mappings.put("<and>", " AND ");
		mappings.put("<or>", " OR ");
		mappings.put("<not>", " NOT ");
		mappings.put("<substring>", " LIKE ");
		mappings.put("`", "'");
		
		/**
		 * ignoreCaseMap is used to ignoreCase the metadata field
		 * in queries, combined with the mappings from above.
		 */
		ignoreCaseMap = new Hashtable();
		ignoreCaseMap.put("<matches>", "");
		ignoreCaseMap.put("<substring>", "");
	}
	
	class MapReplace {
		String map;
		String replace;
		public MapReplace(String map, String replace)
		{
			this.map = map;
			this.replace = replace;
		}
	}
	
	/**
	 * Process a sql expression
	 */
	public static String process(String sql, boolean ignoreCase)
	{
		// Order matters: quotes are escaped while ` still marks values. The mappings turn ` into '
		// before the regex and LIKE steps, which only recognise '...' literals.
		String x = sql;
		/**
		 * Quotes inside `quoted` values are doubled so that each value
		 * stays a single SQL string literal once ` becomes '.
		 */
		x = escapeQuotedValues( x );
		/**
		 * Look for blank values in the IS NULL clause, this converts:
		 * xxx <matches> `` -> xxx  IS NULL 
		 * This must be done BEFORE the ignoreCase is applied. 
		 * Otherwise, we end up with a query like: 
		 * UPPER( xxx  IS NULL ) 
		 * At which point the query would fail.  
		 */
		x = addNullClauses( x );
		if ( ignoreCase ) 
			x = addUpperTags( x );
		x = applyMappings( x );
		x = applyRegexReplacements( x );
		x = postProcess( x );
		return x;
	}
	
	/**
	 * Doubles each single quote that appears between a pair of ` marks
	 */
	private static String escapeQuotedValues( String sql )
	{
		if ( sql == null || sql.length() == 0 )
			return sql;
		
		// Example: `O'Brien` becomes `O''Brien`. An unmatched ` leaves the rest of the string
		// treated as a value.
		StringBuffer sb = new StringBuffer( sql.length() );
		boolean inValue = false;
		for ( int k = 0; k < sql.length(); k++ ) {
			char c = sql.charAt( k );
			if ( c == '`' )
				inValue = !inValue;
			else if ( inValue && c == '\'' )
				sb.append( '\'' );
			sb.append( c );
		}
		return sb.toString();
	}
	
	/**
	 * Finds the quote that ends a string literal, stepping over doubled quotes
	 */
	private static int findClosingQuote( String s, int from )
	{
		// Example: in "it''s' x" searched from 0, the doubled quote is stepped over and 4 is
		// returned. -1 means no closing quote.
		int k = s.indexOf( "'", from );
		while ( k != -1 && k + 1 < s.length() && s.charAt( k + 1 ) == '\'' )
			k = s.indexOf( "'", k + 2 );
		return k;
	}
	
	/**
	 * Tells whether position i lies inside a quoted value, `...` or '...'
	 */
	private static boolean inValue( String s, int i )
	{
		// Parity works because both marks open and close values, and escaped quotes come in pairs.
		int n = 0;
		for ( int k = 0; k < i; k++ )
			if ( s.charAt( k ) == '`' || s.charAt( k ) == '\'' )
				n++;
		return n % 2 == 1;
	}
	
	/**
	 * A blank value in a SEARCH should be interpreted as IS NULL
	 */
	private static String addNullClauses( String sql )
	{
		if ( sql == null || sql.length() == 0 )
			return sql;
		
		String s = new String(sql);
		// Only one space between the operator and the empty value is matched, case-insensitively:
		// "x <MATCHES> ``" becomes "x  IS NULL ".
		String BLANK_VALUE_MATCH = "<matches> ``";
		String NULL_VALUE_MATCH = " IS NULL ";
		boolean replaceComplete = false;
		int i = 0;
		while ( !replaceComplete && i < s.length() ) {
			i = s.toLowerCase().indexOf( BLANK_VALUE_MATCH, i);
			if ( i == -1 ) {
				//When we reach the end of the string with no more matches, then we're done.
				replaceComplete = true;
			}
			else {
				int j = i + BLANK_VALUE_MATCH.length();
				Log.debug( "Replacing [" + i + "," + j + "] " + s.substring( i, j ) + " with " + NULL_VALUE_MATCH );
				s = s.replaceFirst( s.substring( i, j ), NULL_VALUE_MATCH );
				i = j;
			}
		}
		return s;
	}
	
	/**
	 * Wraps both the field name and the quoted value of each
	 * case-insensitive comparison in UPPER().
	 */
	private static String addUpperTags( String sql )
	{
		if ( sql == null || sql.length() == 0 )
			return sql;
		
		String s = new String(sql);
		
		for ( Enumeration keys = ignoreCaseMap.keys() ; keys.hasMoreElements() ;) {
			String key = (String) keys.nextElement();
			
			//Loop to find all occurrences of the operator
			boolean replaceComplete = false;
			int i = 0;
			while ( !replaceComplete && i < s.length() ) {
				i = s.toLowerCase().indexOf( key, i);
				if ( i == -1 ) {
					//When we reach the end of the string with no more matches, then we're done.
					replaceComplete = true;
				}
				else {
					// Found a possible candidate: check that there are no words between the 
					// operator and the opening quote.
					int openQuote = s.indexOf( "`", i );
					// If the only chars between the operator and the openQuote are whitespace
					// then we have a valid match
					if ( openQuote != -1 && s.substring( i + key.length(), openQuote ).trim().length() == 0 ) {
						int closeQuote = s.indexOf( "`", openQuote + 1);
						if ( closeQuote != -1 ) {
							// Insert the start of the UPPER tag
							s = s.substring( 0, openQuote ) + "UPPER(" + s.substring( openQuote, closeQuote + 1 ) + ")" + s.substring( closeQuote + 1 );
							//Now, go back and find the previous name
							//Search backwards from the operator for the field name
							//When we find end of field -> done looking
							boolean fieldFound = false;
							int fieldEnd = -1;
							int fieldStart = -1;
							int j = i - 1;
							while ( !fieldFound ) {
								if ( j < 0 ) {
									//The field name starts at the beginning of the query
									fieldFound = true;
									fieldStart = 0;
									break;
								}
								int c = s.charAt( j );
								
								if ( fieldEnd == -1 ) {
									//Have not yet found the end of the field
									if ( c != ' ' ) {
										fieldEnd = j + 1;
									}
								}
								else {
									//Looking for the start of the field
									if ( !( ( c >= 'A' && c <= 'Z' ) || ( c >= 'a' && c <= 'z' ) || ( c >= '0' && c <= '9' ) || c == '_' ) ) {
										//End of the field name
										fieldFound = true;
										fieldStart = j + 1;
									}
								}
								
								j--;
							}
							s = s.substring( 0, fieldStart ) + "UPPER(" + s.substring( fieldStart, fieldEnd ) + ")" + s.substring( fieldEnd );
						}
					}
					i ++;
				}
			}
		}
		return s;
	}
	
	
	private static String applyRegexReplacements(String sql)
	{
		if ( sql == null || sql.length() == 0 )
			return sql;
		
		String s = new String(sql);
		
		for ( int i = 0; i < regexString.length; i++ )
		{
			// Quoted values are matched first and kept as they are
			Matcher m = Pattern.compile( "'[^']*(''[^']*)*'|" + regexString[ i ] ).matcher( s );
			StringBuffer sb = new StringBuffer( s.length() );
			while ( m.find() )
				m.appendReplacement( sb, m.group().startsWith( "'" ) ? Matcher.quoteReplacement( m.group() ) : regexReplacement[ i ] );
			m.appendTail( sb );
			s = sb.toString();
		}
		
		return s;
	}
	
	private static String applyMappings( String sql )
	{
		if ( sql == null || sql.length() == 0 )
			return sql;
		
		String s = new String(sql);
		
		for ( Enumeration keys = mappings.keys() ; keys.hasMoreElements() ;) {
			String key = (String) keys.nextElement();
			String replacement = (String) mappings.get( key );
			
			//Loop to find all occurrences of the key
			boolean replaceComplete = false;
			int i = 0;
			while ( !replaceComplete && i < s.length() ) {
				i = s.toLowerCase().indexOf( key, i);
				if ( i == -1 ) {
					//When we reach the end of the string with no more matches, then we're done.
					replaceComplete = true;
				}
				else {
					int j = i + key.length();
					// Quoted values are kept as they are; only their ` marks change
					if ( key.equals( "`" ) || !inValue( s, i ) ) {
						Log.debug( "Replacing [" + i + "," + j + "] " + s.substring( i, j ) + " with " + replacement );
						s = s.substring( 0, i ) + replacement + s.substring( j );
					}
					i = j;
				}
			}
		}
	
		return s;
	}
	
	private static String postProcess( String sql )
	{
		if ( sql == null || sql.length() == 0 )
			return sql;
		
		String s = new String(sql);
		/**
		 * Look for LIKE
		 */
		int i = 0;
		while ( i != -1 && i < s.length() )
		{
			i = s.indexOf( " LIKE ", i );
			// Only the LIKE of the query, not one in a field name or quoted value
			if ( i != -1 && inValue( s, i ) )
				i++;
			else if ( i != -1 ) {
				// Example: "x LIKE 'ab'" becomes "x LIKE '%ab%'". The closing quote is found past
				// any doubled quotes in the value.
				int j = s.indexOf( "'", i );
				s = s.substring( 0, j ) + "'%" + s.substring( j + 1 );
				j = findClosingQuote( s, j + 1 );
				s = s.substring( 0, j ) + "%'" + s.substring( j + 1 );
				i = j;
			}
		}
		return s;
	}
}
