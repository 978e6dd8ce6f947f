/* Stand-in for the Content Server host API: a date format. */
package intradoc.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class IdcDateFormat {

	private SimpleDateFormat m_format;

	public void init(String pattern) throws ParseStringException {
		try {
			m_format = new SimpleDateFormat(pattern);
		} catch (IllegalArgumentException e) {
			throw new ParseStringException(e.getMessage());
		}
	}

	public String format(Date date) {
		return m_format.format(date);
	}
}
