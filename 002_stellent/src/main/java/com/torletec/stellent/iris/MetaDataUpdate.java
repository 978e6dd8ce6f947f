/*
 * Applies metadata changes to a document revision by running content server services over a
 * separate command connection. ecsMetaDataUpdate reads dDocName, dID and the comma-separated
 * wfUpdateFieldValuePairs from the service binder and hands them to updateMetaData. That method
 * first runs DOC_INFO to fetch the revision label, security group and account, then sends those
 * with the requested pairs as UPDATE_DOCINFO. Each callService opens its own connection, and any
 * failure along the way ends as a ServiceException.
 */
package com.torletec.stellent.iris;

import intradoc.apputilities.idccommand.IdcExecuteServer;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.server.Service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.StringTokenizer;

public class MetaDataUpdate extends Service {
	
	public void ecsMetaDataUpdate() throws DataException, ServiceException, IOException {
		try
		{
			System.out.println("ECSMetaDataUpdate:ecsMetaDataUpdate");
			String dDocName = super.m_binder.getLocal("dDocName");
			String dID = super.m_binder.getLocal("dID");
			String fieldValuePairs = super.m_binder.getLocal("wfUpdateFieldValuePairs");

			// With no pairs there is nothing to change, so the service returns without contacting
			// the server.
			if (fieldValuePairs == null)
				return;

			System.out.println("ECSMetaDataUpdate:" + fieldValuePairs);
			updateMetaData(dDocName,dID,fieldValuePairs);
		}
		catch (Exception e)
		{
			System.out.println(e);
			e.printStackTrace();
			throw new ServiceException(e.getMessage(), e);
		}
	}

	public void updateMetaData(String dDocName, String dID, String fieldValuePairs) throws DataException, ServiceException, IOException {
		System.out.println("ECSMetaDataUpdate:updateMetaData");

		try
		{
			DataBinder newBinder = new DataBinder();
			DataBinder infoBinder = new DataBinder();
			infoBinder.putLocal("dDocName", dDocName);
			infoBinder.putLocal("dID", dID);
			
			infoBinder.putLocal("IdcService","DOC_INFO");
			infoBinder.putLocal("IsJava","1");
			
			// DOC_INFO supplies the identifying fields sent along with UPDATE_DOCINFO.
			DataBinder response = callService(infoBinder);
			
			DataResultSet docInfo = (DataResultSet)response.getResultSet("DOC_INFO");
			String dRevLabel = null;
			String dSecurityGroup = null;
			String dDocAccount = null;
			// Only the first row is read, and its dDocName replaces the name passed in.
			docInfo.first();
			dDocName = docInfo.getStringValue(getIndex(docInfo, "dDocName")); 
			dRevLabel = docInfo.getStringValue(getIndex(docInfo, "dRevLabel")); 
			dSecurityGroup = docInfo.getStringValue(getIndex(docInfo, "dSecurityGroup")); 
			dDocAccount = docInfo.getStringValue(getIndex(docInfo, "dDocAccount")); 
			
			newBinder.putLocal("dDocName", dDocName);
			newBinder.putLocal("dID", dID);
			newBinder.putLocal("dSecurityGroup", dSecurityGroup);
			newBinder.putLocal("dDocAccount", dDocAccount);
			newBinder.putLocal("dRevLabel", dRevLabel);

			// Tokens alternate field then value: "xStatus,Approved,xOwner,jsmith" sets
			// xStatus=Approved and xOwner=jsmith. Empty tokens are skipped, so values cannot hold
			// commas or be empty, and an odd token count makes nextToken throw, which the catch
			// below wraps.
			StringTokenizer st = new StringTokenizer(fieldValuePairs, ",");
			while(st.hasMoreTokens()) 
			{
				String field = st.nextToken();
				String value = st.nextToken();
				System.out.println("Updating " + field + " with value " + value);
				newBinder.putLocal(field,value);
			}
	
			newBinder.putLocal("IdcService","UPDATE_DOCINFO");
			callService(newBinder);
		}
		catch (Exception e)
		{
			System.out.println(e);
			e.printStackTrace();
			throw new ServiceException("ECSMetaDataUpdate: unable to update dID " + dID + ": " + e.getMessage(), e);
		}
	}

	private DataBinder callService(DataBinder serviceBinder) throws ServiceException, IOException
	{
		IdcExecuteServer server = new IdcExecuteServer();
		DataBinder response = new DataBinder();
		// Every command runs as sysadmin, not as the requesting user.
		server.init("sysadmin",null);
		server.connectToServer();
		// The raw reply text is parsed back into a binder so its status and result sets can be
		// read.
		response.receive(new BufferedReader(new StringReader(server.executeCommand(serviceBinder))));
		
		String sMessage = response.getLocal("StatusMessage");
		// Any status other than !syOK, compared without case, aborts with the server's message.
		if(!sMessage.equalsIgnoreCase("!syOK"))
			throw new ServiceException("Exception:ChangeMetadata["+sMessage+"]");

		return response;
	}

	/**
	 * Finds a column by name ignoring case; returns -1 when absent.
	 */
	private int getIndex(DataResultSet oData, String sField) 
	{
	    int numOfFields = oData.getNumFields();
	    int x = 0;
	    
	    for (x=0;x<numOfFields;x++)
	    {
	    	if (sField.compareToIgnoreCase(oData.getFieldName(x)) == 0)
	    		return x;
	    }
	    
	    return -1;
	}
	
}
