/*
 * Runs one content server service on its own thread. The static callAsyncService creates the
 * thread, stores the service name, binder and user through init, and starts it. The thread's
 * callService() then stamps the binder with isJava, IdcService and dUser. It sends the binder over
 * a new IdcExecuteServer connection opened as that user, parses the reply and logs success or
 * failure by StatusCode. The caller's binder is written on the background thread, so it is shared
 * with that thread after the hand-off. No result reaches the caller.
 */
package com.torletec.stellent.iris;

import com.torletec.utils.Log;

import intradoc.apputilities.idccommand.IdcExecuteServer;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 *This is the class which actually makes the async call
 */

public class AsyncServiceCall  extends Thread {
	protected DataBinder thisBinder = null;

	/**
	 * this service is run as a separate thread 
	 * the thread should be executed by callAsyncService method
	 */
	public void init(String serviceName, DataBinder binder, String userName){
		this.serviceName = serviceName;
		this.binder = binder;
		this.userName = userName;
	}

	String serviceName = null;
	DataBinder binder = null;
	String userName = null;
	
	
	/**
	 * Returns immediately after start; the service runs concurrently with the calling request.
	 */
	public static void callAsyncService(String serviceName, DataBinder binder, String userName){
		AsyncServiceCall serviceCall = new AsyncServiceCall();
		serviceCall.init(serviceName, binder, userName);
		serviceCall.start();
	}
	public void run() {
        try
        {
       	   callService();
       }
        catch (Exception e) {
   		System.out.println(e);
   		e.printStackTrace();
       }
   }

	private boolean callService()
	{
		DataBinder oBinder = new DataBinder();
		Log.debug("AsyncServiceCall: calling "+serviceName+" service as user '" +userName+"'...");     
		System.out.println("AsyncServiceCall: calling "+serviceName+" service as user '" +userName+"'...");     
		// These locals overwrite any same-named values the caller put, so the service name and
		// acting user always come from the arguments.
		binder.putLocal("isJava", "1");
		binder.putLocal("IdcService", serviceName);
		binder.putLocal("dUser", userName);
				// ServiceException and IOException are logged at error level and yield false; any
				// other exception propagates to run, which only prints it.
				try {
					oBinder = 	callService(binder, userName);
	        } catch (ServiceException e) {
	           	Log.error("ServiceException in callService() ",e);
	        	e.printStackTrace();
				return false;
	        } catch (IOException e) {
	        	Log.error("IOException in callService() ",e);
				e.printStackTrace();
				return false;
	        }

	        // StatusCode "0" logs completion; any other value logs the failure and the server's
	        // StatusMessage, and the method returns false.
	        String statusCode = oBinder.getLocal("StatusCode");
	        if (!statusCode.equals("0"))
	        {
				// Something went wrong
	        	Log.debug("AsyncServiceCall: "+serviceName+" failed!");
	        	Log.debug("StatusMessage: " + oBinder.getLocal("StatusMessage") );
	        	System.out.println("AsyncServiceCall: "+serviceName+" failed!");
	        	System.out.println("StatusMessage: " + oBinder.getLocal("StatusMessage") );
	        } else {
	        	Log.debug("AsyncServiceCall: "+serviceName+" service call completed.");
	        	System.out.println("AsyncServiceCall: "+serviceName+" service call completed.");
	        }

	        // return also indicates the success or failure of the operation
	        return statusCode.equals("0");
	 }

	 /**
	  * The connection is opened as the given user; executeCommand returns the response as text,
	  * which receive parses into the binder that is returned.
	  */
	 private DataBinder callService(DataBinder binder, String userName) throws ServiceException, IOException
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
