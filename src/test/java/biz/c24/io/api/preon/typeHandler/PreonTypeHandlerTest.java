package biz.c24.io.api.preon.typeHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Both handler generations: each value is written after a one-byte marker, then read back, skipped
 * and sized at that offset, and all must agree with what the write emitted.
 */
public class PreonTypeHandlerTest {

    private static final PreonTypeHandlerV1 V1 = new PreonTypeHandlerV1();
    private static final PreonTypeHandlerV2 V2 = new PreonTypeHandlerV2();
    private static final PreonTypeHandlerV1[] HANDLERS = {V1, V2};
    private static final int M = PreonTypeHandlerV2.OPTION_MUTABLE;

    private interface Writer {
        int write(ByteArrayOutputStream out) throws IOException;
    }

    private interface Reader {
        Object read(byte[] data, int pos);
    }

    private interface Skipper {
        int skip(byte[] data, int pos);
    }

    /**
     * Writes a marker byte then the value; checks the returned count, the skip and (when given)
     * sizeOf against the bytes emitted, and returns what the reader gives back.
     */
    private static Object roundTrip(Writer writer, Reader reader, Skipper skipper, int sizeOf) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x55);
        int written = writer.write(out);
        byte[] data = out.toByteArray();
        assertEquals("write count", data.length - 1, written);
        assertEquals("skip", written, skipper.skip(data, 1));
        if (sizeOf >= 0) {
            assertEquals("sizeOf", written, sizeOf);
        }
        return reader.read(data, 1);
    }

    @Test
    public void varintsAgree() throws IOException {
        for (PreonTypeHandlerV1 h : HANDLERS) {
            for (int v : new int[] {0, 1, 127, 128, 300, -1, -129, Integer.MAX_VALUE, Integer.MIN_VALUE}) {
                assertEquals(v, roundTrip(out -> h.write(out, v), h::readInt, h::skipInt, h.sizeOf(v)));
            }
            for (long v : new long[] {0L, 5L, 1L << 40, -1L, Long.MIN_VALUE}) {
                assertEquals(v, roundTrip(out -> h.write(out, v), h::readLong, h::skipLong, -1));
            }
            short s = (short) -300;
            assertEquals(s, roundTrip(out -> h.write(out, s), h::readShort, h::skipShort, -1));
        }
        // V2 stores the sign compactly: -1 takes 2 bytes where V1 needs 5.
        assertEquals(5, V1.sizeOf(-1));
        assertEquals(2, V2.sizeOf(-1));
        // Mutable values have a fixed width; otherwise the long size follows the varint.
        for (long v : new long[] {5L, 1L << 40, -1L}) {
            assertEquals(v, roundTrip(out -> V2.write(0, out, v), (d, p) -> V2.readLong(0, d, p),
                    (d, p) -> V2.skipLong(0, d, p), V2.sizeOf(0, v)));
            assertEquals(v, roundTrip(out -> V2.write(M, out, v),
                    (d, p) -> V2.readLong(M, d, p), (d, p) -> V2.skipLong(M, d, p),
                    V2.sizeOf(M, v)));
        }
        assertEquals(-7, roundTrip(out -> V2.write(M, out, -7),
                (d, p) -> V2.readInt(M, d, p), (d, p) -> 4, V2.sizeOf(M, -7)));
    }

    @Test
    public void stringsAgree() throws IOException {
        String[] common = {"EUR", "GBP", "USD"};
        for (PreonTypeHandlerV1 h : HANDLERS) {
            // With the 3 common values added, the 126-byte length needs a two-byte prefix.
            for (String s : new String[] {"", "plain", "Zürich 5€", "x".repeat(126)}) {
                assertEquals(s, roundTrip(out -> h.write(out, s), h::readString, h::skipString, h.sizeOf(s)));
                assertEquals(s, roundTrip(out -> h.write(out, s, common), (d, p) -> h.readString(d, p, common),
                        (d, p) -> h.skipString(d, p, common), h.sizeOf(s, common)));
            }
            // A common value is written as its index alone.
            assertEquals(1, h.sizeOf("GBP", common));
            assertEquals("USD", roundTrip(out -> h.write(out, "USD", common), (d, p) -> h.readString(d, p, common),
                    (d, p) -> h.skipString(d, p, common), 1));
        }
    }

    @Test
    public void nullStringWithCommonValuesReadsBackEmpty() throws IOException {
        String[] common = {"EUR", "GBP", "USD"};
        for (PreonTypeHandlerV1 h : HANDLERS) {
            assertEquals("", roundTrip(out -> h.write(out, (String) null, common), (d, p) -> h.readString(d, p, common),
                    (d, p) -> h.skipString(d, p, common), h.sizeOf((String) null, common)));
        }
    }

    @Test
    public void asn1LongFormTagIsReadInBase128Digits() {
        byte[] tag128 = {(byte) 0x9F, (byte) 0x81, 0x00};
        assertEquals(128, ASN1PreonTypeHandler.getInstance().getAsn1TagFromBytes(tag128, 0));
    }

    @Test
    public void asn1BooleanIsTrueForAnyNonZeroByte() {
        byte[] values = {0x00, 0x01, (byte) 0xFF};
        assertFalse(ASN1PreonTypeHandler.getInstance().getBoolean(values, 0));
        assertTrue(ASN1PreonTypeHandler.getInstance().getBoolean(values, 1));
        assertTrue(ASN1PreonTypeHandler.getInstance().getBoolean(values, 2));
    }
}
