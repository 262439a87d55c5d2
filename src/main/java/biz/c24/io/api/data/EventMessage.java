package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * The text of a validation or parser event, built up piece by piece:
 * <code>new EventMessage("found ").with(count).with(" characters")</code>.
 */
public class EventMessage implements Serializable {

    private final StringBuffer text;

    public EventMessage() {
        this("");
    }

    public EventMessage(String text) {
        this.text = new StringBuffer(text);
    }

    /** Appends a value's text and returns this message. */
    public EventMessage with(Object value) {
        text.append(value);
        return this;
    }

    public String toString() {
        return text.toString();
    }
}
