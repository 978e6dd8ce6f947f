/*
 * Copies dDocName, dID and, when present, wfUpdateFieldValuePairs from the current request into a
 * new binder. It then has AsyncServiceCall run ECS_METADATAUPDATE on a background thread as the
 * logged-in user. The method returns once the thread is started and never sees the update's
 * result.
 */
package com.torletec.stellent.iris;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.server.Service;

import java.io.IOException;

/**
 *This service starts the ECS_METADATAUPDATE service asynchronously for the current document.
 */
	public class AsyncMetaDataUpdate extends Service {

	public void callAsyncService() throws DataException, ServiceException, IOException
	{
			DataBinder oBinder = new DataBinder();
			String dDocName = m_binder.getLocal("dDocName");
			String dID = m_binder.getLocal("dID");
			String wfUpdateFieldValuePairs = m_binder.getLocal("wfUpdateFieldValuePairs");

			System.out.println("AsyncMetaDataUpdate: call service for document: " + dDocName);

			String userName = m_userData.m_name;
			oBinder.putLocal("dDocName", dDocName);
			oBinder.putLocal("dID", dID);
			if(wfUpdateFieldValuePairs !=null){
				oBinder.putLocal("wfUpdateFieldValuePairs",wfUpdateFieldValuePairs );
			}



			AsyncServiceCall.callAsyncService("ECS_METADATAUPDATE", oBinder, userName);
	}
}
