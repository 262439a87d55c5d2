package biz.c24.io.api.data;

/**
 * An element that is part of the model but not of the message text: sinks skip it and sources
 * do not read it from the input.
 */
public class VirtualElement extends Element {
    /**
     * Creates a virtual element whose properties are set afterwards.
     */
    protected VirtualElement() {
    }

    /**
     * @param name the name of the element
     * @param minCardinality the minimum number of occurrences
     * @param maxCardinality the maximum number of occurrences, -1 for unbounded
     * @param type the type of the element
     * @param model the model the element belongs to (may be null)
     */
    public VirtualElement(String name, int minCardinality, int maxCardinality, DataType type, DataModel model) {
        super(name, minCardinality, maxCardinality, type, model);
    }
}
