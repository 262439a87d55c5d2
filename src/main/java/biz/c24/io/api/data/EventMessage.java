package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * The text of a validation or parser event, built up piece by piece:
 * <code>new EventMessage("found ").with(count).with(" characters")</code>.
 */
public class EventMessage implements Serializable {

    private final StringBuffer text;

    /**
     * Creates an empty message.
     */
    public EventMessage() {
        this("");
    }

    /**
     * @param text the start of the message
     */
    public EventMessage(String text) {
        this.text = new StringBuffer(text);
    }

    /** Appends a value's text and returns this message. */
    public EventMessage with(Object value) {
        text.append(value);
        return this;
    }

    /**
     * @return the text built so far
     */
    public String toString() {
        return text.toString();
    }
}
