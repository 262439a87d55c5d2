package biz.c24.io.api.data;

import biz.c24.io.api.DateFormatException;
import biz.c24.io.api.ParserException;
import org.exolab.castor.types.Duration;

import java.text.ParseException;
import java.util.Date;

/**
 * A class representing an XML Schema Duration.
 *
 */
public class ISO8601Duration extends ISO8601Value {
    /**
     * Only a length is held; no zone applies.
     */
    private Duration value;

    /**
     * Creates a Duration representing 0 in length
     *
     */
    public ISO8601Duration() {
        // A duration of zero length.
        value = new Duration(0L);
    }

    /**
     * Create a Duration, given a string representation.
     *
     * @param text in the form PT1004199059S
     * @throws ParserException if unable to parse input
     */
    public ISO8601Duration(String text) throws ParserException {
        try {
            // Example input: PT1004199059S. A ParseException becomes a ParserException tagged with
            // this type's name.
            value = new Duration(text);
        } catch (ParseException pe) {
            throw new ParserException(pe.getMessage(), "ISO8601Duration");
        }
    }

    /**
     * Creates a Duration from the milliseconds of the given date.
     *
     * @param date the time as represented by the Date class.
     */
    public ISO8601Duration(Date date) {
        // The date's milliseconds since the epoch become the length. date must not be null.
        this(date.getTime());
    }

    /**
     * Creates a Duration of the given length.
     *
     * @param date the length in milliseconds.
     */
    public ISO8601Duration(long date) {
        // No zone is stored first, because setInternal here does not read one.
        setInternal(date);
    }

    @Override
    protected void setInternal(long date) {
        value = new Duration(date);
    }

    /**
     * Static factory for creating a Duration, given a string representation.
     * Throws a DateFormatException instead of ParserException.
     *
     * @param text in the form PT1004199059S
     * @return a duration
     * @throws DateFormatException if unable to parse input
     */
    public static ISO8601Duration create(String text) throws DateFormatException {
        try {
            return new ISO8601Duration(text);
        } catch (ParserException pe) {
            // Only the message is carried over, not the ParserException itself.
            throw new DateFormatException(pe.getMessage());
        }
    }

    /**
     * Returns the year details
     *
     * @return the year
     */
    public short getYear() {
        return value.getYear();
    }

    /**
     * Returns the month details
     *
     * @return the month
     */
    public short getMonth() {
        return value.getMonth();
    }

    /**
     * Returns the day details
     *
     * @return the day
     */
    public short getDay() {
        return value.getDay();
    }

    /**
     * Returns the hour details
     *
     * @return the hour
     */
    public short getHour() {
        return value.getHour();
    }

    /**
     * Returns the minute details
     *
     * @return the minute
     */
    public short getMinute() {
        return value.getMinute();
    }

    /**
     * Returns the second details
     *
     * @return the second
     */
    public short getSecond() {
        return value.getSeconds();
    }

    /**
     * Returns the millisecond details
     *
     * @return the millisecond
     */
    public short getMilliSecond() {
        return value.getMilli();
    }

    /**
     * Returns whether this duration is negative.
     *
     * @return true if the duration is negative
     */
    public boolean isNegative() {
        return value.isNegative();
    }

    @Override
    public Date toDate() {
        // Treats the length in milliseconds as an instant counted from the epoch.
        return new Date(this.toLong());
    }

    @Override
    public long toLong() {
        return value.toLong();
    }

    @Override
    public String toString() {
        return value.toString();
    }

    /**
     * {@inheritDoc}
     */
    public int compareTo(Object o) {
        // Throws ClassCastException if o is not an ISO8601Duration.
        org.exolab.castor.types.Duration other = ((ISO8601Duration) o).value;
        return value.equal(other) ? 0 : value.isGreater(other) ? 1 : -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ISO8601Duration)) {
            return false;
        }
        ISO8601Duration d = (ISO8601Duration) obj;
        return value.equals(d.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    /**
     * Left empty so that zone changes from the base class leave a duration untouched.
     */
    @Override
    protected void adjustTimeZoneInternal() {  /* Do nothing - no timezone for ISO8601Duration */
    }

    @Override
    public int getZoneOffset() {
        // A caller that asks a duration for its offset gets an exception, not zero.
        throw new UnsupportedOperationException("TimeZone is not applicable to ISO8601Duration");
    }

}
