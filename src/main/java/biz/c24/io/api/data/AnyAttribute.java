package biz.c24.io.api.data;

/**
 * A wildcard attribute declaration, named "anyAttribute": it accepts attributes of any name, with
 * string values.
 */
public class AnyAttribute extends Attribute {
    /**
     * Creates a wildcard whose properties are set afterwards.
     */
    protected AnyAttribute() {
    }

    /**
     * @param model the model the wildcard belongs to (may be null)
     */
    public AnyAttribute(DataModel model) {
        super("anyAttribute", 0, 1, GenericStringDataType.getInstance(), model);
    }
}
