package biz.c24.io.api.data;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;
import org.exolab.castor.types.GYear;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A class representing an XML Schema GYear.
 *
 */
public class ISO8601GYear extends ISO8601Value {
    private GYear value;

    /**
     * Creates a GYear with a default value
     *
     */
    public ISO8601GYear() {
        value = new GYear(1);
    }

    /**
     * Create a GYear, given a string representation.
     *
     * @param text in the form 2005
     * @throws ParserException if unable to parse input
     */
    public ISO8601GYear(String text) throws ParserException {
        try {
            value = new GYear(text);
            // Runs only after a successful parse. A ParseException becomes a ParserException
            // tagged with this type's name.
            this.setTimeZone(value);
        } catch (ParseException pe) {
            throw new ParserException(pe.getMessage(), "ISO8601GYear");
        }
    }

    /**
     * Represents a GYear object for the given date
     * in the default timezone.
     *
     * @param date a Date object
     */
    public ISO8601GYear(Date date) {
        this(date.getTime());
    }

    /**
     * Represents a GYear object for the given time in the default timezone.
     *
     * @param date the time in milliseconds.
     */
    public ISO8601GYear(long date) {
        // Unlike ISO8601Date, this passes ISO8601Value's default zone instead of null.
        this(date, ISO8601Value.getDefaultTimeZone());
    }


    /**
     * The zone is stored before setInternal because its calendar reads it.
     */
    public ISO8601GYear(long date, TimeZone timeZone) {
        this.timeZone = timeZone;
        setInternal(date);
    }

    @Override
    protected void setInternal(long date) {
        // Keeps only the year of the instant in this zone; the month, day and time are dropped.
        Calendar cal = getCalendar();
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());
        cal.setTimeInMillis(date);
        // Split as in ISO8601Date: 2005 gives century 20 and year 5. Calendar.YEAR counts within
        // the era, so years before 1 AD come out positive.
        value = new GYear((short) (cal.get(Calendar.YEAR) / 100),
                (short) (cal.get(Calendar.YEAR) % 100));
        this.setZoneOffsetInternal(value);
    }

    /**
     * Static factory for creating a GYear, given a string representation.
     * Throws a DateFormatException instead of ParserException.
     *
     * @param text in the form 2005
     * @return a GYear
     * @throws DateFormatException if unable to parse input
     */
    public static ISO8601GYear create(String text) throws DateFormatException {
        try {
            return new ISO8601GYear(text);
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
     * Returns the century as a short of this date(time)
     *
     * @return the century
     */
    public short getCentury() {
        return value.getCentury();
    }

    /**
     * Returns the year of the century as a short of this date(time)
     *
     * @return the year
     */
    public short getYear() {
        return value.getYear();
    }

    @Override
    public Date toDate() {
        // Gives midnight on 1 January of that year in the instance zone. Example: 2005 gives
        // 2005-01-01.
        Calendar cal = getCalendar();
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());
        // Rebuilds the full year: century 20 and year 5 give 2005.
        cal.set(Calendar.YEAR, value.getCentury() * 100 + value.getYear());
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
        // Throws ClassCastException if o is not an ISO8601GYear.
        return compare(value, ((ISO8601GYear) o).value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ISO8601GYear)) {
            return false;
        }
        ISO8601GYear d = (ISO8601GYear) obj;
        return value.equals(d.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    protected void adjustTimeZoneInternal() {
        // The year is placed on a cleared calendar in the current zone. The offset is then stored
        // on value.
        Calendar cal = getCalendar();
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());
        cal.set(Calendar.YEAR, value.getCentury() * 100 + value.getYear());
        this.setZoneOffsetInternal(value);
    }

    @Override
    public int getZoneOffset() {
        return zoneOffset(value);
    }
}
