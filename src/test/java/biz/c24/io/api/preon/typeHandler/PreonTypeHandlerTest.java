package biz.c24.io.api.preon.typeHandler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.c24.io.api.data.ISO8601Date;
import biz.c24.io.api.data.ISO8601DateTime;
import biz.c24.io.api.data.ISO8601Duration;
import biz.c24.io.api.data.ISO8601GDay;
import biz.c24.io.api.data.ISO8601GMonth;
import biz.c24.io.api.data.ISO8601GMonthDay;
import biz.c24.io.api.data.ISO8601GYear;
import biz.c24.io.api.data.ISO8601GYearMonth;
import biz.c24.io.api.data.ISO8601Time;
import biz.c24.io.api.data.preon.format.PreonFormatInfo;
import biz.c24.io.api.data.preon.format.PreonSpecRegistryV2;
import biz.c24.io.api.data.preon.typeHandler.PreonTypeHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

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
    public void wordsAgree() throws IOException {
        for (PreonTypeHandlerV1 h : HANDLERS) {
            assertEquals((short) -2, roundTrip(out -> h.writeSigned2ByteWord(out, (short) -2), h::readSigned2ByteWord, (d, p) -> 2, -1));
            assertEquals(-70000, roundTrip(out -> h.writeSigned4ByteWord(out, -70000), h::readSigned4ByteWord, (d, p) -> 4, -1));
            assertEquals(Long.MIN_VALUE + 3, roundTrip(out -> h.writeSigned8ByteWord(out, Long.MIN_VALUE + 3), h::readSigned8ByteWord, (d, p) -> 8, -1));
            assertEquals((short) 200, roundTrip(out -> h.writeUnsigned(out, Short.valueOf((short) 200)), h::readUnsigned1ByteWord, (d, p) -> 1, -1));
            assertEquals(65000, roundTrip(out -> h.writeUnsigned(out, Integer.valueOf(65000)), h::readUnsigned2ByteWord, (d, p) -> 2, -1));
            assertEquals(0xFFFFFFF0L, roundTrip(out -> h.writeUnsigned(out, Long.valueOf(0xFFFFFFF0L)), h::readUnsigned4ByteWord, (d, p) -> 4, -1));
            BigInteger big = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.TEN);
            assertEquals(big, roundTrip(out -> h.writeUnsigned(out, big), h::readUnsigned8ByteWord, (d, p) -> 8, -1));
            assertEquals('\u20ac', roundTrip(out -> h.write(out, '\u20ac'), h::readCharacter, h::skipCharacter, h.sizeOf('\u20ac')));
            assertEquals(-0.5d, roundTrip(out -> h.write(out, -0.5d), h::readDouble, h::skipDouble, h.sizeOf(-0.5d)));
            assertEquals(1.25f, roundTrip(out -> h.write(out, 1.25f), h::readFloat, h::skipFloat, h.sizeOf(1.25f)));
            assertEquals(Boolean.TRUE, roundTrip(out -> h.write(out, true), h::readBoolean, h::skipBoolean, -1));
        }
    }

    @Test
    public void stringsAgree() throws IOException {
        String[] common = {"EUR", "GBP", "USD"};
        for (PreonTypeHandlerV1 h : HANDLERS) {
            for (String s : new String[] {"", "plain", "Zürich 5€"}) {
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
    public void datesAndTimesWithZonesAgree() throws Exception {
        for (PreonTypeHandlerV1 h : HANDLERS) {
            for (String text : new String[] {"1999-12-31", "2024-02-29+05:30", "2001-07-04-03:30"}) {
                ISO8601Date v = new ISO8601Date(text);
                assertEquals(v.toString(), roundTrip(out -> h.write(out, v), h::readISO8601Date, h::skipISO8601Date, h.sizeOf(v)).toString());
            }
            for (String text : new String[] {"2024-02-29T13:45:30.250+05:30", "1970-01-01T00:00:00Z", "2010-10-10T23:59:59"}) {
                ISO8601DateTime v = new ISO8601DateTime(text);
                assertEquals(v.toString(), roundTrip(out -> h.write(out, v), h::readISO8601DateTime, h::skipISO8601DateTime, h.sizeOf(v)).toString());
            }
            for (String text : new String[] {"08:15:00-03:30", "23:59:59.999", "12:00:00Z"}) {
                ISO8601Time v = new ISO8601Time(text);
                assertEquals(v.toString(), roundTrip(out -> h.write(out, v), h::readISO8601Time, h::skipISO8601Time, h.sizeOf(v)).toString());
            }
            ISO8601GDay day = new ISO8601GDay("---15+01:00");
            assertEquals(day.toString(), roundTrip(out -> h.write(out, day), h::readISO8601GDay, h::skipISO8601GDay, -1).toString());
            ISO8601GMonth month = new ISO8601GMonth("--11--");
            assertEquals(month.toString(), roundTrip(out -> h.write(out, month), h::readISO8601GMonth, h::skipISO8601GMonth, -1).toString());
            ISO8601GMonthDay monthDay = new ISO8601GMonthDay("--02-29");
            assertEquals(monthDay.toString(), roundTrip(out -> h.write(out, monthDay), h::readISO8601GMonthDay, h::skipISO8601GMonthDay, -1).toString());
            ISO8601GYear year = new ISO8601GYear("2024Z");
            assertEquals(year.toString(), roundTrip(out -> h.write(out, year), h::readISO8601GYear, h::skipISO8601GYear, -1).toString());
            ISO8601GYearMonth yearMonth = new ISO8601GYearMonth("2024-02");
            assertEquals(yearMonth.toString(), roundTrip(out -> h.write(out, yearMonth), h::readISO8601GYearMonth, h::skipISO8601GYearMonth, -1).toString());
            ISO8601Duration duration = new ISO8601Duration("P1DT2H");
            assertEquals(duration.toLong(), ((ISO8601Duration) roundTrip(out -> h.write(out, duration), h::readISO8601Duration, h::skipISO8601Duration, -1)).toLong());
        }
        ISO8601GDay day = new ISO8601GDay("---15+01:00");
        assertEquals(4, V2.sizeOf(day));
        // Offsets that are not whole half hours cannot be stored.
        try {
            V1.write(new ByteArrayOutputStream(), new ISO8601DateTime("2024-01-01T00:00:00+05:45"));
            throw new AssertionError("expected IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("30 minutes"));
        }
    }

    @Test
    public void bigNumbersAgree() throws IOException {
        for (PreonTypeHandlerV1 h : HANDLERS) {
            for (BigDecimal v : new BigDecimal[] {new BigDecimal("-12345.678"), BigDecimal.ZERO, new BigDecimal("1E+3")}) {
                assertEquals(v, roundTrip(out -> h.write(out, v), h::readBigDecimal, h::skipBigDecimal, h.sizeOf(v)));
            }
            BigInteger big = new BigInteger("-98765432109876543210");
            assertEquals(big, roundTrip(out -> h.write(out, big), h::readBigInteger, h::skipBigInteger, h.sizeOf(big)));
        }
        BigDecimal v = new BigDecimal("42.5");
        assertEquals(v, roundTrip(out -> V2.write(M, out, v), (d, p) -> V2.readBigDecimal(M, d, p),
                (d, p) -> V2.skipBigDecimal(M, d, p), V2.sizeOf(M, v)));
    }

    @Test
    public void bitmapsAgree() throws IOException {
        for (PreonTypeHandlerV1 h : HANDLERS) {
            byte[] mask = h.createBitmask(12);
            assertEquals(2, mask.length);
            h.setBit(mask, 0);
            h.setBit(mask, 10);
            assertArrayEquals(new byte[] {1, 4}, mask);
            assertTrue(h.isBitSet(mask, 10));
            assertFalse(h.isBitSet(mask, 9));

            // A fixed-size bitmap has no prefix; a variable one is prefixed with its length.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0x55);
            assertEquals(2, h.write(out, mask, 2, 2));
            assertEquals(3, h.write(out, mask));
            byte[] data = out.toByteArray();
            assertEquals(2, h.skipBitmask(data, 1, 12, 12));
            assertTrue(h.isBitSet(data, 1, 10, 12, 12));
            assertEquals(3, h.skipBitmask(data, 3));
            assertTrue(h.isBitSet(data, 3, 0));
            assertFalse(h.isBitSet(data, 3, 1));
            assertArrayEquals(mask, h.readBytes(data, 3));
        }
    }

    @Test
    public void formatInfoReadsTheHeaderBack() {
        for (int version = 1; version <= 2; version++) {
            PreonFormatInfo info = PreonSpecRegistryV2.getFormatInfo(version);
            byte[] data = new byte[info.getIdentifier().length + 3];
            System.arraycopy(info.getIdentifier(), 0, data, 2, info.getIdentifier().length);
            PreonFormatInfo read = PreonFormatInfo.getFormatInfo(data, 2);
            assertEquals(version, read.getVersion());
            assertEquals(info.getIdentifier().length, read.getDataStartOffset());
            PreonTypeHandler handler = PreonSpecRegistryV2.getTypeHandler(version);
            assertEquals(version == 1 ? PreonTypeHandlerV1.class : PreonTypeHandlerV2.class, handler.getClass());
        }
        try {
            PreonSpecRegistryV2.getFormatInfo(9);
            throw new AssertionError("expected IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("version 9"));
        }
    }
}
