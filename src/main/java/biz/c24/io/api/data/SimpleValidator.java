package biz.c24.io.api.data;

import biz.c24.io.api.ValidationResultEnum;

/**
 * The validator used when nothing more specific is available (a code-list validator with no list
 * loaded, or no validator class found): it checks only that the value is of a class that the
 * declaration's type accepts.
 */
public class SimpleValidator implements Validator {

    private static final SimpleValidator INSTANCE = new SimpleValidator();

    private SimpleValidator() {
    }

    /**
     * @return the shared instance; it holds no state
     */
    public static Validator getInstance() {
        return INSTANCE;
    }

    /**
     * Passes a null value or one whose class the declaration's type accepts, e.g. a String for a
     * string type; any other value fails with FAILED_FORMAT_ERROR.
     *
     * @param object the value to check
     * @param component the declaration of the value
     * @param context the object holding the value
     * @param manager the manager to report events to
     * @return true if the value is valid
     * @throws ValidationException if the manager stops validation at a failure
     */
    public boolean validate(Object object, DataComponent component, ComplexDataObject context,
            ValidationManager manager) throws ValidationException {
        if (object == null || component == null) {
            return true;
        }
        DataType type = component.getType();
        if (type.isValidObjectClass(object.getClass())) {
            return true;
        }
        manager.fireValidationEvent(new ValidationEvent(object, component, context,
                ValidationResultEnum.FAILED_FORMAT_ERROR,
                new EventMessage("The value is not a ").with(type.getValidObjectClass().getName())));
        return false;
    }
}
