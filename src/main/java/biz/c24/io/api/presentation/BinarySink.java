package biz.c24.io.api.presentation;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.BinaryContentModelDataType;
import biz.c24.io.api.data.BinaryDataType;
import biz.c24.io.api.data.BitMap;
import biz.c24.io.api.data.BitMapIndex;
import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.ByteAlignmentEnum;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.NumberDataType;
import biz.c24.io.api.data.Signed8ByteWordDataType;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.Unsigned1ByteWordDataType;
import biz.c24.io.api.data.Unsigned2ByteWordDataType;
import biz.c24.io.api.data.Unsigned4ByteWordDataType;
import biz.c24.io.api.data.Unsigned8ByteWordDataType;
import biz.c24.io.api.data.VirtualElement;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Writes ComplexDataObjects in the binary layout their types describe; {@link BinarySource} reads
 * it back.
 * <p>
 * The elements of an object are written in declaration order, each occurrence in turn; attributes
 * and content have no binary form and are not written. A simple value is written as follows:
 * <ul>
 * <li>signed and unsigned word types: {@code getBitLength()} bits rounded up to whole bytes,
 * big-endian, two's complement when signed;</li>
 * <li>booleans: one byte, 1 for true and 0 for false;</li>
 * <li>byte arrays (hex, base64 and unbound bytes): the bytes, exactly the type's length when its
 * minimum and maximum lengths are equal, else preceded by their count in the type's length size
 * bytes, else (no length size) running to the end of the data;</li>
 * <li>other simple types: their formatted text in the sink's encoding (UTF-8 by default), padded
 * with spaces to the type's fixed size.</li>
 * </ul>
 * An element whose type is a {@link BinaryContentModelDataType} with a {@link BitMap} holds the
 * bitmap as an Integer, written in one byte per part of the bitmap. A later element with a
 * {@link BitMapIndex} is written only when its bit in the nearest such bitmap before it is set.
 * With a byte alignment set, each simple value starts at an offset that is a multiple of it.
 */
public class BinarySink extends Sink {
    private static final long serialVersionUID = 1L;

    /** Encoding of text values when none is set. */
    static final String DEFAULT_ENCODING = "UTF-8";

    private ByteAlignmentEnum byteAlignment;

    /** Bytes written so far for the object being written. */
    private transient int offset;

    /**
     * Constructs a binary sink with no output set.
     */
    public BinarySink() {
        super();
    }

    /**
     * Constructs a binary sink writing to the given stream.
     *
     * @param stream the stream to write to
     */
    public BinarySink(final OutputStream stream) {
        super(stream);
    }

    /**
     * Sets the alignment of simple values; null writes them without padding.
     *
     * @param byteAlignment the byte alignment
     */
    public void setByteAlignment(final ByteAlignmentEnum byteAlignment) {
        this.byteAlignment = byteAlignment;
    }

    /**
     * Writes the object in its binary layout.
     *
     * @param cdo the object to write
     * @throws IOException if a value cannot be written in its binary form
     */
    @Override
    public void writeObject(final ComplexDataObject cdo) throws IOException {
        checkInit();
        final OutputStream out = stream();
        offset = 0;
        writeComplex(cdo, out);
        out.flush();
    }

    private void writeComplex(final ComplexDataObject cdo, final OutputStream out) throws IOException {
        for (int i = 0; i < cdo.getElementDeclCount(); i++) {
            final Element decl = cdo.getElementDecl(i);
            if (decl instanceof VirtualElement) {
                continue;
            }
            final String name = decl.getName();
            final int count = cdo.getElementCount(name);
            final BitMap bitMap = getBitMap(decl);
            if (bitMap != null) {
                final Object bits = count > 0 ? cdo.getElement(name) : null;
                writeBytes(out, toBytes(BigInteger.valueOf(bits == null ? 0 : ((Number) bits).longValue()),
                                        bitMap.getParts().size()));
            } else if (decl.getBitMapIndex() != null) {
                if (isPresentInBitMap(cdo, i)) {
                    writeValue(decl, cdo.getElement(name), out);
                }
            } else {
                for (int j = 0; j < count; j++) {
                    writeValue(decl, cdo.getElement(name, j), out);
                }
            }
        }
    }

    private void writeValue(final Element decl, final Object value, final OutputStream out) throws IOException {
        if (value == null) {
            throw new IOException("Element " + decl.getName() + " has no value to write");
        }
        if (decl.getType() instanceof ComplexDataType) {
            writeComplex((ComplexDataObject) value, out);
            return;
        }

        final SimpleDataType type = (SimpleDataType) decl.getType();
        if (byteAlignment != null) {
            writeBytes(out, new byte[Utils.computeByteAlignment(offset, byteAlignment)]);
        }

        if (isWord(type)) {
            final BigInteger number = value instanceof BigInteger ? (BigInteger) value
                : BigInteger.valueOf(((Number) value).longValue());
            writeBytes(out, toBytes(number, wordSize(type)));
        } else if (type instanceof BooleanDataType) {
            writeBytes(out, new byte[] {((Boolean) value).booleanValue() ? (byte) 1 : (byte) 0});
        } else if (type instanceof BinaryDataType) {
            final BinaryDataType binaryType = (BinaryDataType) type;
            final byte[] bytes = (byte[]) value;
            if (!isLengthFixed(binaryType) && binaryType.getLengthSize() > 0) {
                writeBytes(out, toBytes(BigInteger.valueOf(bytes.length), binaryType.getLengthSize()));
            }
            writeBytes(out, bytes);
        } else {
            final int size = fixedSize(decl);
            final byte[] text = decl.formatObject(value).getBytes(encoding(getEncoding()));
            if (text.length > size) {
                throw new IOException("Value of element " + decl.getName() + " takes " + text.length
                                      + " bytes, more than its size " + size);
            }
            final byte[] field = Arrays.copyOf(text, size);
            Arrays.fill(field, text.length, size, (byte) ' ');
            writeBytes(out, field);
        }
    }

    private void writeBytes(final OutputStream out, final byte[] bytes) throws IOException {
        out.write(bytes);
        offset += bytes.length;
    }

    /**
     * Returns the bitmap of an element whose type is a binary content model with a bitmap, else
     * null.
     */
    static BitMap getBitMap(final Element decl) {
        return decl.getType() instanceof BinaryContentModelDataType
            ? ((BinaryContentModelDataType) decl.getType()).getBitMap() : null;
    }

    /**
     * Tells whether the bit of the element at declIndex is set in the nearest bitmap element
     * declared before it. Parts are bytes numbered from 1 at the most significant end, and the
     * index counts bits from the least significant bit of the part.
     */
    static boolean isPresentInBitMap(final ComplexDataObject parent, final int declIndex) throws IOException {
        final Element decl = parent.getElementDecl(declIndex);
        final BitMapIndex index = decl.getBitMapIndex();
        for (int i = declIndex - 1; i >= 0; i--) {
            final BitMap bitMap = getBitMap(parent.getElementDecl(i));
            if (bitMap != null) {
                final String name = parent.getElementDecl(i).getName();
                final Object bits = parent.getElementCount(name) > 0 ? parent.getElement(name) : null;
                final int bit = (bitMap.getParts().size() - index.getPartNo()) * 8 + index.getIndex();
                return bits != null && BigInteger.valueOf(((Number) bits).longValue()).testBit(bit);
            }
        }
        throw new IOException("Element " + decl.getName() + " has a bitmap index but no bitmap is declared before it");
    }

    /**
     * Tells whether the type is one of the signed or unsigned word types.
     */
    static boolean isWord(final SimpleDataType type) {
        return type instanceof Signed8ByteWordDataType || type instanceof Unsigned1ByteWordDataType
            || type instanceof Unsigned2ByteWordDataType || type instanceof Unsigned4ByteWordDataType
            || type instanceof Unsigned8ByteWordDataType;
    }

    /**
     * Returns the number of bytes of a word type: its bit length rounded up to whole bytes.
     */
    static int wordSize(final SimpleDataType type) {
        return (((NumberDataType) type).getBitLength() + 7) / 8;
    }

    /**
     * Tells whether a byte array type has a fixed length.
     */
    static boolean isLengthFixed(final BinaryDataType type) {
        return type.getMinLength() >= 0 && type.getMinLength() == type.getMaxLength();
    }

    /**
     * Returns the fixed size in bytes of an element written as text.
     */
    static int fixedSize(final Element decl) throws IOException {
        final SimpleDataType type = (SimpleDataType) decl.getType();
        if (type.getMaxSize() <= 0 || type.getMinSize() != type.getMaxSize()) {
            throw new IOException("Element " + decl.getName() + " has no fixed size for its binary form");
        }
        return type.getMaxSize();
    }

    /**
     * Returns the encoding to use for text values.
     */
    static String encoding(final String encoding) {
        return encoding == null ? DEFAULT_ENCODING : encoding;
    }

    /**
     * Returns the low size bytes of the two's complement of the number, most significant first.
     */
    static byte[] toBytes(final BigInteger number, final int size) {
        final byte[] raw = number.toByteArray();
        final byte[] bytes = new byte[size];
        Arrays.fill(bytes, number.signum() < 0 ? (byte) 0xff : (byte) 0);
        for (int k = 0; k < Math.min(size, raw.length); k++) {
            bytes[size - 1 - k] = raw[raw.length - 1 - k];
        }
        return bytes;
    }
}
