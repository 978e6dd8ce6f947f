/*
 * Collects the approval data of the current request and has WF_APPROVE_AND_AUDIT run on a
 * background thread through AsyncServiceCall, so the request returns without waiting for the
 * approval. The document id and approval message go straight into a fresh binder. Document
 * metadata such as author, security group, type, title and the status and action fields are
 * gathered in a map first and then copied into that binder. Every Exception in the body is caught
 * and logged, so callers get no signal when the hand-off fails.
 */
package com.torletec.stellent.iris;

import com.torletec.utils.Log;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.server.Service;
import intradoc.shared.SharedObjects;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 *This service calls iris workflow asynchronously. It simply puts the whole databinder aside and continues;
 *a thread is started to execute the approve...
 */

public class AsyncApproval extends Service {

	public void callAsyncService() throws DataException, ServiceException, IOException
	{

		try {
			DataBinder oBinder = new DataBinder();

			String dDocName = m_binder.getLocal("dDocName");
			String dID = m_binder.getLocal("dID");
			String wfApproveMessage = m_binder.getLocal("wfApproveMessage");
			// The logged-in user's name is used twice: as dDocAuthor and as the identity the
			// background service call runs under.
			String userName = m_userData.m_name;
			String comment = m_binder.getLocal("xComments");
			String account = m_binder.getLocal("dDocAccount");


			System.out.println("AsyncApproval: call service for document: " + dDocName);
			Log.debug("AsyncApproval: call service for document: " + dDocName);
			oBinder.putLocal("dID", dID);
			oBinder.putLocal("wfApproveMessage", wfApproveMessage);

			HashMap values = new HashMap();
			values.put("createPrimaryMetaFile", "true");
			values.put("dDocAuthor", userName);
			if(account!=null){
				values.put("dDocAccount", account);
			}
			values.put("dSecurityGroup", m_binder.getLocal("dSecurityGroup"));
			values.put("dDocType", m_binder.getLocal("dDocType"));
			values.put("dDocTitle", m_binder.getLocal("dDocTitle"));
			values.put("xParentId", m_binder.getLocal("xParentId"));

			if(comment != null){
				values.put("xComments", m_binder.getLocal("xComments"));
			}
			// The environment value Iris_auditNote_statusField names the field carrying the
			// status, and its value is read from the request under that name; when the setting is
			// absent, xStatus is used.
			String auditStatusField = SharedObjects.getEnvironmentValue("Iris_auditNote_statusField");
			if(auditStatusField != null){
				values.put(auditStatusField, m_binder.getLocal(auditStatusField) );
			}else{
				values.put("xStatus", m_binder.getLocal("xStatus") );
			}
			String auditActionField = SharedObjects.getEnvironmentValue("Iris_auditNote_actionField");
			if(auditActionField != null){
				values.put(auditActionField, m_binder.getLocal(auditActionField) );
			}else{
				values.put("xAction", m_binder.getLocal("xAction") );
			}

			// Each map entry becomes a local value of oBinder; the keys are distinct, so the
			// iteration order does not change the result.
			Set set = values.keySet();
			Iterator i = set.iterator();
			while(i.hasNext())
			{
				String key = (String)i.next();
				String value = (String)values.get(key);
				oBinder.putLocal(key , value);

			}

			// This returns as soon as the thread is started, so the "Finished" message only means
			// the call was handed off, not that the approval succeeded.
			AsyncServiceCall.callAsyncService("WF_APPROVE_AND_AUDIT", oBinder,userName );
			System.out.println("AsyncApproval: Finished Calling async service");
			Log.debug("AsyncApproval: Finished Calling async service");
		} catch (Exception e) {
			Log.error("Error in AsyncApproval!", e);
			System.out.println(e);
			e.printStackTrace();
        }
	}
}
