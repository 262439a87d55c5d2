package biz.c24.io.api.preon.array;

/**
 *  An comparator interface. Implementations of this interface can be supplied to a {@link BinaryArray#findMatches(byte[], biz.c24.io.api.preon.array.BinaryComparator) }
 *  method, to allow a custom comparator. 
 * 
 */
public interface BinaryComparator {
    
    /**
     *  Compares pattern and buffer
     *
     * @param pattern
     * @param buffer
     * @param byteOffset
     * @return True if match
     */
    boolean compare(byte[] pattern, byte[] buffer, int byteOffset);
}
