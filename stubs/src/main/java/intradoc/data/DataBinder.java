/* Stand-in for the Content Server host API: a request's or response's data (local values and result sets),
 * read and written as HDA text. */
package intradoc.data;

import intradoc.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

public class DataBinder {

	protected Properties m_localData = new Properties();
	protected Map<String, ResultSet> m_resultSets = new LinkedHashMap<String, ResultSet>();
	protected List<String> m_tempFiles = new ArrayList<String>();

	public String getLocal(String key) {
		return m_localData.getProperty(key);
	}

	public void putLocal(String key, String value) {
		if (value == null) {
			m_localData.remove(key);
		} else {
			m_localData.setProperty(key, value);
		}
	}

	public void removeLocal(String key) {
		m_localData.remove(key);
	}

	public void putLocalDate(String key, Date date) {
		putLocal(key, date == null ? "" : SharedObjects.formatDate(date));
	}

	public Properties getLocalData() {
		return m_localData;
	}

	/* The active value: local data, then the current rows of the result sets, then the environment. */
	public String getActiveAllowMissing(String key) {
		String value = getLocal(key);
		if (value != null) {
			return value;
		}
		for (ResultSet rs : m_resultSets.values()) {
			if (rs.isRowPresent()) {
				value = ResultSetUtils.getValue(rs, key);
				if (value != null) {
					return value;
				}
			}
		}
		return getEnvironmentValue(key);
	}

	public String getActiveValue(String key) throws DataException {
		String value = getActiveAllowMissing(key);
		if (value == null) {
			throw new DataException("!csUnableToFindValue," + key);
		}
		return value;
	}

	public String get(String key) throws DataException {
		return getActiveValue(key);
	}

	public String getEnvironmentValue(String key) {
		return SharedObjects.getEnvironmentValue(key);
	}

	public void addResultSet(String name, ResultSet rs) {
		m_resultSets.put(name, rs);
	}

	public ResultSet getResultSet(String name) {
		return m_resultSets.get(name);
	}

	public Enumeration<String> getResultSetList() {
		return new Vector<String>(m_resultSets.keySet()).elements();
	}

	public String getResultSetValue(ResultSet rs, String name) {
		return ResultSetUtils.getValue(rs, name);
	}

	public void addTempFile(String path) {
		m_tempFiles.add(path);
	}

	public void cleanUpTempFiles() {
		for (String path : m_tempFiles) {
			new File(path).delete();
		}
		m_tempFiles.clear();
	}

	public static String getTemporaryDirectory() {
		String dir = SharedObjects.getEnvironmentValue("TempDir");
		if (dir == null) {
			dir = System.getProperty("java.io.tmpdir");
		}
		new File(dir).mkdirs();
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}

	/* Reads HDA text: @Properties LocalData blocks and @ResultSet blocks, each closed by @end. */
	public void receive(BufferedReader reader) throws IOException {
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.startsWith("@Properties")) {
				while ((line = reader.readLine()) != null && !line.trim().equals("@end")) {
					int eq = line.indexOf('=');
					if (eq > 0) {
						putLocal(line.substring(0, eq).trim(), decode(line.substring(eq + 1)));
					}
				}
			} else if (line.startsWith("@ResultSet")) {
				String name = line.substring("@ResultSet".length()).trim();
				int count = Integer.parseInt(reader.readLine().trim());
				String[] fields = new String[count];
				for (int i = 0; i < count; i++) {
					fields[i] = reader.readLine().trim();
				}
				DataResultSet rs = new DataResultSet(fields);
				Vector<String> row = new Vector<String>();
				while ((line = reader.readLine()) != null && !line.equals("@end")) {
					row.add(decode(line));
					if (row.size() == count) {
						rs.addRow(row);
						row = new Vector<String>();
					}
				}
				addResultSet(name, rs);
			}
		}
	}

	private static String decode(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length() && (s.charAt(i + 1) == 'n' || s.charAt(i + 1) == '\\')) {
				sb.append(s.charAt(++i) == 'n' ? '\n' : '\\');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String encode(String s) {
		return s == null ? "" : s.replace("\\", "\\\\").replace("\r", "").replace("\n", "\\n");
	}

	/* Writes the binder as HDA text. */
	public String toString() {
		StringBuilder sb = new StringBuilder("@Properties LocalData\n");
		for (String key : new TreeSet<String>(m_localData.stringPropertyNames())) {
			sb.append(key).append('=').append(encode(m_localData.getProperty(key))).append('\n');
		}
		sb.append("@end\n");
		for (Map.Entry<String, ResultSet> entry : m_resultSets.entrySet()) {
			ResultSet rs = entry.getValue();
			sb.append("@ResultSet ").append(entry.getKey()).append('\n').append(rs.getNumFields()).append('\n');
			for (int i = 0; i < rs.getNumFields(); i++) {
				sb.append(rs.getFieldName(i)).append('\n');
			}
			DataResultSet drs = new DataResultSet();
			drs.copy(rs);
			for (boolean more = drs.first(); more; more = drs.next()) {
				for (int i = 0; i < drs.getNumFields(); i++) {
					sb.append(encode(drs.getStringValue(i))).append('\n');
				}
			}
			sb.append("@end\n");
		}
		return sb.toString();
	}
}
