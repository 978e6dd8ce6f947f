package com.torletec.utils.uploader;

import java.io.File;
import java.util.Hashtable;

/**
 * A plug-in of the uploader: stores each uploaded file where it belongs.
 */
public interface IUpload {

	void initialise(String key);

	void setTitle(String newTitle);

	void setAttributes(Hashtable newAttributes) throws Exception;

	boolean save(File content) throws Exception;

	Hashtable getNameValuePairs(File content) throws Exception;

	void postCheckinActions(Hashtable attrs, String docName) throws Exception;
}
