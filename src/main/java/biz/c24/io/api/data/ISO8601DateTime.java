package biz.c24.io.api.data;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;
import org.exolab.castor.types.Date;
import org.exolab.castor.types.Time;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A class representing an XML Schema DateTime.
 *
 */
public class ISO8601DateTime extends ISO8601Value {
    /**
     * This is a Epoc Date of 1970/01/01
     */
    private final static short[] INIT_DATE_VALUES = {19, 70, 1, 1};
    /**
     * The date and time halves are kept apart. The zone offset lives on the time half, and every
     * zone getter reads it from there.
     */
    private Date valueDate;
    private Time valueTime;

    /**
     * Creates a DateTime representing 1970/01/01 00:00:00.000
     *
     */
    public ISO8601DateTime() {
        // Century 19, year 70, month 1, day 1 and a time of 0 ms: the epoch date at midnight.
        valueDate = new Date(INIT_DATE_VALUES);
        valueTime = new Time(0L);
    }

    /**
     * Create a DateTime, given a string representation.
     *
     * @param text in the form 2005-12-31T13:56:57-06:00
     * @throws ParserException if unable to parse input
     */
    public ISO8601DateTime(String text) throws ParserException {
        try {
            // Splits at the first 'T'. Example: 2005-12-31T13:56:57-06:00 gives the date
            // 2005-12-31 and the time 13:56:57-06:00.
            int tIndex = text.indexOf('T');
            if (tIndex == -1) {
                // Text without a 'T' is rejected before either half is parsed.
                throw new ParserException("No date time 'T' delimiter found in data", "ISO8601DateTime");
            }
            valueDate = new Date(text.substring(0, tIndex));
            valueTime = new Time(text.substring(tIndex + 1));
            // The zone comes from the time half, because the offset follows the time in the text.
            this.setTimeZone(valueTime);
        } catch (ParseException pe) {
            throw new ParserException(pe.getMessage(), "ISO8601DateTime");
        } catch (IllegalArgumentException pe) {
            throw new ParserException(pe.getMessage(), "ISO8601DateTime");
        }
    }

    /**
     * Represents a DateTime object for the given date.
     *
     * @param date the time as represented by the Date class.
     */
    public ISO8601DateTime(java.util.Date date) {
        // date must not be null, since getTime() is called on it directly.
        this(date.getTime());
    }

    /**
     * Represents a DateTime object for the given time.
     *
     * @param date the time in milliseconds.
     */
    public ISO8601DateTime(long date) {
        this(date, null);
    }

    /**
     * Represents a DateTime object for the given time in the specified timezone
     *
     * @param date     the time in milliseconds.
     * @param timeZone the timezone for the date object. If null, the default timezone is used
     */
    public ISO8601DateTime(long date, TimeZone timeZone) {
        // The zone is stored before setInternal because the calendar work there reads it through
        // getTimeZoneInternal.
        this.timeZone = timeZone;
        setInternal(date);
    }

    /**
     * Represents a DateTime object based on the specified date and time
     * components.
     *
     * @param date a valid date component
     * @param time a valid time component
     */
    public ISO8601DateTime(Date date, Time time) {
        // The references given are stored as they are, with no copy and no check here.
        valueDate = date;
        valueTime = time;
        // The zone is taken from the time component, as in the string constructor.
        this.setTimeZone(time);
    }

    @Override
    protected void setInternal(long date) {
        Calendar cal = getCalendar();
        cal.clear();
        // Setting the zone after the millis still gives fields in that zone. Changing the zone
        // keeps the instant, and the fields are recomputed on the next get.
        cal.setTimeInMillis(date);
        cal.setTimeZone(getTimeZoneInternal());
        // The year is split as in ISO8601Date: 2005 gives century 20 and year 5. MONTH is 0-based,
        // hence the +1.
        valueDate = new Date(new short[]{(short) (cal.get(Calendar.YEAR) / 100),
                (short) (cal.get(Calendar.YEAR) % 100),
                (short) (cal.get(Calendar.MONTH) + 1),
                (short) cal.get(Calendar.DAY_OF_MONTH)});
        // HOUR_OF_DAY runs from 0 to 23, so 1 PM is stored as 13.
        valueTime = new Time(new short[]{(short) cal.get(Calendar.HOUR_OF_DAY),
                (short) cal.get(Calendar.MINUTE),
                (short) cal.get(Calendar.SECOND),
                (short) cal.get(Calendar.MILLISECOND)});
        // The offset is written to the time half only. The date half carries none.
        this.setZoneOffsetInternal(valueTime);
    }

    /**
     * Static factory for creating a DateTime, given a string representation.
     * Throws a DateFormatException instead of ParserException.
     *
     * @param text in the form 2005-12-31T13:56:57-06:00
     * @return a DateTime
     * @throws DateFormatException if unable to parse input
     */
    public static ISO8601DateTime create(String text) throws DateFormatException {
        try {
            return new ISO8601DateTime(text);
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
        return valueTime.getZoneHour();
    }

    /**
     * Returns the timezone minute as a short.
     *
     * @return short representing the minute of the timezone
     */
    public short getZoneMinute() {
        return valueTime.getZoneMinute();
    }

    /**
     * Returns whether the timezone is negative or not
     *
     * @return boolean
     */
    public boolean isZoneNegative() {
        return valueTime.isZoneNegative();
    }


    @Override
    public int getZoneOffset() {
        return zoneOffset(valueTime);
    }

    /**
     * Returns true if the time zone is UTC
     *
     * @return true if the time zone is UTC
     */
    public boolean isUTC() {
        return valueTime.isUTC();
    }

    /**
     * Returns the century as a short of this date(time)
     *
     * @return the century
     */
    public short getCentury() {
        return valueDate.getCentury();
    }

    /**
     * Returns the year of the century as a short of this date(time)
     *
     * @return the year
     */
    public short getYear() {
        return valueDate.getYear();
    }

    /**
     * Returns the month of the year as a short of this date(time)
     *
     * @return the month
     */
    public short getMonth() {
        return valueDate.getMonth();
    }

    /**
     * Returns the day of the month as a short of this date(time)
     *
     * @return the day
     */
    public short getDay() {
        return valueDate.getDay();
    }

    /**
     * Returns the hour value as a short
     *
     * @return the hour
     */
    public short getHour() {
        return valueTime.getHour();
    }

    /**
     * Returns the minute value as a short
     *
     * @return the minute
     */
    public short getMinute() {
        return valueTime.getMinute();
    }

    /**
     * Returns the second value as a short
     *
     * @return the second
     */
    public short getSecond() {
        return valueTime.getSeconds();
    }

    /**
     * Returns the millisecond value as a short
     *
     * @return the millisecond
     */
    public short getMilliSecond() {
        return valueTime.getMilli();
    }

    /**
     * Returns whether the date or the time component is negative.
     *
     * @return true if date or time is negative
     */
    public boolean isNegative() {
        return valueDate.isNegative() || valueTime.isNegative();
    }

    @Override
    public java.util.Date toDate() {
        // All fields are set before getTime, so the order of the set calls does not change the
        // result. Fields that are not set keep their cleared values.
        Calendar cal = getCalendar();
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());

        cal.set(Calendar.MILLISECOND, valueTime.getMilli());
        cal.set(Calendar.SECOND, valueTime.getSeconds());
        cal.set(Calendar.MINUTE, valueTime.getMinute());
        cal.set(Calendar.HOUR_OF_DAY, valueTime.getHour());

        cal.set(Calendar.YEAR, valueDate.getCentury() * 100 + valueDate.getYear());
        cal.set(Calendar.MONTH, valueDate.getMonth() - 1);
        cal.set(Calendar.DAY_OF_MONTH, valueDate.getDay());
        return cal.getTime();
    }

    @Override
    public long toLong() {
        return this.toDate().getTime();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(20);
        sb.append(valueDate.toString());
        sb.append("T");
        sb.append(valueTime.toString());
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    public int compareTo(Object o) {
        // The dates decide first, and the times are compared only when the dates are equal. Throws
        // ClassCastException if o is not an ISO8601DateTime.
        int comp = compare(valueDate, ((ISO8601DateTime) o).valueDate);
        if (comp == 0) {
            return compare(valueTime, ((ISO8601DateTime) o).valueTime);
        } else {
            return comp;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ISO8601DateTime)) {
            return false;
        }
        ISO8601DateTime d = (ISO8601DateTime) obj;
        return valueDate.equals(d.valueDate) && valueTime.equals(d.valueTime);
    }

    @Override
    public int hashCode() {
        // The sum of both hashes, so objects that are equal in both halves hash alike.
        return valueDate.hashCode() + valueTime.hashCode();
    }

    /**
     * This method is static, so it hides ISO8601Value.getDefaultTimeZone rather than overriding
     * it. Only calls made through ISO8601DateTime get UTC.
     */
    protected static TimeZone getDefaultTimeZone() {
        return TIME_ZONE_UTC;
    }

    /**
     * Applies the current time zone to the zone offset of the time component.
     */
    @Override
    protected void adjustTimeZoneInternal() {
        // Same field setup as toDate, with the zone set first. The resulting offset is then stored
        // on the time half.
        Calendar cal = getCalendar();
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());
        cal.set(Calendar.MILLISECOND, valueTime.getMilli());
        cal.set(Calendar.SECOND, valueTime.getSeconds());
        cal.set(Calendar.MINUTE, valueTime.getMinute());
        cal.set(Calendar.HOUR_OF_DAY, valueTime.getHour());
        cal.set(Calendar.YEAR, valueDate.getCentury() * 100 + valueDate.getYear());
        cal.set(Calendar.MONTH, valueDate.getMonth() - 1);
        cal.set(Calendar.DAY_OF_MONTH, valueDate.getDay());
        this.setZoneOffsetInternal(valueTime);
    }
}
