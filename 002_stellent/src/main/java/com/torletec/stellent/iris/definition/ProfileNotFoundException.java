/*
 * Checked exception that ProfileCache.getCachedProfile throws for names absent from the cache.
 */
package com.torletec.stellent.iris.definition;

public class ProfileNotFoundException extends Exception 
{
	public ProfileNotFoundException()
	{
		super();
	}
	
	public ProfileNotFoundException( String s )
	{
		super(s);
	}
}
