package biz.c24.io.api.data;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;
import org.exolab.castor.types.GDay;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A class representing an XML Schema GDay.
 *
 */
public class ISO8601GDay extends ISO8601Value {
    private GDay value;

    /**
     * Creates a GDay with a default value
     *
     */
    public ISO8601GDay() {
        value = new GDay(1);
    }

    /**
     * Create a GDay, given a string representation.
     *
     * @param text in the form ---31
     * @throws ParserException if unable to parse input
     */
    public ISO8601GDay(String text) throws ParserException {
        try {
            value = new GDay(text);
            // Runs only after a successful parse. A ParseException becomes a ParserException
            // tagged with this type's name.
            this.setTimeZone(value);
        } catch (ParseException pe) {
            throw new ParserException(pe.getMessage(), "ISO8601GDay");
        } catch (IllegalArgumentException pe) {
            throw new ParserException(pe.getMessage(), "ISO8601GDay");
        }
    }

    /**
     * Represents a GDay object for the given date
     * in the default timezone.
     *
     * @param date a Date object
     */
    public ISO8601GDay(Date date) {
        this(date.getTime());
    }

    /**
     * Represents a GDay object for the given time in the default timezone.
     *
     * @param date the time in milliseconds.
     */
    public ISO8601GDay(long date) {
        // Unlike ISO8601Date, this passes ISO8601Value's default zone instead of null.
        this(date, ISO8601Value.getDefaultTimeZone());
    }

    /**
     * The zone is stored before setInternal because its calendar reads it.
     */
    public ISO8601GDay(long date, TimeZone timeZone) {
        this.timeZone = timeZone;
        setInternal(date);
    }

    @Override
    protected void setInternal(long date) {
        // Keeps only the day of the month; the month, year and time of the instant are dropped.
        // Example: any instant on the 31st in this zone gives day 31.
        Calendar cal = getCalendar();
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());
        cal.setTimeInMillis(date);
        value = new GDay(cal.get(Calendar.DAY_OF_MONTH));
        this.setZoneOffsetInternal(value);
    }

    /**
     * Static factory for creating a GDay, given a string representation.
     * Throws a DateFormatException instead of ParserException.
     *
     * @param text in the form ---31
     * @return a GDay
     * @throws DateFormatException if unable to parse input
     */
    public static ISO8601GDay create(String text) throws DateFormatException {
        try {
            return new ISO8601GDay(text);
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
     * Returns the day of the month as a short of this date(time)
     *
     * @return the day
     */
    public short getDay() {
        return value.getDay();
    }

    @Override
    public Date toDate() {
        // Cleared fields place the day in January 1970 at midnight in the instance zone. Example:
        // day 31 gives 1970-01-31.
        Calendar cal = getCalendar();
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());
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
        // Throws ClassCastException if o is not an ISO8601GDay.
        return compare(value, ((ISO8601GDay) o).value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ISO8601GDay)) {
            return false;
        }
        ISO8601GDay d = (ISO8601GDay) obj;
        return value.equals(d.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    protected void adjustTimeZoneInternal() {
        // The day is placed on a cleared calendar in the current zone. The offset is then stored
        // on value.
        Calendar cal = getCalendar();
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());
        cal.set(Calendar.DAY_OF_MONTH, value.getDay());
        this.setZoneOffsetInternal(value);
    }

    @Override
    public int getZoneOffset() {
        return zoneOffset(value);
    }
}
