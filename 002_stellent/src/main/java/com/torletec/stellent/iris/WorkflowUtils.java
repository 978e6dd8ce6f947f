/*
 * Service handlers for workflow documents, run against the request binder m_binder.
 * readCompanionFileToBinder takes dDocName and dSecurityGroup from the binder, builds a companion
 * .hda path under the workflow directory's states folder, and passes it to ResourceUtils only
 * after checkInsideDirectory accepts it. checkOutCheckIn checks a document out through LWDocument
 * and checks it in again with the local file that DocUrl names.
 */
package com.torletec.stellent.iris;

import com.torletec.utils.stellent.LWDocument;

import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.resource.ResourceUtils;
import intradoc.server.DirectoryLocator;
import intradoc.server.Service;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class WorkflowUtils extends Service
{
	/**
	 * Reads the workflow companion file of the document named by dDocName
	 * in the security group dSecurityGroup into the binder.
	 * 
	 * @throws ServiceException 				 
	 * @throws DataException 
	 * @throws IOException 
	 * 
	 */
	public void readCompanionFileToBinder() throws ServiceException, IOException, DataException
	{
		String docName = m_binder.get("dDocName");
		String securityGroup = m_binder.get("dSecurityGroup");
		
		// When either value is missing, the method only prints a message and returns normally,
		// with no exception and no change to the binder.
		if(docName != null && securityGroup != null)
			readWorkflowCompanionFile(docName, securityGroup);
		else
		{
			System.out.println("readCompanionFileToBinder(): ERROR: missing arguments (dDocName/dSecurityGroup)");
		}
		
	}
	private void readWorkflowCompanionFile(String docName, String securityGroup) throws ServiceException 
	{
		String relativeDirectory = DirectoryLocator.getWorkflowDirectory() + "/states/";
		boolean endWithSlash = false;
		boolean ignoreParsingErrors = false;
		
		// Both names are lower-cased, so security group "Public" and document "Doc1" give
		// "<workflow dir>/states/public/doc1.hda".
		String groupDirectory = relativeDirectory + securityGroup.toLowerCase() + "/";
		String fileName = docName.toLowerCase() + ".hda";
		// The check runs before any file access, so a name that resolves outside the states folder
		// stops the request with a ServiceException.
		checkInsideDirectory(relativeDirectory, groupDirectory + fileName);
		
		ResourceUtils.serializeDataBinder(groupDirectory, 
											fileName, 
											m_binder, endWithSlash, 
											ignoreParsingErrors);
	}
	
	private void checkInsideDirectory(String baseDirectory, String filePath) throws ServiceException
	{
		try
		{
			String basePath = new File(baseDirectory).getCanonicalPath();
			String targetPath = new File(filePath).getCanonicalPath();
			// Canonical paths resolve ".." and links first. Appending the separator means a
			// sibling folder such as "states2" does not pass as a prefix of "states".
			if (!targetPath.startsWith(basePath + File.separator))
			{
				throw new ServiceException("Invalid companion file path for dDocName/dSecurityGroup");
			}
		}
		catch (IOException e)
		{
			throw new ServiceException("Unable to resolve companion file path: " + e.getMessage());
		}
	}
	
	/**
	 * Checks out the document named by dDocName and checks it in again
	 * with the content found at DocUrl.
	 * 
	 * @throws Exception 
	 */
	public void checkOutCheckIn() throws Exception
	{
		LWDocument lwd = new LWDocument(m_binder.getLocal("dDocName"));	
		lwd.checkout();
		// Only local binder data is read here. DocUrl must parse as a URL and a URI, and a failure
		// to parse surfaces after the checkout has already run.
		URL url = new URL(m_binder.getLocal("DocUrl"));
		// The scheme-specific part of "file:/tmp/a.pdf" is "/tmp/a.pdf", and that path becomes the
		// file that is checked in.
		File file = new File(url.toURI().getSchemeSpecificPart());
		lwd.checkin(file);
	}
	
}
