package com.torletec.utils;

public class ClassLoaderUtils {

	/**
	 * The class loader that loaded the components. This library sits on the components' class
	 * path, so the loader of its own classes is that one.
	 */
	public static ClassLoader getComponentClassLoader() {
		return ClassLoaderUtils.class.getClassLoader();
	}
}
