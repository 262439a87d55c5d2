package biz.c24.io.api;

/**
 * Thrown when a date or time value cannot be built from the fields given.
 */
public class DateFormatException extends Exception {

    public DateFormatException(String message) {
        super(message);
    }
}
