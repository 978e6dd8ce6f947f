/* Stand-in for the Content Server's document services: checkin, checkout, update, info, delete, file
 * and a plain workflow approval, over the Revisions, DocMeta and Documents tables and a vault folder. */
package intradoc.server;

import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.shared.SharedObjects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DocService extends Service {

	private static final String[] REVISION_FIELDS = { "dDocTitle", "dDocType", "dSecurityGroup", "dDocAccount", "dDocAuthor", "dInDate", "dOutDate" };

	private static final Object ID_LOCK = new Object();

	public void checkinNew() throws ServiceException, DataException {
		checkin(null);
	}

	public void checkinSel() throws ServiceException, DataException {
		DataResultSet latest = latestRevision();
		if (!"1".equals(latest.getStringValueByName("dIsCheckedOut"))) {
			throw new ServiceException("Content item '" + latest.getStringValueByName("dDocName") + "' is not checked out");
		}
		checkin(latest);
	}

	public void checkout() throws ServiceException, DataException {
		DataResultSet latest = latestRevision();
		String user = m_binder.getLocal("dUser");
		if ("1".equals(latest.getStringValueByName("dIsCheckedOut"))) {
			throw new ServiceException("Content item '" + latest.getStringValueByName("dDocName") + "' is already checked out by "
					+ latest.getStringValueByName("dCheckoutUser"));
		}
		m_workspace.executeSQL("UPDATE Revisions SET dIsCheckedOut = 1, dCheckoutUser = ? WHERE dID = ?", user, latest.getStringValueByName("dID"));
		m_binder.putLocal("dID", latest.getStringValueByName("dID"));
		m_binder.putLocal("dDocName", latest.getStringValueByName("dDocName"));
	}

	/* A new item (previous == null) or a new revision of a checked-out one. */
	private void checkin(DataResultSet previous) throws ServiceException, DataException {
		executeFilter("validateStandard");
		executeFilter("addFiles");
		executeFilter("postValidateCheckinData");
		synchronized (ID_LOCK) {
			int dID = nextId();
			String docName = m_binder.getLocal("dDocName");
			if (previous == null) {
				if (docName == null || docName.trim().length() == 0) {
					String prefix = SharedObjects.getEnvironmentValue("AutoNumberPrefix");
					docName = (prefix == null ? "" : prefix) + String.format("%06d", dID);
				} else if (!findRevisions(docName).isEmpty()) {
					throw new ServiceException("Content item '" + docName + "' already exists");
				}
			} else {
				docName = previous.getStringValueByName("dDocName");
			}
			int revision = previous == null ? 1 : Integer.parseInt(previous.getStringValueByName("dRevisionID")) + 1;
			Date now = new Date();
			Date inDate = dateValue("dInDate", previous, now);
			// A revision whose dInDate is not in the future is marked RELEASED at once in this
			// stub. The Content Server first passes a new revision through conversion and
			// indexing, with statuses such as GENWWW, and releases it only after that. Callers
			// here therefore see the released state within the same request.
			boolean released = !inDate.after(now);
			String user = m_binder.getLocal("dUser");
			if (previous != null) {
				m_workspace.executeSQL("UPDATE Revisions SET dRevRank = dRevRank + 1, dIsCheckedOut = 0, dCheckoutUser = NULL "
						+ "WHERE dRevClassID = ?", previous.getStringValueByName("dRevClassID"));
			}
			m_workspace.executeSQL("INSERT INTO Revisions (dID, dDocName, dDocTitle, dDocType, dRevClassID, dRevisionID, dRevLabel, "
					+ "dSecurityGroup, dDocAccount, dDocAuthor, dCreateDate, dInDate, dOutDate, dReleaseDate, dStatus, dReleaseState, "
					+ "dIsCheckedOut, dRevRank, dWorkflowState) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0, '')",
					dID, docName, value("dDocTitle", previous, ""), value("dDocType", previous, ""),
					previous == null ? dID : Integer.parseInt(previous.getStringValueByName("dRevClassID")), revision,
					"" + revision, value("dSecurityGroup", previous, "Public"), value("dDocAccount", previous, ""),
					value("dDocAuthor", previous, user), now, inDate, dateValue("dOutDate", previous, null),
					released ? now : null, released ? "RELEASED" : "DONE", released ? "Y" : "N");
			List<Object> values = new ArrayList<Object>();
			StringBuilder columns = new StringBuilder("dID");
			StringBuilder marks = new StringBuilder("?");
			values.add(dID);
			for (String field : metaFields()) {
				columns.append(", ").append(field);
				marks.append(", ?");
				values.add(metaValue(field, value(field, previous, null)));
			}
			m_workspace.executeSQL("INSERT INTO DocMeta (" + columns + ") VALUES (" + marks + ")", values.toArray());
			storeFile(dID, docName, previous);
			m_workspace.executeSQL("INSERT INTO Documents (dID, dIsPrimary, dIsWebFormat) VALUES (?, 0, 1)", dID);
			m_binder.putLocal("dID", "" + dID);
			m_binder.putLocal("dDocName", docName);
			m_binder.putLocal("dRevisionID", "" + revision);
			m_binder.putLocal("dRevLabel", "" + revision);
			m_binder.putLocal("dStatus", released ? "RELEASED" : "DONE");
			m_binder.putLocal("dReleaseState", released ? "Y" : "N");
			m_binder.putLocalDate("dInDate", inDate);
		}
	}

	private void storeFile(int dID, String docName, DataResultSet previous) throws ServiceException, DataException {
		String path = m_binder.getLocal("primaryFile");
		if (path != null && path.length() > 0) {
			File source = new File(path);
			String name = source.getName();
			String ext = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
			File target = vaultFile(docName, dID, ext);
			copy(source, target);
			// dFormat is "application/" plus the lowercased extension, so report.doc gives
			// application/doc. The Content Server instead maps extensions to formats through its
			// configured format tables, so formats here can differ from the server's.
			m_workspace.executeSQL("INSERT INTO Documents (dID, dOriginalName, dFormat, dExtension, dFileSize, dIsPrimary) VALUES (?, ?, ?, ?, ?, 1)",
					dID, name, "application/" + ext, ext, (int) target.length());
		} else if (previous != null) {
			DataResultSet file = m_workspace.createResultSetSQL("SELECT * FROM Documents WHERE dID = ? AND dIsPrimary = 1", previous.getStringValueByName("dID"));
			if (file.first()) {
				String ext = file.getStringValueByName("dExtension");
				copy(vaultFile(docName, Integer.parseInt(previous.getStringValueByName("dID")), ext), vaultFile(docName, dID, ext));
				m_workspace.executeSQL("INSERT INTO Documents (dID, dOriginalName, dFormat, dExtension, dFileSize, dIsPrimary) VALUES (?, ?, ?, ?, ?, 1)",
						dID, file.getStringValueByName("dOriginalName"), file.getStringValueByName("dFormat"), ext, file.getStringValueByName("dFileSize"));
			}
		}
	}

	/**
	 * Vault files lie under a folder named for the lowercased dDocName, as in
	 * vault/abc000123/42.pdf. The Content Server lays out its vault by document type (and account)
	 * instead, so the paths getFile returns and the folder deleteDoc removes follow this stub's
	 * layout only.
	 */
	private static File vaultFile(String docName, int dID, String ext) {
		return new File(DirectoryLocator.getVaultDirectory() + "/" + docName.toLowerCase() + "/" + dID + (ext.length() > 0 ? "." + ext : ""));
	}

	private static void copy(File source, File target) throws ServiceException {
		try {
			target.getParentFile().mkdirs();
			InputStream in = new FileInputStream(source);
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
		} catch (IOException e) {
			throw new ServiceException("Unable to store file " + source.getPath() + ": " + e.getMessage(), e);
		}
	}

	/* Changes only the fields the request holds, after the update filters ran. */
	public void updateDocInfo() throws ServiceException, DataException {
		String dID = m_binder.getLocal("dID");
		DataResultSet rev = dID != null && dID.length() > 0 ? revision(dID) : latestRevision();
		dID = rev.getStringValueByName("dID");
		m_binder.putLocal("dDocName", rev.getStringValueByName("dDocName"));
		executeFilter("validateStandard");
		executeFilter("checkUpdateDocInfo");
		executeFilter("postValidateCheckinData");
		applyValues(dID);
		m_binder.putLocal("dID", dID);
	}

	private void applyValues(String dID) throws ServiceException, DataException {
		for (String field : REVISION_FIELDS) {
			String value = m_binder.getLocal(field);
			if (value != null) {
				Object v = field.endsWith("Date") ? dateValue(field, null, null) : value;
				m_workspace.executeSQL("UPDATE Revisions SET " + field + " = ? WHERE dID = ?", v, dID);
			}
		}
		for (String field : metaFields()) {
			String value = m_binder.getLocal(field);
			if (value != null) {
				m_workspace.executeSQL("UPDATE DocMeta SET " + field + " = ? WHERE dID = ?", metaValue(field, value), dID);
			}
		}
	}

	/* WF_APPROVE_AND_AUDIT: applies the metadata values sent to revision dID and releases it. */
	public void approveAndAudit() throws ServiceException, DataException {
		String dID = revision(m_binder.getLocal("dID")).getStringValueByName("dID");
		applyValues(dID);
		m_workspace.executeSQL("UPDATE Revisions SET dStatus = 'RELEASED', dReleaseState = 'Y', dReleaseDate = ?, dWorkflowState = '' WHERE dID = ?",
				new Date(), dID);
	}

	public void docInfo() throws ServiceException, DataException {
		putDocInfo(revision(m_binder.getLocal("dID")).getStringValueByName("dID"));
	}

	public void docInfoByName() throws ServiceException, DataException {
		putDocInfo(latestRevision().getStringValueByName("dID"));
	}

	public void docInfoLatestRelease() throws ServiceException, DataException {
		String docName = m_binder.getLocal("dDocName");
		DataResultSet rs = m_workspace.createResultSetSQL("SELECT dID FROM Revisions WHERE UPPER(dDocName) = UPPER(?) AND dStatus = 'RELEASED' ORDER BY dID DESC", docName);
		if (!rs.first()) {
			throw new ServiceException("Content item '" + docName + "' has no released revision");
		}
		putDocInfo(rs.getStringValue(0));
	}

	public void deleteDoc() throws ServiceException, DataException {
		String dID = m_binder.getLocal("dID");
		DataResultSet rev = dID != null && dID.length() > 0 ? revision(dID) : latestRevision();
		String classId = rev.getStringValueByName("dRevClassID");
		m_workspace.executeSQL("DELETE FROM DocMeta WHERE dID IN (SELECT dID FROM Revisions WHERE dRevClassID = ?)", classId);
		m_workspace.executeSQL("DELETE FROM Documents WHERE dID IN (SELECT dID FROM Revisions WHERE dRevClassID = ?)", classId);
		m_workspace.executeSQL("DELETE FROM Revisions WHERE dRevClassID = ?", classId);
		File dir = new File(DirectoryLocator.getVaultDirectory() + "/" + rev.getStringValueByName("dDocName").toLowerCase());
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
		dir.delete();
		m_binder.putLocal("dDocName", rev.getStringValueByName("dDocName"));
	}

	/* GET_FILE: the revision's file, given as FilePath in the response. */
	public void getFile() throws ServiceException, DataException {
		String dID = m_binder.getLocal("dID");
		DataResultSet rev = dID != null && dID.length() > 0 ? revision(dID) : latestRevision();
		dID = rev.getStringValueByName("dID");
		DataResultSet file = m_workspace.createResultSetSQL("SELECT dExtension FROM Documents WHERE dID = ? AND dIsPrimary = 1", dID);
		if (!file.first()) {
			throw new ServiceException("Content item '" + rev.getStringValueByName("dDocName") + "' has no file");
		}
		putDocInfo(dID);
		m_binder.putLocal("FilePath", vaultFile(rev.getStringValueByName("dDocName"), Integer.parseInt(dID), file.getStringValue(0)).getPath());
	}

	private void putDocInfo(String dID) throws DataException {
		StringBuilder columns = new StringBuilder("r.*");
		for (String field : metaFields()) {
			columns.append(", m.").append(field);
		}
		DataResultSet rs = m_workspace.createResultSetSQL("SELECT " + columns + ", d.dOriginalName, d.dFormat, d.dExtension FROM Revisions r "
				+ "JOIN DocMeta m ON m.dID = r.dID LEFT JOIN Documents d ON d.dID = r.dID AND d.dIsPrimary = 1 WHERE r.dID = ?", dID);
		m_binder.addResultSet("DOC_INFO", rs);
		rs.first();
		m_binder.putLocal("dID", dID);
		m_binder.putLocal("dDocName", rs.getStringValueByName("dDocName"));
	}

	private DataResultSet revision(String dID) throws ServiceException, DataException {
		if (dID == null || dID.length() == 0) {
			throw new ServiceException("Required parameter dID is missing");
		}
		DataResultSet rs = m_workspace.createResultSetSQL("SELECT * FROM Revisions WHERE dID = ?", dID);
		if (!rs.first()) {
			throw new ServiceException("Revision with dID " + dID + " does not exist");
		}
		return rs;
	}

	private DataResultSet findRevisions(String docName) throws DataException {
		return m_workspace.createResultSetSQL("SELECT * FROM Revisions r JOIN DocMeta m ON m.dID = r.dID WHERE UPPER(r.dDocName) = UPPER(?) "
				+ "ORDER BY r.dID DESC", docName);
	}

	/* The latest revision of dDocName, or of dID's item. */
	private DataResultSet latestRevision() throws ServiceException, DataException {
		String docName = m_binder.getLocal("dDocName");
		if ((docName == null || docName.length() == 0) && m_binder.getLocal("dID") != null) {
			docName = revision(m_binder.getLocal("dID")).getStringValueByName("dDocName");
		}
		DataResultSet rs = findRevisions(docName);
		if (!rs.first()) {
			throw new ServiceException("Content item '" + docName + "' does not exist");
		}
		return rs;
	}

	/**
	 * The next dID is the table's highest dID plus one, so deleting the item that holds the
	 * highest dID frees that number for the next checkin. The Content Server draws dID from a
	 * counter that does not go back, so it never hands out a dID twice.
	 */
	private int nextId() throws DataException {
		DataResultSet rs = m_workspace.createResultSetSQL("SELECT COALESCE(MAX(dID), 0) + 1 FROM Revisions");
		rs.first();
		return Integer.parseInt(rs.getStringValue(0));
	}

	private static DataResultSet metaDefinition() {
		DataResultSet def = new DataResultSet();
		def.copy(SharedObjects.getTable("DocMetaDefinition"));
		return def;
	}

	static List<String> metaFields() {
		List<String> fields = new ArrayList<String>();
		DataResultSet def = metaDefinition();
		for (boolean more = def.first(); more; more = def.next()) {
			fields.add(def.getStringValueByName("dName"));
		}
		return fields;
	}

	/* A request value, else the previous revision's, else the default. */
	private String value(String field, DataResultSet previous, String dflt) {
		String value = m_binder.getLocal(field);
		if (value == null && previous != null) {
			value = previous.getStringValueByName(field);
		}
		return value == null ? dflt : value;
	}

	private Date dateValue(String field, DataResultSet previous, Date dflt) throws ServiceException {
		String value = value(field, previous, null);
		if (value == null || value.trim().length() == 0) {
			return dflt;
		}
		try {
			return SharedObjects.parseDate(value);
		} catch (ParseException e) {
			throw new ServiceException("Unable to parse " + field + " '" + value + "'");
		}
	}

	private static Object metaValue(String field, String value) throws ServiceException {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		DataResultSet def = metaDefinition();
		for (boolean more = def.first(); more; more = def.next()) {
			if (def.getStringValueByName("dName").equalsIgnoreCase(field)) {
				String type = def.getStringValueByName("dType");
				try {
					if (type.equalsIgnoreCase("Date")) {
						return SharedObjects.parseDate(value);
					} else if (type.equalsIgnoreCase("Int")) {
						return Long.valueOf(value.trim());
					}
				} catch (Exception e) {
					throw new ServiceException("Unable to convert " + field + " '" + value + "'");
				}
			}
		}
		return value;
	}
}
