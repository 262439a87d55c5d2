package biz.c24.io.api.data;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;
import org.exolab.castor.types.GMonthDay;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A class representing an XML Schema GMonthDay.
 *
 */
public class ISO8601GMonthDay extends ISO8601Value {
    /**
     * The first leap year after 1970, which is the year a cleared calendar falls back to.
     */
    private static final int EPOCH_FIRST_LEAP_YEAR = 1972;
    private GMonthDay value;

    /**
     * Creates a GMonthDay with a default value
     *
     */
    public ISO8601GMonthDay() {
        value = new GMonthDay(1, 1);
    }

    /**
     * Create a GMonthDay, given a string representation.
     *
     * @param text in the form --05-31
     * @throws ParserException if unable to parse input
     */
    public ISO8601GMonthDay(String text) throws ParserException {
        try {
            value = new GMonthDay(text);
            // Runs only after a successful parse. A ParseException becomes a ParserException
            // tagged with this type's name.
            this.setTimeZone(value);
        } catch (ParseException pe) {
            throw new ParserException(pe.getMessage(), "ISO8601GMonthDay");
        } catch (IllegalArgumentException pe) {
            throw new ParserException(pe.getMessage(), "ISO8601GMonthDay");
        }
    }

    /**
     * Represents a GMonthDay object for the given date
     * in the default timezone.
     *
     * @param date a Date object
     */
    public ISO8601GMonthDay(Date date) {
        this(date.getTime());
    }

    /**
     * Represents a GMonthDay object for the given time in the default timezone.
     *
     * @param date the time in milliseconds.
     */
    public ISO8601GMonthDay(long date) {
        // Unlike ISO8601Date, this passes ISO8601Value's default zone instead of null.
        this(date, ISO8601Value.getDefaultTimeZone());
    }

    /**
     * The zone is stored before setInternal because its calendar reads it.
     */
    public ISO8601GMonthDay(long date, TimeZone timeZone) {
        this.timeZone = timeZone;
        setInternal(date);
    }

    @Override
    protected void setInternal(long date) {
        // Keeps only the month and day. Calendar.DATE is the same field as DAY_OF_MONTH. Example:
        // an instant on 31 May gives month 5 and day 31.
        Calendar cal = getCalendar();
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());
        cal.setTimeInMillis(date);
        value = new GMonthDay(cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
        this.setZoneOffsetInternal(value);
    }

    /**
     * Static factory for creating a GMonthDay, given a string representation.
     * Throws a DateFormatException instead of ParserException.
     *
     * @param text in the form --05-31
     * @return a GMonthDay
     * @throws DateFormatException if unable to parse input
     */
    public static ISO8601GMonthDay create(String text) throws DateFormatException {
        try {
            return new ISO8601GMonthDay(text);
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

    /**
     * Returns the day of the month as a short of this date(time)
     *
     * @return the day
     */
    public short getDay() {
        return value.getDay();
    }

    /**
     * Creates a date in the epoch year with the month and day of this GMonthDay.
     */
    @Override
    public Date toDate() {
        // The result lies in 1970, at midnight in the instance zone. Example: --05-31 gives
        // 1970-05-31.
        Calendar cal = getCalendar();
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());
        cal.set(Calendar.MONTH, value.getMonth() - 1);
        cal.set(Calendar.DAY_OF_MONTH, value.getDay());

        //the cleared calendar's year is 1970, which has no Feb 29, so use 1972 instead.
        if ((this.getMonth() == 2) && (this.getDay() == 29)) {
            // Only 29 February moves to 1972; every other month and day stays in 1970.
            cal.set(Calendar.YEAR, EPOCH_FIRST_LEAP_YEAR);
        }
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
        // Throws ClassCastException if o is not an ISO8601GMonthDay.
        return compare(value, ((ISO8601GMonthDay) o).value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ISO8601GMonthDay)) {
            return false;
        }
        ISO8601GMonthDay d = (ISO8601GMonthDay) obj;
        return value.equals(d.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    protected void adjustTimeZoneInternal() {
        // The month and day are placed on a cleared calendar in the current zone. The offset is
        // then stored on value.
        Calendar cal = getCalendar();
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());
        cal.set(Calendar.MONTH, value.getMonth() - 1);
        cal.set(Calendar.DAY_OF_MONTH, value.getDay());
        this.setZoneOffsetInternal(value);
    }

    @Override
    public int getZoneOffset() {
        return zoneOffset(value);
    }
}
