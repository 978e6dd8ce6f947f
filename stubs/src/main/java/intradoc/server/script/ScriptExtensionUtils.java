/* Stand-in for the Content Server host API: helpers of script extensions. */
package intradoc.server.script;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.server.Service;

public class ScriptExtensionUtils {

	public static Service getService(ExecutionContext context, String msg) throws ServiceException {
		if (!(context instanceof Service)) {
			throw new ServiceException(msg);
		}
		return (Service) context;
	}

	/* returnType: 0 object, 1 boolean, 2 integer, 3 double */
	public static Object computeReturnObject(int returnType, boolean bResult, int iResult, double dResult, Object oResult) {
		switch (returnType) {
		case 1:
			return Boolean.valueOf(bResult);
		case 2:
			return Long.valueOf(iResult);
		case 3:
			return Double.valueOf(dResult);
		default:
			return oResult;
		}
	}
}
