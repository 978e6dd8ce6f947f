/* Stand-in for the Content Server host API: the context a filter or script runs in. */
package intradoc.common;

public interface ExecutionContext {

	Object getCachedObject(String name);

	void setCachedObject(String name, Object obj);
}
