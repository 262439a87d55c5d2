package biz.c24.io.api.data;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;
import org.exolab.castor.types.Date;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A class representing an XML Schema Date.
 *
 */
public class ISO8601Date extends ISO8601Value {

    /**
     * This is a Epoc Date of 1970/01/01
     */
    private final static short[] INIT_DATE_VALUES = {19, 70, 1, 1};

    /**
     * Holds the parsed or computed date; every getter, comparison and hash reads from it.
     */
    private Date value;

    /**
     * Creates a Date representing 1970/01/01
     *
     */
    public ISO8601Date() {
        // Century 19 and year 70 give 1970, with month 1 and day 1.
        value = new Date(INIT_DATE_VALUES);
    }

    /**
     * Create a Date, given a string representation.
     *
     * @param text in the form 2005-12-31
     * @throws ParserException if unable to parse input
     */
    public ISO8601Date(String text) throws ParserException {
        try {
            // A ParseException here leaves value unset and is rethrown as a ParserException tagged
            // with this type's name.
            value = new Date(text);
            // Runs only after a successful parse, so the zone is set from a complete value.
            this.setTimeZone(value);
        } catch (ParseException pe) {
            throw new ParserException(pe.getMessage(), "ISO8601Date");
        } catch (IllegalArgumentException pe) {
            throw new ParserException(pe.getMessage(), "ISO8601Date");
        }
    }

    /**
     * Represents a Date object for the given date.
     *
     * @param date a Date object
     */
    public ISO8601Date(java.util.Date date) {
        // date must not be null, since getTime() is called on it directly.
        this(date.getTime());
    }

    /**
     * Represents a Date object for the given time.
     *
     * @param date the time in milliseconds.
     */
    public ISO8601Date(long date) {
        this(date, null);
    }

    /**
     * Represents a Date object for the given time in the given timezone.
     *
     * @param date the time in milliseconds.
     * @param timeZone the timezone for the date field
     */
    public ISO8601Date(long date, TimeZone timeZone) {
        // The zone is stored before setInternal because the calendar work there reads it through
        // getTimeZoneInternal.
        this.timeZone = timeZone;
        setInternal(date);
    }

    @Override
    protected void setInternal(long date) {
        // Splits the instant into century, year of century, month and day as seen in the instance
        // zone. Example: 2005-12-31 gives {20, 5, 12, 31}.
        Calendar cal = getCalendar();
        // Clearing first drops any fields left from earlier use of the calendar.
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());
        cal.setTimeInMillis(date);
        // Calendar.YEAR counts within the era, so years before 1 AD come out positive here.
        // Calendar.MONTH is 0-based, hence the +1.
        value = new Date(new short[]{(short) (cal.get(Calendar.YEAR) / 100), (short) (cal.get(Calendar.YEAR) % 100),
                (short) (cal.get(Calendar.MONTH) + 1),
                (short) cal.get(Calendar.DAY_OF_MONTH)});
        this.setZoneOffsetInternal(value);
    }

    /**
     * Static factory for creating a Date, given a string representation.
     * Throws a DateFormatException instead of ParserException.
     *
     * @param text in the form 2005-12-31
     * @return a date
     * @throws DateFormatException if unable to parse input
     */
    public static ISO8601Date create(String text) throws DateFormatException {
        try {
            return new ISO8601Date(text);
        } catch (ParserException pe) {
            // Only the message is carried over, not the ParserException itself.
            throw new DateFormatException(pe.getMessage());
        }
    }

    /**
     * Returns the timezone hour as a short.
     *
     * @return short representing the hour of the timezone
     */
    public short getZoneHour() {
        return value.getZoneHour();
    }

    /**
     * Returns the timezone minute as a short.
     *
     * @return short representing the minute of the timezone
     */
    public short getZoneMinute() {
        return value.getZoneMinute();
    }

    /**
     * Returns whether the timezone is negative or not
     *
     * @return boolean
     */
    public boolean isZoneNegative() {
        return value.isZoneNegative();
    }

    @Override
    public int getZoneOffset() {
        return zoneOffset(value);
    }

    /**
     * Returns true if the time zone is UTC
     *
     * @return true if the time zone is UTC
     */
    public boolean isUTC() {
        return value.isUTC();
    }

    /**
     * Returns the century as a short of this date
     *
     * @return the century
     */
    public short getCentury() {
        return value.getCentury();
    }

    /**
     * Returns the year of the century as a short of this date
     *
     * @return the year
     */
    public short getYear() {
        return value.getYear();
    }

    /**
     * Returns the month of the year from 1 to 12 as a short of this date
     *
     * @return the month
     */
    public short getMonth() {
        return value.getMonth();
    }

    /**
     * Returns the day of the month as a short of this date
     *
     * @return the day
     */
    public short getDay() {
        return value.getDay();
    }

    /**
     * Returns whether this date is negative.
     *
     * @return true if the date is negative
     */
    public boolean isNegative() {
        return value.isNegative();
    }

    @Override
    public java.util.Date toDate() {
        // Fields that are not set keep their cleared values, so the result is midnight of this day
        // in the instance zone.
        Calendar cal = getCalendar();
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());
        // Rebuilds the full year: century 20 and year 5 give 2005. The month goes back to 0-based
        // below.
        cal.set(Calendar.YEAR, value.getCentury() * 100 + value.getYear());
        cal.set(Calendar.MONTH, value.getMonth() - 1);
        cal.set(Calendar.DAY_OF_MONTH, value.getDay());
        return cal.getTime();
    }

    @Override
    public long toLong() {
        return this.toDate().getTime();
    }

    @Override
    public String toString() {
        return value.toString();
    }

    /**
     * {@inheritDoc}
     */
    public int compareTo(Object o) {
        // Throws ClassCastException if o is not an ISO8601Date.
        return compare(value, ((ISO8601Date) o).value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ISO8601Date)) {
            return false;
        }
        ISO8601Date d = (ISO8601Date) obj;
        return value.equals(d.value);
    }

    /**
     * Applies the current time zone to the zone offset of the value.
     */
    @Override
    protected void adjustTimeZoneInternal() {
        // The zone is set before the fields so they count as local values in that zone. The zone
        // offset is then written into value.
        Calendar cal = getCalendar();
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());
        cal.set(Calendar.YEAR, value.getCentury() * 100 + value.getYear());
        cal.set(Calendar.MONTH, value.getMonth() - 1);
        cal.set(Calendar.DAY_OF_MONTH, value.getDay());
        this.setZoneOffsetInternal(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
