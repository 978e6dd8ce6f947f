/* Stand-in for the Content Server host API: trace output. */
package intradoc.common;

public class SystemUtils {

	/**
	 * Prints every section; the server traces active sections only.
	 */
	public static void trace(String section, String message) {
		System.out.println(section + ": " + message);
	}
}
