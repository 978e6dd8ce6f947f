package com.torletec.utils.stellent;

import com.torletec.utils.Log;
import com.torletec.utils.StringUtils;

import intradoc.apputilities.idccommand.IdcExecuteServer;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Runs services in the content server.
 */
public class ServiceUtils {

	/**
	 * The user a service runs as when neither the caller nor the binder names one.
	 */
	public static final String DEFAULT_USER = "sysadmin";

	/**
	 * Runs the binder's IdcService as the binder's dUser (or the default user).
	 */
	public static DataBinder callService(DataBinder binder) throws ServiceException {
		return callService(binder, null);
	}

	/**
	 * Runs the binder's IdcService as the given user and returns the response binder. A failed
	 * service (negative StatusCode) raises a ServiceException with its StatusMessage.
	 */
	public static DataBinder callService(DataBinder binder, String user) throws ServiceException {
		// The caller's user wins; a blank one falls back to the binder's dUser, then to
		// DEFAULT_USER.
		if (StringUtils.stringIsBlank(user)) {
			user = binder.getLocal("dUser");
		}
		if (StringUtils.stringIsBlank(user)) {
			user = DEFAULT_USER;
		}
		String service = binder.getLocal("IdcService");
		Log.debug("ServiceUtils: calling " + service + " as user '" + user + "'");

		DataBinder response = new DataBinder();
		try {
			// Each call opens a connection of its own.
			IdcExecuteServer server = new IdcExecuteServer();
			server.init(user, null);
			server.connectToServer();
			// The reply text is read into a separate binder, which is what the caller gets back.
			response.receive(new BufferedReader(new StringReader(server.executeCommand(binder))));
		} catch (IOException e) {
			throw new ServiceException("Unable to call service " + service + ": " + e.getMessage(), e);
		}

		String statusCode = response.getLocal("StatusCode");
		// Only a negative StatusCode is a failure, and a missing one counts as success. A code
		// that is not a number throws NumberFormatException.
		if (statusCode != null && Integer.parseInt(statusCode.trim()) < 0) {
			Log.debug("ServiceUtils: " + service + " failed: " + response.getLocal("StatusMessage"));
			throw new ServiceException(response.getLocal("StatusMessage"));
		}
		return response;
	}
}
