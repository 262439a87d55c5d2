/*
 * Adds awareness of the format header to preon data objects. When the preon offset given equals
 * the data offset, the header at that position is read to find where the preon data really starts.
 * The same header, found through the data offset, decides whether writeExternal may serialise this
 * object. Subclasses use applyNewDataAtIndex to patch the shared array in place and allocate to
 * build child objects by reflection over the same array.
 */
package biz.c24.io.api.data.preon;

import biz.c24.io.api.data.preon.format.PreonFormatInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class IoPreonDataObject extends PreonDataObject implements Cloneable
{
    @Override
    public abstract String getComplexDataObjectName();

    /*
     * These methods are to be called internally by the concrete classes
     * in order to keep the format metadata consistent. 
     * 
     * @see biz.c24.io.api.data.preon.PreonDataObject#setPreonData(byte[], int)
     */
    @Override
    protected void setPreonData(byte[] data, int bufferOffset)
    {
        setPreonData(data, 0, bufferOffset);
    }

    @Override
    protected void setPreonData(byte[] data, int dataOffset, int preonOffset)
    {
        // Equal offsets mean no preon position was given, so the header supplies it; for example,
        // a dataOffset of 16 with a header data start offset of 8 gives a preon offset of 24.
        if (preonOffset == dataOffset)
        {
            PreonFormatInfo info = PreonFormatInfo.getFormatInfo(data, dataOffset);
            super.setPreonData(data, dataOffset, dataOffset + info.getDataStartOffset());
        }
        else
        {
            super.setPreonData(data, dataOffset, preonOffset);
        }
    }

    public PreonFormatInfo getFormatInfo()
    {
        return PreonFormatInfo.getFormatInfo(getPreonData(), getPreonDataOffset());
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        if (getFormatInfo().isRootObject(this))
        {
            byte buffer[] = getPreonData();
            // Counted from the data offset so the header is written too, unlike the superclass,
            // which starts at the preon offset.
            int length = buffer.length - getPreonDataOffset();
            out.writeInt(length);
            out.write(buffer, getPreonDataOffset(), length);
        }
        else
        {
            throw new IOException("Persistence of PREONs is only supported from the root object.");
        }
    }

    protected void applyNewDataAtIndex(ByteArrayOutputStream stream, int index) throws IOException
    {
        byte[] newData = stream.toByteArray();
        int i = 0;
        // Overwrites the array in place without growing it; bytes that run past its end raise
        // ArrayIndexOutOfBoundsException.
        while (i < newData.length)
        {
            data[index] = newData[i];
            index++;
            i++;
        }
    }

    @Override
    public Object clone()
    {
        return super.clone();
    }

    @SuppressWarnings("unchecked")
    protected <T extends IoPreonDataObject> T allocate(String cls, int start) throws IOException
    {
        try
        {
            Class<?> theClass = Class.forName(cls);

            @SuppressWarnings("rawtypes")
            Method m = theClass.getMethod("allocate", new Class[] { byte[].class, int.class, int.class });
            // Invoked with a null target, so the named class needs a static allocate(byte[], int,
            // int); it receives this object's array and data offset plus the child's start.
            return (T) m.invoke(null, new Object[] { getPreonData(), getPreonDataOffset(), start });

        }
        catch (NoSuchMethodException ex)
        {
            throw new IOException(ex);
        }
        catch (SecurityException ex)
        {
            throw new IOException(ex);
        }
        catch (ClassNotFoundException ex)
        {
            throw new IOException(ex);
        }
        catch (IllegalAccessException ex)
        {
            throw new IOException(ex);
        }
        catch (IllegalArgumentException ex)
        {
            throw new IOException(ex);
        }
        catch (InvocationTargetException ex)
        {
            throw new IOException(ex);
        }
    }

}
