package biz.c24.io.api.preon.array;

import biz.c24.io.api.data.preon.PreonDataObject;

/**
 * A preon optimised array.  PreonArrays store objects of type T where T is a PreonDataObject.
 * 
 * @param <T> A PREON extension
 */
public abstract class PreonArray<T extends PreonDataObject> extends BinaryArray<T> {

    /**
     * When null, every read throws unless a subclass overrides allocate.
     */
    private final T template;
    
    /**
    *  Create a new PreonArray
    *
    * @param initialDataSize The initial size of the backing byte array buffer
    * @param initialIndexesSize The initial size of the entry index array
    */
    public PreonArray(int initialDataSize, int initialIndexesSize) {
        this(initialDataSize, initialIndexesSize, null);
    }

    /**
     *  Create a new PreonArray
     *
     * @param initialDataSize The initial size of the backing byte array buffer
     * @param initialIndexesSize The initial size of the entry index array
     * @param templateObject A single object instance of type T used in the byte array allocate method.
     */
    public PreonArray(int initialDataSize, int initialIndexesSize, T templateObject) {
        super(initialDataSize, initialIndexesSize);
        this.template = templateObject;
    }

    /**
     *  Convert an object of type T to a byte array.  The object parameter is required to implement getPreonData in class PreonDataObject.
     *
     * @param val The object
     * @return The object encoded in a byte array
     */
    @Override
    protected byte[] toBytes(T val) {
        // findMatches compares these bytes directly against the stored entry bytes.
        return val.getPreonData();
    }

    /**
     *  Create a new object instance of type T at the specified location in the byte array.
     *
     * @param data The backing byte array
     * @param byteOffset The byte array entity offset
     * @return The entity at the specified offset
     */
    @Override
    protected T read(byte[] data, int byteOffset) {
        // Start offset and data offset are both the entry offset, so the returned object views the
        // shared buffer at its entry.
        return allocate(data, byteOffset, byteOffset);
    }

    /**
     *  Create a new PreonDataObject at the specified data offset.
     *
     * @param data The backing byte array
     * @param startByteOffset The location in the data byte array
     * @param dataOffset The preon offset of the entity
     * @return The entity at the specified offset
     */
    protected T allocate(byte[] data, int startByteOffset, int dataOffset) {
        if (template != null) {
            // Each read gets its own clone over the shared buffer. The template itself is never
            // initialised.
            T retVal = (T) this.template.clone();
            retVal.init(data, startByteOffset, dataOffset);
            return retVal;
        } else {
            throw new IllegalStateException("Users of PreonArray must either override allocate with their own implementation or" +
                    " supply a template object via the constructor");
        }
    }
}
