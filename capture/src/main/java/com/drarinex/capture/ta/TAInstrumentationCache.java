package com.drarinex.capture.ta;

/**
 * Interface which for an instrumentation cache which may be used to store and retrieve instrumented bytes for a given class.
 * All operations take the class name and a cache key for the parameters the class was instrumented with (since they can be vary between runs).
 */
public interface TAInstrumentationCache {
	/**
	 * Attempts to save a byte[] to the cache. 
	 * Failure for any reason skips cache entry.
	 * @param classname name of the class to cache
	 * @param bytes instrumented bytes of the class
	 * @param cacheKey hash of current settings and config used for instrumentation
	 * @return true if the bytes were successfully cached
	 */
	public boolean setCachedInstClass(String classname, byte[] bytes, String cacheKey);
	
	/**
	 * Attempts to retrieve from the cache a byte[] representing an instrumented class. 
	 * Failure for any reason fails the request.
	 * @param classname name of the cached class
	 * @param cacheKey hash of current settings and config used for instrumentation
	 * @return the instrumented bytes of the class
	 */
	public byte[] getCachedInstClass(String classname, String cacheKey);
}
