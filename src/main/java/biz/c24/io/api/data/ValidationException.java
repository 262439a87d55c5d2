package biz.c24.io.api.data;

/**
 * Thrown when validation stops at its first failure; it carries the event of that failure.
 */
public class ValidationException extends Exception {

    private final ValidationEvent event;

    public ValidationException(ValidationEvent event) {
        super(String.valueOf(event));
        this.event = event;
    }

    /** The event of the failure. */
    public ValidationEvent getEvent() {
        return event;
    }
}
