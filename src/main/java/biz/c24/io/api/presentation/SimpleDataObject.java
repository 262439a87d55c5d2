package biz.c24.io.api.presentation;

import biz.c24.io.api.data.Element;

/**
 * A simple value read for an element, on its way from the loader that parsed it to the object
 * that receives it. A null value stands for a nil element.
 */
public class SimpleDataObject {

    private final Element element;

    private final Object data;

    /**
     * Creates a simple value.
     *
     * @param element The declaration the value was read for.
     * @param data The value, or null for a nil element.
     */
    public SimpleDataObject(Element element, Object data) {
        this.element = element;
        this.data = data;
    }

    /**
     * @return The declaration the value was read for.
     */
    public Element getElement() {
        return element;
    }

    /**
     * @return The value, or null for a nil element.
     */
    public Object getData() {
        return data;
    }
}
