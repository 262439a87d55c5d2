package biz.c24.io.api.data;

/**
 * A named rule that a complex type runs on its objects. The rules of a type are run by the
 * {@link ValidationManager} when {@link ValidationConstraints#validateRules} is set.
 */
public interface ValidationRule {

    /**
     * @return the name of the rule
     */
    String getName();

    /**
     * Validates a value, firing an event through the manager for each failure.
     *
     * @param object the value to check, for a rule of a complex type the object itself
     * @param component the declaration of the value
     * @param context the object holding the value
     * @param manager the manager to report events to
     * @return true if the value is valid
     * @throws ValidationException if the manager stops validation at a failure
     */
    boolean validate(Object object, DataComponent component, ComplexDataObject context, ValidationManager manager)
            throws ValidationException;
}
