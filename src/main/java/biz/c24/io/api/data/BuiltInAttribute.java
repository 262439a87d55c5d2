package biz.c24.io.api.data;

/**
 * An attribute of the XML namespace, such as xml:lang or xml:space, which is always written with
 * the "xml" prefix.
 */
public class BuiltInAttribute extends Attribute {
    /**
     * Creates a built-in attribute whose properties are set afterwards.
     */
    protected BuiltInAttribute() {
    }

    /**
     * @param name the local name of the attribute, for example "lang"
     * @param minCardinality 0 for an optional attribute, 1 for a required one
     * @param maxCardinality the maximum number of occurrences, normally 1
     * @param type the type of the attribute
     * @param model the model the attribute belongs to (may be null)
     */
    public BuiltInAttribute(String name, int minCardinality, int maxCardinality, DataType type, DataModel model) {
        super(name, minCardinality, maxCardinality, type, model);
    }
}
