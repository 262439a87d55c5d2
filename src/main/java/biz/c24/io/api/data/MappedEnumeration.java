package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * A view of a subset of another enumeration: entry i of this enumeration is entry mapping[i] of
 * the underlying one.
 */
public class MappedEnumeration implements Enumeration, Serializable {
    private final Enumeration enumeration;
    private final int[] mapping;

    /**
     * Creates the view.
     *
     * @param enumeration the underlying enumeration
     * @param mapping the indexes, in the underlying enumeration, of the entries of this one
     */
    public MappedEnumeration(Enumeration enumeration, int[] mapping) {
        this.enumeration = enumeration;
        this.mapping = mapping;
    }

    /**
     * {@inheritDoc}
     */
    public int getCount() {
        return mapping.length;
    }

    /**
     * {@inheritDoc}
     */
    public String getValue(int index) {
        return enumeration.getValue(mapping[index]);
    }

    /**
     * {@inheritDoc}
     */
    public String getName(int index) {
        return enumeration.getName(mapping[index]);
    }

    /**
     * {@inheritDoc}
     */
    public Annotation getAnnotation(int index) {
        return enumeration.getAnnotation(mapping[index]);
    }

    /**
     * Returns the underlying enumeration's annotation.
     *
     * @return the annotation, or null
     */
    public Annotation getAnnotation() {
        return enumeration.getAnnotation();
    }

    /**
     * Returns the underlying enumeration's error code.
     *
     * @return the code, or null
     */
    public String getErrorCode() {
        return enumeration.getErrorCode();
    }

    /**
     * Finds the value in the underlying enumeration, then its place in this subset.
     *
     * @param value the value to look for
     * @return its index in this enumeration, or -1 if the subset does not hold it
     */
    public int getIndex(String value) {
        int underlying = enumeration.getIndex(value);
        for (int i = 0; underlying != -1 && i < mapping.length; i++) {
            if (mapping[i] == underlying) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks that the value is in the subset.
     *
     * @see Enumeration#validate(Object, DataComponent, ComplexDataObject, ValidationManager)
     */
    public boolean validate(Object value, DataComponent component, ComplexDataObject context, ValidationManager manager)
            throws ValidationException {
        return DefaultEnumeration.validate(this, value, component, context, manager);
    }
}
