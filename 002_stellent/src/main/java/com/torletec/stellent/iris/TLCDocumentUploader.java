/*
 * Checks in an uploaded file as a new content item through the IUpload contract. initialise must
 * run first, since it creates the facade that save uses. setTitle and setAttributes store values,
 * and save reads them: a fixed document type and Public security group, the author from dUser, the
 * account only when given, and custom fields.
 */
package com.torletec.stellent.iris;

import com.torletec.utils.Log;
import com.torletec.utils.stellent.LWDocument;
import com.torletec.utils.stellent.LWFacade;
import com.torletec.utils.uploader.IUpload;

import java.io.File;
import java.util.Hashtable;

public class TLCDocumentUploader implements IUpload {
	
	LWFacade facade;
	String id = "";
	String title = "";
	Hashtable attributes = new Hashtable();
	Hashtable attrsToSet = new Hashtable();

	public void initialise(String key) {
		facade = new LWFacade();
		id = key;
	}

	public void setTitle(String newTitle) {
		this.title = newTitle;
		Log.debug("SET title to " + this.title);
	}

	public void setAttributes(Hashtable newAttributes) throws Exception {
		this.attributes = newAttributes;
		// the custom (x) fields are set on the document at save
		attrsToSet = new Hashtable();
		// Keys must be Strings or the cast throws. Example: {dUser, dDocAccount, xTopic} leaves
		// only xTopic to be set as a custom field.
		for (Object key : newAttributes.keySet()) {
			if (((String) key).startsWith("x")) attrsToSet.put(key, newAttributes.get(key));
		}
	}

	public boolean save(File content) throws Exception {
		LWDocument doc = new LWDocument(facade);
		doc.setTitle(title);
		doc.setDocType("TLC_APDocument");
		doc.setSecurityGroup("Public");
		doc.setAuthor((String)attributes.get("dUser"));
		if (attributes.containsKey("dDocAccount")) doc.setAccount((String)attributes.get("dDocAccount"));
		// set custom attributes
		doc.setAttributes(attrsToSet);
		// perform checkin
		final String docName = doc.checkin(content);
		Log.debug("Checked in uploaded file with docname: " + docName);

		// Reports success whenever checkin returns; failures surface as exceptions instead.
		return true;
	}

	public Hashtable getNameValuePairs(File content) throws Exception {
		return null;
	}

	public void postCheckinActions(Hashtable attrs, String docName) throws Exception {
	}

}
