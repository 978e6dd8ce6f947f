/* Stand-in for the Content Server host API: a result set of named fields and string rows. */
package intradoc.data;

public interface ResultSet {

	boolean first();

	boolean next();

	boolean isEmpty();

	boolean isRowPresent();

	int getNumFields();

	String getFieldName(int index);

	String getStringValue(int index);
}
