/* Stand-in for the Content Server host API: runs a request in the running (in-process) server as a
 * user and gives back the response as HDA text. */
package intradoc.apputilities.idccommand;

import intradoc.data.DataBinder;
import intradoc.server.IdcServer;

import java.io.IOException;

public class IdcExecuteServer {

	private String m_user;
	private IdcServer m_server;

	public void init(String user, String configDir) {
		m_user = user;
	}

	public void connectToServer() throws IOException {
		m_server = IdcServer.getServer();
		if (m_server == null) {
			throw new IOException("The content server is not running");
		}
	}

	public String executeCommand(DataBinder binder) throws IOException {
		if (m_server == null) {
			throw new IOException("Not connected to the content server");
		}
		return m_server.executeCommand(binder, m_user);
	}
}
