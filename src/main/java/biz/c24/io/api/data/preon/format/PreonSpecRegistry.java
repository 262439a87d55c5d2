package biz.c24.io.api.data.preon.format;

import biz.c24.io.api.data.preon.typeHandler.PreonTypeHandler;
import biz.c24.io.api.data.preon.util.PreonTypeUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the registry of supported PREON formats
 * and their corresponding handlers.
 * 
 */
public class PreonSpecRegistry
{
    private static Map<Integer, PreonTypeHandler> typeHandlers;
    private static Map<Integer, PreonTypeUtils> typeUtils;
    
    /**
     * The maps are filled only here and are read-only afterwards. A handler failure aborts class
     * initialization. A utilities failure is only printed, so getTypeUtils then returns null.
     */
    static
    {
        
        
        typeHandlers = new HashMap<Integer, PreonTypeHandler>();
        try
        {
            // Load type handlers and put them in the map
            Class preonTypeHandlerV1 = Class.forName("biz.c24.io.api.preon.typeHandler.PreonTypeHandlerV1");
            typeHandlers.put(1, (PreonTypeHandler)preonTypeHandlerV1.newInstance());
            Class preonTypeHandlerV2 = Class.forName("biz.c24.io.api.preon.typeHandler.PreonTypeHandlerV2");
            typeHandlers.put(2, (PreonTypeHandler)preonTypeHandlerV2.newInstance());
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        
        
        typeUtils = new HashMap<Integer, PreonTypeUtils>();
        try
        {
            // Load type utilities and put them in the map
            Class preonTypeUtilsV1 = Class.forName("biz.c24.io.api.preon.util.PreonTypeUtilsV1");
            typeUtils.put(1, (PreonTypeUtils)preonTypeUtilsV1.newInstance());
            // Versions 1 and 2 get separate instances of the same V1 utilities class.
            typeUtils.put(2, (PreonTypeUtils)preonTypeUtilsV1.newInstance());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Gets the appropriate {@link PreonTypeHandler} for the
     * PREON specification version given.
     * 
     * @param version The PREON specification version
     * @return The {@link PreonTypeHandler} for the given specification
     */
    public static PreonTypeHandler getTypeHandler(int version)
    {
        // Returns null for any version not registered above.
        return typeHandlers.get(version);
    }
    
    /**
     * Gets the appropriate {@link PreonTypeUtils} for the
     * PREON specification version given.
     * 
     * @param version The PREON specification version
     * @return The {@link PreonTypeUtils} for the given specification
     */
    public static PreonTypeUtils getTypeUtils(int version)
    {
        return typeUtils.get(version);
    }
}
