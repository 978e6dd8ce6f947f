package com.torletec.utils.stellent;

import com.torletec.utils.ECSException;
import com.torletec.utils.Log;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.provider.Providers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Map;

/**
 * A lightweight content item: its name and metadata attributes, and the document services that
 * act on it. An existing item is loaded as its latest revision, through DOC_INFO_BY_NAME or
 * (useDatabase) straight from the system database. Every attribute goes to the services as a
 * binder value.
 */
public class LWDocument {

	/**
	 * The standard fields kept as attributes, beside the custom (x) fields.
	 */
	private static final String[] DOC_FIELDS = { "dDocTitle", "dDocType", "dSecurityGroup", "dDocAccount", "dDocAuthor" };

	private LWFacade facade;
	private boolean database = false;
	private String docName;
	/**
	 * The revision loaded or last checked in; null until then, and checkout loads the item when it
	 * is.
	 */
	private String dID;
	/**
	 * Decides whether checkin makes a new revision (CHECKIN_SEL) or a new item (CHECKIN_NEW);
	 * every successful checkin resets it.
	 */
	private boolean checkedOut = false;
	/**
	 * A Hashtable holds no nulls, so a null database value is stored as "" and a null set removes
	 * the attribute.
	 */
	private Hashtable<String, String> attributes = new Hashtable<String, String>();

	/**
	 * Nothing is loaded here; a checkin without a prior checkout creates a new item.
	 */
	public LWDocument() {
		this(new LWFacade());
	}

	public LWDocument(LWFacade facade) {
		this.facade = facade;
	}

	/**
	 * Loads the latest revision of the item through the server's services.
	 */
	public LWDocument(String docName) throws ECSException {
		this(docName, false);
	}

	/**
	 * Loads the latest revision of the item; straight from the database when useDatabase is set.
	 */
	public LWDocument(String docName, boolean useDatabase) throws ECSException {
		// Goes through the facade constructor so the facade exists before load calls a service.
		this(new LWFacade());
		// Must be set before load, which reads it.
		this.database = useDatabase;
		this.docName = docName;
		load();
	}

	/**
	 * Reads the item from the database instead of through a service.
	 */
	public void useDatabase() {
		database = true;
	}

	private void load() throws ECSException {
		ResultSet rs;
		if (database) {
			try {
				Workspace ws = (Workspace) Providers.getProvider("SystemDatabase").getProvider();
				// Descending dID puts the latest revision first, and first() reads that row. The
				// name matches without regard to case.
				rs = ws.createResultSetSQL("SELECT r.*, m.* FROM Revisions r JOIN DocMeta m ON m.dID = r.dID "
						+ "WHERE UPPER(r.dDocName) = UPPER(?) ORDER BY r.dID DESC", docName);
			} catch (DataException e) {
				throw new ECSException("Unable to read content item '" + docName + "': " + e.getMessage(), e);
			}
		} else {
			DataBinder binder = new DataBinder();
			binder.putLocal("IdcService", "DOC_INFO_BY_NAME");
			binder.putLocal("dDocName", docName);
			rs = call(binder).getResultSet("DOC_INFO");
		}
		// No row, or no DOC_INFO result set, means the item does not exist.
		if (rs == null || !rs.first()) {
			throw new ECSException("Content item '" + docName + "' does not exist");
		}
		dID = ResultSetUtils.getValue(rs, "dID");
		// The stored name replaces the one given, so its case follows the server.
		docName = ResultSetUtils.getValue(rs, "dDocName");
		for (int i = 0; i < rs.getNumFields(); i++) {
			String field = rs.getFieldName(i);
			// Only x fields and DOC_FIELDS become attributes. One already set is kept, so values
			// set before a later load win over the stored ones.
			if ((field.startsWith("x") || isDocField(field)) && !attributes.containsKey(field)) {
				String value = rs.getStringValue(i);
				attributes.put(field, value == null ? "" : value);
			}
		}
		Log.debug("LWDocument: loaded " + docName + " (dID " + dID + ")");
	}

	private static boolean isDocField(String field) {
		for (String docField : DOC_FIELDS) {
			// Case is ignored, so a column name returned in another case still matches.
			if (docField.equalsIgnoreCase(field)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A request for the item: its attributes, name and loaded revision.
	 */
	private DataBinder request(String service) {
		DataBinder binder = new DataBinder();
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			binder.putLocal(attribute.getKey(), attribute.getValue());
		}
		// Put after the attributes, so an attribute of the same name can not override the service,
		// name or revision.
		binder.putLocal("IdcService", service);
		binder.putLocal("dDocName", docName);
		binder.putLocal("dID", dID);
		return binder;
	}

	private DataBinder call(DataBinder binder) throws ECSException {
		try {
			return facade.callService(binder);
		} catch (ServiceException e) {
			throw new ECSException(binder.getLocal("IdcService") + " failed for content item '" + docName + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Writes the attributes to the item (UPDATE_DOCINFO).
	 */
	public void update() throws ECSException {
		call(request("UPDATE_DOCINFO"));
		Log.debug("LWDocument: updated " + docName);
	}

	public void checkout() throws ECSException {
		// A document named through setDocName but not loaded gets its dID here. Attributes set
		// before that are kept.
		if (dID == null) {
			load();
		}
		DataBinder binder = new DataBinder();
		binder.putLocal("IdcService", "CHECKOUT");
		binder.putLocal("dDocName", docName);
		binder.putLocal("dID", dID);
		call(binder);
		// Set only after CHECKOUT succeeds, since call throws on failure.
		checkedOut = true;
		Log.debug("LWDocument: checked out " + docName);
	}

	/**
	 * Checks in a new revision of the checked-out item, or a new item, with the file as its
	 * content (no file: a metadata-only checkin). Gives the item's dDocName.
	 */
	public String checkin(File file) throws ECSException {
		// Without a checkout through this object, even a loaded item is checked in as a new one.
		DataBinder binder = request(checkedOut ? "CHECKIN_SEL" : "CHECKIN_NEW");
		if (file != null) {
			binder.putLocal("primaryFile", file.getAbsolutePath());
		} else {
			// No file: the server makes a primary meta file, giving a metadata-only checkin.
			binder.putLocal("createPrimaryMetaFile", "1");
		}
		DataBinder response = call(binder);
		// The response names the new revision, so later calls act on it.
		docName = response.getLocal("dDocName");
		dID = response.getLocal("dID");
		checkedOut = false;
		Log.debug("LWDocument: checked in " + docName + " (dID " + dID + ")");
		return docName;
	}

	/**
	 * Checks in now, or (not synchronous) in a thread of its own that logs a failure.
	 */
	public void checkin(final File file, boolean synchronous) throws ECSException {
		if (synchronous) {
			checkin(file);
			return;
		}
		// The thread works on this same object. The caller gets no result, and a failure only
		// reaches the log.
		new Thread("LWDocument checkin " + docName) {
			public void run() {
				try {
					checkin(file);
				} catch (ECSException e) {
					Log.error(e.getMessage(), e);
				}
			}
		}.start();
	}

	/**
	 * The content of the item's file (GET_FILE).
	 */
	public ByteArrayOutputStream getContent() throws ECSException {
		DataBinder binder = new DataBinder();
		binder.putLocal("IdcService", "GET_FILE");
		binder.putLocal("dDocName", docName);
		binder.putLocal("dID", dID);
		// GET_FILE gives the path of the file on the server; the whole file is then held in
		// memory.
		String path = call(binder).getLocal("FilePath");
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		try {
			Files.copy(Paths.get(path), content);
		} catch (IOException e) {
			throw new ECSException("Unable to read the content of '" + docName + "': " + e.getMessage(), e);
		}
		return content;
	}

	public String getDocName() {
		return docName;
	}

	public void setDocName(String docName) {
		this.docName = docName;
	}

	public String getTitle() {
		return getAttribute("dDocTitle");
	}

	public void setTitle(String title) {
		setAttribute("dDocTitle", title);
	}

	public void setDocType(String docType) {
		setAttribute("dDocType", docType);
	}

	public void setSecurityGroup(String securityGroup) {
		setAttribute("dSecurityGroup", securityGroup);
	}

	public void setAuthor(String author) {
		setAttribute("dDocAuthor", author);
	}

	public void setAccount(String account) {
		setAttribute("dDocAccount", account);
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * Sets an attribute; a null value removes it.
	 */
	public void setAttribute(String name, String value) {
		// A Hashtable takes no null values, so null removes the attribute instead.
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}

	/**
	 * Sets each of the given attributes, keeping the others.
	 */
	public void setAttributes(Hashtable<String, String> newAttributes) {
		// The argument is a Hashtable, so its values are never null and this never removes an
		// attribute.
		for (Map.Entry<String, String> attribute : newAttributes.entrySet()) {
			setAttribute(attribute.getKey(), attribute.getValue());
		}
	}

	public Hashtable<String, String> getAttributes() {
		// The live table, not a copy; changes to it go into the next request.
		return attributes;
	}
}
