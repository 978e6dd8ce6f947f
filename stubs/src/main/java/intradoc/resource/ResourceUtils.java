/* Stand-in for the Content Server host API: reads a binder from an .hda file (the components only read). */
package intradoc.resource;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ResourceUtils {

	/**
	 * Ignores isWrite, which makes the server write instead.
	 */
	public static boolean serializeDataBinder(String dir, String file, DataBinder binder, boolean isWrite, boolean mustExist) throws ServiceException {
		File f = new File(dir, file);
		try {
			if (!f.exists()) {
				if (mustExist) {
					throw new ServiceException("Unable to read file " + f.getPath());
				}
				return false;
			}
			BufferedReader reader = new BufferedReader(new FileReader(f));
			try {
				binder.receive(reader);
			} finally {
				reader.close();
			}
			return true;
		} catch (IOException e) {
			throw new ServiceException("Unable to access file " + f.getPath(), e);
		}
	}
}
