/* Stand-in for the Content Server host API: the entry of one script function or variable. */
package intradoc.common;

public class ScriptInfo {

	public String m_key;

	public Object m_entry;

	public ScriptInfo(String key, Object entry) {
		m_key = key;
		m_entry = entry;
	}
}
