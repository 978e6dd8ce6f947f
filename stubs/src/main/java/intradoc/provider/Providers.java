/* Stand-in for the Content Server host API: the server's providers by name ("SystemDatabase" is the
 * system database). */
package intradoc.provider;

import java.util.HashMap;
import java.util.Map;

public class Providers {

	private static Map<String, Provider> m_providers = new HashMap<String, Provider>();

	public static Provider getProvider(String name) {
		return m_providers.get(name);
	}

	public static void addProvider(String name, Provider provider) {
		m_providers.put(name, provider);
	}

	public static void clear() {
		m_providers.clear();
	}
}
