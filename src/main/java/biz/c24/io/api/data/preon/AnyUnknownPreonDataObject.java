/*
 * Wraps a preon value whose content is read as a string through the version 2 type handler,
 * together with a flag saying whether its element is known. The static allocate methods do not
 * create objects. They repoint one reusable instance per thread at a new buffer position, so a
 * returned object stays valid only until the same thread calls allocate again.
 */
package biz.c24.io.api.data.preon;

import biz.c24.io.api.data.preon.format.PreonSpecRegistryV2;
import biz.c24.io.api.data.preon.typeHandler.PreonTypeHandler;

public class AnyUnknownPreonDataObject extends AnyPreonDataObject
{
    /**
     * Resolved once when the class loads, so if version 2 cannot be loaded the class fails to
     * initialise.
     */
    private final static PreonTypeHandler preonTypeHandler = PreonSpecRegistryV2.getTypeHandler(2);

    private static ThreadLocal<AnyUnknownPreonDataObject> shell = new ThreadLocal<AnyUnknownPreonDataObject>()
    {
        @Override
        protected AnyUnknownPreonDataObject initialValue()
        {
            return new AnyUnknownPreonDataObject();
        }
    };

    private boolean elementIsKnown;

    public AnyUnknownPreonDataObject()
    {
        this(false);
    }

    public AnyUnknownPreonDataObject(boolean elementIsKnown)
    {
        this.elementIsKnown = elementIsKnown;
    }

    public AnyUnknownPreonDataObject(byte[] data, int offset)
    {
        this(data, offset, false);
    }

    public AnyUnknownPreonDataObject(byte[] data, int offset, boolean elementIsKnown)
    {
        super(data, offset);
        this.elementIsKnown = elementIsKnown;
    }

    public static AnyUnknownPreonDataObject allocate(byte[] buffer, int offset)
    {
        return allocate(buffer, offset, false);
    }

    public static AnyUnknownPreonDataObject allocate(byte[] buffer, int offset, boolean elementIsKnown)
    {
        AnyUnknownPreonDataObject object = shell.get();
        object.setPreonData(buffer, offset);
        object.setElementIsKnown(elementIsKnown);
        return object;
    }

    public boolean isElementIsKnown()
    {
        return elementIsKnown;
    }

    public void setElementIsKnown(boolean elementIsKnown)
    {
        this.elementIsKnown = elementIsKnown;
    }

    public String getUnknownData()
    {
        // Reads from the preon offset, not from the data offset where the format header starts.
        return preonTypeHandler.readString(data, getBufferOffset());
    }

    @Override
    public String getSimpleTypeClassName()
    {
        return "java.lang.String";
    }
}
