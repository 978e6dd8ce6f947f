/* Stand-in for the Content Server host API: a user and its attributes (type -> Vector of UserAttribInfo). */
package intradoc.shared;

import java.util.Hashtable;
import java.util.Vector;

public class UserData {

	public String m_name;

	public Hashtable<String, Vector<UserAttribInfo>> m_attributes = new Hashtable<String, Vector<UserAttribInfo>>();

	public UserData(String name) {
		m_name = name;
	}

	public void addAttribute(String type, String name, int privilege) {
		UserAttribInfo info = new UserAttribInfo();
		info.m_attribType = type;
		info.m_attribName = name;
		info.m_attribPrivilege = privilege;
		Vector<UserAttribInfo> list = m_attributes.get(type);
		if (list == null) {
			list = new Vector<UserAttribInfo>();
			m_attributes.put(type, list);
		}
		list.add(info);
	}
}
