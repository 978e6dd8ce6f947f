/* Stand-in for the Content Server host API: a running service request. The server creates one
 * instance of the service's class a request and runs its actions on it. */
package intradoc.server;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import intradoc.shared.UserData;

import java.util.HashMap;
import java.util.Map;

public class Service implements ExecutionContext {

	public DataBinder m_binder;

	public Workspace m_workspace;

	public UserData m_userData;

	protected Map<String, Object> m_cachedObjects = new HashMap<String, Object>();

	public void init(DataBinder binder, Workspace workspace, UserData userData, Map<String, Object> cachedObjects) {
		m_binder = binder;
		m_workspace = workspace;
		m_userData = userData;
		if (cachedObjects != null) {
			m_cachedObjects = cachedObjects;
		}
		if (userData != null) {
			m_cachedObjects.put("UserData", userData);
		}
	}

	public DataBinder getBinder() {
		return m_binder;
	}

	public Object getCachedObject(String name) {
		return m_cachedObjects.get(name);
	}

	public void setCachedObject(String name, Object obj) {
		m_cachedObjects.put(name, obj);
	}

	/* Runs the actions of the service named by the action's parameter on this request's binder. */
	public void doSubService(String serviceName) throws ServiceException {
		IdcServer.getServer().runActions(serviceName, this);
	}

	/* Runs the host filters of an event for this request. */
	protected void executeFilter(String event) throws DataException, ServiceException {
		IdcServer.getServer().executeFilter(event, m_workspace, m_binder, this);
	}
}
