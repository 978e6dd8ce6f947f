/*
 * A thread that sends an approval request to the content server as a given user. init has to be
 * called before start, because run reads only the fields that init sets, and values must hold
 * String keys and values. run waits three seconds and then calls callService(). That method builds
 * the request binder, and callService(DataBinder) opens the connection and parses the reply.
 * Success is judged from StatusCode and is only printed.
 */
package com.torletec.stellent.iris;

import intradoc.apputilities.idccommand.IdcExecuteServer;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 *This is the class which actually makes the async call
 */

public class AsyncApprovalHelper  extends Thread {
	protected DataBinder thisBinder = null;
	String dDocName= null;
	String dID = null;
	String wfApproveMessage= null;
	HashMap values = null;
	String userName = null;

	public void init(String dDocName, String dID, String wfApproveMessage, HashMap values, String userName){
		this.dDocName = dDocName;
		this.dID = dID;
		this.wfApproveMessage = wfApproveMessage;
		this.values = values;
		this.userName = userName;
		System.out.println("dDocName: "+dDocName + " dID: "+dID+" wfApproveMessage: "+wfApproveMessage+" user: "+userName);
	}
	
	
	public void run() {
         try			
         {
        	 // The thread pauses three seconds before sending; any exception, including an
        	 // interruption of this sleep, is printed and ends the thread.
        	 Thread.sleep(3000);
        	 callService();
        }			
         catch (Exception e) {
    		System.out.println(e);
    		e.printStackTrace();
        }
    }

	/** calls the approval service with the stored document data.
	 * @return false if something went wrong.
	 */
	private boolean callService()
	{
		DataBinder oBinder = new DataBinder();
		DataBinder binder;
		binder = new DataBinder();

		System.out.println("AsyncApprovalHelper: call service for document: " + dID);
		// the document to approve
		oBinder.putLocal("dID", dID);

		oBinder.putLocal("wfApproveMessage", wfApproveMessage);

				// The map entries are written after dID and wfApproveMessage, so a map key with
				// one of those names overrides the value set above.
				oBinder.putLocal("IdcService", "WF_APPROVE_AND_AUDIT_XXX");

				Set set = values.keySet();
				Iterator i = set.iterator();
				while(i.hasNext())
				{
					String key = (String)i.next();
					String value = (String)values.get(key);
					System.out.println(key +" : "+value);
					oBinder.putLocal(key , value);

				}


					// A ServiceException or IOException returns false at once, before any status
					// is read.
					try {
						binder = callService(oBinder);
	        } catch (ServiceException e) {
				e.printStackTrace();
				return false;
	        } catch (IOException e) {
				e.printStackTrace();
				return false;
	        }

	        // Only a StatusCode of exactly "0" counts as success; any other code, for example
	        // "-1", prints the StatusMessage and makes the method return false.
	        String statusCode = binder.getLocal("StatusCode");
	        if (!statusCode.equals("0"))
	        {
				// Something went wrong
				System.out.println( binder.getLocal("StatusMessage") );
	        }
			System.out.println("StatusMessage: " + binder.getLocal("StatusMessage") );
	        // return also indicates the success or failure of the operation
	        return statusCode.equals("0");
	    }

	 /**
	  * Each call opens its own connection as userName; executeCommand returns the serialized
	  * response, which receive parses into a new binder that replaces the empty one created in
	  * callService().
	  */
	 private DataBinder callService(DataBinder binder) throws ServiceException, IOException
		{
		IdcExecuteServer es = new IdcExecuteServer();
		DataBinder oBinder = new DataBinder();

		es.init(userName, null);
		es.connectToServer();
		oBinder.receive(new BufferedReader(new
			StringReader(es.executeCommand(binder))));
		return oBinder;
	}
}
