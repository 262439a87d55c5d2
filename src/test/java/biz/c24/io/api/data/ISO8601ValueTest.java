/*
 * Checks the ISO 8601 value types from a table that gives each one a parser, a value with no zone,
 * a malformed text and an earlier value. Each row is parsed bare, with "Z" and with "+01:00", and
 * then checked for text output, zone offset, instant and ordering. Further tests cover signed
 * durations, rendering of instants, comparison across zones, dropping a zone and out-of-range
 * fields.
 */
package biz.c24.io.api.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;

import java.util.TimeZone;

import org.junit.Test;

/**
 * The ISO 8601 values over the Castor types, with and without time zones.
 */
public class ISO8601ValueTest {
    /**
     * A custom interface is needed because the constructor references throw the checked
     * ParserException, which the java.util.function types cannot declare.
     */
    private interface Parser {
        ISO8601Value parse(String text) throws ParserException;
    }

    /**
     * Per type: its parser, a value without zone (its "Z" and "+01:00" forms follow), a malformed
     * text and an earlier value.
     */
    private static final Object[][] TYPES = {
        {(Parser) ISO8601Date::new, "2005-12-31", "2005/12/31", "2005-12-30"},
        {(Parser) ISO8601DateTime::new, "2005-12-31T10:15:30.250", "2005-12-31 10:15:30", "2005-12-31T10:15:29"},
        {(Parser) ISO8601Time::new, "10:15:30.500", "10h15", "09:00:00"},
        {(Parser) ISO8601GDay::new, "---31", "31", "---30"},
        {(Parser) ISO8601GMonth::new, "--12--", "12", "--11--"},
        {(Parser) ISO8601GMonthDay::new, "--12-31", "12-31", "--12-30"},
        {(Parser) ISO8601GYear::new, "2005", "2005/", "2004"},
        {(Parser) ISO8601GYearMonth::new, "2005-12", "2005/12", "2005-11"},
    };

    @Test
    public void eachTypeReadsAndWritesItsValueWithAndWithoutAZone() throws Exception {
        // Each row holds, in order, the parser, the value with no zone, the malformed text and the
        // earlier value.
        for (Object[] type : TYPES) {
            Parser parser = (Parser) type[0];
            String text = (String) type[1];

            ISO8601Value local = parser.parse(text);
            assertEquals(text, local.toString());
            // The row's text is used as the assertion message, so a failure names the type that
            // broke.
            assertNull(text, local.getTimeZone());

            ISO8601Value utc = parser.parse(text + "Z");
            ISO8601Value plusOne = parser.parse(text + "+01:00");
            assertEquals(text + "+01:00", plusOne.toString());
            assertEquals(text, 3600000, plusOne.getZoneOffset());
            // 3600000 ms is the one-hour offset of "+01:00", seen both on the value and on its
            // TimeZone.
            assertEquals(text, 3600000, plusOne.getTimeZone().getRawOffset());
            // The same wall-clock value one hour east of UTC is one hour earlier
            assertEquals(text, 3600000, utc.toLong() - plusOne.toLong());
            // Ordered as Comparable orders, not by Castor's 0, 1 and 2 codes
            ISO8601Value earlier = parser.parse((String) type[3]);
            // Parsing the same text twice gives equal values, so compareTo returns 0.
            assertEquals(text, 0, local.compareTo(parser.parse(text)));
            assertEquals(text, 1, local.compareTo(earlier));
            assertEquals(text, -1, earlier.compareTo(local));

            try {
                // Each malformed text must throw, and reaching fail means it was accepted.
                parser.parse((String) type[2]);
                fail(type[2] + " parsed");
            } catch (ParserException expected) {
            }
        }
    }

    @Test
    public void durationsAreSignedAndHaveNoZone() throws Exception {
        ISO8601Duration duration = new ISO8601Duration("-PT1.5S");
        // "-PT1.5S" is minus one and a half seconds, so -1500 ms.
        assertEquals(-1500, duration.toLong());
        // The fraction is written with three digits and the sign is kept in front.
        assertEquals("-PT1.500S", duration.toString());
        assertEquals("P1Y2M3DT4H5M6S", new ISO8601Duration("P1Y2M3DT4H5M6S").toString());
        try {
            // Text without the leading "P" is not a duration.
            new ISO8601Duration("1Y");
            fail();
        } catch (ParserException expected) {
        }
    }

    @Test
    public void instantsAreRenderedWithTheOffsetOfTheirZone() throws Exception {
        // The instant 0 is shown as local wall-clock time in its zone, so 00:00 UTC becomes 02:00
        // at +02:00.
        assertEquals("1970-01-01T02:00:00+02:00",
                new ISO8601DateTime(0L, TimeZone.getTimeZone("GMT+02:00")).toString());
        // At -05:00, instant 0 falls on the day before in local time.
        assertEquals("1969-12-31-05:00", new ISO8601Date(0L, TimeZone.getTimeZone("GMT-05:00")).toString());
        assertEquals("05:30:00+05:30", new ISO8601Time(0L, TimeZone.getTimeZone("GMT+05:30")).toString());

        ISO8601DateTime dateTime = new ISO8601DateTime("2005-12-31T10:15:30-05:30");
        long instant = dateTime.toLong();
        // Changing the zone changes only how the value is shown: 10:15:30 at -05:30 is 15:45:30 in
        // UTC, and the instant is the same.
        dateTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("2005-12-31T15:45:30Z", dateTime.toString());
        assertEquals(instant, dateTime.toLong());
    }

    @Test
    public void valuesInOtherZonesCompareByInstantAndStayAsTheyWere() throws Exception {
        ISO8601Time east = new ISO8601Time("10:00:00+02:00");
        ISO8601Time west = new ISO8601Time("07:30:00-01:00");
        // East is 08:00 UTC and west is 08:30 UTC, so east comes first, and both keep their
        // original text.
        assertEquals(-1, east.compareTo(west));
        assertEquals("10:00:00+02:00", east.toString());
        assertEquals("07:30:00-01:00", west.toString());
        ISO8601DateTime dateTime = new ISO8601DateTime("2024-01-01T10:00:00+02:00");
        // 10:00 at +02:00 is 08:00 UTC, which is before 09:00 UTC.
        assertEquals(-1, dateTime.compareTo(new ISO8601DateTime("2024-01-01T09:00:00Z")));
        assertEquals("2024-01-01T10:00:00+02:00", dateTime.toString());
    }

    @Test
    public void adjustingToNoZoneDropsTheZone() throws Exception {
        ISO8601DateTime dateTime = new ISO8601DateTime("2021-03-04T05:06:07+02:00");
        // Adjusting to null keeps the wall-clock fields, removes the offset suffix and leaves an
        // offset of 0.
        dateTime.adjustTimeZone(null);
        assertEquals("2021-03-04T05:06:07", dateTime.toString());
        assertEquals(0, dateTime.getZoneOffset());
    }

    @Test
    public void outOfRangeFieldsAreRefusedAsMalformedText() throws Exception {
        // Month 13 and hour 25 are out of range and are rejected by the constructors as
        // ParserException.
        for (Object[] c : new Object[][] {{(Parser) ISO8601Date::new, "2021-13-01"}, {(Parser) ISO8601Time::new, "25:00:00"}}) {
            try {
                ((Parser) c[0]).parse((String) c[1]);
                fail(c[1] + " parsed");
            } catch (ParserException expected) {
            }
        }
        try {
            // The static create reports the same kind of fault as DateFormatException rather than
            // ParserException.
            ISO8601DateTime.create("2021-13-04T05:06:07");
            fail();
        } catch (DateFormatException expected) {
        }
    }
}
