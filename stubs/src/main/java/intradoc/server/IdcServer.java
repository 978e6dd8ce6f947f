/* Stand-in for the Content Server itself: an in-process server that starts from a config folder
 * (IntradocDir), loads the enabled components (filters, services, queries, environment, DDL, script
 * extensions), prepares the system database on H2 and runs services by IdcService name. */
package intradoc.server;

import intradoc.common.ExecutionContext;
import intradoc.common.ScriptExtensionsAdaptor;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.Workspace;
import intradoc.provider.Provider;
import intradoc.provider.Providers;
import intradoc.shared.FilterImplementor;
import intradoc.shared.SharedObjects;
import intradoc.shared.UserData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdcServer {

	/* A service of a service table: its class, type, error message and actions. */
	public static class ServiceDef {
		String m_name;
		String m_className;
		String m_errorMessage;
		List<String[]> m_actions = new ArrayList<String[]>();
	}

	private static IdcServer s_server;

	private Workspace m_workspace;
	private Map<String, ServiceDef> m_services = new HashMap<String, ServiceDef>();
	private Map<String, List<FilterImplementor>> m_filters = new HashMap<String, List<FilterImplementor>>();
	private List<ScriptExtensionsAdaptor> m_scriptExtensions = new ArrayList<ScriptExtensionsAdaptor>();
	private Map<String, UserData> m_users = new LinkedHashMap<String, UserData>();
	private List<String> m_ddl = new ArrayList<String>();

	public static IdcServer getServer() {
		return s_server;
	}

	/* Starts the server from its config folder; overrides replace values of config.cfg. */
	public static synchronized IdcServer start(File intradocDir, Properties overrides) throws Exception {
		if (s_server != null) {
			s_server.stop();
		}
		IdcServer server = new IdcServer();
		server.init(intradocDir.getCanonicalFile(), overrides);
		s_server = server;
		try {
			server.executeFilter("extraAfterConfigInit", server.m_workspace, new DataBinder(), server.newContext(null));
		} catch (Exception e) {
			server.stop();
			throw e;
		}
		return server;
	}

	public synchronized void stop() {
		m_workspace.close();
		if (s_server == this) {
			s_server = null;
		}
	}

	private void init(File intradocDir, Properties overrides) throws Exception {
		SharedObjects.reset();
		Providers.clear();
		Workspace.clearQueries();
		File config = new File(intradocDir, "config");
		Properties env = SharedObjects.getEnvironment();
		env.putAll(ResourceLoader.readCfg(new File(config, "config.cfg")));
		if (overrides != null) {
			env.putAll(overrides);
		}
		env.setProperty("IntradocDir", intradocDir.getPath());
		File dataDir = new File(env.getProperty("DataDir", "data"));
		if (!dataDir.isAbsolute()) {
			dataDir = new File(intradocDir, dataDir.getPath());
		}
		env.setProperty("DataDir", dataDir.getCanonicalPath());

		SharedObjects.putTable("DocMetaDefinition", (DataResultSet) ResourceLoader.readHda(new File(config, "docmeta.hda")).getResultSet("DocMetaDefinition"));
		loadUsers(ResourceLoader.readHda(new File(config, "users.hda")));
		loadResourceTables(ResourceLoader.readText(IdcServer.class.getResourceAsStream("std_services.htm")));
		String enabled = env.getProperty("EnabledComponents");
		for (String line : ResourceLoader.readText(new File(config, "components.cfg")).split("\n")) {
			File hda = new File(intradocDir, line.trim()).getCanonicalFile();
			String name = hda.getName().replace(".hda", "");
			if (line.trim().length() > 0 && !line.trim().startsWith("#") && (enabled == null || ("," + enabled + ",").indexOf("," + name + ",") >= 0)) {
				loadComponent(hda);
			}
		}
		for (String key : env.stringPropertyNames()) {
			env.setProperty(key, substitute(env.getProperty(key)));
		}

		m_workspace = new Workspace(env.getProperty("DatabaseUrl"));
		Providers.addProvider("SystemDatabase", new Provider(m_workspace));
		String providers = env.getProperty("Providers", "");
		for (String name : providers.split(",")) {
			if (name.trim().length() > 0) {
				Providers.addProvider(name.trim(), new Provider(m_workspace));
			}
		}
		initDatabase();
	}

	private static String substitute(String value) {
		Matcher m = Pattern.compile("\\$\\{(\\w+)\\}").matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String v = SharedObjects.getEnvironmentValue(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : v));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private void loadUsers(DataBinder users) {
		DataResultSet rs = (DataResultSet) users.getResultSet("Users");
		for (boolean more = rs.first(); more; more = rs.next()) {
			String name = rs.getStringValueByName("dName");
			m_users.put(name, new UserData(name));
		}
		rs = (DataResultSet) users.getResultSet("UserAttributes");
		for (boolean more = rs.first(); more; more = rs.next()) {
			UserData user = m_users.get(rs.getStringValueByName("dUserName"));
			if (user != null) {
				user.addAttribute(rs.getStringValueByName("dAttributeType"), rs.getStringValueByName("dAttributeName"),
						Integer.parseInt(rs.getStringValueByName("dAttributePrivilege")));
			}
		}
	}

	private void loadComponent(File hda) throws Exception {
		DataBinder def = ResourceLoader.readHda(hda);
		File dir = hda.getParentFile();
		DataResultSet resources = (DataResultSet) def.getResultSet("ResourceDefinition");
		for (boolean more = resources != null && resources.first(); more; more = resources.next()) {
			String type = resources.getStringValueByName("type");
			File file = new File(dir, resources.getStringValueByName("filename"));
			if (type.equals("resource")) {
				loadResourceTables(ResourceLoader.readText(file));
			} else if (type.equals("environment")) {
				Properties cfg = ResourceLoader.readCfg(file);
				for (String key : cfg.stringPropertyNames()) {
					if (SharedObjects.getEnvironmentValue(key) == null) {
						SharedObjects.putEnvironmentValue(key, cfg.getProperty(key));
					}
				}
			} else if (type.equals("ddl")) {
				m_ddl.addAll(ResourceLoader.readStatements(ResourceLoader.readText(file)));
			}
		}
		DataResultSet filters = (DataResultSet) def.getResultSet("Filters");
		for (boolean more = filters != null && filters.first(); more; more = filters.next()) {
			String event = filters.getStringValueByName("type");
			List<FilterImplementor> list = m_filters.get(event);
			if (list == null) {
				list = new ArrayList<FilterImplementor>();
				m_filters.put(event, list);
			}
			list.add((FilterImplementor) Class.forName(filters.getStringValueByName("location")).newInstance());
		}
		DataResultSet extensions = (DataResultSet) def.getResultSet("ScriptExtensions");
		for (boolean more = extensions != null && extensions.first(); more; more = extensions.next()) {
			m_scriptExtensions.add((ScriptExtensionsAdaptor) Class.forName(extensions.getStringValueByName("class")).newInstance());
		}
	}

	/* Service tables (Name, Attributes, Actions) and query tables (name, queryStr, parameters). */
	private void loadResourceTables(String text) {
		for (DataResultSet table : ResourceLoader.readTables(text)) {
			if (table.getFieldIndex("Actions") >= 0) {
				for (boolean more = table.first(); more; more = table.next()) {
					ServiceDef def = new ServiceDef();
					def.m_name = table.getStringValueByName("Name");
					String[] attributes = table.getStringValueByName("Attributes").split("\\s*(\n|<br>)\\s*");
					// Only the class (first attribute) and the error message (sixth) are kept, and
					// the access level in the second attribute is never read. The Content Server
					// refuses a service to a user who lacks that privilege, but executeService
					// here runs every service for any known user.
					def.m_className = attributes[0].trim();
					def.m_errorMessage = attributes.length > 5 ? attributes[5].trim() : null;
					for (String action : table.getStringValueByName("Actions").split("\n")) {
						if (action.trim().length() > 0) {
							def.m_actions.add(action.trim().split(":", -1));
						}
					}
					m_services.put(def.m_name, def);
				}
			} else if (table.getFieldIndex("queryStr") >= 0) {
				for (boolean more = table.first(); more; more = table.next()) {
					List<String[]> params = new ArrayList<String[]>();
					for (String param : table.getStringValueByName("parameters").split("\n")) {
						if (param.trim().length() > 0) {
							params.add(param.trim().split("\\s+"));
						}
					}
					String sql = table.getStringValueByName("queryStr").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
					Workspace.addQuery(table.getStringValueByName("name"), new Workspace.Query(sql, params));
				}
			}
		}
	}

	/* On a fresh database: the host's own tables, then each component's DDL. Metadata fields the
	 * site defines later are added to DocMeta. */
	private void initDatabase() throws DataException {
		DataResultSet rs = m_workspace.createResultSetSQL("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = ?", "REVISIONS");
		rs.first();
		if (rs.getStringValue(0).equals("0")) {
			m_workspace.executeSQL("CREATE TABLE Revisions (dID INT PRIMARY KEY, dDocName VARCHAR(100), dDocTitle VARCHAR(255), "
					+ "dDocType VARCHAR(50), dRevClassID INT, dRevisionID INT, dRevLabel VARCHAR(20), dSecurityGroup VARCHAR(50), "
					+ "dDocAccount VARCHAR(100), dDocAuthor VARCHAR(50), dCreateDate TIMESTAMP, dInDate TIMESTAMP, dOutDate TIMESTAMP, "
					+ "dReleaseDate TIMESTAMP, dStatus VARCHAR(20), dReleaseState CHAR(1), dIsCheckedOut INT, dCheckoutUser VARCHAR(50), "
					+ "dRevRank INT, dWorkflowState VARCHAR(20))");
			m_workspace.executeSQL("CREATE TABLE DocMeta (dID INT PRIMARY KEY)");
			m_workspace.executeSQL("CREATE TABLE Documents (dID INT, dOriginalName VARCHAR(255), dFormat VARCHAR(80), "
					+ "dExtension VARCHAR(20), dFileSize INT, dIsPrimary INT, dIsWebFormat INT DEFAULT 0)");
			for (String sql : m_ddl) {
				m_workspace.executeSQL(sql);
			}
		}
		DataResultSet fields = SharedObjects.getTable("DocMetaDefinition");
		for (boolean more = fields.first(); more; more = fields.next()) {
			String type = fields.getStringValueByName("dType");
			String sqlType = type.equalsIgnoreCase("Int") ? "INT" : type.equalsIgnoreCase("Date") ? "TIMESTAMP"
					: type.equalsIgnoreCase("Memo") ? "VARCHAR(4000)" : type.equalsIgnoreCase("BigText") ? "VARCHAR(2000)" : "VARCHAR(255)";
			m_workspace.executeSQL("ALTER TABLE DocMeta ADD COLUMN IF NOT EXISTS " + fields.getStringValueByName("dName") + " " + sqlType);
		}
	}

	public Workspace getWorkspace() {
		return m_workspace;
	}

	public List<ScriptExtensionsAdaptor> getScriptExtensions() {
		return m_scriptExtensions;
	}

	public UserData getUser(String name) {
		return name == null ? null : m_users.get(name);
	}

	/* A plain context: a Service with no request, as at startup or for an Idoc call. */
	public Service newContext(UserData user) {
		Service context = new Service();
		context.init(new DataBinder(), m_workspace, user, null);
		return context;
	}

	public void executeFilter(String event, Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException {
		List<FilterImplementor> filters = m_filters.get(event);
		if (filters != null) {
			for (FilterImplementor filter : filters) {
				filter.doFilter(ws, binder, cxt);
			}
		}
	}

	/* Runs the request of the binder as the user; the binder becomes the response. */
	public DataBinder executeService(DataBinder binder, String user) {
		try {
			UserData userData = m_users.get(user);
			if (userData == null) {
				throw new ServiceException("User '" + user + "' is not known");
			}
			binder.putLocal("dUser", user);
			String name = binder.getLocal("IdcService");
			ServiceDef def = m_services.get(name);
			if (def == null) {
				throw new ServiceException("Unable to find service '" + name + "'");
			}
			Service service = newService(def);
			service.init(binder, m_workspace, userData, null);
			executeFilter("afterInitLocale", m_workspace, binder, service);
			runActions(def, service);
			executeFilter("onEndServiceRequestActions", m_workspace, binder, service);
			binder.putLocal("StatusCode", "0");
			binder.putLocal("StatusMessage", "!syOK");
		} catch (Exception e) {
			binder.putLocal("StatusCode", "-1");
			binder.putLocal("StatusMessage", String.valueOf(e.getMessage()));
		} finally {
			binder.cleanUpTempFiles();
		}
		return binder;
	}

	private Service newService(ServiceDef def) throws Exception {
		String className = def.m_className;
		if (className.indexOf('.') < 0) {
			className = "intradoc.server." + className;
		}
		return (Service) Class.forName(className).newInstance();
	}

	/* Runs a (sub)service's actions on the binder of a running request. */
	public void runActions(String serviceName, Service parent) throws ServiceException {
		ServiceDef def = m_services.get(serviceName);
		if (def == null) {
			throw new ServiceException("Unable to find service '" + serviceName + "'");
		}
		try {
			Service service = newService(def);
			service.init(parent.m_binder, parent.m_workspace, parent.m_userData, parent.m_cachedObjects);
			runActions(def, service);
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	private void runActions(ServiceDef def, Service service) throws ServiceException {
		for (String[] action : def.m_actions) {
			String type = action[0];
			String name = action[1];
			String params = action.length > 2 ? action[2] : "";
			// Only action types 2, 3 and 5 do anything here, and any other type passes without
			// effect or error, including the Content Server's select query (1) and option list
			// (4). The control mask in the fourth part, such as checkResult or ignoreError, is
			// never read either. So an empty result never fails a service, and no error is
			// ignored.
			try {
				if (type.equals("3") && name.equals("doSubService")) {
					service.doSubService(params);
				} else if (type.equals("3")) {
					service.getClass().getMethod(name).invoke(service);
				} else if (type.equals("5")) {
					service.m_binder.addResultSet(params, m_workspace.createResultSet(name, service.m_binder));
				} else if (type.equals("2")) {
					m_workspace.execute(name, service.m_binder);
				}
			} catch (InvocationTargetException e) {
				throw failure(def, action, e.getCause());
			} catch (ServiceException e) {
				throw e;
			} catch (Exception e) {
				throw failure(def, action, e);
			}
		}
	}

	private static ServiceException failure(ServiceDef def, String[] action, Throwable t) {
		String msg = t.getMessage();
		if (msg == null) {
			String actionMsg = action.length > 4 && !action[4].equals("null") ? action[4] : null;
			msg = actionMsg != null ? actionMsg : def.m_errorMessage != null ? def.m_errorMessage : t.toString();
		}
		return new ServiceException(msg, t);
	}

	/* For a request of the same JVM, as IdcExecuteServer does: runs a copy of the binder, returns HDA. */
	public String executeCommand(DataBinder request, String user) throws IOException {
		DataBinder binder = new DataBinder();
		binder.receive(new BufferedReader(new StringReader(request.toString())));
		return executeService(binder, user).toString();
	}
}
