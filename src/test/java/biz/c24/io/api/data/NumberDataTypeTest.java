/*
 * Tests that the number data types parse text into the expected value class and format it back.
 * Each case is run through both the String path and the char-array path, which reads a slice from
 * the middle of a larger array. The default locale is pinned to US for the whole class and
 * restored afterwards. The static helpers parseChars, roundTrip and assertRejected are
 * package-visible and imported by other tests; assertRejected passes only when a ParserException
 * is thrown. Further cases cover patterns, NaN, default ranges, serialization and an implied
 * decimal separator.
 */
package biz.c24.io.api.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import biz.c24.io.api.ParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Parsing and formatting of the number types, through the String path and through the char-array
 * path that CSVSource uses.
 */
public class NumberDataTypeTest {
    /**
     * Holds the default locale from before the class runs so restoreLocale can put it back; it is
     * static because both hooks are static.
     */
    private static Locale defaultLocale;

    @BeforeClass
    public static void useUsSymbols() {
        defaultLocale = Locale.getDefault();
        // The expected texts, such as "1,234,567" and "1,234.50", are written with ',' for
        // grouping and '.' for the decimal point, so the symbols must not depend on the machine
        // running the tests.
        Locale.setDefault(Locale.US);
    }

    @AfterClass
    public static void restoreLocale() {
        // Puts the saved locale back so later test classes in the same JVM do not inherit US.
        Locale.setDefault(defaultLocale);
    }

    /** Parses the text through the char-array path, from the middle of a larger array. */
    static Object parseChars(SimpleDataType type, String text) throws ParserException {
        // Two marker characters on each side force a read from offset 2 with length text.length();
        // a parser that ignored the offset or length would see '<' or '>'. For example, "-42"
        // becomes "<<-42>>" and the slice covers indices 2 to 4.
        char[] chars = ("<<" + text + ">>").toCharArray();
        return type.parseObject(chars, 2, text.length());
    }

    /** Writes and reads back an object through Java serialization. */
    @SuppressWarnings("unchecked")
    static <T> T roundTrip(T obj) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(obj);
        // Closing flushes the object stream's buffered data into the byte array before it is read
        // back.
        out.close();
        // The unchecked cast relies on the object read back having the caller's type T.
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    static void assertRejected(SimpleDataType type, String text, boolean chars) {
        try {
            // chars selects the char-array path through parseChars; otherwise the String overload
            // is used.
            Object value = chars ? parseChars(type, text) : type.parseObject(text);
            // Reaching this line means the text parsed, so the failure message shows the value
            // produced. The empty catch is the passing case.
            fail("'" + text + "' parsed as " + value);
        } catch (ParserException expected) {
        }
    }

    @Test
    public void eachTypeParsesAndFormatsItsCanonicalForm() throws Exception {
        // Each row holds type, canonical text and expected value. The value's class is checked
        // too: UnsignedByteDataType yields a Short, and 18446744073709551615 exceeds
        // Long.MAX_VALUE, so it needs a BigInteger.
        Object[][] cases = {
            {new LongDataType(), "-1234567890123", Long.valueOf(-1234567890123L)},
            {new IntDataType(), "-2147483648", Integer.valueOf(Integer.MIN_VALUE)},
            {new ShortDataType(), "32767", Short.valueOf(Short.MAX_VALUE)},
            {new ByteDataType(), "-128", Byte.valueOf(Byte.MIN_VALUE)},
            {new IntegerDataType(), "123456789012345678901234567890", new BigInteger("123456789012345678901234567890")},
            {new DecimalDataType(), "-12.375", new BigDecimal("-12.375")},
            {new DoubleDataType(), "0.1", Double.valueOf(0.1)},
            {new FloatDataType(), "0.1", Float.valueOf(0.1f)},
            {new UnsignedByteDataType(), "255", Short.valueOf((short) 255)},
            {new Unsigned8ByteWordDataType(), "18446744073709551615", new BigInteger("18446744073709551615")},
        };
        for (Object[] c : cases) {
            SimpleDataType type = (SimpleDataType) c[0];
            assertEquals((String) c[1], c[2], type.parseObject((String) c[1]));
            // Formatting must return the exact text, so the canonical forms carry no '+' sign or
            // exponent.
            assertEquals(c[1], type.formatObject(c[2]));
            assertEquals((String) c[1], c[2], parseChars(type, (String) c[1]));
        }
        // Other canonical forms read to the same value
        assertEquals(Double.valueOf(1500), new DoubleDataType().parseObject("1.5e3"));
        // A leading '+' is accepted on the char path, even though formatting never writes one.
        assertEquals(Long.valueOf(7), parseChars(new LongDataType(), "+7"));
    }

    @Test
    public void malformedOrOutOfRangeTextIsRejectedOnBothPaths() {
        // Some cases sit one past a type's limit: 9223372036854775808 is Long.MAX_VALUE + 1 and
        // 2147483648 is Integer.MAX_VALUE + 1. The others contain stray characters or a trailing
        // 'd' suffix.
        Object[][] cases = {
            {new LongDataType(), "12a"},
            {new LongDataType(), "9223372036854775808"},
            {new IntDataType(), "2147483648"},
            {new IntDataType(), "4-2"},
            {new ShortDataType(), "40000"},
            {new ByteDataType(), "200"},
            {new IntegerDataType(), "1.5"},
            {new DecimalDataType(), "1.2.3"},
            {new DoubleDataType(), "1.5d"},
            {new UnsignedShortDataType(), "2147483648"},
        };
        for (Object[] c : cases) {
            assertRejected((SimpleDataType) c[0], (String) c[1], false);
            assertRejected((SimpleDataType) c[0], (String) c[1], true);
        }
    }

    @Test
    public void doubleReadsBackTheNaNItWrites() throws Exception {
        DoubleDataType type = new DoubleDataType();
        // Double.equals treats NaN as equal to NaN, so this comparison works where == would not.
        assertEquals(Double.valueOf(Double.NaN), type.parseObject(type.formatObject(Double.NaN)));
    }

    @Test
    public void charPathRejectsEmptyInputAndKeepsTheValueClassOfEachType() throws Exception {
        // Empty text and a lone '-' must throw rather than yield zero.
        assertRejected(new LongDataType(), "", true);
        assertRejected(new IntDataType(), "", true);
        assertRejected(new IntDataType(), "-", true);
        // Boxed numbers compare equal only within the same class, so a Long -42 would fail here.
        assertEquals(Integer.valueOf(-42), parseChars(new IntDataType(), "-42"));
        assertEquals(Short.valueOf((short) 123), parseChars(new ShortDataType(), "123"));
        assertEquals(Byte.valueOf((byte) -5), parseChars(new ByteDataType(), "-5"));
    }

    @Test
    public void patternsGroupDigitsAndFixFractionDigits() throws Exception {
        LongDataType longType = new LongDataType();
        longType.setFormatPattern("#,##0");
        assertEquals(Long.valueOf(1234567), longType.parseObject("1,234,567"));
        assertEquals("1,234,567", longType.formatObject(Long.valueOf(1234567)));
        // The char path honours the grouping pattern as well.
        assertEquals(Long.valueOf(1234), parseChars(longType, "1,234"));
        // Groups must have the pattern's size
        assertRejected(longType, "12,34", false);

        IntDataType intType = new IntDataType();
        intType.setFormatPattern("#,##0");
        assertEquals(Integer.valueOf(-1234), parseChars(intType, "-1,234"));

        DecimalDataType decimalType = new DecimalDataType();
        decimalType.setFormatPattern("#,##0.00");
        // The pattern parse keeps scale 2. BigDecimal.equals compares scale, so 1234.5 would not
        // match.
        assertEquals(new BigDecimal("1234.50"), decimalType.parseObject("1,234.50"));
        // Formatting pads 1234.5 to the pattern's two fraction digits.
        assertEquals("1,234.50", decimalType.formatObject(new BigDecimal("1234.5")));

        DoubleDataType doubleType = new DoubleDataType();
        doubleType.setFormatPattern("0.00");
        assertEquals("2.50", doubleType.formatObject(Double.valueOf(2.5)));
        assertEquals(Double.valueOf(2.5), doubleType.parseObject("2.50"));
        // Trailing text after the number rejects the whole input rather than being ignored.
        assertRejected(doubleType, "2.5x", false);
    }

    @Test
    public void unsignedAndSignLimitedTypesHaveDefaultRanges() throws Exception {
        // Each row holds a type, then two texts that must validate and two that must not; null
        // marks an empty slot.
        Object[][] cases = {
            {new UnsignedByteDataType(), "0", "255", "-1", "256"},
            {new Unsigned4ByteWordDataType(), "0", "4294967295", "-1", "4294967296"},
            {new NonPositiveIntegerDataType(), "-99999999999999999999", "0", null, "1"},
        };
        ValidationManager manager = new ValidationManager();
        for (Object[] c : cases) {
            SimpleDataType type = (SimpleDataType) c[0];
            // validateProperties needs an Element as context; a 1..1 declaration of the type is
            // enough.
            Element element = new Element("value", 1, 1, type, null);
            for (int i = 1; i < c.length; i++) {
                if (c[i] != null) {
                    Object value = type.parseObject((String) c[i]);
                    // Every text parses, including "-1" for the unsigned byte, so the range is
                    // enforced by validation, not by the parser. Indices 1 and 2 must pass; 3 and
                    // 4 must fail.
                    assertEquals((String) c[i], i < 3, type.validateProperties(value, element, null, manager, true));
                }
            }
        }
    }

    @Test
    public void deserializedTypesStillParseAndFormat() throws Exception {
        LongDataType type = new LongDataType();
        type.setFormatPattern("#,##0");
        LongDataType copy = roundTrip(type);
        // The grouping pattern must survive serialization, so the copy still reads and writes
        // "1,234".
        assertEquals("1,234", copy.formatObject(copy.parseObject("1,234")));
    }

    @Test
    public void impliedDecimalSeparatorIsDroppedAndRestored() throws Exception {
        DecimalDataType type = new DecimalDataType();
        type.setMinFractionDigits(Integer.valueOf(2));
        type.setMaxFractionDigits(2);
        type.setDecimalSeparatorNeverShown(true);
        // With two fraction digits and no separator shown, 12.5 becomes 12.50 and is written as
        // 1250.
        assertEquals("1250", type.formatObject(new BigDecimal("12.5")));
        // Reading puts the last two digits back behind the point, giving 12.50 with scale 2.
        assertEquals(new BigDecimal("12.50"), type.parseObject("1250"));

        // Input shorter than the fraction digits gets leading zeros
        DecimalDataType thousandths = new DecimalDataType();
        thousandths.setMinFractionDigits(Integer.valueOf(3));
        thousandths.setMaxFractionDigits(3);
        thousandths.setDecimalSeparatorNeverShown(true);
        // "5" with three implied digits reads as 0.005.
        assertEquals(new BigDecimal("0.005"), thousandths.parseObject("5"));
    }

    @Test
    public void clearedPatternParsesWithTheDefaultFormat() throws Exception {
        DecimalDataType type = new DecimalDataType();
        type.setFormatPattern("#0.00");
        // Setting the pattern to null must restore the default format rather than keep "#0.00".
        type.setFormatPattern(null);
        assertEquals(new BigDecimal("1.25"), type.parseObject("1.25"));
    }

    @Test
    public void patternParsedIntegersAreExactOrRejected() throws Exception {
        IntegerDataType integerType = new IntegerDataType();
        integerType.setFormatPattern("#,##0");
        // The value has 20 digits, more than Long.MAX_VALUE holds, yet the result must be the
        // exact BigInteger.
        assertEquals(new BigInteger("12345678901234567891"), integerType.parseObject("12,345,678,901,234,567,891"));

        // A fraction written with an exponent is rejected, not truncated
        IntDataType intType = new IntDataType();
        intType.setFormatPattern("#0");
        // 25E-1 is 2.5, which is not an integer, so it must throw rather than become 2.
        assertRejected(intType, "25E-1", false);
        Signed4ByteWordDataType wordType = new Signed4ByteWordDataType();
        wordType.setFormatPattern("#0");
        assertRejected(wordType, "25E-1", false);
    }
}
