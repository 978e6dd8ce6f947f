package com.torletec.stellent.iris.definition;

import com.torletec.utils.Log;

import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import intradoc.server.Service;

import java.util.Date;
import java.util.HashMap;

/**
 * Provides caching for the profiles stored in the ECM repository. To initialize
 * the cache, call ProfileCache.initCache(). Refresh the cache by calling
 * ProfileCache.refreshCache( workspace ). Read profiles from the cache
 * with ProfileCache.getCachedProfile( profileName ).
 *  
 *
 */
public class ProfileCache extends Service 
{
	/**
	 * volatile so that unsynchronized readers see the map swapped in by refreshCache. A published
	 * map is replaced whole, never filled in place.
	 */
	static volatile HashMap profiles;
    static Date lastUpdateTime;
    
	/**
	 * Instantiates the cache.
	 * Does not insert any profiles or preload anything.
	 */
	static public void initCache()
	{
		// Calling this again discards every profile already cached.
		profiles = new HashMap();
        output( "[ProfileCache] Profile Cache initialized." );
	}
    
	/**
	 * Returns whether or not the cache is initialized.
	 */
	static public boolean isInitialized()
	{
		if( profiles == null )
			return false;
		else
			return true;
	}
    
	/**
	 * Refreshes the cache based on the contents of the profiles in the ECM
	 * repository.
	 * 
	 * @param workspace Workspace object to use for the database interactions necessary to 
	 * obtain profiles from the ECM repository.
	 */
	static public synchronized void refreshCache( Workspace workspace )
	{
		output( "[ProfileCache] Refreshing cache..." );
		HashMap newProfiles = new HashMap();
		try 
        {			
			// A null workspace returns early and leaves the current cache untouched.
			if( workspace == null )
			{
                output( "[ProfileCache] +Workspace object was null, cache cannot be initialized!" );
				return;
			}
			// The first column of each row is a profile document name. DISTINCT yields one row per
			// name, however many revisions it has.
			ResultSet profileNames = workspace.createResultSetSQL( "SELECT DISTINCT DDOCNAME FROM Revisions WHERE"  
					+ " (DDOCTYPE = 'IrisProfile')" );
			
			/**
			 * Retry with mixed-case column names if the first query returned nothing.
			 */
			if( profileNames == null || profileNames.isEmpty() )
			{
				profileNames = workspace.createResultSetSQL( "SELECT DISTINCT dDocName FROM Revisions WHERE"  
						+ " (dDocType = 'IrisProfile')" );
				
			}
			
			// When both queries find nothing, the cache becomes an empty map and lastUpdateTime
			// stays as it was.
			if( profileNames == null || profileNames.isEmpty() )
			{
                output( "[ProfileCache] +Profile query returned null, cache cannot be initialized!" );
				profiles = newProfiles;
				return;
			}
			
		    XMLProfileReader xmlReader = new XMLProfileReader();
			
			// The current row is read before next() is called, so the first row is included.
			do
			{
				String profileName = profileNames.getStringValue( 0 );
                IrisProfile profile = xmlReader.loadProfileFromXML( profileName );
                // A null profile is still stored, so hasCachedProfile can be true while
                // getCachedProfile returns null.
                output( "[ProfileCache] +XML Reader returned a profile. Is profile null?" + (profile == null) );
                newProfiles.put( profileName, profile );
                output( "[ProfileCache] +Added profile: " + profileName );
			}
			while( profileNames.next() );
            
            // The swap happens only after every profile has loaded. A DataException leaves the
            // previous map in place.
            profiles = newProfiles;
            lastUpdateTime = new Date();
            output( "[ProfileCache] cache refresh complete: " + profiles.size() + " profiles inserted" );
		} 
        catch ( DataException e ) 
        {
			output( e + " [ProfileCache] error reading XML profile data." );
		}
	}
	
	/**
	 * Returns an IrisProfile object which is currently cached.
	 * 
	 * @param name The document name of the profile to retrieve.
	 * 
	 * @throws ProfileNotFoundException
	 */
	static public IrisProfile getCachedProfile( String name ) throws ProfileNotFoundException
	{
		// Before initCache has run, profiles is null and this throws NullPointerException.
		if( !hasCachedProfile( name ) )
			throw new ProfileNotFoundException();
		
		IrisProfile profile = (IrisProfile) profiles.get( name );
		return profile;
	}
	
	/**
	 * Returns whether or not a profile is currently cached.
	 * 
	 * @param name The document name of the profile to search for in the cache.
	 * @return whether or not a profile is currently cached.
	 */
	static public boolean hasCachedProfile( String name )
	{
		return profiles.containsKey( name );
	}
    
    /**
     * Returns information about the state of the profile cache.
     * Stuffs this information into the passed DataBinder's local data.
     * 
     * @param binder The DataBinder to receive the profile cache's information
     */
    public static void getProfileCacheInfo(DataBinder binder) {
        binder.putLocal( "numProfiles", Integer.toString( profiles.size() ) );
        // lastUpdateTime stays null until a refresh completes.
        binder.putLocalDate( "lastProfileUpdate", lastUpdateTime );
    }

    /**
     * Service method: the profile cache's information into the request's binder.
     */
    public void getProfileCacheInfo() {
        getProfileCacheInfo( m_binder );
    }
    
    private static void output(String s) 
    {
        System.out.println(s);
        Log.debug(s);
    }
}
