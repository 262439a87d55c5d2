package biz.c24.io.api.preon.array;

import biz.c24.io.api.data.preon.PreonDataObject;
import biz.c24.io.api.data.preon.util.PreonConvertible;
import biz.c24.io.api.presentation.stream.FastByteArrayOutputStream;

import java.io.IOException;

/**
 *  A PreonArray that accepts complex data objects and stores them in their preon encoded form.
 * 
 * @param <PREON> A type of preon data object
 * @param <CDO> A type of complex data object
 */
public class CdoToPreonArray<PREON extends PreonDataObject, CDO extends PreonConvertible> extends PreonArray<PREON> {

    public CdoToPreonArray(int initialDataSize, int initialIndexesSize, PREON template) {
        super(initialDataSize, initialIndexesSize, template);
    }

    public CdoToPreonArray(int initialDataSize, int initialIndexesSize) {
        super(initialDataSize, initialIndexesSize);
    }

    protected static class PreonConvertibleWriter implements TypeWriter<PreonConvertible> {
        public void write(FastByteArrayOutputStream fbaos, PreonConvertible val) throws IOException {
            // writePreon appends the encoded entry to the store itself and returns its length,
            // so nothing more is written. The entry's offset is the stream size taken in add
            // before this call.
            val.writePreon(fbaos, null);
        }
    }

    /**
     * One writer instance is shared by every array, since it keeps no state.
     */
    final static private PreonConvertibleWriter writer = new PreonConvertibleWriter();


    /**
     *  Add a new element to the array
     *
     * @param val The object to add
     * @return True if the object was successfully added
     */
    public boolean add(CDO val) {
        // The CDO is stored in encoded form. Reading it back through get() goes via allocate, so a
        // template or an allocate override is still required.
        return add(val, writer);
    }

}
