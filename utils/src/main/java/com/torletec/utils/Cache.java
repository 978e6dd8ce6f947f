/*
 * Keeps each content item's bytes in memory, keyed by the name the caller passes, together with
 * the dID they were read from. getDynamicValue asks the database for the newest dID on every call.
 * It runs GET_FILE and reads the returned file only when that dID differs from the stored one.
 * Both maps are static and shared by all callers, and getLatestID is reached only from the
 * synchronized getDynamicValue.
 */
package com.torletec.utils;

import com.torletec.utils.stellent.ServiceUtils;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.Workspace;
import intradoc.provider.Providers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

/**
 * Holds the content of content items in memory, each with the revision it was read from.
 */
public class Cache {

	/**
	 * The maps share keys, and getLatestID drops a name from both at once. Case variants of a name
	 * are separate entries even though the lookup ignores case.
	 */
	private static HashMap<String, String> revisions = new HashMap<String, String>();
	private static HashMap<String, byte[]> values = new HashMap<String, byte[]>();

	/**
	 * The content of the latest revision of an item. A new revision since the last read is read
	 * again, so the value is never stale.
	 */
	public static synchronized ByteArrayOutputStream getDynamicValue(String docName) throws ECSException {
		String dID = getLatestID(docName);
		// Example: stored "41" and latest "42" reads the file again, while stored "42" serves the
		// memory copy. A name never read has no stored revision, so it is always read.
		if (!dID.equals(revisions.get(docName))) {
			Log.debug("Cache: reading " + docName + " revision " + dID);
			DataBinder binder = new DataBinder();
			binder.putLocal("IdcService", "GET_FILE");
			binder.putLocal("dID", dID);
			try {
				DataBinder response = ServiceUtils.callService(binder);
				values.put(docName, Files.readAllBytes(Paths.get(response.getLocal("FilePath"))));
				// The revision is recorded only after the bytes are stored, so a failed read
				// leaves the old pair in place and the next call retries.
				revisions.put(docName, dID);
			} catch (ServiceException e) {
				throw new ECSException("Unable to get the content of " + docName + ": " + e.getMessage(), e);
			} catch (IOException e) {
				throw new ECSException("Unable to read the content of " + docName + ": " + e.getMessage(), e);
			}
		}
		// Each caller gets its own stream, and write copies the cached bytes into it.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] value = values.get(docName);
		out.write(value, 0, value.length);
		return out;
	}

	private static String getLatestID(String docName) throws ECSException {
		try {
			Workspace ws = (Workspace) Providers.getProvider("SystemDatabase").getProvider();
			// Takes the highest dID over every revision of the name, matched without regard to
			// case.
			DataResultSet rs = ws.createResultSetSQL("SELECT MAX(dID) FROM Revisions WHERE UPPER(dDocName) = UPPER(?)", docName);
			String dID = rs.first() ? rs.getStringValue(0) : null;
			// No row, or a blank MAX, means the item is gone, so its cached entries are dropped
			// before the exception.
			if (StringUtils.stringIsBlank(dID)) {
				revisions.remove(docName);
				values.remove(docName);
				throw new ECSException("Content item '" + docName + "' does not exist");
			}
			return dID;
		} catch (DataException e) {
			throw new ECSException("Unable to look up " + docName + ": " + e.getMessage(), e);
		}
	}
}
