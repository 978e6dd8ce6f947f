package com.torletec.stellent.iris;

import com.torletec.utils.Log;

import intradoc.shared.UserAttribInfo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Splits a user's attribute table into role names and account-to-privilege entries.
 */
public class SecurityAttributes {
	
	public Hashtable roles;
	public Hashtable accounts;
	
	public SecurityAttributes(Hashtable attribTable) {
		roles = new Hashtable();
		accounts = new Hashtable();
		Enumeration elements = attribTable.elements();
		while (elements.hasMoreElements()) {
			Vector vector = (Vector)elements.nextElement();
			for (int i = 0; i < vector.size(); i++) {
				UserAttribInfo attrib = (UserAttribInfo)vector.elementAt(i);
				// Any attribute not typed Role is stored as an account. A repeated name keeps the
				// last privilege seen.
				if (attrib.m_attribType.equalsIgnoreCase("Role")) {
					addRole(attrib.m_attribName);
				} else {
					addAccount(attrib.m_attribName, attrib.m_attribPrivilege);
				}
			}
		}
	}
	
	public void addRole(String roleName) {
		// Only the key matters; the value is a placeholder.
		roles.put(roleName, new String());
	}
	
	public void addAccount(String accName, int priv) {
		accounts.put(accName, new Integer(priv));
	}
	
	/**
	 * Scans the account->privilege store for an entry that matches
	 * the given account name (directly or via its parent accounts, e.g. root, root\sub)
	 * and highest privilege will be returned. If no privilege is found, returns 0.
	 */
	public int getAccountPrivilege(String accName) {
		// The result is 0 when nothing matches.
		int accPrivilege = 0;
		if (accName == null || accName.equals("")) {
			// if not account given as a search term, go for "#none" entry (authenticated account but no specific account given)
			if (accounts.containsKey("#none")) {
				int nonePriv = ((Integer) accounts.get("#none")).intValue();
				return nonePriv;
			}
		} else {
			// if the special "#all" account is found, use this privilege level
			if (accounts.containsKey("#all")) {
				accPrivilege = ((Integer) accounts.get("#all")).intValue();
				// 15 is the highest privilege, so no other entry can raise it.
				if (accPrivilege == 15) {
					// if returned priv is "admin" privilege, return immediately
					return 15;
				}
			}
			// check account name directly... non-recursive
			if (accounts.containsKey(accName)) {
				int thisPriv = ((Integer) accounts.get(accName)).intValue();
				if (thisPriv > accPrivilege) accPrivilege = thisPriv;
			} else {
				// check parent accounts level by level
				char splitChar = '\\';
				boolean foundSplit = false;
				// A backslash takes precedence; a slash is used only when no backslash appears.
				if (accName.indexOf('\\') > -1) {
					splitChar = '\\';
					foundSplit = true;
				} else if (accName.indexOf('/') > -1) {
					splitChar = '/';
					foundSplit = true;
				}
				if (foundSplit) {
					Log.debug("Found sub accounts in " + accName);
					StringTokenizer st = new StringTokenizer(accName, Character.toString(splitChar), false);
					int numLevels = st.countTokens();
					int curLevel = 0;
					String curAccString = "";
					while ( st.hasMoreTokens()) {
						curLevel++;
						if (curAccString.length() > 0) {
							curAccString += splitChar + st.nextToken();
						} else {
							curAccString = st.nextToken();
						}
						Log.debug("Checking current account string: " + curAccString);
						if (accounts.containsKey(curAccString)) {
							Log.debug("Found!");
							// get priv
							int thisPriv = ((Integer) accounts.get(curAccString)).intValue();
							if (thisPriv > accPrivilege) accPrivilege = thisPriv;
						} else {
							Log.debug("Not found.");
						}
						// Stops before the last segment, since the full name was already checked.
						// Example: "a\b\c" checks "a" and then "a\b".
						if ( curLevel >= numLevels - 1) break;
					}
				}
			}
		}
		return accPrivilege;
	}

}
