package biz.c24.io.api.preon.array;

import biz.c24.io.api.presentation.stream.FastByteArrayOutputStream;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * An array type for storing objects in a lightweight memory efficient way.
 *
 * This class uses a write-through array caching strategy.  Objects placed in the array are written
 * directly to storage in a byte array - they are not cached in an in-memory collection, meaning all
 * reads go directly to storage. All writes also go directly to storage.  When the BinaryArray is
 * dereferenced so is the data storage.
 *
 * @param <T> The object type
 */
public abstract class BinaryArray<T> implements Collection<T>, Externalizable {

    /**
     * Encoded entries are stored back to back. fbaos.size() marks the end of the written data, and
     * writeExternal persists only that many bytes of accessByteArray().
     */
    protected FastByteArrayOutputStream fbaos;

    /**
     * indexes[i] is the byte offset of entry i in fbaos. Only the first length slots hold entries;
     * the rest is spare capacity.
     */
    private int[] indexes;
    private int length;

    /**
     *  Creates a new array with an initial buffer size of 1024 and 100 entries
     */
    public BinaryArray() {
        this(1024, 100);
    }

    /**
     * Creates a new array with the specified initial buffer size and number of entries.
     *
     * @param bufferSize The starting data buffer size
     * @param numItems The starting length of the entry index array
     */
    public BinaryArray(int bufferSize, int numItems) {
        this.fbaos = new FastByteArrayOutputStream(bufferSize);
        this.indexes = new int[numItems];
        this.length = 0;
    }

    /**
     *  Get the byte offset in the backing store of the entry at the supplied ordinal index
     *
     * @param ordinal The ordinal number of the data item
     * @return The byte offset of the data item
     */
    protected final int getOrdinalIndex(int ordinal) {
        return indexes[ordinal];
    }

    /**
     * Add the specified index
     * @param index The index to add
     */
    protected void addOrdinalIndex(int index) {
        if(length >= indexes.length) {
            // Capacity doubles, e.g. 100 -> 200 -> 400. Math.max(1, ...) lets an array created
            // with zero entries grow to 1 instead of staying at 0.
            indexes = Arrays.copyOf(indexes, Math.max(1, indexes.length * 2));
        }
        indexes[length++] = index;
    }

    /**
     *  Compare the byte array {@see match} against the data stored at the supplied ordinal element
     *
     * @param match The bytes to compare against
     * @param ordinal The ordinal number from the index
     * @return True if the data matches
     */
    protected final boolean valueMatches(byte[] match, int ordinal) {

        int index = indexes[ordinal];
        byte[] data = fbaos.accessByteArray();

        // Only match.length bytes from the entry start are compared, so a pattern equal to the
        // leading bytes of a longer entry also matches. An empty pattern matches every entry.
        for(int i = 0; i < match.length; i++) {
            if(match[i] != data[index++])
                return false;
        }

        return true;
    }

    /**
     *  Return a collection of ordinal indexes where stored values match the supplied value.
     *
     *  This method does not compare the decoded values of the data it encodes {@see match} and compares it against the
     *  encoded data stored in the collection.
     *
     * @param match The byte data to match against
     * @return A collection of matching ordinal indexes
     */
    protected Collection<Integer> findMatches(byte[] match) {
        final LinkedList<Integer> results = new LinkedList<Integer>();
        // Linear scan in insertion order, so the returned ordinals are ascending.
        for (int i = 0; i < length; i++) {
            if (valueMatches(match, i)) {
                results.add(i);
            }
        }
        return results;
    }
    
    /**
     *  Return a collection of ordinal indexes where stored values match the supplied value.
     *
     *  This method does not compare the decoded values of the data it encodes {@see match} and compares it against the
     *  encoded data stored in the collection.
     *
     * @param match The byte data we want to match against
     * @param comparator Method of comparison
     * @return A collection of matching ordinal indexes
     */
    protected Collection<Integer> findMatches(byte[] match, BinaryComparator comparator) {
        final LinkedList<Integer> results = new LinkedList<Integer>();
        for (int i = 0; i < length; i++) {
            // The comparator receives the whole backing buffer plus the entry start. It must
            // decide for itself how many bytes belong to the entry.
            if (comparator.compare(match, fbaos.accessByteArray(), indexes[i])) {
                results.add(i);
            }
        }
        return results;
    }

    /**
     *  Return a Collection of Integer ordinal indexes for positions of the given {@see item} in the array
     *
     * @param item The decoded item to search for in the array
     * @return the ordinal indexes in the BinaryArray where the item was found
     */
    public Collection<Integer> findMatches(T item) {
        return findMatches(toBytes(item));
    }

    /**
     *  Return a Collection of Integer ordinal indexes for positions of the given {@see item} in the array
     *
     * @param item The decoded item to search for in the array
     * @param comparator Method of comparison
     * @return the ordinal indexes in the BinaryArray where the item was found
     */
    public Collection<Integer> findMatches(T item, BinaryComparator comparator) {
        return findMatches(toBytes(item), comparator);
    }

    /**
     * Convert an object of type T to the encoded byte array format.
     *
     * This method is required by findMatches to compare elements in the collection with the raw
     * data in the backing array.
     *
     * @param val The object to convert to byte array format
     * @return The byte array encoded object
     */
    protected abstract byte[] toBytes(T val);

    /**
     * Get the number of elements in the array
     *
     * @return The number of elements
     */
    @Override
    public int size() {
        return length;
    }

    /**
     *  The object of type T stored at the supplied {@see ordinal} element
     *
     * @param ordinal The element offset
     * @return The object at the supplied offset
     */
    public final T get(int ordinal) {
        return read(fbaos.accessByteArray(), indexes[ordinal]);
    }

    /**
     *  Read the supplied byte array {@see buffer} and return the T encoded at the supplied {@see byteOffset}
     *
     * @param buffer The byte array containing encoded data
     * @param byteOffset The extraction primitive (i.e an entry index)
     * @return The object of type T
     */
    protected abstract T read(byte[] buffer, int byteOffset);

    /**
     *  Add a new element to the array
     *
     * @param val The object to add
     * @return True if the object was successfully added
     */
    @Override
    public synchronized boolean add(T val) {
        // The start offset is taken before writing. On IOException the stream is rewound to it,
        // and the index is added only after a successful write, so a failed add leaves size()
        // unchanged.
        final int startIndex = fbaos.size();
        try {
            write(fbaos, val);
        } catch (IOException e) {
            fbaos.setPosition(startIndex);
            throw new RuntimeException(e);
        }

        addOrdinalIndex(startIndex);
        return true;
    }

    /**
     *  Write the encoded form of the supplied object to the stream backing this array.
     *
     * @param fbaos The stream which backs this array
     * @param val The object to write
     * @throws IOException If the write process failed due to error
     */
    protected void write(FastByteArrayOutputStream fbaos, T val) throws IOException {
        fbaos.write(toBytes(val));
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        // Expects exactly the layout writeExternal produces: count, that many int offsets, data
        // byte length, data bytes. The index array is sized exactly to length, so the next add
        // doubles it.
        length = in.readInt();
        indexes = new int[length];
        for(int i = 0; i < length; i++) {
            indexes[i] = in.readInt();
        }

        final byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        this.fbaos = new FastByteArrayOutputStream(bytes);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(length);
        for(int i = 0; i < length; i++) {
            out.writeInt(indexes[i]);
        }

        // Only bytes written so far are persisted, never the buffer's spare capacity.
        out.writeInt(fbaos.size());
        out.write(this.fbaos.accessByteArray(), 0, fbaos.size());
    }

    /**
     * Returns the total number of bytes used to serialize this BinaryArray.
     * 
     * @returns Total length of this serialised object
     */
    public long getPersistedSize() {
        // Mirrors writeExternal: 4-byte count + 4 bytes per offset + 4-byte data length + data.
        // E.g. 3 entries holding 30 bytes give 4 + 12 + 4 + 30 = 50.
        return fbaos.size()+4 + length*4 + 4;
    }

    /**
     *  Add a new element to the array
     *
     * @param val The object to add
     * @return True if the object was successfully added
     */
    protected synchronized <S> boolean add(S val, TypeWriter<S> converter) {
        // Same rollback rule as add(T): nothing is indexed unless the converter finishes without
        // IOException.
        final int startIndex = fbaos.size();
        try {
            converter.write(fbaos, val);
        } catch (IOException e) {
            fbaos.setPosition(startIndex);
            throw new RuntimeException(e);
        }

        addOrdinalIndex(startIndex);
        return true;
    }

    /*
     * Implementation of java.util.Collection.
     */

    public Object[] toArray() {
        throw new UnsupportedOperationException();
    }

    public <S> S[] toArray(S[] a) {
        throw new UnsupportedOperationException();
    }

    public boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    public boolean containsAll(Collection<?> c) {
        for(Object o : c) {
            if(!contains(o)) return false;
        }
        return true;
    }

    public boolean addAll(Collection<? extends T> c) {
        for(T o : c) {
            // add here either returns true or throws, so in practice this loop only ends early
            // through an exception.
            if(!add(o)) return false;
        }
        return true;
    }

    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }

    public boolean isEmpty() {
        return length == 0;
    }

    public boolean contains(Object o) {
        // Membership is decided on encoded bytes via findMatches, not equals(). Two objects with
        // identical encodings count as the same element.
        return findMatches((T)o).size() > 0;
    }

    public Iterator<T> iterator() {
        return new BinaryArrayIterator();
    }

    private class BinaryArrayIterator implements Iterator<T> {
        private int index = 0;

        public boolean hasNext() {
            // length is read live, so entries added while iterating are also visited and no
            // ConcurrentModificationException is raised.
            return index < length;
        }

        public T next() {
            return BinaryArray.this.get(index++);
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * Lets add encode a value of some other type S straight into the store, bypassing toBytes.
     */
    protected interface TypeWriter<S> {
        public void write(FastByteArrayOutputStream fbaos, S value) throws IOException;
    }
}
