package biz.c24.io.api.data;

/**
 * An attribute declaration: a named, simple or complex valued property of a complex type that
 * occurs at most once. A minimum cardinality of 0 makes it optional, 1 required.
 */
public class Attribute extends DataComponent {
    /**
     * Creates an attribute whose properties are set afterwards.
     */
    protected Attribute() {
    }

    /**
     * @param name the name of the attribute
     * @param minCardinality 0 for an optional attribute, 1 for a required one
     * @param maxCardinality the maximum number of occurrences, normally 1
     * @param type the type of the attribute
     * @param model the model the attribute belongs to (may be null)
     */
    public Attribute(String name, int minCardinality, int maxCardinality, DataType type, DataModel model) {
        super(name, minCardinality, maxCardinality, type, model);
    }

    /**
     * @return the type of the attribute as a simple type
     * @throws ClassCastException if the type is complex
     */
    public SimpleDataType getSimpleType() {
        return (SimpleDataType) getType();
    }
}
