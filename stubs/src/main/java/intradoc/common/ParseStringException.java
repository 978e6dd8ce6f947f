/* Stand-in for the Content Server host API: a value that does not parse. */
package intradoc.common;

public class ParseStringException extends Exception {

	public ParseStringException(String msg) {
		super(msg);
	}
}
