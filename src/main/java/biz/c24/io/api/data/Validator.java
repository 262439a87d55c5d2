package biz.c24.io.api.data;

/**
 * A check on a value that a type runs besides its own properties, e.g. a code-list lookup.
 * Implementations are created by class name through a public no-argument constructor.
 */
public interface Validator {

    /**
     * Validates a value, firing an event through the manager for each failure.
     *
     * @param object the value to check
     * @param component the declaration of the value
     * @param context the object holding the value
     * @param manager the manager to report events to
     * @return true if the value is valid
     * @throws ValidationException if the manager stops validation at a failure
     */
    boolean validate(Object object, DataComponent component, ComplexDataObject context, ValidationManager manager)
            throws ValidationException;
}
