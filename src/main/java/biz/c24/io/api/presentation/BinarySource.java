package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.BinaryDataType;
import biz.c24.io.api.data.BitMap;
import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.ByteAlignmentEnum;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.Signed8ByteWordDataType;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.VirtualElement;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.math.BigInteger;

/**
 * Reads ComplexDataObjects from the binary layout that {@link BinarySink} describes.
 * <p>
 * Elements are read in declaration order. An element with a bitmap index is read when its bit is
 * set in the bitmap before it; any other element is read its minimum number of times and, when
 * its cardinality is not fixed, again while data remains, up to its maximum.
 */
public class BinarySource extends Source {
    private static final long serialVersionUID = 1L;

    private boolean endOfDataRequired = false;
    private ByteAlignmentEnum byteAlignment;

    /** The input stream in use, with one byte of look-ahead. */
    private transient PushbackInputStream input;
    /** The stream input wraps, to notice a new input stream. */
    private transient InputStream wrapped;
    /** Bytes read so far for the object being read. */
    private transient int offset;

    /**
     * Constructs a binary source with no input set.
     */
    public BinarySource() {
        super();
    }

    /**
     * Constructs a binary source reading from the given stream.
     *
     * @param stream the stream to read
     */
    public BinarySource(final InputStream stream) {
        super(stream);
    }

    /**
     * Sets whether the data must end after the object read; if so, bytes left over are an error.
     *
     * @param endOfDataRequired true to require the end of the data after the object
     */
    public void setEndOfDataRequired(final boolean endOfDataRequired) {
        this.endOfDataRequired = endOfDataRequired;
    }

    /**
     * Returns whether the data must end after the object read.
     *
     * @return true if bytes left over after the object are an error
     */
    public boolean isEndOfDataRequired() {
        return endOfDataRequired;
    }

    /**
     * Sets the alignment of simple values, as set on the sink that wrote them.
     *
     * @param byteAlignment the byte alignment, or null for none
     */
    public void setByteAlignment(final ByteAlignmentEnum byteAlignment) {
        this.byteAlignment = byteAlignment;
    }

    /**
     * Returns a copy of this source with the same settings and input.
     *
     * @return the new source
     */
    @Override
    public Object clone() {
        final BinarySource clone = (BinarySource) super.clone();
        clone.input = null;
        clone.wrapped = null;
        return clone;
    }

    /**
     * Reads the elements of the object from the input.
     *
     * @param cdo the object to fill
     * @throws IOException if the input ends early or holds invalid values
     */
    @Override
    public void readObject(final ComplexDataObject cdo) throws IOException {
        offset = 0;
        input();
        readComplex(cdo);
        if (endOfDataRequired && hasMore()) {
            throw new IOException("Unexpected data after byte " + offset + " at the end of " + cdo.getName());
        }
    }

    /**
     * Reports whether input is available without blocking.
     *
     * @return true if bytes can be read
     */
    @Override
    public boolean ready() {
        try {
            return getInputStream() != null && input().available() > 0;
        } catch (final IOException e) {
            return false;
        }
    }

    private PushbackInputStream input() throws IOException {
        final InputStream stream = getInputStream();
        if (stream == null) {
            throw new IOException("No input stream set on the binary source");
        }
        if (input == null || wrapped != stream) {
            input = new PushbackInputStream(stream, 1);
            wrapped = stream;
        }
        return input;
    }

    private boolean hasMore() throws IOException {
        final int next = input.read();
        if (next == -1) {
            return false;
        }
        input.unread(next);
        return true;
    }

    private void readComplex(final ComplexDataObject cdo) throws IOException {
        for (int i = 0; i < cdo.getElementDeclCount(); i++) {
            final Element decl = cdo.getElementDecl(i);
            if (decl instanceof VirtualElement) {
                continue;
            }
            final String name = decl.getName();
            final BitMap bitMap = BinarySink.getBitMap(decl);
            if (bitMap != null) {
                final byte[] bits = read(bitMap.getParts().size(), name);
                cdo.addElement(name, Integer.valueOf(new BigInteger(1, bits).intValue()));
            } else if (decl.getBitMapIndex() != null) {
                if (BinarySink.isPresentInBitMap(cdo, i)) {
                    cdo.addElement(name, readValue(decl));
                }
            } else {
                final int min = decl.getMinCardinality();
                final int max = decl.getMaxCardinality();
                int count = 0;
                for (; count < min; count++) {
                    cdo.addElement(name, readValue(decl));
                }
                for (; max != min && (max < 0 || count < max) && hasMore(); count++) {
                    cdo.addElement(name, readValue(decl));
                }
            }
        }
    }

    private Object readValue(final Element decl) throws IOException {
        if (decl.getType() instanceof ComplexDataType) {
            final ComplexDataObject child = (ComplexDataObject) decl.createObject();
            readComplex(child);
            return child;
        }

        final SimpleDataType type = (SimpleDataType) decl.getType();
        final String name = decl.getName();
        if (byteAlignment != null) {
            read(Utils.computeByteAlignment(offset, byteAlignment), name);
        }

        if (BinarySink.isWord(type)) {
            final byte[] bytes = read(BinarySink.wordSize(type), name);
            final BigInteger number = type instanceof Signed8ByteWordDataType
                ? new BigInteger(bytes) : new BigInteger(1, bytes);
            return type.parseObject(number.toString());
        } else if (type instanceof BooleanDataType) {
            return Boolean.valueOf(read(1, name)[0] != 0);
        } else if (type instanceof BinaryDataType) {
            final BinaryDataType binaryType = (BinaryDataType) type;
            if (BinarySink.isLengthFixed(binaryType)) {
                return read(binaryType.getMaxLength(), name);
            } else if (binaryType.getLengthSize() > 0) {
                return read(new BigInteger(1, read(binaryType.getLengthSize(), name)).intValue(), name);
            }
            return readRemaining();
        } else {
            String text = new String(read(BinarySink.fixedSize(decl), name), BinarySink.encoding(getEncoding()));
            int end = text.length();
            while (end > 0 && text.charAt(end - 1) == ' ') {
                end--;
            }
            text = text.substring(0, end);
            try {
                return decl.parseObject(text);
            } catch (final ParserException e) {
                throw new IOException("Invalid value [" + text + "] for element " + name + " ending at byte " + offset
                                      + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Reads exactly size bytes, failing with the offset and element name if the input ends first.
     */
    private byte[] read(final int size, final String name) throws IOException {
        final byte[] bytes = new byte[size];
        int done = 0;
        while (done < size) {
            final int count = input.read(bytes, done, size - done);
            if (count < 0) {
                throw new EOFException("Input ended at byte " + (offset + done) + " reading element " + name + ": "
                                       + size + " bytes needed, " + done + " found");
            }
            done += count;
        }
        offset += size;
        return bytes;
    }

    private byte[] readRemaining() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        offset += bytes.size();
        return bytes.toByteArray();
    }
}
