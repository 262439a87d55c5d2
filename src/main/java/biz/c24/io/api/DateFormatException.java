package biz.c24.io.api;

/**
 * Thrown when a date or time value cannot be built from the fields given.
 */
public class DateFormatException extends Exception {

    /**
     * @param message which field is out of range
     */
    public DateFormatException(String message) {
        super(message);
    }
}
