/* Stand-in for the Content Server host API: the server's folders. */
package intradoc.server;

import intradoc.shared.SharedObjects;

public class DirectoryLocator {

	public static String getWorkflowDirectory() {
		return SharedObjects.getEnvironmentValue("DataDir") + "/workflow";
	}

	public static String getVaultDirectory() {
		return SharedObjects.getEnvironmentValue("DataDir") + "/vault";
	}
}
