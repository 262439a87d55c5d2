/*
 * Checks GenericDateDataType as it parses and formats dates from one or more patterns, or formats
 * them from date and time styles. Most types come from utcType, which fixes the zone to UTC. The
 * class sets the default locale to US, so month names, day names, AM/PM markers and style output
 * are predictable. The helpers parseChars, assertRejected and roundTrip are shared with
 * NumberDataTypeTest.
 */
package biz.c24.io.api.data;

import static biz.c24.io.api.data.NumberDataTypeTest.assertRejected;
import static biz.c24.io.api.data.NumberDataTypeTest.parseChars;
import static biz.c24.io.api.data.NumberDataTypeTest.roundTrip;
import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Dates parsed by C24DateParser from patterns, and formatted from patterns or styles.
 */
public class GenericDateDataTypeTest {
    /**
     * With a fixed zone the expected instants do not depend on the host's zone.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /** 2024-06-15T13:45:00Z */
    private static final Date JUNE_15 = new Date(1718459100000L);

    /**
     * This holds the locale in force before the class ran, so restoreLocale can put it back.
     */
    private static Locale defaultLocale;

    @BeforeClass
    public static void useUsNames() {
        defaultLocale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @AfterClass
    public static void restoreLocale() {
        // Locale.setDefault changes the whole JVM, so without this step later test classes would
        // run in the US locale.
        Locale.setDefault(defaultLocale);
    }

    /**
     * With no patterns the type keeps its default pattern, which the style test relies on for
     * parsing.
     */
    private static GenericDateDataType utcType(String... patterns) {
        GenericDateDataType type = new GenericDateDataType();
        type.setTimeZone(UTC);
        if (patterns.length > 0) {
            // Each pattern is kept in the given order, and later tests show that they are tried in
            // that order.
            type.setAllFormatPatterns(patterns);
        }
        return type;
    }

    @Test
    public void patternParsesAndFormatsOnBothPaths() throws Exception {
        GenericDateDataType type = utcType("dd-MMM-yyyy HH:mm");
        assertEquals(JUNE_15, type.parseObject("15-Jun-2024 13:45"));
        // Through parseChars the full upper-case month name "JUNE" is accepted, even though
        // pattern MMM formats the short "Jun".
        assertEquals(JUNE_15, parseChars(type, "15-JUNE-2024 13:45"));
        assertEquals("15-Jun-2024 13:45", type.formatObject(JUNE_15));
        // The three texts are rejected for an out-of-range day, an unknown month and trailing
        // text.
        for (String text : new String[] {"32-Jun-2024 13:45", "15-Foo-2024 13:45", "15-Jun-2024 13:45 extra"}) {
            assertRejected(type, text, false);
        }
    }

    @Test
    public void impossibleDayAndUnknownAmPmMarkerAreRejected() throws Exception {
        // February has no day 30, so the text is refused rather than moved to another date, and
        // "AX" is not an AM/PM marker.
        assertRejected(utcType("yyyy-MM-dd"), "2024-02-30", false);
        assertRejected(utcType("hh:mm a"), "10:30 AX", false);
    }

    @Test
    public void dayNameAndQuotedApostropheAreReadFromTheText() throws Exception {
        // the first Sunday of June, 2024-06-02
        assertEquals(new Date(1717286400000L), utcType("EEE MMM yyyy").parseObject("Sun Jun 2024"));
        // The zone is UTC, so ten o'clock on the epoch day is 10 × 60 × 60 × 1000 ms, and the
        // doubled quote inside the literal stands for one apostrophe.
        assertEquals(new Date(10 * 60 * 60 * 1000L), utcType("HH 'o''clock'").parseObject("10 o'clock"));
    }

    @Test
    public void dayInYearIsReadWithItsThreeDigits() throws Exception {
        GenericDateDataType type = utcType("yyyy-DDD HH:mm");
        // Day of year 167 is 31 + 29 + 31 + 30 + 31 = 152 days for January to May of a leap year,
        // plus 15.
        assertEquals(JUNE_15, type.parseObject("2024-167 13:45"));
        assertEquals("2024-167 13:45", type.formatObject(JUNE_15));
    }

    @Test
    public void monthNameAtTheEndIsReadOnlyUpToTheEndOfTheText() throws Exception {
        // "Jun" must not be read as the longer "June", which would run past the text
        GenericDateDataType type = utcType("dd-MMM");
        // Formatting the parsed value gives back the same text, which shows the parse stopped at
        // "Jun".
        assertEquals("15-Jun", type.formatObject(type.parseObject("15-Jun")));
    }

    @Test
    public void laterPatternsAreTriedWhenEarlierOnesFail() throws Exception {
        GenericDateDataType type = utcType("yyyy-MM-dd'T'HH:mm:ss.SSSZ", "dd/MM/yy hh:mm a");
        // Only the first pattern fits this text: 15:45 at +0200 is 13:45 UTC, which equals
        // JUNE_15.
        assertEquals(JUNE_15, type.parseObject("2024-06-15T15:45:00.000+0200"));
        // The first pattern fails here, so the second one reads 01:45 PM as 13:45.
        assertEquals(JUNE_15, type.parseObject("15/06/24 01:45 PM"));
        // Formatting uses the first pattern, and the UTC zone gives the +0000 offset.
        assertEquals("2024-06-15T13:45:00.000+0000", type.formatObject(JUNE_15));
        // a quoted literal the text does not match fails only its own pattern
        assertEquals(JUNE_15, utcType("yyyy'T'HH:mm", "yyyy-MM-dd HH:mm").parseObject("2024-06-15 13:45"));

        // The copy from roundTrip still parses with the second pattern and formats with the first,
        // so both patterns and the zone carry over.
        GenericDateDataType copy = roundTrip(type);
        assertEquals(JUNE_15, copy.parseObject("15/06/24 01:45 PM"));
        assertEquals("2024-06-15T13:45:00.000+0000", copy.formatObject(JUNE_15));
    }

    @Test
    public void twoDigitYearsWithoutAStartReadFromTheYear2000() throws Exception {
        GenericDateDataType type = new GenericDateDataType();
        // No zone is set here, so the year is read through a Calendar in the default zone.
        type.setFormatPattern("dd/MM/yy");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(type.getFormat().parse("01/01/00"));
        assertEquals(2000, calendar.get(Calendar.YEAR));
    }

    @Test
    public void stylesFormatInTheLocaleAndParseWithTheDefaultPattern() throws Exception {
        GenericDateDataType type = utcType();
        type.setPatternInstance(DatePatternInstanceEnum.DATE_TIME);
        type.setDateStyle(DateStyleEnum.SHORT);
        type.setTimeStyle(DateStyleEnum.SHORT);
        String text = type.formatObject(JUNE_15);
        // SHORT date with SHORT time in the US locale gives this text, and it parses back to the
        // same instant.
        assertEquals("6/15/24, 1:45 PM", text);
        assertEquals(JUNE_15, type.parseObject(text));

        GenericDateDataType dateOnly = utcType();
        dateOnly.setPatternInstance(DatePatternInstanceEnum.DATE);
        dateOnly.setDateStyle(DateStyleEnum.LONG);
        // A DATE instance with the LONG style writes the month name in full and no time.
        assertEquals("June 15, 2024", dateOnly.formatObject(JUNE_15));
    }
}
