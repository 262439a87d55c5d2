package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * The documentation of a model or of an enumeration value.
 */
public class Annotation implements Serializable {
    private final String text;

    /**
     * @param text the documentation text
     */
    public Annotation(String text) {
        this.text = text;
    }

    /**
     * @return the documentation text
     */
    public String toString() {
        return text;
    }
}
