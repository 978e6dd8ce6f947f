/* Stand-in for the Content Server host API: conversions of script arguments. */
package intradoc.common;

public class ScriptUtils {

	public static String getDisplayString(Object arg, ExecutionContext context) {
		return arg == null ? "" : arg.toString();
	}

	public static long getLongVal(Object arg, ExecutionContext context) {
		if (arg instanceof Number) {
			return ((Number) arg).longValue();
		}
		String s = getDisplayString(arg, context).trim();
		return s.length() == 0 ? 0L : Long.parseLong(s);
	}
}
