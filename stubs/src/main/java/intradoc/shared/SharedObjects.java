/* Stand-in for the Content Server host API: the server's shared environment values and tables. */
package intradoc.shared;

import intradoc.data.DataResultSet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SharedObjects {

	private static Properties m_environment = new Properties();
	private static Map<String, DataResultSet> m_tables = new HashMap<String, DataResultSet>();

	public static String getEnvironmentValue(String key) {
		return m_environment.getProperty(key);
	}

	public static int getEnvironmentInt(String key, int defaultValue) {
		String value = getEnvironmentValue(key);
		try {
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static void putEnvironmentValue(String key, String value) {
		m_environment.setProperty(key, value);
	}

	public static Properties getEnvironment() {
		return m_environment;
	}

	public static DataResultSet getTable(String name) {
		return m_tables.get(name);
	}

	public static void putTable(String name, DataResultSet table) {
		m_tables.put(name, table);
	}

	public static void reset() {
		m_environment = new Properties();
		m_tables = new HashMap<String, DataResultSet>();
	}

	private static SimpleDateFormat dateFormat() {
		String pattern = getEnvironmentValue("DateFormat");
		return new SimpleDateFormat(pattern == null ? "dd/MM/yyyy HH:mm:ss" : pattern);
	}

	public static String formatDate(Date date) {
		return dateFormat().format(date);
	}

	/* Parses a date in the server's format, without its seconds, or its date part alone. */
	public static Date parseDate(String value) throws ParseException {
		String pattern = dateFormat().toPattern();
		String[] patterns = { pattern, pattern.replace(":ss", ""), pattern.split(" ")[0] };
		ParseException failure = null;
		for (String p : patterns) {
			try {
				return new SimpleDateFormat(p).parse(value.trim());
			} catch (ParseException e) {
				failure = failure == null ? e : failure;
			}
		}
		throw failure;
	}
}
