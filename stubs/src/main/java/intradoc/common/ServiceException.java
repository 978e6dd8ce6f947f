/* Stand-in for the Content Server host API: the exception a service raises. */
package intradoc.common;

public class ServiceException extends Exception {

	public ServiceException(String msg) {
		super(msg);
	}

	public ServiceException(String msg, Throwable t) {
		super(msg, t);
	}

	public ServiceException(Throwable t) {
		super(t.getMessage(), t);
	}
}
