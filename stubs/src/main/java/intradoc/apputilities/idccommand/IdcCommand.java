/* Stand-in for the Content Server's command-line tool: starts the in-process server from its config
 * folder and runs each request of a commands file as a user, printing each response as HDA; or
 * evaluates one Idoc function call through the registered script extensions.
 *
 *   IdcCommand -u user -f commands.hda [-d IntradocDir] [-c key=value ...]
 *   IdcCommand [-u user] -e 'sortByKey("x,3,y,1")' [-d IntradocDir]
 * -c sets a site value of config.cfg for this run.
 */
package intradoc.apputilities.idccommand;

import intradoc.common.ScriptExtensionsAdaptor;
import intradoc.common.ScriptInfo;
import intradoc.data.DataBinder;
import intradoc.server.IdcServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdcCommand {

	public static void main(String[] args) throws Exception {
		String user = null;
		String file = null;
		String call = null;
		String dir = System.getProperty("idc.dir", "stubs/idc");
		Properties overrides = new Properties();
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("-u")) {
				user = args[i + 1];
			} else if (args[i].equals("-f")) {
				file = args[i + 1];
			} else if (args[i].equals("-e")) {
				call = args[i + 1];
			} else if (args[i].equals("-d")) {
				dir = args[i + 1];
			} else if (args[i].equals("-c") && args[i + 1].indexOf('=') > 0) {
				overrides.setProperty(args[i + 1].substring(0, args[i + 1].indexOf('=')), args[i + 1].substring(args[i + 1].indexOf('=') + 1));
			}
		}
		if (file == null && call == null) {
			System.err.println("Usage: IdcCommand -u user -f commands.hda [-d IntradocDir] [-c key=value] | [-u user] -e 'function(args)'");
			System.exit(2);
		}
		IdcServer server = null;
		try {
			server = IdcServer.start(new File(dir), overrides);
			if (file != null) {
				runCommands(server, user, new String(java.nio.file.Files.readAllBytes(new File(file).toPath()), "UTF-8"), System.out);
			} else {
				System.out.println(evaluate(server, user, call));
			}
			waitForServiceThreads();
		} catch (Exception e) {
			System.out.println("Error: " + e.getMessage());
			if (server != null) {
				server.stop();
			}
			System.exit(1);
		}
		server.stop();
	}

	/* Each @Properties block of the file is one request; the @ResultSet blocks after it belong to it. */
	public static List<DataBinder> runCommands(IdcServer server, String user, String commands, PrintStream out) throws IOException {
		List<DataBinder> responses = new ArrayList<DataBinder>();
		for (String request : commands.split("(?m)^(?=@Properties)")) {
			if (request.indexOf("@Properties") < 0) {
				continue;
			}
			DataBinder binder = new DataBinder();
			binder.receive(new BufferedReader(new StringReader(request)));
			DataBinder response = new DataBinder();
			response.receive(new BufferedReader(new StringReader(server.executeCommand(binder, user))));
			if (out != null) {
				out.print(response.toString());
				out.flush();
			}
			responses.add(response);
		}
		return responses;
	}

	/* One Idoc function call, name("string", 12, ...), through the registered script extensions. */
	public static Object evaluate(IdcServer server, String user, String call) throws Exception {
		Matcher m = Pattern.compile("\\s*(\\w+)\\s*\\((.*)\\)\\s*", Pattern.DOTALL).matcher(call);
		if (!m.matches()) {
			throw new IllegalArgumentException("Not a function call: " + call);
		}
		List<Object> args = new ArrayList<Object>();
		Matcher arg = Pattern.compile("\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|'([^']*)'|([^,\\s]+))\\s*(,|$)").matcher(m.group(2));
		while (arg.find() && arg.end() > arg.start()) {
			args.add(arg.group(1) != null ? arg.group(1).replace("\\\"", "\"") : arg.group(2) != null ? arg.group(2) : Long.valueOf(arg.group(3)));
			if (arg.group(4).length() == 0) {
				break;
			}
		}
		args.add(null);
		Object[] argArray = args.toArray();
		for (ScriptExtensionsAdaptor extension : server.getScriptExtensions()) {
			for (int i = 0; i < extension.m_functionTable.length; i++) {
				if (extension.m_functionTable[i].equals(m.group(1))) {
					ScriptInfo info = new ScriptInfo(m.group(1), extension.m_functionDefinitionTable[i]);
					extension.evaluateFunction(info, argArray, server.newContext(server.getUser(user)));
					return argArray[argArray.length - 1];
				}
			}
		}
		throw new IllegalArgumentException("Unknown function " + m.group(1));
	}

	/* The services' own background threads (asynchronous calls) finish before the server stops. */
	public static void waitForServiceThreads() throws InterruptedException {
		boolean waited = true;
		while (waited) {
			waited = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t != Thread.currentThread() && !t.isDaemon() && t.isAlive() && t.getThreadGroup() != null
						&& !t.getThreadGroup().getName().equals("system")) {
					t.join();
					waited = true;
				}
			}
		}
	}
}
