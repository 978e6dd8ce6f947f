package com.torletec.stellent.iris.batch;

import com.torletec.stellent.auditlog.AuditUtils;
import com.torletec.utils.Log;

import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.server.Service;
import intradoc.shared.SharedObjects;

import java.util.Vector;

/**
 * Audit hooks that read and fill the l* audit fields in the service binder, run around batch
 * document check-ins and moves.
 */
public class BatchAuditUtils extends Service {

	/**
	 * For a MOVE-TO audit, writes a matching MOVE-FROM entry against the destination bundle so
	 * each bundle's audit trail shows the move; any other action does nothing.
	 */
	public void createSecondaryAuditEntry() throws ServiceException {
		//1) only use this hook for the 'MOVE-TO' action:
		String action = m_binder.getLocal("lAction");
		if( action != null && action.equals("MOVE-TO")){
			Log.debug("createSecondaryAuditEntry(): move action detected!");
			//2) don't auto-create an audit if no destination bundle is known:
			String destBundleDocName = m_binder.getLocal("lParam5");
			// lParam5 wins when set; newBundleDocName is only a fallback for an empty or absent
			// lParam5.
			if(destBundleDocName == null || destBundleDocName.equals("")){ //default to new bundle docname if set:
				destBundleDocName = m_binder.getLocal("newBundleDocName");
			}
			// With neither value there is no bundle to file the entry under, so no entry is
			// written.
			if(destBundleDocName == null || destBundleDocName.equals("")){
				Log.debug("createSecondaryAuditEntry(): Unable to generate secondary audit entry!");
				return;
			}
			//We have a destination bundle docname now..
			Log.debug("createSecondaryAuditEntry(): destination bundle dDocName=" + destBundleDocName);
			//3) Construct secondary audit entry!
			String app = "IRIS";
			String secondaryAction = "MOVE-FROM";
			String user = m_binder.getLocal("lUser");
			String origBundleDocName = m_binder.getLocal("lRef");
			String docName = m_binder.getLocal("lParam1");
			String docTitle = m_binder.getLocal("lParam2");
			String origBundleRef = m_binder.getLocal("lParam3");
			String destBundleRef = m_binder.getLocal("lParam4");
			String message = "Document '" + docTitle + "' moved from bundle " + origBundleRef;
			// Parameter order is positional: doc name, title, origin ref, destination ref, origin
			// bundle dDocName.
			Vector params = new Vector();
			params.add(docName);
			params.add(docTitle);
			params.add(origBundleRef);
			params.add(destBundleRef);
			params.add(origBundleDocName);
			AuditUtils.addAuditEntry(app, secondaryAction, destBundleDocName, destBundleRef, user, message, params);
		}
	}
	
	
	/**
	 * Add required details to a digital file AUDIT entry after a batched child file is checked in.
	 * 
	 * If we are also generating a new bundle parent item during a check-in, that bundle metadata file's dDocName
	 * will be available in a binder field called newBundleDocName. If this field is not present, we should look up
	 * the parent bundle by its bundle reference.
	 *
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void completeNewDocAuditParams() throws DataException, ServiceException {
		//the doAudit flag is only reported in the log:
		String doAudit = m_binder.getLocal("doAudit");
		// This flag only changes the log message; the parameters below are filled in either way.
		if(doAudit == null || doAudit.equals("")){
			Log.debug("BatchAuditUtils: " + "Skipping completion of new document check-in audit parameters, doAudit flag not present.");
		}else{
			Log.debug("BatchAuditUtils: " + "Completing new document check-in audit parameters...");
		}
			
		String docType = m_binder.getLocal("dDocType");
		String batchChildDocTypes = SharedObjects.getEnvironmentValue("Iris_batchChildDocTypes"); //comma seperated string of valid child types (no spaces).
		// A substring match: a type whose name is contained in another listed type also matches.
		// Throws if Iris_batchChildDocTypes is unset or dDocType is absent.
		if(batchChildDocTypes.indexOf(docType) != -1 && BatchCheckinFilter.batchGenerationEnabled()){
			
			String bundleRef = m_binder.getLocal("xBundleRef");
			// Only null is rejected; an empty reference still becomes the audit title.
			if(bundleRef == null){
				Log.error("Bundle reference xBundleRef not present in binder. Unable to complete second audit.");
				return;
			}
			//the audit title is the bundle reference:
			m_binder.putLocal("lTitle", bundleRef); 
			String newDocName = m_binder.getLocal("dDocName");
			String newDocTitle = m_binder.getLocal("dDocTitle");
			m_binder.putLocal("lParam1", newDocName);
			m_binder.putLocal("lParam2", newDocTitle);
			m_binder.putLocal("lMessage", "Document '" + newDocTitle + "' added to bundle");
			String newBundleDocName = m_binder.getLocal("newBundleDocName");
			// A bundle created in this same check-in takes priority over any lRef already in the
			// binder.
			if(newBundleDocName != null){
				Log.debug("BatchAuditUtils: " + "New bundle was just created, adding details to audit entry...");
				//use new bundle's dDocName:
				m_binder.putLocal("lRef", newBundleDocName);
			}else{
				//if no new bundle name, keep lRef if it is already set
				String ref = m_binder.getLocal("lRef");
				// The database lookup runs only when nothing has set lRef yet; if it finds no
				// bundle, lRef stays unset.
				if(ref == null || ref.equals("")){
					//lookup parent bundle dDocName and use that:
					Log.debug("BatchAuditUtils: " + "Looking up existing bundle dDocName, adding details to audit entry...");
					DataResultSet rs = BatchDocumentServices.getParentBatchItem(bundleRef,BatchDocumentServices.getFWFacade(m_workspace));
					if(rs != null){
						String bundleDocName = ResultSetUtils.getValue(rs, "dDocName");
						m_binder.putLocal("lRef", bundleDocName);
					}
				}
			}
		}else{
			//not a viable child of the bundle, or generateBundle is deactivated. =>
			m_binder.putLocal("lTitle", m_binder.getLocal("dDocTitle"));
			// Outside batch handling the entry references the document itself rather than a
			// bundle.
			m_binder.putLocal("lRef", m_binder.getLocal("dDocName"));
			m_binder.putLocal("lMessage", "Document added");
			Log.debug("Bundle generation is inactive, or the item was not a valid child document. Adding standard audit entry.");
		}
	}
	
	
	/**
	 * Hook used to fill in audit parameters when a generated ACK or Response doc is checked-in.
	 * @throws ServiceException
	 */
	public void completeGenDocAuditParams() throws ServiceException {
		
		// Throws if templateId is absent; only the exact TAYSIDE_DEFAULT_ACK id counts as an
		// acknowledgement, every other template is a Response.
		String genTemplateID = m_binder.getLocal("templateId");
		String genDocName = m_binder.getLocal("newDocumentId");
		String genDocTitle = m_binder.getLocal("dDocTitle");
		
		String genDocType;
		if(genTemplateID.equals("TAYSIDE_DEFAULT_ACK")){
			genDocType = "Acknowledgement";
		}else{
			genDocType = "Response";
		}
		
		m_binder.putLocal("lParam1", genDocName);
		m_binder.putLocal("lParam2", genDocType);
		m_binder.putLocal("lParam3", genDocTitle);
		m_binder.putLocal("lMessage", genDocType + " document generated for bundle");
		
	}
}
