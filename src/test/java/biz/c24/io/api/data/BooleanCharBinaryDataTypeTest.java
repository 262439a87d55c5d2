package biz.c24.io.api.data;

import static biz.c24.io.api.data.NumberDataTypeTest.assertRejected;
import static biz.c24.io.api.data.NumberDataTypeTest.parseChars;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Booleans, chars and binary values through the String and char-array paths.
 */
public class BooleanCharBinaryDataTypeTest {

    @Test
    public void booleansMatchTheWholeTrueOrFalseValue() throws Exception {
        BooleanDataType type = new BooleanDataType();
        assertEquals(Boolean.TRUE, type.parseObject("true"));
        assertEquals("false", type.formatObject(Boolean.FALSE));
        assertEquals(Boolean.FALSE, parseChars(type, "false"));
        for (String text : new String[] {"", "tr", "yes"}) {
            assertRejected(type, text, false);
            assertRejected(type, text, true);
        }

        type.setTrueValue("Y");
        type.setFalseValue("N");
        assertEquals(Boolean.TRUE, parseChars(type, "Y"));
        assertEquals("N", type.formatObject(Boolean.FALSE));
        assertRejected(type, "YN", true);
    }

    @Test
    public void charsHoldExactlyOneCharacter() throws Exception {
        CharDataType type = new CharDataType();
        assertEquals(Character.valueOf('x'), type.parseObject("x"));
        assertEquals(Character.valueOf('-'), parseChars(type, "-"));
        assertEquals("x", type.formatObject(Character.valueOf('x')));
        for (String text : new String[] {"", "xy"}) {
            assertRejected(type, text, false);
            assertRejected(type, text, true);
        }
    }

    @Test
    public void hexBinaryTakesTwoDigitsPerByte() throws Exception {
        HexBinaryDataType type = new HexBinaryDataType();
        byte[] bytes = {0x0A, (byte) 0xFF};
        assertArrayEquals(bytes, (byte[]) type.parseObject("0aFF"));
        assertArrayEquals(bytes, (byte[]) parseChars(type, "0AFF"));
        assertEquals("0AFF", type.formatObject(bytes));
        for (String text : new String[] {"ABC", "ZZ"}) {
            assertRejected(type, text, false);
            assertRejected(type, text, true);
        }
    }

    @Test
    public void base64DecodesWholeGroupsOnBothPaths() throws Exception {
        Base64BinaryDataType type = new Base64BinaryDataType();
        byte[] hello = "hello".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(hello, (byte[]) type.parseObject("aGVs\nbG8="));
        assertArrayEquals(hello, (byte[]) parseChars(type, "aGVsbG8="));
        assertArrayEquals(new byte[0], (byte[]) parseChars(type, ""));
        assertEquals("aGVsbG8=", type.formatObject(hello));
        for (String text : new String[] {"@@@@", "aGVsbG8"}) {
            assertRejected(type, text, false);
            assertRejected(type, text, true);
        }
    }
}
