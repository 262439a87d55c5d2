/*
 * Abstract base for preon objects that fixes the complex data object class name and leaves the
 * simple value type name to each subclass.
 */
package biz.c24.io.api.data.preon;

/**
 * Superclass for all preon data objects
 * 
 * 
 */
public abstract class AnyPreonDataObject extends IoPreonDataObject
{
    public AnyPreonDataObject()
    {
    }

    public AnyPreonDataObject(byte[] data, int offset)
    {
        setPreonData(data, offset);
    }

    @Override
    public String getComplexDataObjectName()
    {
        return "biz.c24.io.api.data.ComplexDataObject";
    }

    public abstract String getSimpleTypeClassName();
}
