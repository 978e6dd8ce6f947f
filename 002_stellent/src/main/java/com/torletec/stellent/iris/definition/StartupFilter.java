package com.torletec.stellent.iris.definition;

import com.torletec.utils.Log;
import com.torletec.utils.cache.CacheManager;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import intradoc.shared.FilterImplementor;
import intradoc.shared.SharedObjects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.exolab.castor.mapping.Mapping;
import org.xml.sax.InputSource;

/**
 * Filter that initializes the profile cache and the Iris XML object cache.
 *
 */
public class StartupFilter implements FilterImplementor
{

	/* (non-Javadoc)
	 * @see intradoc.shared.FilterImplementor#doFilter(intradoc.data.Workspace, intradoc.data.DataBinder, intradoc.common.ExecutionContext)
	 */
	public int doFilter( Workspace ws, DataBinder binder, ExecutionContext exc )
			throws DataException, ServiceException 
	{
		/**
		 * Initialize profile cache
		 */
		ProfileCache.initCache();		
		
		// The profile cache was set up outside this try, so it exists even if the XML cache setup
		// fails. Any exception here is logged and swallowed.
		try
		{
			/**
			 * Initialize XML cache
			 */
			CacheManager cacheMan = CacheManager.getHandle();
			Mapping xmlMapping = new Mapping( this.getClass().getClassLoader() );
			// loadXmlMapping returns null when the mapping file cannot be read.
			xmlMapping = loadXmlMapping( xmlMapping ); 
			String cacheName = SharedObjects.getEnvironmentValue( "Iris_xmlCacheName" );

			cacheMan.addDynamicXMLObjectCache( cacheName, xmlMapping );
		}
		catch( Exception e )
		{
			System.out.println( e );
			Log.error( "Error initializing Iris XML cache: " + e.toString(), e );
		}
		
		// CONTINUE lets the remaining filters run whether or not setup succeeded.
		return CONTINUE;
	}
	
	/**
	 * Loads the mapping file found at IntradocDir + Iris_xmlMappingLocation on the server.
	 * 
	 * @param xmlMapping The Castor mapping object to load the mapping into.
	 * @return The loaded mapping object. Returns null if the file could not be read.
	 */
	public static Mapping loadXmlMapping( Mapping xmlMapping )
	{
		
		/**
		 * The location is taken from the server's environment values.
		 */
		String rootDir = SharedObjects.getEnvironmentValue( "IntradocDir" );
		String relPath = SharedObjects.getEnvironmentValue( "Iris_xmlMappingLocation" );
		
		Log.debug( "loadXMLMapping(): Retrieving mapping file from file system, path: " + rootDir + relPath );
		
		// The two values are joined with no separator, so one of them must supply it, e.g.
		// "/u01/idc/" + "custom/map.xml".
		File xmlFile = new File( rootDir + relPath );
		
		try 
		{			
			if( xmlFile == null )
				throw new FileNotFoundException( "Could not locate mapping file at location: " + rootDir + relPath );
			InputStream is = new FileInputStream( xmlFile );
			xmlMapping.loadMapping( new InputSource( is ) );
			// XMLProfileReader receives the mapping only after it has loaded without error.
			XMLProfileReader.setMapping( xmlMapping );
			
			return xmlMapping;
			
		} 
		catch ( FileNotFoundException e ) 
		{
			System.out.println( e );
			Log.error( "Error in loadXmlMapping(): " + e.toString() ,e );
		}
		catch ( Exception e ) 
		{
			System.out.println( e );
			Log.error( "Error in loadXmlMapping(): " + e.toString() ,e );
		}

		return null;
	}

}
