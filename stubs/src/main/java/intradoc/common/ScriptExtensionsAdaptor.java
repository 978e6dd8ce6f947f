/* Stand-in for the Content Server host API: the base of an Idoc script extension. */
package intradoc.common;

public class ScriptExtensionsAdaptor {

	public String[] m_variableTable;

	public int[][] m_variableDefinitionTable;

	public String[] m_functionTable;

	public int[][] m_functionDefinitionTable;

	public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext context) throws ServiceException {
		return false;
	}

	public boolean evaluateValue(ScriptInfo info, boolean[] bVal, String[] sVal, ExecutionContext context, boolean isConditional) throws ServiceException {
		return false;
	}
}
