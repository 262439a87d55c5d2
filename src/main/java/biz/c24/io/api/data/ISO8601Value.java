package biz.c24.io.api.data;

import org.exolab.castor.types.DateTimeBase;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Abstract base class for ISO 8601 date and time values.
 */
public abstract class ISO8601Value implements Serializable, Comparable {

    /** A per-thread Calendar that is used internally for all conversions. */
    protected static final ThreadLocal<Calendar> CALENDAR = new ThreadLocal<Calendar>();

    /**
     * One calendar per thread avoids locking, but its state carries over between calls, so every
     * caller clears it first.
     */
    protected static Calendar getCalendar() {
        Calendar retVal = CALENDAR.get();
        if(retVal == null) {
            retVal = new GregorianCalendar();
            CALENDAR.set(retVal);
        }
        return retVal;
    }
    
    public abstract Date toDate();
    
    public abstract long toLong();

    protected final static TimeZone TIME_ZONE_UTC = TimeZone.getTimeZone("UTC");
    /**
     * Name of the system property that determines how time zone data should be
     * rendered where it is present.
     */
    public final static String IO_ISO8601_TIME_ZONE_PRESENT = "io.iso8601.timezone.present";
    
    /**
     * Name of the system property that determines how time zone data should be
     * rendered where it contains a zero offset.
     */
    public final static String IO_ISO8601_TIME_ZONE_ZERO = "io.iso8601.timezone.zero";

    /** Timezone the value is rendered in; {@code null} means the default time zone. */
    protected TimeZone timeZone;
    /**
     * Captured on first use; later changes to the JVM default time zone are not picked up.
     */
    private static TimeZone defaultTimeZone = null;
    
    protected static TimeZone getDefaultTimeZone() {
        if(defaultTimeZone == null) {
            defaultTimeZone = TimeZone.getDefault();
        }
        return defaultTimeZone;
    }
    
    /**
     * The instant is read in the old zone before switching, then rebuilt in the new one: the same
     * instant, rendered in another zone.
     */
    public final void setTimeZone(TimeZone timeZone) {
        long time = toLong();
        this.timeZone = timeZone;
        setInternal(time);
    }
    
    protected abstract void setInternal(long date);
    
    /**
     * Only values reporting isUTC() change the zone. A zero offset reuses the shared UTC zone; any
     * other offset becomes a fixed SimpleTimeZone without daylight saving, e.g. 3600000 gets the
     * id "offset3600000".
     */
    protected void setTimeZone(DateTimeBase dateTimeBase) {
        if(dateTimeBase.isUTC()) {
            TimeZone timeZone;
            int zoneOffset = zoneOffset(dateTimeBase);
            if(zoneOffset == 0) {
                timeZone = TIME_ZONE_UTC;
            } else {
                String tzID = "offset" + Integer.toString(zoneOffset);
                timeZone = new SimpleTimeZone(zoneOffset,tzID);
            }
            this.timeZone = timeZone;
        }
    }
    
    /**
     * Convenience method for calculation functions to get the timezone the object should
     * be rendered in.
     *
     * @return the timezone
     */
    protected TimeZone getTimeZoneInternal() {
        return timeZone == null ? getDefaultTimeZone() : timeZone;
    }
    
    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Unlike setTimeZone, this keeps the stored fields and only changes the recorded offset, so
     * the represented instant shifts.
     */
    public void adjustTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;                
        adjustTimeZoneInternal();
    }
    
    protected abstract void adjustTimeZoneInternal();
    
    /**
     * The offsets are read from the shared calendar, which the caller must have just set up. With
     * a null zone a value that carries a zone is built again from that calendar without one, as
     * Castor cannot drop a zone in place; a freshly built value carries none.
     */
    protected void setZoneOffsetInternal(DateTimeBase dateTimeBase) {
        if(timeZone == null) {
            if(dateTimeBase.isUTC()) {
                setInternal(getCalendar().getTimeInMillis());
            }
        } else {
            int offset = getCalendar().get(Calendar.ZONE_OFFSET) + getCalendar().get(Calendar.DST_OFFSET);
            dateTimeBase.setZone((short) (Math.abs(offset) / 3600000), (short) (Math.abs(offset) / 60000 % 60));
            dateTimeBase.setZoneNegative(offset < 0);
            dateTimeBase.setUTC();
        }
    }

    /** The zone offset of a Castor value in milliseconds. */
    protected static int zoneOffset(DateTimeBase dateTimeBase) {
        int offset = (dateTimeBase.getZoneHour() * 60 + dateTimeBase.getZoneMinute()) * 60000;
        return dateTimeBase.isZoneNegative() ? -offset : offset;
    }
    public abstract int getZoneOffset();

    /**
     * Orders two Castor values as Comparable does, leaving both unchanged. Where either has a zone
     * their instants decide, as Castor's compareTo would normalize both in place. Otherwise its
     * LESS_THAN, EQUALS and GREATER_THAN (0, 1, 2) become -1, 0 and 1, and an undecidable order
     * counts as greater.
     */
    protected static int compare(DateTimeBase value, DateTimeBase other) {
        if(value.isUTC() || other.isUTC()) {
            return value.toDate().compareTo(other.toDate());
        }
        int result = value.compareTo(other);
        return result == DateTimeBase.EQUALS ? 0 : result == DateTimeBase.LESS_THAN ? -1 : 1;
    }
}
