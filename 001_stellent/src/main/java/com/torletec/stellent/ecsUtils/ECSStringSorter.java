/*
 * Adds two script functions, sortByKey and sortByValue, to the host script engine. Each takes one
 * comma-separated string of alternating key and value tokens and returns the pairs reordered. The
 * constructor registers the names with config rows. evaluateFunction checks the argument count,
 * requires a service context with cached UserData, converts the argument, and dispatches on the
 * row to sortString. evaluateValue handles script variables, but the variable table is empty.
 */
package com.torletec.stellent.ecsUtils;

import intradoc.common.ExecutionContext;
import intradoc.common.LocaleUtils;
import intradoc.common.ScriptExtensionsAdaptor;
import intradoc.common.ScriptInfo;
import intradoc.common.ScriptUtils;
import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.server.Service;
import intradoc.server.script.ScriptExtensionUtils;
import intradoc.shared.UserData;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class ECSStringSorter extends ScriptExtensionsAdaptor {

	public ECSStringSorter() {
		m_variableTable = new String[0];
		m_variableDefinitionTable = new int[0][];
		m_functionTable = new String[] { "sortByKey", "sortByValue" };
		// evaluateFunction reads each row as: dispatch id, required argument count, type of the
		// first argument (0 is string), type of the second (-1 matches neither conversion), and
		// the return type code passed to computeReturnObject.
		m_functionDefinitionTable = new int[][] { { 0, 1, 0, -1, 0 }, { 1, 1, 0, -1, 0 } };
	}

	public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext context) throws ServiceException {
		int[] config = (int[]) info.m_entry;
		String function = info.m_key;
		// The last slot of args receives the result, so only the slots before it are script
		// arguments.
		int nargs = args.length - 1;
		int allowedParams = config[1];
		String msg = null;
		// A negative count would skip this check; both registered rows require exactly one
		// argument.
		if (allowedParams >= 0 && allowedParams != nargs) {
			msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, function, "" + allowedParams);
			throw new IllegalArgumentException(msg);
		}
		msg = LocaleUtils.encodeMessage("csScriptMustBeInService", null, function, "Service");
		Service service = ScriptExtensionUtils.getService(context, msg);
		service.getBinder();
		UserData userData = (UserData) context.getCachedObject("UserData");
		if (userData == null) {
			msg = LocaleUtils.encodeMessage("csUserDataNotAvailable", null, function);
			throw new ServiceException(msg);
		}
		String sArg1 = null;
		String sArg2 = null;
		long lArg1 = 0L;
		long lArg2 = 0L;
		if (nargs > 0) {
			if (config[2] == 0)
				sArg1 = ScriptUtils.getDisplayString(args[0], context);
			else if (config[2] == 1)
				lArg1 = ScriptUtils.getLongVal(args[0], context);
		}
		if (nargs > 1) {
			if (config[3] == 0)
				sArg2 = ScriptUtils.getDisplayString(args[1], context);
			else if (config[3] == 1)
				lArg2 = ScriptUtils.getLongVal(args[1], context);
		}
		boolean bResult = false;
		int iResult = 0;
		double dResult = 0.0D;
		Object oResult = null;
		// Only oResult carries a value; bResult, iResult and dResult stay at their defaults for
		// computeReturnObject.
		switch (config[0]) {
		case 0:
			oResult = sortString(sArg1, false);
			break;

		case 1:
			oResult = sortString(sArg1, true);
			break;

		default:
			return false;
		}
		args[nargs] = ScriptExtensionUtils.computeReturnObject(config[4], bResult, iResult, dResult, oResult);
		return true;
	}

	public boolean evaluateValue(ScriptInfo info, boolean bVal[], String sVal[], ExecutionContext context, boolean isConditional) throws ServiceException {
		int config[] = (int[]) info.m_entry;
		String key = info.m_key;
		if (!(context instanceof Service)) {
			if (config[1] == 1) {
				bVal[0] = false;
				sVal[0] = "";
				return true;
			} else {
				throw new ServiceException("Script variable " + key + " must have be evaluated in context of a Service object.");
			}
		}
		Service service = (Service) context;
		service.getBinder();
		UserData userData = (UserData) context.getCachedObject("UserData");
		if (userData == null)
			throw new ServiceException("Script variable " + key + " must have user data context.");
		boolean bResult = false;
		String sResult = null;
		if (config[1] == 0) {
			if (isConditional)
				bVal[0] = sResult != null && sResult.length() > 0;
			else
				sVal[0] = sResult;
		} else if (isConditional)
			bVal[0] = bResult;
		else
			sVal[0] = bResult ? "1" : "0";
		return true;
	}

	/**
	 * Tokens pair up in order as key then value. StringTokenizer drops empty tokens, so "a,,b"
	 * pairs a with b. By key, a repeated key keeps only its last value.
	 */
	private static String sortString(String input, boolean byValue) {
		String output = "";
		TreeMap treeMap = new TreeMap();
		StringTokenizer st = new StringTokenizer(input, ",");
		String key = null;
		String value = null;
		while (st.hasMoreTokens()) {
			key = st.nextToken();
			try {
				// An odd trailing key has no value token, so nextToken throws and the key is
				// paired with an empty value.
				value = st.nextToken();
			} catch (Exception e) {
				SystemUtils.trace("ECSStringSorter", "Can't find value for: " + key);
				value = "";
			}
			// by value, the pairs sharing a value are all kept, in their input order
			if (byValue)
				treeMap.put(value, treeMap.containsKey(value) ? treeMap.get(value) + "," + value + "," + key : key);
			else
				treeMap.put(key, value);
		}
		// TreeMap yields its keys in ascending String order. By value, "x,2,y,1,z,2" builds 1→"y"
		// and 2→"x,2,z", which are joined with their keys into "1,y,2,x,2,z". By key, "b,2,a,1"
		// gives "a,1,b,2".
		for (Iterator iterator = treeMap.keySet().iterator(); iterator.hasNext();) {
			key = (String) iterator.next();
			value = (String) treeMap.get(key);
			if (byValue)
				if (output.length() > 0)
					output = output + "," + value + "," + key;
				else
					output = value + "," + key;
			else if (output.length() > 0)
				output = output + "," + key + "," + value;
			else
				output = key + "," + value;
		}

		// Empty input produces no tokens and returns an empty string.
		return output;
	}

}
