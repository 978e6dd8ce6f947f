package com.torletec.utils.cache;

import com.torletec.utils.Log;

import java.util.HashMap;

import org.exolab.castor.mapping.Mapping;

/**
 * The server-wide caches, each kept by name.
 */
public class CacheManager {

	private static CacheManager handle;

	private HashMap<String, Mapping> xmlObjectCaches = new HashMap<String, Mapping>();

	/**
	 * Created on first use; synchronized so every thread gets the same instance.
	 */
	public static synchronized CacheManager getHandle() {
		if (handle == null) {
			handle = new CacheManager();
		}
		return handle;
	}

	/**
	 * Adds (or replaces) the cache of XML objects read and written with the given mapping.
	 */
	public synchronized void addDynamicXMLObjectCache(String name, Mapping mapping) {
		xmlObjectCaches.put(name, mapping);
		Log.debug("CacheManager: added XML object cache '" + name + "'");
	}
}
