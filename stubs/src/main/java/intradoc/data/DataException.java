/* Stand-in for the Content Server host API: the exception of a data or database call. */
package intradoc.data;

public class DataException extends Exception {

	public DataException(String msg) {
		super(msg);
	}

	public DataException(String msg, Throwable t) {
		super(msg, t);
	}
}
