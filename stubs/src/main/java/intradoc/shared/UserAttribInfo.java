/* Stand-in for the Content Server host API: one role or account of a user. */
package intradoc.shared;

public class UserAttribInfo {

	public String m_attribType;

	public String m_attribName;

	public int m_attribPrivilege;
}
