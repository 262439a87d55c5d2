/*
 * Describes one preon format version. For a buffer, it finds the matching description by reading
 * the version number stored as an int at the data offset and then asking the version 2 registry
 * for that version's instance.
 */
package biz.c24.io.api.data.preon.format;

import biz.c24.io.api.data.preon.PreonDataObject;
import biz.c24.io.api.data.preon.typeHandler.PreonTypeHandler;

/**
 * Represents the details of the preon format used in this release.
 * 
 * 
 */
public abstract class PreonFormatInfo
{
    private static final PreonTypeHandler typeHandler;
    
    public abstract int getDataStartOffset();    
    public abstract boolean isRootObject(PreonDataObject object);
    public abstract byte[] getIdentifier();
    public abstract int getVersion();
    
    /**
     * Any failure to load or create the handler makes class initialisation fail, so no lookup can
     * run without it.
     */
    static 
    {
        try {
            Class typeHandlerClass = Class.forName("biz.c24.io.api.preon.typeHandler.PreonTypeHandlerV1");
            typeHandler = (PreonTypeHandler)typeHandlerClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public static PreonFormatInfo getFormatInfo(byte[] data)
    {
        return getFormatInfo(data, 0);
    }
    
    public static PreonFormatInfo getFormatInfo(byte[] data, int dataOffset)
    {
        int version = typeHandler.readInt(data, dataOffset);
        return getFormatInfo(version);
    }
    
    public static PreonFormatInfo getFormatInfo(int version)
    {
        return PreonSpecRegistryV2.getFormatInfo(version);
    }
}
