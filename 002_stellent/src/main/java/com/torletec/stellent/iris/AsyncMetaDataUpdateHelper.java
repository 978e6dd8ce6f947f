/*
 * A thread that sends ECS_METADATAUPDATE to the content server for one document as a stored user.
 * init must set the document name, id, field/value pairs and user before start, because run reads
 * only these fields. Unlike the approval helper, run calls callService() at once, with no delay.
 * The reply is parsed from the server's text response, and StatusCode "0" alone counts as success.
 */
package com.torletec.stellent.iris;

import intradoc.apputilities.idccommand.IdcExecuteServer;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 *This is the class which actually makes the async call
 */
	public class AsyncMetaDataUpdateHelper  extends Thread {

		protected DataBinder thisBinder = null;

		String dDocName= null;

		String dID = null;

		String wfUpdateFieldValuePairs= null;

		String userName = null;


		public void init(String dDocName, String dID, String wfUpdateFieldValuePairs, String userName){
			this.dDocName = dDocName;
			this.dID = dID;
			this.wfUpdateFieldValuePairs = wfUpdateFieldValuePairs;
			this.userName = userName;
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

		/** calls the metadata update service with the stored document data.
		 * @return false if something went wrong.
		 */
		private boolean callService()
		{
			DataBinder oBinder = new DataBinder();
			DataBinder binder;
			binder = new DataBinder();

			System.out.println("AsyncMetaDataUpdateHelper: call service for document: " + dDocName);
			// the document to update
			oBinder.putLocal("dDocName", dDocName);
			oBinder.putLocal("dID", dID);
			// wfUpdateFieldValuePairs is put even when init received null for it, unlike
			// AsyncMetaDataUpdate, which omits the key in that case.
			oBinder.putLocal("wfUpdateFieldValuePairs", wfUpdateFieldValuePairs);


					oBinder.putLocal("IdcService", "ECS_METADATAUPDATE");

					// Connection or execution failures return false after printing the stack
					// trace; no status is examined.
					try {
							binder = callService(oBinder);
		        } catch (ServiceException e) {
					e.printStackTrace();
					return false;
		        } catch (IOException e) {
					e.printStackTrace();
					return false;
		        }

		        // A non-"0" status such as "-1" prints the server's StatusMessage, and the method
		        // then returns false.
		        String statusCode = binder.getLocal("StatusCode");
		        if (!statusCode.equals("0"))
		        {
					// Something went wrong
					System.out.println( binder.getLocal("StatusMessage") );
		        }

		        // return also indicates the success or failure of the operation
		        return statusCode.equals("0");



		    }

		 /**
		  * A fresh IdcExecuteServer is initialised for userName and connected on every call. The
		  * text returned by executeCommand is fed to receive to build the result binder.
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
