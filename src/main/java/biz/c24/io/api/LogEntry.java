package biz.c24.io.api;

import biz.c24.io.api.data.ComplexDataObject;

/**
 * A log message about an object; it prints as the message followed by the object's name.
 */
public class LogEntry {

    private final String message;
    private final ComplexDataObject context;

    /**
     * @param message the message
     * @param context the object the message is about, or null
     */
    public LogEntry(String message, ComplexDataObject context) {
        this.message = message;
        this.context = context;
    }

    /**
     * @return the message, then the object's name in brackets if there is an object
     */
    public String toString() {
        return context == null ? message : message + " [" + context.getName() + "]";
    }
}
