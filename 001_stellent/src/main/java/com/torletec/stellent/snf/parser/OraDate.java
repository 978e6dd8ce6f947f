package com.torletec.stellent.snf.parser;

import com.torletec.utils.Log;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OraDate {
	/*
	 * Used to convert a string representation of a date for Oracle from
	 * `17/06/2004 12:00:00` -> to_date('17/06/2004 12:00:00','DD/MM/YYYY HH24:MI:SS')
	 * `17/06/2004 12:00` -> to_date('17/06/2004 12:00','DD/MM/YYYY HH24:MI')
	 */
	static boolean initialised = false;
	static Vector datePatterns = null;
	
	/**
	 * Each pattern pairs by index with the format in oraDate. Only dates still wrapped in ` are
	 * found.
	 */
	static final String [] pattern = new String [] {
		"`\\d\\d/\\d\\d/\\d\\d\\d\\d\\s\\d\\d:\\d\\d:\\d\\d`",
		"`\\d\\d/\\d\\d/\\d\\d\\d\\d\\s\\d\\d:\\d\\d`"
	};
	static final String [] oraDate = new String [] {
		"'DD/MM/YYYY HH24:MI:SS'",
		"'DD/MM/YYYY HH24:MI'"
	};
		
	static  {
		datePatterns = new Vector();
		
		for ( int i = 0; i < pattern.length; i++ )
		{
			datePatterns.add( Pattern.compile( pattern[ i ] ) );
		}
	}

	public static String setDates( String sql ) {
		
		if ( sql == null || sql.length() == 0 )
			return sql;
		
		String s = new String(sql);
	
		/**
		 * Each pattern is tried in turn, with the format at the same index
		 * in oraDate. Every match of the current pattern is converted; once
		 * no more matches are found, move on to the next pattern.
		 */
	
		for ( int i = 0; i < datePatterns.size(); i++ )
		{
			boolean replaceComplete = false;
	
			// The matcher is rebuilt on each pass because s has changed. The loop ends because a
			// converted date loses its ` marks and no longer matches.
			while ( !replaceComplete )
			{
				Matcher m = ((Pattern)datePatterns.get( i )).matcher( s );
				if ( m.find() )
				{
					Log.debug( "Date hit at " + m.start() + "," + m.end() );
					// start + 1 and end - 1 drop the ` marks around the date.
					String toDate = "to_date('" + s.substring( m.start() + 1, m.end() - 1 ) + "'," + oraDate[ i ] + ")";
					s = s.substring( 0, m.start() ) + toDate + s.substring( m.end() );
				}
				else
					replaceComplete = true;
			}
		}
		
		return s;
	}
}
