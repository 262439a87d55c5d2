/*
 * Lazily loads and caches per-version format descriptions and type handlers, building each class
 * name from a fixed prefix plus the version number and creating the instance by reflection.
 * Loading failures are rethrown as IllegalArgumentException with the cause attached, and a loaded
 * instance is reused on later calls.
 */
package biz.c24.io.api.data.preon.format;

import biz.c24.io.api.data.preon.typeHandler.PreonTypeHandler;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * Represents the registry of supported PREON formats
 * and their corresponding handlers.
 * 
 */
public class PreonSpecRegistryV2
{
	/**
	 * Cache indexed by version, starting with slots 0 to 2 and grown when a higher version is
	 * loaded; the array reference is replaced, never resized in place.
	 */
	private static volatile PreonFormatInfo[] formatInfos = new PreonFormatInfo[3];
    
    /**
     * Gets the appropriate {@link PreonFormatInfo} for the
     * PREON specification version given.
     * 
     * @param version The PREON specification version
     * @return The {@link PreonFormatInfo} for the given specification
     */
    @SuppressWarnings("unchecked")
	public static PreonFormatInfo getFormatInfo(int version)
    {
    	// Versions beyond the array count as uncached; a negative version raises
    	// ArrayIndexOutOfBoundsException here.
    	PreonFormatInfo formatInfo = (version < formatInfos.length ?  formatInfos[version] : null);
    	
    	if(formatInfo == null)
    	{
            try
            {
    	        Class<? extends PreonFormatInfo> clazz = (Class<? extends PreonFormatInfo>)Class.forName("biz.c24.io.api.preon.format.PreonFormatInfoV" + version);

    	        formatInfo = clazz.newInstance();

    	        // Growth is rechecked under the class lock so two threads cannot each replace the
    	        // array; for example, version 5 with 3 slots yields 6 slots with the old 3 copied.
    	        if(version >= formatInfos.length)
    	        {
    	        	synchronized (PreonSpecRegistryV2.class) {
    	        		//check again for thread safety
    	        		if(version >= formatInfos.length)
    	        		{
	    	        		PreonFormatInfo tmp[] = new PreonFormatInfo[version + 1];
	    	        		
	    	        		System.arraycopy(formatInfos, 0, tmp, 0, formatInfos.length);
	    	        		
	    	        		formatInfos = tmp;
    	        		}
    	        	}
    	        }
    	        
    	        // Two threads missing the same version may each create an instance, and the later
    	        // store is the one kept.
    	        formatInfos[version] = formatInfo;
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalArgumentException("The PreonFormatInfo for version " + version + " could not be found in your classpath", e);
            }
            catch (InstantiationException e)
            {
                throw new IllegalArgumentException("The PreonFormatInfo for version " + version + " could not be instantiated", e);
            }
            catch (IllegalAccessException e)
            {
                throw new IllegalArgumentException("The PreonFormatInfo for version " + version + " could not be accessed", e);
            }
    	}
        return formatInfo;
    }
    
    private static Map<Integer, PreonTypeHandler> typeHandlers = new ConcurrentHashMap<Integer, PreonTypeHandler>();
    
    @SuppressWarnings("unchecked")
	public static <T extends PreonTypeHandler> T getTypeHandler(int version)
    {
    	// The cast to T is unchecked, so a caller expecting the wrong handler type sees a
    	// ClassCastException at its own assignment.
    	T typeHandler = (T)typeHandlers.get(version);

    	if(typeHandler == null)
    	{
            try
            {
    	        Class<T> clazz = (Class<T>)Class.forName("biz.c24.io.api.preon.typeHandler.PreonTypeHandlerV" + version);

    	        typeHandler = clazz.newInstance();
    	        
    	        typeHandlers.put(version, typeHandler);
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalArgumentException("The PreonTypeHandler for version " + version + " could not be found in your classpath", e);
            }
            catch (InstantiationException e)
            {
                throw new IllegalArgumentException("The PreonTypeHandler for version " + version + " could not be instantiated", e);
            }
            catch (IllegalAccessException e)
            {
                throw new IllegalArgumentException("The PreonTypeHandler for version " + version + " could not be accessed", e);
            }
    	}
        return typeHandler;
    }
}
