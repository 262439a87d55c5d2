package biz.c24.io.api.data;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;
import org.exolab.castor.types.GYearMonth;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Represents values of type GYearMonth
 */
public class ISO8601GYearMonth extends ISO8601Value {

    /**
     * The wrapped value; getters, equality, hashing and the string form all delegate to it.
     */
    private GYearMonth value;
    /**
     * The default constructor.
     */
    public ISO8601GYearMonth() {
        // The time zone stays null here, so conversions use the default time zone and no zone
        // offset is written into the value.
        value = new GYearMonth(1,1);
    }

    /**
     * Construct a new <code>ISO8601GYearMonth</code> by specifying a string.
     *
     * @param value The string representation of the gyearmonth
     */
    public ISO8601GYearMonth(String value) throws ParserException {
        try {
            this.value = new GYearMonth(value);
            // A time zone is taken from the parsed value only when it reports isUTC(); otherwise
            // it stays null and the default zone applies.
            setTimeZone(this.value);
        } catch (ParseException ex) {
            throw new ParserException(ex.getMessage(), "ISO8601GYearMonth");
        } catch (IllegalArgumentException ex) {
            throw new ParserException(ex.getMessage(), "ISO8601GYearMonth");
        }
    }

    /**
     * Construct a new <code>ISO8601GYearMonth</code> from a date; only the
     * year and month are kept.
     *
     * @param value The date value from which to create the object
     */
    public ISO8601GYearMonth(Date value) {
        // A null date throws NullPointerException here.
        this(value.getTime());
    }

    public ISO8601GYearMonth(long date) {
        // Passing the default zone explicitly makes the time zone non-null, so its offset is
        // recorded in the value, unlike the no-argument constructor.
        this(date, getDefaultTimeZone());
    }
    
    public ISO8601GYearMonth(long date, TimeZone timeZone) {
        // This must be assigned before setInternal, which reads it through getTimeZoneInternal and
        // setZoneOffsetInternal.
        this.timeZone = timeZone;
        setInternal(date);
    }
    
    protected void setInternal(long date) {
        Calendar cal = getCalendar();
        // The calendar is shared per thread, so it is cleared and given this zone before the
        // instant is applied; fields are then computed in that zone.
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());
        cal.setTimeInMillis(date);
        // The year is split into century and year of century, e.g. 1234 gives 12 and 34;
        // Calendar.MONTH is zero based, hence the +1.
        value = new GYearMonth((short)(cal.get(Calendar.YEAR) / 100),
                (short)(cal.get(Calendar.YEAR) % 100),
                               (short)(cal.get(Calendar.MONTH) + 1));
        // This reads the offsets of the shared calendar, so it must run right after the calendar
        // was set to this instant.
        setZoneOffsetInternal(value);
    }

    /**
     * This method is used to construct instances of the ISO8601GYearMonth class.
     * It is equivalent to the constructor {@link #ISO8601GYearMonth(String)}.
     *
     * @param value The string representation of the gyearmonth
     * @return A new instance of a ISO8601GYearMonth
     * @throws DateFormatException If the string is invalid
     */
    public static ISO8601GYearMonth create(String value) throws DateFormatException {
        // The message of the ParserException is kept, only the exception type changes.
        try {
            return new ISO8601GYearMonth(value);
        } catch (ParserException ex) {
            throw new DateFormatException(ex.getMessage());
        }
    }

    public short getZoneHour() {
        return value.getZoneHour();
    }

    public short getZoneMinute() {
        return value.getZoneMinute();
    }

    public boolean isZoneNegative() {
        return value.isZoneNegative();
    }

    public boolean isUTC() {
        return value.isUTC();
    }

    public short getCentury() {
        return value.getCentury();
    }

    public short getYear() {
        return value.getYear();
    }

    public short getMonth() {
        return value.getMonth();
    }

    /**
     * Day and time fields stay cleared, so the result is the start of the month in the value's
     * time zone.
     */
    public Date toDate() {
        Calendar cal = getCalendar();
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());        
        cal.set(Calendar.YEAR, value.getCentury()*100 + value.getYear());
        // The stored month is one based; Calendar.MONTH is zero based.
        cal.set(Calendar.MONTH, value.getMonth() - 1);
        return cal.getTime();
    }            
    
    public long toLong() {
        return toDate().getTime();
    }

    /**
     * Returns a string representation of the value.
     *
     * @return The ISO 8601 representation of this year and month
     */
    public String toString() {
        return value.toString();
    }

    public int compareTo(Object o) {
        // Throws ClassCastException for other types and NullPointerException for null.
        return compare(value, ((ISO8601GYearMonth) o).value);
    }
    /**
     * Equality test
     *
     * @param obj Object to check for equality with this class
     * @return <code>true</code> iff obj is a ISO8601GYearMonth with an identical value
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof ISO8601GYearMonth)) {
            return false;
        }

        ISO8601GYearMonth d = (ISO8601GYearMonth) obj;
        // Only the wrapped values are compared; the time zone field takes part only as far as it
        // is reflected in the value.
        return value.equals(d.value);
    }

    /**
     * Generates a hashcode suitable for this class.
     * @return A suitable hashcode for this object.
     */
    public int hashCode() {
        return value.hashCode();
    }
    /**
     * Rebuilds the calendar for the same year and month in the new zone only to read its offsets;
     * year and month are left unchanged.
     */
    protected void adjustTimeZoneInternal() {
        Calendar cal = getCalendar();
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());        
        cal.set(Calendar.YEAR, value.getCentury()*100 + value.getYear());
        cal.set(Calendar.MONTH, value.getMonth() - 1);
        setZoneOffsetInternal(value);
    }
    
    public int getZoneOffset() {
        return zoneOffset(value);
    }

}
