package biz.c24.io.api.data;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;
import org.exolab.castor.types.GMonth;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A class representing an XML Schema GMonth.
 *
 */
public class ISO8601GMonth extends ISO8601Value {
    private GMonth value;

    /**
     * Creates a GMonth representing January
     *
     */
    public ISO8601GMonth() {
        // Month numbers here run from 1 to 12, so 1 is January.
        value = new GMonth(1);
    }

    /**
     * Create a GMonth, given a string representation.
     *
     * @param text in the form --05
     * @throws ParserException if unable to parse input
     */
    public ISO8601GMonth(String text) throws ParserException {
        try {
            value = new GMonth(text);
            // Runs only after a successful parse. A ParseException becomes a ParserException
            // tagged with this type's name.
            this.setTimeZone(value);
        } catch (ParseException pe) {
            throw new ParserException(pe.getMessage(), "ISO8601GMonth");
        } catch (IllegalArgumentException pe) {
            throw new ParserException(pe.getMessage(), "ISO8601GMonth");
        }
    }

    /**
     * Represents a GMonth object for the given date
     * in the default timezone.
     *
     * @param date a Date object
     */
    public ISO8601GMonth(Date date) {
        this(date.getTime());
    }

    /**
     * Represents a GMonth object for the given time in the default timezone.
     *
     * @param date the time in milliseconds.
     */
    public ISO8601GMonth(long date) {
        // Unlike ISO8601Date, this passes ISO8601Value's default zone instead of null.
        this(date, ISO8601Value.getDefaultTimeZone());
    }

    /**
     * The zone is stored before setInternal because its calendar reads it.
     */
    public ISO8601GMonth(long date, TimeZone timeZone) {
        this.timeZone = timeZone;
        setInternal(date);
    }

    @Override
    protected void setInternal(long date) {
        // Keeps only the month of the instant in this zone. MONTH is 0-based, so December (11) is
        // stored as 12.
        Calendar cal = getCalendar();
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());
        cal.setTimeInMillis(date);
        value = new GMonth(cal.get(Calendar.MONTH) + 1);
        this.setZoneOffsetInternal(value);
    }

    /**
     * Static factory for creating a GMonth, given a string representation.
     * Throws a DateFormatException instead of ParserException.
     *
     * @param text in the form --05
     * @return a GMonth
     * @throws DateFormatException if unable to parse input
     */
    public static ISO8601GMonth create(String text) throws DateFormatException {
        try {
            return new ISO8601GMonth(text);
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

    /**
     * Returns true if the time zone is UTC
     *
     * @return true if the time zone is UTC
     */
    public boolean isUTC() {
        return value.isUTC();
    }

    /**
     * Returns the month of the year as a short of this date(time)
     *
     * @return the month
     */
    public short getMonth() {
        return value.getMonth();
    }

    @Override
    public Date toDate() {
        // Gives midnight on the first of that month in 1970 in the instance zone. Example: month 5
        // gives 1970-05-01.
        Calendar cal = getCalendar();
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());
        cal.set(Calendar.MONTH, value.getMonth() - 1);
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
        // Throws ClassCastException if o is not an ISO8601GMonth.
        return compare(value, ((ISO8601GMonth) o).value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ISO8601GMonth)) {
            return false;
        }
        ISO8601GMonth d = (ISO8601GMonth) obj;
        return value.equals(d.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    protected void adjustTimeZoneInternal() {
        // The month is placed on a cleared calendar in the current zone. The offset is then stored
        // on value.
        Calendar cal = getCalendar();
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());
        cal.set(Calendar.MONTH, value.getMonth() - 1);
        this.setZoneOffsetInternal(value);
    }

    @Override
    public int getZoneOffset() {
        return zoneOffset(value);
    }
}
