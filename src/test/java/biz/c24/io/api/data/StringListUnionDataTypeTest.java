package biz.c24.io.api.data;

import static biz.c24.io.api.data.NumberDataTypeTest.assertRejected;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

import java.sql.Blob;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * String, list and union types, SQL types, enumerations and the regex evaluator.
 */
public class StringListUnionDataTypeTest {
    /** Collects the events fired instead of throwing. */
    private static class Collector extends ValidationManager {
        final List<ValidationEvent> events = new ArrayList<ValidationEvent>();

        public void fireValidationEvent(ValidationEvent event) {
            events.add(event);
        }
    }

    @Test
    public void stringsKeepTheirTextAndCheckTheirLength() throws Exception {
        StringDataType type = new StringDataType();
        type.setMaxLength(3);
        assertEquals(" ab", type.parseObject(" ab"));
        assertEquals(3, type.getMaxSize());
        Element element = new Element("code", 1, 1, type, null);
        Collector manager = new Collector();
        assertTrue(type.validateProperties("abc", element, null, manager));
        assertFalse(type.validateProperties("abcd", element, null, manager));
        assertEquals(ValidationResultEnum.FAILED_INVALID_LENGTH, manager.events.get(0).getResult());

        assertEquals("a b c", new NormalizedStringDataType().parseObject("a\tb\nc"));
    }

    @Test
    public void listsSplitAtWhiteSpaceAndUnionsTryEachMember() throws Exception {
        ListDataType list = new ListDataType(IntDataType.getInstance());
        Object values = list.parseObject(" 1  2\t3 ");
        assertArrayEquals(new Integer[] {1, 2, 3}, (Integer[]) values);
        assertEquals("1 2 3", list.formatObject(values));
        assertRejected(list, "1 x", false);
        assertArrayEquals(new String[] {"a", "b"}, (String[]) new NMTokensDataType().parseObject("a b"));

        UnionDataType union = new UnionDataType();
        union.addMemberType(IntDataType.getInstance());
        union.addMemberType(BooleanDataType.getInstance());
        assertEquals(Integer.valueOf(7), union.parseObject("7"));
        assertEquals(Boolean.TRUE, union.parseObject("true"));
        assertEquals("false", union.formatObject(Boolean.FALSE));
        assertRejected(union, "x", false);
    }

    @Test
    public void sqlTypesUseTheJdbcEscapeForms() throws Exception {
        String[] texts = {"2024-06-15", "13:45:00", "2024-06-15 13:45:00.5"};
        SimpleDataType[] types = {new SQLDateDataType(), new SQLTimeDataType(), new SQLTimestampDataType()};
        for (int i = 0; i < types.length; i++) {
            assertEquals(texts[i], types[i].formatObject(types[i].parseObject(texts[i])));
            assertRejected(types[i], "15/06/2024", false);
        }
        SQLBlobDataType blobType = new SQLBlobDataType();
        Blob blob = (Blob) blobType.parseObject("CAFE");
        assertArrayEquals(new byte[] {(byte) 0xCA, (byte) 0xFE}, blob.getBytes(1, 2));
        assertEquals("CAFE", blobType.formatObject(blob));
    }

    @Test
    public void enumerationsMatchTheirValuesAndReportTheirErrorCode() throws Exception {
        DefaultEnumeration currencies = new DefaultEnumeration();
        currencies.addEntry("GBP", "Pound", null);
        currencies.addEntry("USD", "Dollar", null);
        currencies.addEntry("EUR", "Euro", null);
        currencies.setErrorCode("T52");
        StringDataType type = new StringDataType();
        type.setEnumeration(currencies);
        Element element = new Element("currency", 1, 1, type, null);
        Collector manager = new Collector();

        assertTrue(type.validateProperties("USD", element, null, manager));
        assertFalse(type.validateProperties("usd", element, null, manager));
        currencies.setCaseSensitive(false);
        assertTrue(type.validateProperties("usd", element, null, manager));
        assertEquals(1, manager.events.size());
        ValidationEvent event = manager.events.get(0);
        assertEquals(ValidationResultEnum.FAILED_ENUMERATION_MISMATCH, event.getResult());
        assertEquals("T52", event.getErrorCode());

        // A mapped enumeration allows only the entries it maps, in its own order
        MappedEnumeration euroOrPound = new MappedEnumeration(currencies, new int[] {2, 0});
        assertEquals(2, euroOrPound.getCount());
        assertEquals("Euro", euroOrPound.getName(0));
        assertEquals(1, euroOrPound.getIndex("gbp"));
        assertEquals(-1, euroOrPound.getIndex("USD"));
        assertFalse(euroOrPound.validate("USD", element, null, manager));
        assertEquals(2, manager.events.size());
    }

    @Test
    public void regexEvaluatorMatchesWholeTextAndReplacesOrSplits() {
        RegExpEvaluator digits = Utils.regex("[0-9]+");
        assertTrue(digits.matches("123"));
        assertFalse(digits.matches("a123"));
        assertEquals("a#b#", digits.replace("a1b22", "#", false));
        assertEquals("a#b22", digits.replace("a1b22", "#", true));
        assertArrayEquals(new String[] {"a", "b"}, digits.split("a1b22"));
    }
}
