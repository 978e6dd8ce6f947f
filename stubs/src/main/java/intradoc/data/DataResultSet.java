/* Stand-in for the Content Server host API: an in-memory result set. */
package intradoc.data;

import intradoc.shared.SharedObjects;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class DataResultSet implements ResultSet {

	protected Vector<String> m_fields = new Vector<String>();
	protected Vector<Vector<String>> m_rows = new Vector<Vector<String>>();
	protected int m_current = 0;

	public DataResultSet() {
	}

	public DataResultSet(String[] fields) {
		for (String f : fields) {
			m_fields.add(f);
		}
	}

	public void copy(ResultSet rs) {
		m_fields = new Vector<String>();
		m_rows = new Vector<Vector<String>>();
		m_current = 0;
		if (rs == null) {
			return;
		}
		if (rs instanceof DataResultSet) {
			m_fields.addAll(((DataResultSet) rs).m_fields);
			for (Vector<String> row : ((DataResultSet) rs).m_rows) {
				m_rows.add(new Vector<String>(row));
			}
			return;
		}
		for (int i = 0; i < rs.getNumFields(); i++) {
			m_fields.add(rs.getFieldName(i));
		}
		for (boolean more = rs.first(); more; more = rs.next()) {
			Vector<String> row = new Vector<String>();
			for (int i = 0; i < m_fields.size(); i++) {
				row.add(rs.getStringValue(i));
			}
			m_rows.add(row);
		}
		m_current = 0;
	}

	public void addRow(Vector row) {
		Vector<String> values = new Vector<String>();
		for (int i = 0; i < m_fields.size(); i++) {
			Object v = i < row.size() ? row.get(i) : null;
			values.add(v == null ? "" : v.toString());
		}
		m_rows.add(values);
	}

	public boolean first() {
		m_current = 0;
		return isRowPresent();
	}

	public boolean next() {
		m_current++;
		return isRowPresent();
	}

	public boolean isRowPresent() {
		return m_current >= 0 && m_current < m_rows.size();
	}

	public boolean isEmpty() {
		return m_rows.isEmpty();
	}

	public int getNumRows() {
		return m_rows.size();
	}

	public int getNumFields() {
		return m_fields.size();
	}

	public String getFieldName(int index) {
		return m_fields.get(index);
	}

	public int getFieldIndex(String name) {
		for (int i = 0; i < m_fields.size(); i++) {
			if (m_fields.get(i).equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	public String getStringValue(int index) {
		if (!isRowPresent() || index < 0 || index >= m_fields.size()) {
			return null;
		}
		return m_rows.get(m_current).get(index);
	}

	public String getStringValueByName(String name) {
		return getStringValue(getFieldIndex(name));
	}

	public Date getDateValueByName(String name) {
		String value = getStringValueByName(name);
		if (value == null || value.length() == 0) {
			return null;
		}
		try {
			return SharedObjects.parseDate(value);
		} catch (ParseException e) {
			return null;
		}
	}

	public void setCurrentValue(int index, String value) throws DataException {
		if (!isRowPresent() || index < 0 || index >= m_fields.size()) {
			throw new DataException("No current row or field " + index);
		}
		m_rows.get(m_current).set(index, value);
	}

	public HashMap<String, String> getCurrentRowMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		if (isRowPresent()) {
			for (int i = 0; i < m_fields.size(); i++) {
				map.put(m_fields.get(i), m_rows.get(m_current).get(i));
			}
		}
		return map;
	}
}
