/*
 * Builds a binary message model in code, writes a sample message with C24 and BinarySink, and
 * reads it back with BinarySource. The static block fills MESSAGE_TYPE before any test calls
 * MESSAGE.createObject, and createMessage gives every test the same values. The tests check the
 * byte layout and the round trip without padding, then with four-byte alignment on both sink and
 * source. A last test cuts the input short and checks that the failure names the element being
 * read.
 */
package biz.c24.io.api.presentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.C24;
import biz.c24.io.api.C24.Format;
import biz.c24.io.api.data.BinaryContentModelDataType;
import biz.c24.io.api.data.BitMap;
import biz.c24.io.api.data.BitMapIndex;
import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.ByteAlignmentEnum;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.Signed1ByteWordDataType;
import biz.c24.io.api.data.Signed2ByteWordDataType;
import biz.c24.io.api.data.Signed4ByteWordDataType;
import biz.c24.io.api.data.Signed8ByteWordDataType;
import biz.c24.io.api.data.StringDataType;
import biz.c24.io.api.data.Unsigned1ByteWordDataType;
import biz.c24.io.api.data.Unsigned2ByteWordDataType;
import biz.c24.io.api.data.Unsigned4ByteWordDataType;
import biz.c24.io.api.data.Unsigned8ByteWordDataType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;

/**
 * A binary message written by BinarySink and read back by BinarySource.
 * <pre>
 * Message
 *   Flags  bitmap of one part
 *   OptA   signed 2-byte word 0..1, bit 0 of part 1
 *   OptB   4-character text 0..1, bit 1 of part 1
 *   S1..S8, U1..U8  signed and unsigned 1-, 2-, 4- and 8-byte words
 *   Ok     boolean
 *   Code   4-character text
 * </pre>
 */
public class BinarySourceTest {
    /**
     * One model, type and root element are shared by all tests; the element is declared to occur
     * exactly once.
     */
    private static final DataModel MODEL = new DataModel();

    private static final ComplexDataType MESSAGE_TYPE = new ComplexDataType();

    private static final Element MESSAGE = new Element("Message", 1, 1, MESSAGE_TYPE, MODEL);

    static {
        MESSAGE_TYPE.setName("MessageType");
        MESSAGE_TYPE.setModel(MODEL);
        // Flags is a bitmap of one part, and its bits decide whether OptA and OptB are present in
        // the message.
        BinaryContentModelDataType flags = new BinaryContentModelDataType();
        flags.setName("FlagsType");
        flags.setBitMap(new BitMap(Arrays.asList(new Object[] {"part1"})));
        MESSAGE_TYPE.addElementDecl(new Element("Flags", 1, 1, flags, MODEL));
        Element optA = new Element("OptA", 0, 1, new Signed2ByteWordDataType(), MODEL);
        // BitMapIndex(1, 0) ties OptA to bit 0 of part 1 and OptB below uses bit 1, so a Flags
        // value of 1 writes OptA alone and 3 writes both.
        optA.setBitMapIndex(new BitMapIndex(1, 0));
        MESSAGE_TYPE.addElementDecl(optA);
        Element optB = new Element("OptB", 0, 1, fixedText(), MODEL);
        optB.setBitMapIndex(new BitMapIndex(1, 1));
        MESSAGE_TYPE.addElementDecl(optB);
        // The order matters: the types alternate signed and unsigned at widths 1, 2, 4 and 8, and
        // the element names below are worked out from each index.
        DataType[] words = {new Signed1ByteWordDataType(), new Unsigned1ByteWordDataType(),
            new Signed2ByteWordDataType(), new Unsigned2ByteWordDataType(), new Signed4ByteWordDataType(),
            new Unsigned4ByteWordDataType(), new Signed8ByteWordDataType(), new Unsigned8ByteWordDataType()};
        for (int i = 0; i < words.length; i++) {
            // Even indexes are signed and i / 2 picks the width as a power of two: i = 0 gives S1,
            // i = 1 gives U1, i = 4 gives S4 and i = 7 gives U8.
            MESSAGE_TYPE.addElementDecl(new Element((i % 2 == 0 ? "S" : "U") + (1 << (i / 2)), 1, 1, words[i], MODEL));
        }
        MESSAGE_TYPE.addElementDecl(new Element("Ok", 1, 1, new BooleanDataType(), MODEL));
        MESSAGE_TYPE.addElementDecl(new Element("Code", 1, 1, fixedText(), MODEL));
    }

    /**
     * Minimum and maximum length are both 4, so the text always takes four bytes; the test expects
     * "AB" to be written as "AB" followed by two spaces.
     */
    private static StringDataType fixedText() {
        StringDataType text = new StringDataType();
        text.setMinLength(4);
        text.setMaxLength(4);
        return text;
    }

    /**
     * Sets Flags to 1, so OptA is present and OptB is left out, and puts each word at an extreme
     * value. Each unsigned value is held in the next wider Java type: U1 255 as Short, U2 65535 as
     * Integer, U4 as Long, and U8 2^64 - 1 as BigInteger.
     */
    private static ComplexDataObject createMessage() {
        ComplexDataObject message = (ComplexDataObject) MESSAGE.createObject();
        message.addElement("Flags", Integer.valueOf(1));
        message.addElement("OptA", Short.valueOf((short) -2));
        message.addElement("S1", Byte.valueOf((byte) -1));
        message.addElement("U1", Short.valueOf((short) 255));
        message.addElement("S2", Short.valueOf((short) -300));
        message.addElement("U2", Integer.valueOf(65535));
        message.addElement("S4", Integer.valueOf(Integer.MIN_VALUE));
        message.addElement("U4", Long.valueOf(4294967295L));
        message.addElement("S8", Long.valueOf(-5L));
        message.addElement("U8", new BigInteger("18446744073709551615"));
        message.addElement("Ok", Boolean.TRUE);
        message.addElement("Code", "AB");
        return message;
    }

    @Test
    public void messageIsWrittenAndReadBackEqual() throws IOException {
        ComplexDataObject message = createMessage();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        C24.write(message).as(Format.BINARY).to(out);
        byte[] bytes = out.toByteArray();

        // bitmap, OptA (OptB absent), words of 1+1+2+2+4+4+8+8 bytes, boolean, code
        assertEquals(1 + 2 + 30 + 1 + 4, bytes.length);
        // Bitmap byte 1, then OptA -2 as 0xff 0xfe with its high byte first, then S1 -1 as 0xff
        // and U1 255 as 0xff.
        assertArrayEquals(new byte[] {1, (byte) 0xff, (byte) 0xfe, (byte) 0xff, (byte) 0xff}, Arrays.copyOf(bytes, 5));
        assertArrayEquals("AB  ".getBytes("UTF-8"), Arrays.copyOfRange(bytes, bytes.length - 4, bytes.length));

        // OptB reads back with a count of 0 because bit 1 of the bitmap is clear.
        ComplexDataObject read = C24.<ComplexDataObject>parse(MESSAGE).as(Format.BINARY).from(new ByteArrayInputStream(bytes));
        assertEquals(0, read.getElementCount("OptB"));
        assertTrue(message.equalContents(read, true, true, true, true));
    }

    @Test
    public void alignmentPadsEachValueAndReadsBack() throws IOException {
        ComplexDataObject message = createMessage();
        // Flags 3 sets bits 0 and 1, so the added OptB is written and read too.
        message.setElement("Flags", 0, Integer.valueOf(3));
        message.addElement("OptB", "xyz");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinarySink sink = new BinarySink(out);
        sink.setByteAlignment(ByteAlignmentEnum.FOUR_BYTES);
        // With four-byte alignment OptA fills offsets 4 and 5, so the byte at offset 6, checked
        // next, is zero padding.
        C24.write(message).to(sink);
        // bitmap at 0, OptA at 4, OptB at 8, S1 at 12, U1 at 16, ... each value on a 4-byte boundary
        assertEquals(0, out.toByteArray()[4 + 2]);

        // The source is given the same four-byte alignment as the sink, so that it reads from the
        // same padded offsets.
        BinarySource source = new BinarySource(new ByteArrayInputStream(out.toByteArray()));
        source.setByteAlignment(ByteAlignmentEnum.FOUR_BYTES);
        source.setEndOfDataRequired(true);
        ComplexDataObject read = C24.<ComplexDataObject>parse(MESSAGE).from(source);
        assertEquals("xyz", read.getElement("OptB"));
        assertTrue(message.equalContents(read, true, true, true, true));
    }

    @Test
    public void inputCutShortFails() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        C24.write(createMessage()).as(Format.BINARY).to(out);
        // Cutting off the last 3 bytes leaves only 1 of the 4 bytes of Code, the last element, so
        // the parse must fail there.
        byte[] bytes = Arrays.copyOf(out.toByteArray(), out.size() - 3);
        try {
            C24.parse(MESSAGE).as(Format.BINARY).from(new ByteArrayInputStream(bytes));
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("element Code"));
        }
    }
}
