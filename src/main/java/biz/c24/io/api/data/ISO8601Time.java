package biz.c24.io.api.data;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;
import org.exolab.castor.types.Time;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class represents values of type ISO 8601 Time.
 */
public class ISO8601Time extends ISO8601Value {

    /**
     * The wrapped value; getters, equality, hashing and the string form all delegate to it.
     */
    private Time value;

    /**
     * Creates a value representing the Time of midnight (00:00:00.000).
     */
    public ISO8601Time() {
        // The time zone stays null, so no zone offset is written into the value.
        value = new Time(0L);
    }

    /**
     * Creates a ISO8601Time object using the time as specified by the supplied string
     * @param value This should be a string of the format HH:MM:SS.SS
     * @throws biz.c24.io.api.ParserException if the string is an invalid value.
     */
    public ISO8601Time(String value) throws ParserException {
        try {
            this.value = new Time(value);
            // A time zone is taken from the parsed value only when it reports isUTC(); otherwise
            // it stays null.
            setTimeZone(this.value);
        } catch (ParseException ex) {
            throw new ParserException(ex.getMessage(), "ISO8601Time");
        } catch (IllegalArgumentException ex) {
            throw new ParserException(ex.getMessage(), "ISO8601Time");
        }
    }

    /**
     * Construct a new <code>ISO8601Time</code> from a time value
     *
     * @param value The time value from which to create the object
     */
    public ISO8601Time(Date value) {
        this(value.getTime());
    }

    public ISO8601Time(long date) {
        // Static methods are hidden, not overridden: this call picks ISO8601Time's UTC default,
        // while ISO8601Value.getTimeZoneInternal still falls back to the platform default for a
        // null zone.
        this(date, getDefaultTimeZone());
    }
    
    public ISO8601Time(long date, TimeZone timeZone) {
        // This must be assigned before setInternal, which reads it.
        this.timeZone = timeZone;
        setInternal(date);
    }
    
    protected void setInternal(long date) {
        Calendar cal = getCalendar();
        // The calendar is shared per thread, so it is cleared and given this zone before the
        // instant is applied.
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());
        cal.setTimeInMillis(date);
        // Milliseconds since midnight in the value's zone, e.g. 13:45:30.250 gives 46800000 +
        // 2700000 + 30000 + 250 = 49530250; the maximum stays below 86400000, so int arithmetic
        // cannot overflow.
        value = new Time(
            cal.get(Calendar.HOUR_OF_DAY)*1000*60*60 +
            cal.get(Calendar.MINUTE)*1000*60 +
            cal.get(Calendar.SECOND)*1000 +
            cal.get(Calendar.MILLISECOND));        
        // Must follow immediately, as it reads the offsets of the calendar just set.
        setZoneOffsetInternal(value);
    }
    
    /**
     * This method is used to construct instances of the ISO8601Time class.
     * It is equivalent to the constructor {@link #ISO8601Time(String)}.
     *
     * @param value A String representation of the time
     * @return A ISO8601Time object built from the string
     * @throws biz.c24.io.api.DateFormatException If the string is invalid
     */
    public static ISO8601Time create(String value) throws DateFormatException {
        try {
            return new ISO8601Time(value);
        } catch (ParserException ex) {
            // The message of the ParserException is kept, only the exception type changes.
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

    public short getHour() {
        return value.getHour();
    }

    public short getMinute() {
        return value.getMinute();
    }

    public short getSecond() {
        return value.getSeconds();
    }

    public short getMilliSecond() {
        return value.getMilli();
    }

    /**
     * Returns True if the component is negative.
     * @return true if the component is negative. Otherwise it returns false
     */
    public boolean isNegative() {
        return value.isNegative();
    }    

    /**
     * Date fields stay at the cleared calendar's defaults; only the time of day in the value's
     * zone carries meaning.
     */
    public Date toDate() {
        Calendar cal = getCalendar();
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());
        cal.set(Calendar.MILLISECOND, value.getMilli());
        cal.set(Calendar.SECOND, value.getSeconds());
        cal.set(Calendar.MINUTE, value.getMinute());
        cal.set(Calendar.HOUR_OF_DAY, value.getHour());
        
        return cal.getTime();
    } 
    
    public long toLong() {
        return toDate().getTime();
    }
    
    /**
     * Returns a string representation of the value which is suitable for XML
     * output in the format:<br>
     * <code>HH:MM:SS.CCC</code>.
     *
     * @return The ISO 8601 representation of this time
     */
    public String toString() {
        return value.toString();
    }

    /**
     * Compare this object with another <code>ISO8601Time</code>.
     *
     * @param o The <code>Object</code> to compare to this object
     * @return the result of comparing the underlying time values
     */
    public int compareTo(Object o) {
        // Throws ClassCastException for other types and NullPointerException for null.
        return compare(value, ((ISO8601Time) o).value);
    }

    /**
     * Returns true if the argument is a <code>ISO8601Time</code> with the same
     * value as this one.
     *
     * @param obj The <code>Object</code> to compare to this object
     * @return True if the times represented by this object are equal
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof ISO8601Time)) {
            return false;
        }

        ISO8601Time d = (ISO8601Time) obj;
        // Only the wrapped values are compared.
        return value.equals(d.value);
    }

    /**
     * Generates a hashcode suitable for this class.
     *
     * @return A generated hashcode
     */
    public int hashCode() {
        return value.hashCode();
    }
    
    /**
     * Used only by the constructors of this class; the base class calls its own version.
     */
    protected static TimeZone getDefaultTimeZone() {
        // Times default to UTC rather than the platform default time zone
        return TIME_ZONE_UTC;
    }
    
    /**
     * Adjust the timezone
     */
    protected void adjustTimeZoneInternal() {
        // Rebuilds the calendar for the same time of day in the new zone only to read its offsets;
        // the time fields are left unchanged.
        Calendar cal = getCalendar();
        cal.clear();
        cal.setTimeZone(getTimeZoneInternal());
        cal.set(Calendar.MILLISECOND, value.getMilli());
        cal.set(Calendar.SECOND, value.getSeconds());
        cal.set(Calendar.MINUTE, value.getMinute());
        cal.set(Calendar.HOUR_OF_DAY, value.getHour());
        setZoneOffsetInternal(value);
    }

    public int getZoneOffset() {
        return zoneOffset(value);
    }
}
