/* Stand-in for the Content Server host API: reads a named field of a result set's current row. */
package intradoc.data;

import intradoc.shared.SharedObjects;

import java.text.ParseException;
import java.util.Date;

public class ResultSetUtils {

	public static String getValue(ResultSet rs, String name) {
		for (int i = 0; i < rs.getNumFields(); i++) {
			if (rs.getFieldName(i).equalsIgnoreCase(name)) {
				return rs.getStringValue(i);
			}
		}
		return null;
	}

	public static Date getDateValue(ResultSet rs, String name) throws DataException {
		String value = getValue(rs, name);
		if (value == null || value.length() == 0) {
			return null;
		}
		try {
			return SharedObjects.parseDate(value);
		} catch (ParseException e) {
			throw new DataException("Unable to parse date '" + value + "' of " + name, e);
		}
	}
}
