package com.torletec.stellent.iris.definition;

import com.torletec.utils.Cache;
import com.torletec.utils.ECSException;
import com.torletec.utils.Log;
import com.torletec.utils.StringUtils;
import com.torletec.utils.stellent.LWDocument;
import com.torletec.utils.stellent.ServiceUtils;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.server.DocService;
import intradoc.shared.SharedObjects;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
*
* The idea is to convert XML files into Java objects objects.  Thus
* the profiles we create are actually Java documents.  We convert to
* and from the XML files to manage said objects.
*
* The Java objects are mapped to XML using a mapping (XML-object)
* file.  All is managed via Castor's Marshaller and Unmarshaller classes.
*/
public class XMLProfileReader extends DocService
{

	public static String PROFILE_CHECKIN_SERVICE = "IRIS_CHECKIN_NEW_PROFILE";
	
	
	/**
	 * Shared by every caller for both unmarshalling and marshalling profiles.
	 */
	private static Mapping mapping;

	public static Mapping getMapping()
	{
		return mapping;
	}

	public static void setMapping(Mapping map)
	{
		mapping = map;
	}

	public void testLWObject()
		throws ServiceException, Exception
	{
		// first create an LWDocument on the test dDoc
		String docName = m_binder.getLocal("docName");
		// Only a missing docName is rejected here. The content is returned as a string in the
		// platform default charset.
		if (docName == null) throw new ServiceException("Please supply a docName to your service call!");

		LWDocument doc = new LWDocument(docName);

		// now load some meta values into our parent binder
		m_binder.putLocal("docTitle", doc.getTitle());
		m_binder.putLocal("docAuthor", doc.getAttribute("dDocAuthor"));

		// now load the doc contents
		ByteArrayOutputStream baos = doc.getContent();
		m_binder.putLocal("docContent", baos.toString());

	}

	public static IrisProfile loadProfile(String docName, DataBinder binder, Workspace workspace)
	{
		System.out.println("loadProfile()");

		// Any non-blank value of Iris_UseProfileCaching turns on the cache path. A blank or
		// missing value loads straight from XML every time.
		String useProfileCache = SharedObjects.getEnvironmentValue("Iris_UseProfileCaching");
		if (!StringUtils.stringIsBlank(useProfileCache))
		{
			System.out.println("Attempting to load profile '"+docName+"' from cache...");

			// get cached profile
			if (!ProfileCache.isInitialized())
			{
				System.out.println("Cache was null! Initializing now.");

				// not initialized yet
				ProfileCache.refreshCache(workspace);
			}

			// doesn't have this profile cached
			if (!ProfileCache.hasCachedProfile(docName))
			{
				System.out.println("Profile not found! Forcing cache refresh.");

				// refresh cache
				ProfileCache.refreshCache(workspace);
			}

			IrisProfile profile = null;
			try
			{
				profile = ProfileCache.getCachedProfile(docName);
			}
			catch (ProfileNotFoundException e)
			{
				// no determination of the profile could be made...
				Log.error("Iris Profile '"+docName+"' not found!", e);
				System.out.println("Iris Profile '"+docName+"' not found! " + e);
				// When the cache cannot supply the profile, the binder is flagged with
				// profileNotFound=1 and null is returned. Callers that dereference the result need
				// this case in mind.
				binder.putLocal("profileNotFound","1");
			}
			System.out.println("Profile cache returned. Is profile null? " + (profile == null));
			return profile;
		}
		else
		{
			System.out.println("Attempting to load profile '"+docName+"' from XML...");
			return loadProfileFromXML(docName);
		}
	}

	public static IrisProfile loadProfileFromXML(String docName)
	{
		// A null or empty docName returns null without touching the cache or the unmarshaller.
		if (docName == null || docName.equals("") )
		{
			Log.warn("loadProfile: docName is null");
			return null;
		}
		else
		{
			try
			{
				Unmarshaller unmarshaller = new Unmarshaller(IrisProfile.class);
				// The static mapping must have been set through setMapping before this runs. The
				// same mapping drives both reading here and writing in createXmlFile.
				unmarshaller.setMapping(getMapping());

				ByteArrayOutputStream byteOutputArray = Cache.getDynamicValue(docName);
				// The cached content is copied into a fresh input stream, so unmarshalling reads
				// its own buffer. Any exception is logged, and null is returned.
				ByteArrayInputStream byteInputArray = new ByteArrayInputStream (byteOutputArray.toByteArray());

				IrisProfile irisProfile = (IrisProfile)unmarshaller.unmarshal(new InputStreamReader(byteInputArray));
				return irisProfile;
			}
			catch (Exception e)
			{
				System.out.println(e);
				Log.error(e.toString(),e);
			}
		}
		return null;
	}

	public static void saveObject(Object object, String docName, boolean synchronous)
		throws Exception
	{
		Log.debug("Calling saveObject for ref " + docName + " [" + synchronous + "]");

		try
		{
			// The profile is written to a temporary XML file first. That file then becomes the
			// primary file of a checkin over the existing content item.
			File file = createXmlFile(object, docName);
			LWDocument irisProfile = new LWDocument();
			irisProfile.useDatabase();
			irisProfile.setDocName(docName);
			irisProfile.checkout();
			// application/noindex is set as the primary file format before checkin, along with the
			// two fixed metadata values.
			irisProfile.setAttribute("primaryFile:format", "application/noindex");
			irisProfile.setAttribute("xDNTotalCashPerBooking","1");
			irisProfile.setAttribute("xDNVolumeIncentive","1");

			// The synchronous flag is passed through to the checkin. A failure from writing the
			// file to the checkin is logged and thrown on to the caller.
			irisProfile.checkin(file, synchronous);
			Log.debug("Object with ref " + docName + " successfully saved (checkout/in)");
		}
		catch (Exception e)
		{
			System.out.println(e);
			Log.error(e.toString(),e);
			// The caller has changed the cached profile already: the cache is emptied, so the next
			// read loads the profiles again as they are stored.
			if (ProfileCache.isInitialized()) ProfileCache.initCache();
			throw e;
		}
	}
	
	public static File createXmlFile(Object object, String docName)
		throws Exception
	{
		// Names containing '/' or '\' are rejected so the XML file is created directly in the
		// temporary directory. For example, "abc" becomes <tempdir>abc.xml.
		if (docName != null && (docName.indexOf('/') >= 0 || docName.indexOf('\\') >= 0))
		{
			throw new IllegalArgumentException("Invalid document name: " + docName);
		}
		File file = new File(DataBinder.getTemporaryDirectory()+docName+".xml");
		FileWriter fileWriter = null;
		try
		{
			fileWriter = new FileWriter(file);
			Marshaller marshaller = new Marshaller(fileWriter);
			marshaller.setNSPrefixAtRoot(false);
			marshaller.setSuppressXSIType(true);
			marshaller.setMapping(mapping);
			marshaller.marshal(object);
			// Marshal errors are logged and thrown on after the writer is closed, so no partial
			// file is returned.
			fileWriter.close();
		}
		catch (Exception e)
		{
			System.out.println(e);
			Log.error(e.toString(),e);
			if (fileWriter != null) fileWriter.close();
			throw e;
		}
		return file;
	}
	
	/**
	 *
	 * Creates a new profile (dDocName is supplied by user)
	 *
	 */
	public void createNewProfile()
		throws Exception
	{
		IrisProfile irisProfile = new IrisProfile();

		// set the name from the user's input
		String profileName = m_binder.getLocal("profileName");
		irisProfile.setName(profileName);

		Log.debug("Creating new XML profile: '"+profileName+"'...");
		// store later for notification message
		m_binder.putLocal("newProfileName",profileName);


		// The XML file is written before the duplicate check, so it is created even when the name
		// already exists.
		File file = createXmlFile(irisProfile, profileName);

		// now create the dDocument
		try
		{
			// A successful lookup means the content item exists. Reaching the ECSException handler
			// is taken to mean the name is free.
			new LWDocument(profileName,true);

			// found doc.. don't do anything
			m_binder.putLocal("newProfileStatus","duplicate");
			Log.error("Duplicate dDocName found: '"+profileName+"'. XML profile will not be generated.");
		}
		catch (ECSException e)
		{
			// didn't find duplicate so proceed

			try
			{
				m_binder.putLocal("dDocName",profileName);
				m_binder.putLocal("dDocTitle","Iris Profile - " + profileName);

				createDocument(file, m_binder);
				m_binder.putLocal("newProfileStatus","success");
			}
			catch (Exception e2)
			{
				System.out.println(e2);
				Log.error(e2.toString(),e2);
				throw e2;
			}
		}
		catch (Exception e)
		{
			System.out.println(e);
			Log.error(e.toString(),e);
		}
	}

	public static void createDocument(File file, DataBinder binder)
		throws Exception
	{
		Log.debug("createDocument");

		// UCM db
		binder.addTempFile(file.getPath());
		binder.putLocal("primaryFile",file.getPath());
		binder.putLocal("primaryFile:Path",file.getPath());
		binder.putLocal("doFileCopy", "1");
		// Checkin runs through PROFILE_CHECKIN_SERVICE as the requesting user, with the author set
		// to that user and the security group set to Public.
		binder.putLocal("IdcService", PROFILE_CHECKIN_SERVICE);
		binder.putLocal("IsJava","1");
		binder.putLocal("dDocAuthor",binder.getLocal("dUser"));
		binder.putLocal("dSecurityGroup","Public");  // default
		binder.putLocal("dDocType","IrisProfile");

		ServiceUtils.callService(binder, binder.getLocal("dUser"));
	}

	public void deleteProfile()
		throws Exception
	{
		String dID = m_binder.getLocal("dID");
		String docName = m_binder.getLocal("docName");

		Log.debug("deleting profile: "+docName);

		// dID selects the revision that DELETE_DOC removes. docName is used only for logging and
		// for the delProfile notification value.
		m_binder.putLocal("IdcService","DELETE_DOC");
		m_binder.putLocal("dID",dID);
		m_binder.putLocal("IsJava","1");

		ServiceUtils.callService(m_binder, m_binder.getLocal("dUser"));

		// refresh cache (outside cache cycle)
		if (ProfileCache.isInitialized())
		{
			ProfileCache.refreshCache(m_workspace);
		}

		m_binder.putLocal("delProfile",docName);		// used for notification

	}

	/**
	 *
	 *	Puts a result set into the binder containing all the existing
	 *	conditions of a given profile (empty when there are no conditions).
	 *
	 */
	public void loadConditionsIntoBinder()
		throws Exception
	{ 
		IrisProfile irisProfile = loadProfile(m_binder.getLocal("pName"), m_binder, m_workspace);

		// loop through each condition
		ArrayList conditions = (ArrayList)irisProfile.getCondition();

		String[] columns = {"name","field","operator","value"};
		DataResultSet rsConditions = new DataResultSet(columns);
		Iterator i = conditions.iterator();
		while (i.hasNext())
		{
			Condition cond = (Condition)i.next();

			Vector v = new Vector();
			v.add(cond.getName());
			v.add(cond.getField());
			v.add(cond.getOperator());
			v.add(cond.getValue());

			rsConditions.addRow(v);
		}

		m_binder.addResultSet("rsConditions",rsConditions);
	}

	/**
	 *
	 * loads an IrisDefinition object (along with all its sub-nodes) into the
	 * binder as multiple resultSet objects.
	 *
	 */
	public void loadDefinitionIntoBinder()
		throws Exception
	{


		String profileName = m_binder.getLocal("pName");
		String conditionName = m_binder.getLocal("cName");

		if (conditionName == null) conditionName = "";

		IrisProfile irisProfile = loadProfile(profileName, m_binder, m_workspace);
		IrisDefinition irisDef = irisProfile.getDefinitionForCondition(conditionName);

		if (irisDef == null)
		{
			// no def exists for this condition
			// create placeholder
			Log.debug("Could not find existing definition for condition: "+conditionName);
			irisDef = new IrisDefinition();
			irisDef.setCondition(conditionName);
			irisProfile.addDefinition(irisDef);
		}
		else
		{
			Log.debug("Found existing definition for condition: "+conditionName);
		}

		ArrayList workflows = (ArrayList)irisDef.getWorkflow();
		ArrayList contentTypes = (ArrayList)irisDef.getContentType();

		// start by loading the "grid" data for the workflow nodes

		String[] columns = {"wfName","hideReject","approveText","rejectText","validationClass","visible","required","label","customDisplayFields","stepNames"};

		DataResultSet rsWorkflowConfig = new DataResultSet(columns);

		Iterator i = workflows.iterator();

		while (i.hasNext())
		{
			Workflow wf = (Workflow)i.next();

			Vector wfInfo = new Vector();

			wfInfo.add(wf.getName());

			if (wf.getProperties() != null)
			{
				wfInfo.add(Boolean.toString(wf.getProperties().getHideReject()));
				wfInfo.add(wf.getProperties().getApproveText());
				wfInfo.add(wf.getProperties().getRejectText());
				wfInfo.add(wf.getProperties().getValidationClass());
			}
			else
			{
				// Four blanks stand in for hideReject, approveText, rejectText and
				// validationClass. This keeps every row aligned with the ten columns of
				// rsWorkflowConfig.
				for (int k=0; k<4; k++ )
				{
					// blank for 4 slots
					wfInfo.add(new String());
				}
			}

			if (wf.getFieldSpec() != null)
			{
				wfInfo.add(wf.getFieldSpec().getVisible());
				wfInfo.add(wf.getFieldSpec().getRequired());
				wfInfo.add(wf.getFieldSpec().getLabel());

				List custFields = wf.getFieldSpec().getCustomDisplayField();
				String custFieldsStr = getCustomDisplayFieldString(custFields);

				wfInfo.add(custFieldsStr);
			}
			else
			{
				// Four blanks cover visible, required, label and customDisplayFields, so the
				// stepNames value still lands in the last column.
				for (int k=0; k<4; k++ )
				{
					// blank for 4 slots
					wfInfo.add(new String());
				}
			}

			// the steps as a comma-sep string
			Iterator j = wf.getStep().iterator();
			String str = "";
			while (j.hasNext())
			{
				Step step = (Step)j.next();
				// The comma is added only before the second and later names, so steps s1, s2, s3
				// give "s1,s2,s3". No steps give "".
				if (!str.equals(""))
				{
					str += "," + step.getName();
				}
				else
				{
					str += step.getName();
				}
			}

			wfInfo.add(str);

			// add this item into the result set
			rsWorkflowConfig.addRow(wfInfo);

		}

		m_binder.addResultSet("rsWorkflowConfig",rsWorkflowConfig);

		// next the steps!

		String[] stepColumns = {"stepName","wfName","hideReject","approveText","rejectText","validationClass","visible","required","label","customDisplayFields"};

		DataResultSet rsStepConfig = new DataResultSet(stepColumns);

		i = workflows.iterator();

		while (i.hasNext())
		{
			Workflow wf = (Workflow)i.next();
			String wfName = wf.getName();

			Iterator j = wf.getStep().iterator();

			while (j.hasNext())
			{
				Step step = (Step)j.next();

				Vector stepInfo = new Vector();
				stepInfo.add(step.getName());
				stepInfo.add(wfName);

				if (step.getProperties() != null)
				{
					stepInfo.add(Boolean.toString(step.getProperties().getHideReject()));
					stepInfo.add(step.getProperties().getApproveText());
					stepInfo.add(step.getProperties().getRejectText());
					stepInfo.add(step.getProperties().getValidationClass());
				}
				else
				{
					// Blank slots keep each step row at the ten columns of stepColumns when the
					// step has no properties.
					for (int k=0; k<4; k++ )
					{
						// blank for 4 slots
						stepInfo.add(new String());
					}
				}

				if (step.getFieldSpec() != null)
				{
					stepInfo.add(step.getFieldSpec().getVisible());
					stepInfo.add(step.getFieldSpec().getRequired());
					stepInfo.add(step.getFieldSpec().getLabel());

					List custFields = step.getFieldSpec().getCustomDisplayField();
					String custFieldsStr = getCustomDisplayFieldString(custFields);

					stepInfo.add(custFieldsStr);
				}
				else
				{
					// Blank slots keep each step row at the ten columns of stepColumns when the
					// step has no field spec.
					for (int k=0; k<4; k++ )
					{
						// blank for 4 slots
						stepInfo.add(new String());
					}
				}

				rsStepConfig.addRow(stepInfo);
			}
		}

		m_binder.addResultSet("rsStepConfig",rsStepConfig);

		// finally the content types!

		String[] ctColumns = {"ctName","visible","required","label","customDisplayFields"};

		DataResultSet rsContentTypeConfig = new DataResultSet(ctColumns);

		i = contentTypes.iterator();

		while (i.hasNext())
		{
			ContentType ct = (ContentType)i.next();
			String ctName = ct.getName();

			Vector ctInfo = new Vector();
			ctInfo.add(ctName);

			FieldSpec fieldSpec = ct.getFieldSpec();

			if (fieldSpec != null)
			{
				ctInfo.add(fieldSpec.getVisible());
				ctInfo.add(fieldSpec.getRequired());
				ctInfo.add(fieldSpec.getLabel());

				List custFields = fieldSpec.getCustomDisplayField();
				String custFieldsStr = getCustomDisplayFieldString(custFields);

				ctInfo.add(custFieldsStr);
			}
			else
			{
				// Four blanks fill visible through customDisplayFields, so each row matches the
				// five content type columns.
				for (int k=0; k<4; k++ )
				{
					// blank for 4 slots
					ctInfo.add(new String());
				}
			}

			rsContentTypeConfig.addRow(ctInfo);
		}

		m_binder.addResultSet("rsContentTypeConfig",rsContentTypeConfig);
	}


	/**
	 *
	 * Load the definition which applies to this document
	 * (default for all the installed content types)
	 *
	 */
	public void loadDefinitionForBatchDocument()
	{
		String profileName = m_binder.getLocal("profileName");
		// A blank profileName falls back to the Iris_defaultProfile environment value.
		if (StringUtils.stringIsBlank(profileName)) profileName = SharedObjects.getEnvironmentValue("Iris_defaultProfile");

		Log.debug("Loading batch document config for "+m_binder.getLocal("dDocName")+ " using profile: " +profileName);

		// this is a binder dump for one of the items checked
		// in. It can be examined to find the condition and content
		// type of the document.
		DataResultSet docInfo = (DataResultSet)m_binder.getResultSet("DOC_INFO");


		IrisProfile irisProfile = loadProfile(profileName, m_binder, m_workspace);

		String condName = resolveConditionForDocument(docInfo, irisProfile);
		m_binder.putLocal("conditionName",condName);
		Log.info("conditionName: "+condName);

		// The definition is looked up by the resolved name, which is "" when no condition matched.
		IrisDefinition irisDef = irisProfile.getDefinitionForCondition(condName);
		if (irisDef == null)
		{
			Log.debug("found no matching profile config for this document.");
			return;
		}

		// resolve the doc type!
		String docType = ResultSetUtils.getValue(docInfo,"dDocType");

		String[] profileColumns = {"hideReject","approveText","rejectText","visible","required","label"};
		DataResultSet rsProfileData = new DataResultSet(profileColumns);
		Vector profileInfo = new Vector();

		// scan content types
		Iterator i = irisDef.getContentType().iterator();

		while (i.hasNext())
		{
			ContentType ct = (ContentType)i.next();
			if (ct.getName().equals(docType))
			{
				Log.debug("Found a matching content type configuration");

				// fill out the binder
				for (int k=0; k<3; k++ )
				{
					// blank for 3 slots
					profileInfo.add(new String());
				}

				profileInfo.add(ct.getFieldSpec().getVisible());
				profileInfo.add(ct.getFieldSpec().getRequired());
				profileInfo.add(ct.getFieldSpec().getLabel());

				// custom fields (as resultSet)
				DataResultSet custFields = getCustomDisplayFieldResultSet(ct.getFieldSpec().getCustomDisplayField());
				m_binder.addResultSet("rsCustomDisplayFields",custFields);

				break;
			}
		}

		// rsProfileData is added only when a content type matched. Otherwise the binder gets
		// neither rsProfileData nor rsCustomDisplayFields.
		if (profileInfo.size() > 0)
		{
			rsProfileData.addRow(profileInfo);
			m_binder.addResultSet("rsProfileData",rsProfileData);
		}
		else
		{
			Log.debug("found no matching profile config for this document.");
		}

	}

	/**
	 *
	 * Load definition for existing (!) documents
	 *
	 */
	public void loadDefinitionForDocument()
	{
		String profileName = m_binder.getLocal("profileName");
		Log.debug("Loading profile for document.. (name='" +profileName+"')");
		System.out.println("Loading profile for document.. (name='" +profileName+"')");

		IrisProfile irisProfile = loadProfile(profileName, m_binder, m_workspace);

		// this is a binder dump for one of the items checked
		// in. It can be examined to find the condition and content
		// type of the document.
		DataResultSet docInfo = (DataResultSet)m_binder.getResultSet("DOC_INFO");

		String condName = null;
		try
		{
			condName = resolveConditionForDocument(docInfo, irisProfile);
			m_binder.putLocal("conditionName",condName);
			Log.info("conditionName: "+condName);
			m_binder.putLocal("profileConditionResolved", "1");
		}
		catch (Exception e)
		{
			Log.debug("Error in resolveConditionForDocument()!");
			System.out.println("Error in resolveConditionForDocument()!");

			if (irisProfile == null)
			{
				Log.debug("irisProfile instance was null!");
				System.out.println("irisProfile instance was null!");
				m_binder.putLocal("irisProfileNull", "1");
			}
			if (docInfo == null)
			{
				Log.debug("DOC_INFO ResultSet was null!");
				System.out.println("DOC_INFO ResultSet was null!");
				m_binder.putLocal("DocInfoNull", "1");
			}
			Log.error("Error!", e);
			e.printStackTrace();
		}


		// If condition resolution threw above, condName is still null at this point, and a missing
		// profile gives no definition.
		IrisDefinition irisDef = irisProfile == null ? null : irisProfile.getDefinitionForCondition(condName);

		if (irisDef == null)
		{
			System.out.println("No definition found for condition: '"+condName+"'. Unable to load definition info.");
			Log.error("No definition found for condition: '"+condName+"'. Unable to load definition info.");
			return;
		}
		else
		{
			m_binder.putLocal("profileDefinitionResolved", "1");
		}

		String[] profileColumns = {"hideReject","approveText","rejectText","validationClass","visible","required","label"};
		DataResultSet rsProfileData = new DataResultSet(profileColumns);

		Vector profileInfo = new Vector();
		boolean foundConfig = false;

		// first see if doc is in a workflow and a relevant workflow element exists

		String wfName = m_binder.getLocal("dWfName");

		// A workflow configuration takes precedence. The content type lookup below runs only when
		// no matching workflow node was found.
		if (wfName != null && !wfName.equals("") && irisDef.getWorkflow() != null)
		{
			Log.debug("Doc is in workflow.");
			String wfStepName = m_binder.getLocal("dWfStepName");

			ArrayList workflows = (ArrayList)irisDef.getWorkflow();

			Workflow thisWf = null;
			Step thisStep = null;

			Iterator i = workflows.iterator();

			while (i.hasNext())
			{
				Workflow wf = (Workflow)i.next();
				if (wf.getName().equals(wfName))
				{
					thisWf = wf;

					// this is the wf the doc is in
					Log.debug("Found a matching workflow configuration: "+wfName);
					// A workflow name match alone counts as found. If no step with a field spec
					// matches dWfStepName, the workflow's own settings are used (when it has a field
					// spec), and the content type fallback is skipped.
					foundConfig = true;

					// let's see if there's a step
					// matching wfStepName

					Iterator j = wf.getStep().iterator();
					while (j.hasNext())
					{
						Step step = (Step)j.next();
						if (step.getName().equals(wfStepName))
						{
							// matching name
							Log.debug("Found a matching step configuration: "+wfStepName);
							foundConfig = true;

							thisStep = step;
							break;
						}
					}
					break;
				}
			}

			if (thisStep != null && thisStep.getFieldSpec() != null)
			{
				// fill out the binder
				// we'll use values configured
				// by this step

				if (thisStep.getProperties() != null)
				{
					profileInfo.add(Boolean.toString(thisStep.getProperties().getHideReject()));
					profileInfo.add(thisStep.getProperties().getApproveText());
					profileInfo.add(thisStep.getProperties().getRejectText());
					profileInfo.add(thisStep.getProperties().getValidationClass());
				}
				else
				{
					// The four values cover hideReject, approveText, rejectText and
					// validationClass. The field spec values that follow then fill the last three
					// of the seven columns.
					for (int k=0; k<4; k++ )
					{
						// blank for 4 slots
						profileInfo.add("");
					}
				}


				profileInfo.add(thisStep.getFieldSpec().getVisible());
				profileInfo.add(thisStep.getFieldSpec().getRequired());
				profileInfo.add(thisStep.getFieldSpec().getLabel());

				// custom fields (as resultSet)
				DataResultSet custFields = getCustomDisplayFieldResultSet(thisStep.getFieldSpec().getCustomDisplayField());
				m_binder.addResultSet("rsCustomDisplayFields",custFields);
			}
			else
			{
				// use the values configured
				// by the parent workflow node
				if (thisWf != null && thisWf.getFieldSpec() != null)
				{
					if (thisWf.getProperties() != null)
					{
						profileInfo.add(Boolean.toString(thisWf.getProperties().getHideReject()));
						profileInfo.add(thisWf.getProperties().getApproveText());
						profileInfo.add(thisWf.getProperties().getRejectText());
						profileInfo.add(thisWf.getProperties().getValidationClass());
					}
					else
					{
						for (int k=0; k<4; k++ )
						{
							// blank for 4 slots
							profileInfo.add("");
						}
					}


					profileInfo.add(thisWf.getFieldSpec().getVisible());
					profileInfo.add(thisWf.getFieldSpec().getRequired());
					profileInfo.add(thisWf.getFieldSpec().getLabel());

					// custom fields (as resultSet)
					DataResultSet custFields = getCustomDisplayFieldResultSet(thisWf.getFieldSpec().getCustomDisplayField());
					m_binder.addResultSet("rsCustomDisplayFields",custFields);
				}
			}
		}

		if (!foundConfig)
		{
			// no workflow config exists for this document, or the doc isn't in a workflow
			// search for a content type config

			ArrayList contentTypes = (ArrayList)irisDef.getContentType();

			// resolve the doc type!
			String docType = null;
			// Every field of the current DOC_INFO row is scanned with no break, so the last field
			// named dDocType supplies the type.
			for (int l=0; l <docInfo.getNumFields(); l++)
			{
				String fieldName = docInfo.getFieldName(l);
				if (fieldName.equals("dDocType"))
				{
					docType = docInfo.getStringValue(l);
				}
			}

			Log.debug("No workflow config found or doc not in workflow, searching for a config for "+docType);

			Iterator i = contentTypes.iterator();

			while (i.hasNext())
			{
				ContentType ct = (ContentType)i.next();
				if (ct.getName().equals(docType))
				{
					Log.debug("Found a matching content type configuration");

					// fill out the binder
					// we'll use values configured
					// by this ct node

					for (int k=0; k<4; k++ )
					{
						// blank for 4 slots
						profileInfo.add("");
					}

					profileInfo.add(ct.getFieldSpec().getVisible());
					profileInfo.add(ct.getFieldSpec().getRequired());
					profileInfo.add(ct.getFieldSpec().getLabel());

					// custom fields (as resultSet)
					DataResultSet custFields = getCustomDisplayFieldResultSet(ct.getFieldSpec().getCustomDisplayField());
					m_binder.addResultSet("rsCustomDisplayFields",custFields);

					break;
				}
			}
		}

		// An empty profileInfo means neither a workflow node nor a content type matched. In that
		// case no rsProfileData result set is published.
		if (profileInfo.size() > 0)
		{
			rsProfileData.addRow(profileInfo);
			m_binder.addResultSet("rsProfileData", rsProfileData);
		}
		else
		{
			Log.debug("found no matching profile config for this document.");
		}
	}
	
	/**
	 *
	 * Uses the configured conditions to resolve what
	 * condition should be matched to this document
	 *
	 */
	public static String resolveConditionForDocument(DataResultSet docInfo, IrisProfile profile)
	{
		// An empty string, never null, is returned when no definition matches the document data.
		Condition cond = resolveCondition(docInfo, profile);
		if( cond == null ){
			return "";
		}
		return cond.getName();
	}

	private static Condition resolveCondition(DataResultSet docInfo, IrisProfile profile)
	{
		IrisDefinition def = profile.getDefinitionByDocumentData(docInfo);
		if( def != null ){
			// The condition is looked up by the name stored on the matched definition.
			return profile.getCondition(def.getCondition());
		}
		return null;
	}
	
	public static FieldSpec resolveFieldSpecForDocument(DataResultSet rsDocInfo, IrisProfile profile) throws Exception
	{
	
		String itemDocType = rsDocInfo.getStringValueByName("dDocType");
	
		IrisDefinition def = profile.getDefinitionByDocumentData(rsDocInfo);
		if( def == null )
		{
			throw new Exception("Unable to resolve Iris profile definition");
		}

		// The first content type whose name equals the item's dDocType wins. If none matches, an
		// exception is thrown rather than null being returned.
		for( ContentType contentType : def.getContentType() )
		{	
			if( !contentType.getName().equals(itemDocType) )
				continue;
			else
				return contentType.getFieldSpec();
		}	
		

		throw new Exception("Unable to resolve field spec for content type: " + itemDocType);
	}

	/**
	 *
	 * Resolves the condition name for a single metadata field/value pair.
	 *
	 */
	public void getConditionForParams()
		throws ServiceException
	{
		String metaField = m_binder.getLocal("metaField");
		String metaValue = m_binder.getLocal("metaValue");
		String profileName = m_binder.getLocal("profileName");

		if (!StringUtils.stringIsBlank(metaField) &&
		    !StringUtils.stringIsBlank(metaValue) &&
			!StringUtils.stringIsBlank(profileName)
		) {
			//construct fake result set
			DataResultSet drs = new DataResultSet(new String[]{metaField});
			Vector v = new Vector();
			v.add(metaValue);
			drs.addRow(v);

			// load profile
			IrisProfile irisProfile = loadProfile(profileName, m_binder, m_workspace);

			String condition = resolveConditionForDocument(drs, irisProfile);

			m_binder.putLocal("latestConditionName",condition);
		}
		else
		{
			Log.info("unable to get condition due to lack of information submitted");
			// Any blank input gives an empty latestConditionName rather than leaving a previous
			// value in place.
			m_binder.putLocal("latestConditionName","");
		}
	}

	private String getCustomDisplayFieldString(List custFields)
	{
		Iterator i = custFields.iterator();

		String custFieldsStr = "";
		while (i.hasNext())
		{
			CustomDisplayField cdf = (CustomDisplayField)i.next();

			if (!custFieldsStr.equals(""))
			{
				// The serialized form is name~caption~include per field, joined by commas. For
				// example, fields a/A/1 and b/B/"" give "a~A~1,b~B~". This is the same format that
				// createFieldSpec parses back.
				custFieldsStr += "," + cdf.getName() + "~" + cdf.getCustCaption() + "~" + cdf.getInclude() ;
			}
			else
			{
				custFieldsStr += cdf.getName() + "~" + cdf.getCustCaption() + "~" + cdf.getInclude();
			}
		}
		return custFieldsStr;
	}

	private DataResultSet getCustomDisplayFieldResultSet(List custFields)
	{
		Iterator i = custFields.iterator();

		String[] custFieldColumns = {"fieldName","custCaption", "include"};
		DataResultSet rs = new DataResultSet(custFieldColumns);

		while (i.hasNext())
		{
			CustomDisplayField cdf = (CustomDisplayField)i.next();

			Vector v = new Vector();
			v.add(cdf.getName());
			v.add(cdf.getCustCaption());
			v.add(cdf.getInclude());

			rs.addRow(v);
		}
		return rs;
	}

	/**
	 *
	 * Updates (or creates) a condition for this profile.
	 *
	 */
	public void updateCondition()
		throws Exception
	{
		Log.debug("updateCondition()");

		String profileName = m_binder.getLocal("pName");

		IrisProfile profile = loadProfile(profileName, m_binder, m_workspace);

		String condName = m_binder.getLocal("cName");
		String condField = m_binder.getLocal("cField");
		String condOperator = m_binder.getLocal("cOp");
		String condValue = m_binder.getLocal("cValue");
		// A missing cValue is stored as "", so a condition's value is never null from this path.
		if (condValue == null) condValue = "";

		Condition condition = new Condition();
		condition.setName(condName);
		condition.setField(condField);
		condition.setOperator(condOperator);
		condition.setValue(condValue);

		Log.debug("Saving condition: " + condField + ", " + condOperator + ", " + condValue);

		// check if this condition exists
		Condition checker = profile.getCondition(condName);

		// Existing conditions are matched by cName. A match replaces the condition through
		// updateCondition, and anything else is added as a new condition.
		if (checker != null)
		{
			// already existed one.. update it
			profile.updateCondition(condition);
			Log.debug("Condition: "+condName+" updated.");
		}
		else
		{
			profile.addCondition(condition);
			Log.debug("Condition: "+condName+" created.");
		}

		saveObject(profile, profileName, true);

		Log.debug("+profile saved: "+profileName+"\n\n");

		// refresh cache (outside cache cycle)
		if (ProfileCache.isInitialized())
		{
			ProfileCache.refreshCache(m_workspace);
		}
	}


	/**
	 *
	 * Removes a condition (and its definition) from this profile.
	 *
	 */
	public void deleteCondition()
		throws Exception
	{
		Log.debug("deleteCondition()");

		String profileName = m_binder.getLocal("pName");

		IrisProfile profile = loadProfile(profileName, m_binder, m_workspace);

		String conditionName = m_binder.getLocal("cName");

		// before removing the condition, remove the definition for it
		IrisDefinition def = profile.getDefinitionForCondition(conditionName);
		if (def != null)
		{
			Log.debug("Removing associated definition object...");
			profile.remDefinition(conditionName);
		}

		profile.remCondition(conditionName);

		Log.debug("Condition '"+conditionName+"' removed.");

		saveObject(profile, profileName, true);

		Log.debug("+profile saved: "+profileName+"\n\n");

		// refresh cache (outside cache cycle)
		if (ProfileCache.isInitialized())
		{
			ProfileCache.refreshCache(m_workspace);
		}
	}


	public void copyDefinition()
		throws Exception
	{
		Log.debug("copyDefinition()");

		String profileName = m_binder.getLocal("pName");

		IrisProfile profile = loadProfile(profileName, m_binder, m_workspace);

		String sourceCondition = m_binder.getLocal("cSource");
		String destCondition = m_binder.getLocal("cDest");

		IrisDefinition sourceDef = profile.getDefinitionForCondition(sourceCondition);

		// first remove any existing destination definition
		IrisDefinition destDef = profile.getDefinitionForCondition(destCondition);
		// The destination definition is removed even when the source has none. In that case cDest
		// ends up with no definition at all.
		if (destDef != null)
		{
			// strip out old definition
			profile.remDefinition(destCondition);
		}

		if (sourceDef != null)
		{
			Log.debug("Cloning definition '"+sourceCondition+"'...");

			// The copy is attached to the destination condition name before it is added to the
			// profile.
			IrisDefinition copyDef = IrisDefinition.copy(sourceDef, destCondition);
			profile.addDefinition(copyDef);
		}

		saveObject(profile, profileName, true);

		Log.debug("+profile saved: "+profileName+"\n\n");

		// refresh cache (outside cache cycle)
		if (ProfileCache.isInitialized())
		{
			ProfileCache.refreshCache(m_workspace);
		}
	}


	/**
	 *
	 * The big kahuna, updates a profile with new attribute data.
	 *
	 */
	public void updateDefinition()
		throws Exception
	{
		Log.debug("updateProfile()\n--------");

		String profileName = m_binder.getLocal("pName");
		String conditionName = m_binder.getLocal("cName");

		// A missing cName becomes "" so that the lookup and any new placeholder both use the same
		// empty condition key.
		if (conditionName == null) conditionName = "";

		IrisProfile irisProfile = loadProfile(profileName, m_binder, m_workspace);
		IrisDefinition irisDef = irisProfile.getDefinitionForCondition(conditionName);

		if (irisDef == null)
		{
			// no def exists for this condition
			// create placeholder
			Log.debug("No definition existed for condition: '"+conditionName+"', creating one now...");
			irisDef = new IrisDefinition();
			irisDef.setCondition(conditionName);
			irisProfile.addDefinition(irisDef);
		}

		// now find the content value that was checked
		String ctName = m_binder.getLocal("ctName");

		// make sure we account for new and removed items

		synchronizeNodes(irisDef);

		// A ctName in the binder means a content type edit, and workflow values are then ignored.
		// Otherwise a non-empty wfName selects a workflow edit, and stepName narrows it to one
		// step.
		if (ctName != null)
		{
			Log.debug("+updating content type node - "+ctName);

			// update content type level
			ContentType ct = new ContentType();
			ct.setName(ctName);
			ct.setFieldSpec(createFieldSpec());

			// A new ContentType with a fresh field spec is passed to addContentType each time.
			// Whatever field spec it had before is not merged into it.
			irisDef.addContentType(ct);
		}
		else
		{
			// so it's not a content type
			// but is it a workflow? if it is, then we have to
			// find all the workflow values
			// and store or update them

			String wfName = m_binder.getLocal("wfName");
			String stepName = m_binder.getLocal("stepName");

			if (wfName != null && !wfName.equals(""))
			{
				Log.debug("+updating workflow node - "+wfName);

				Workflow thisWorkflow = null;

				List workflows = irisDef.getWorkflow();

				// There is no break in this loop, so with duplicate names the last match is
				// edited. The step search below stops at the first match instead.
				for (int i=0;i<workflows.size();i++)
				{
					Workflow wf = (Workflow)workflows.get(i);
					if (wf.getName().equals(wfName))
					{
						thisWorkflow = wf;
					}
				}

				if (thisWorkflow == null)
				{
					Log.debug("+no matching workflow node, generating new one");
					thisWorkflow = new Workflow();
					thisWorkflow.setName(wfName);
				}

				// could be a step too
				if (stepName != null && !stepName.equals(""))
				{
					Log.debug("+updating workflow step - " + stepName);

					Step thisStep = null;

					List steps = thisWorkflow.getStep();
					for (int i=0; i<steps.size(); i++)
					{
						Step step = (Step)steps.get(i);
						if (step.getName().equals(stepName))
						{
							thisStep = step;
							break;
						}
					}

					if (thisStep == null)
					{
						Log.debug("+no matching step node, generating new one");
						thisStep = new Step();
						thisStep.setName(stepName);
					}

					// Properties and the field spec are rebuilt entirely from the binder. Values
					// missing from the request become null, or false for hideReject.
					Properties props = createProperties();
					FieldSpec fieldSpec = createFieldSpec();

					thisStep.setFieldSpec(fieldSpec);
					thisStep.setProperties(props);

					thisWorkflow.addStep(thisStep);
				}
				else
				{
					Log.debug("+updating default settings for workflow");

					Properties props = createProperties();
					FieldSpec fieldSpec = createFieldSpec();
					thisWorkflow.setProperties(props);
					thisWorkflow.setFieldSpec(fieldSpec);
				}

				irisDef.addWorkflow(thisWorkflow);
			}
		}

		saveObject(irisProfile, profileName, true);

		Log.debug("+profile saved: "+profileName+"\n\n");

		//refresh cache (outside cache cycle)
		if (ProfileCache.isInitialized())
		{
			ProfileCache.refreshCache(m_workspace);
		}
	}

	private Properties createProperties()
	{
		Properties props = new Properties();

		String hideReject = m_binder.getLocal("hideReject");
		String approveText = m_binder.getLocal("approveText");
		String rejectText = m_binder.getLocal("rejectText");
		String validationClass = m_binder.getLocal("validationClass");

		// Only a missing value or the exact string "false" means false. Any other value, such as
		// "true", "1" or "FALSE", sets hideReject to true.
		if (hideReject == null || hideReject.equals("false"))
		{
			props.setHideReject(false);
		}
		else
		{
			props.setHideReject(true);
		}

		props.setApproveText(approveText);
		props.setRejectText(rejectText);
		props.setValidationClass(validationClass);

		return props;
	}

	/**
	 *
	 * The binder value customFields stores each custom display
	 * field as name~caption~include (caption and include are optional),
	 * delimited by commas.
	 *
	 */
	private FieldSpec createFieldSpec()
		throws Exception
	{
		Log.debug("createFieldSpec");

		// field spec values
		FieldSpec fieldSpec = new FieldSpec();
		fieldSpec.setVisible(m_binder.getLocal("visible"));
		fieldSpec.setRequired(m_binder.getLocal("required"));
		fieldSpec.setLabel(m_binder.getLocal("label"));

		// An empty or missing customFields still sets an empty list. Readers of the field spec
		// iterate it without a null check.
		List custFieldsList = new ArrayList();

		String customFields = m_binder.getLocal("customFields");

		if (customFields != null && !customFields.equals(""))
		{
			// customFields holds entries like "f1~Cap1~yes,f2~Cap2". That value gives two fields:
			// f1 with include "yes", and f2 with include "". A comma therefore cannot appear
			// inside a name or caption.
			String[] newCustFields = customFields.split(",");

			for (int j=0; j<newCustFields.length; j++)
			{
				String joined = newCustFields[j];

				String[] splitFields = joined.split("~");

				CustomDisplayField cdf = new CustomDisplayField();
				cdf.setName(splitFields[0]);
				cdf.setCustCaption(splitFields.length < 2 ? "" : splitFields[1]);
				
				// The caption and the third part are optional. A missing one is stored as empty
				// rather than missing, so the stored value is never null from this path.
				if (splitFields.length < 3)
				{
					// no "include" property
					cdf.setInclude("");
				}
				else
				{
					cdf.setInclude(splitFields[2]);
				}

				custFieldsList.add(cdf);
			}
			fieldSpec.setCustomDisplayField(custFieldsList);
		}
		else
		{
			// no fields
			fieldSpec.setCustomDisplayField(custFieldsList);
		}
		return fieldSpec;
	}

	/**
	 *
	 * Brings the workflow, step and content type nodes in line with
	 * the comma-separated lists in the binder: listed nodes that are
	 * missing get added, nodes no longer listed get removed.
	 *
	 */
	private void synchronizeNodes(IrisDefinition irisDef)
	{
		// check workflow nodes
		String wfList = m_binder.getLocal("wfList");
		String stepList = m_binder.getLocal("stepList");
		String ctList = m_binder.getLocal("ctList");

		// New workflow nodes are gathered in newWfs and added only after both scans finish, and
		// removals are applied afterwards by name. This keeps irisDef's workflow list unchanged
		// while it is being iterated. Adding or removing inside the loops would change the list
		// under a live iterator.
		if (wfList != null && !wfList.equals(""))
		{
			// workflows exist

			String[] wfs = wfList.split(",");

			// Only names from wfList with no existing node are queued here. An existing node keeps
			// its properties, field spec and steps.
			Vector newWfs = new Vector();
			for (int i=0; i<wfs.length;i++)
			{
				// scan the workflow node
				// to see if it has a match
				Iterator j = irisDef.getWorkflow().iterator();
				boolean found = false;

				while (j.hasNext())
				{
					Workflow wf = (Workflow)j.next();
					if (wf.getName().equals(wfs[i]))
					{
						found = true;
						break;
					}
				}

				if (!found)
				{
					// new workflow node
					Workflow newWf = new Workflow();
					newWf.setName(wfs[i]);
					newWfs.add(newWf);
				}
			}

			// collect workflow nodes no longer listed

			Iterator k = irisDef.getWorkflow().iterator();
			// Holds the names of nodes missing from wfList, for example "A,C" against existing A
			// and B queues B. Removal goes through remWorkflow by name.
			Vector delWfs = new Vector();

			while (k.hasNext())
			{
				boolean missing = true;

				Workflow wf = (Workflow)k.next();

				for (int l=0; l<wfs.length;l++)
				{
					if (wf.getName().equals(wfs[l]))
					{
						missing = false;
						break;
					}
				}

				if (missing)
				{
					delWfs.add(wf.getName());
				}
			}

			// insert new wfs
			for (int i=0; i<newWfs.size(); i++)
			{
				Workflow wf = (Workflow)newWfs.get(i);
				irisDef.addWorkflow(wf);
			}

			// remove deleted wfs
			for (int i=0; i<delWfs.size(); i++)
			{
				String wf = (String)delWfs.get(i);
				irisDef.remWorkflow(wf);
			}
		}


		// Steps are synchronized only for the workflow named by the binder's wfName. The node is
		// looked up after the workflow pass above, so a workflow just added from wfList can
		// already be found here.
		if (stepList != null && !stepList.equals(""))
		{
			String wfName = m_binder.getLocal("wfName");

			Workflow wf = null; // default is null
			// There is no break, so if several workflows share the name, the last one in list
			// order is used.
			for (int i=0; i<irisDef.getWorkflow().size();i++)
			{
				Workflow thisWf = (Workflow)irisDef.getWorkflow().get(i);
				if (thisWf.getName().equals(wfName))
				{
					wf= thisWf;
				}
			}

			// Same two-phase pattern as for workflows: collect step nodes to add and step names to
			// drop, then apply both lists after iteration ends.
			String[] steps = stepList.split(",");

			Vector newSteps= new Vector();

			for (int i=0; i<steps.length;i++)
			{
				// scan the step node
				// to see if it has a match
				Iterator j = wf.getStep().iterator();
				boolean found = false;

				while (j.hasNext())
				{
					Step step = (Step)j.next();
					if (step.getName().equals(steps[i]))
					{
						found = true;
						break;
					}
				}

				if (!found)
				{
					// new step node
					Step newStep = new Step();
					newStep.setName(steps[i]);
					newSteps.add(newStep);
				}
			}

			// collect step nodes no longer listed

			Iterator k = wf.getStep().iterator();
			Vector delSteps = new Vector();

			while (k.hasNext())
			{
				boolean missing = true;

				Step step = (Step)k.next();

				for (int l=0; l<steps.length;l++)
				{
					if (step.getName().equals(steps[l]))
					{
						missing = false;
						break;
					}
				}

				if (missing)
				{
					delSteps.add(step.getName());
				}
			}

			// insert new steps
			for (int i=0; i<newSteps.size(); i++)
			{
				Step step = (Step)newSteps.get(i);
				wf.addStep(step);
			}

			// remove deleted steps
			for (int i=0; i<delSteps.size(); i++)
			{
				String step = (String)delSteps.get(i);
				wf.remStep(step);
			}
		}

		// Content types follow the same add-then-remove pattern against ctList. Each list is
		// handled only when its binder value is non-empty, so an absent or empty list leaves those
		// nodes untouched.
		if (ctList != null && !ctList.equals(""))
		{
			String[] types = ctList.split(",");

			Vector newTypes= new Vector();

			for (int i=0; i<types.length;i++)
			{
				// scan the type node
				// to see if it has a match
				Iterator j = irisDef.getContentType().iterator();
				boolean found = false;

				while (j.hasNext())
				{
					ContentType type = (ContentType)j.next();
					if (type.getName().equals(types[i]))
					{
						found = true;
						break;
					}
				}

				if (!found)
				{
					// new content type node
					ContentType newType = new ContentType();
					newType.setName(types[i]);
					newTypes.add(newType);
				}
			}

			// collect content type nodes no longer listed

			Iterator k = irisDef.getContentType().iterator();
			Vector delTypes = new Vector();

			while (k.hasNext())
			{
				boolean missing = true;

				ContentType type = (ContentType)k.next();

				for (int l=0; l<types.length;l++)
				{
					if (type.getName().equals(types[l]))
					{
						missing = false;
						break;
					}
				}

				if (missing)
				{
					delTypes.add(type.getName());
				}
			}

			// insert new content types
			for (int i=0; i<newTypes.size(); i++)
			{
				ContentType type = (ContentType)newTypes.get(i);
				irisDef.addContentType(type);
			}

			// remove deleted content types
			for (int i=0; i<delTypes.size(); i++)
			{
				String type = (String)delTypes.get(i);
				irisDef.remContentType(type);
			}
		}
	}
}
