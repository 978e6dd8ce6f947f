/* Stand-in for the Content Server host API: a named provider; here each is a database Workspace. */
package intradoc.provider;

public class Provider {

	private Object m_provider;

	public Provider(Object provider) {
		m_provider = provider;
	}

	public Object getProvider() {
		return m_provider;
	}
}
