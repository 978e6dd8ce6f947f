/* Stand-in for the Content Server host API: encodes a localisable message as !key,arg,... */
package intradoc.common;

public class LocaleUtils {

	public static String encodeMessage(String key, String prior, Object... args) {
		StringBuilder msg = new StringBuilder("!").append(key);
		for (Object arg : args) {
			msg.append(',').append(String.valueOf(arg).replace(",", "\\,"));
		}
		return prior == null ? msg.toString() : msg.append(prior).toString();
	}
}
