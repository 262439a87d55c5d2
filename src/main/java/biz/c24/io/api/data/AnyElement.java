package biz.c24.io.api.data;

import biz.c24.io.api.Utils;

/**
 * A wildcard element declaration, named "any": it accepts elements of any name. Its type is a
 * mixed ur-type that takes any element and any attribute, built on first use.
 */
public class AnyElement extends Element {
    /**
     * Creates a wildcard whose properties are set afterwards.
     */
    protected AnyElement() {
    }

    /**
     * @param minCardinality the minimum number of occurrences
     * @param maxCardinality the maximum number of occurrences, -1 for unbounded
     * @param model the model the wildcard belongs to (may be null)
     */
    public AnyElement(int minCardinality, int maxCardinality, DataModel model) {
        super("any", minCardinality, maxCardinality, (DataType) null, model);
    }

    /**
     * @return the type set on the wildcard, or else the ur-type (created on first use)
     */
    public DataType getType() {
        DataType type = super.getType();
        if (type == null) {
            type = Utils.createURType("anyType", getModel());
            setType(type);
        }
        return type;
    }
}
