package biz.c24.io.api.data;

/**
 * The list of values a simple type allows. Each entry has a value, a name and an optional
 * annotation, at an index from 0 to {@link #getCount()} - 1.
 */
public interface Enumeration {
    /**
     * Returns the number of entries.
     *
     * @return the number of allowed values
     */
    int getCount();

    /**
     * Returns the value of an entry.
     *
     * @param index the index of the entry
     * @return the allowed value at that index
     */
    String getValue(int index);

    /**
     * Returns the code reported with a value that is not in the enumeration.
     *
     * @return the error code, or null if there is none
     */
    String getErrorCode();

    /**
     * Checks that a value is one of the entries, firing a validation event through the manager
     * when it is not.
     *
     * @param value the value to check
     * @param component the element or attribute that holds the value
     * @param context the object that holds the value
     * @param manager the manager the events go to
     * @return true if the value is allowed
     * @throws ValidationException if the manager reports failures by exception
     */
    boolean validate(Object value, DataComponent component, ComplexDataObject context, ValidationManager manager)
            throws ValidationException;

    /**
     * Returns the annotation of the enumeration as a whole.
     *
     * @return the annotation, or null
     */
    Annotation getAnnotation();

    /**
     * Returns the annotation of an entry.
     *
     * @param index the index of the entry
     * @return the annotation, or null
     */
    Annotation getAnnotation(int index);

    /**
     * Returns the index of the entry with the given value.
     *
     * @param value the value to look for
     * @return its index, or -1 if no entry has that value
     */
    int getIndex(String value);

    /**
     * Returns the name of an entry.
     *
     * @param index the index of the entry
     * @return the name of the value at that index
     */
    String getName(int index);
}
