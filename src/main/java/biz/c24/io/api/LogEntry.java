package biz.c24.io.api;

import biz.c24.io.api.data.ComplexDataObject;

/**
 * A log message about an object; it prints as the message followed by the object's name.
 */
public class LogEntry {

    private final String message;
    private final ComplexDataObject context;

    public LogEntry(String message, ComplexDataObject context) {
        this.message = message;
        this.context = context;
    }

    public String toString() {
        return context == null ? message : message + " [" + context.getName() + "]";
    }
}
