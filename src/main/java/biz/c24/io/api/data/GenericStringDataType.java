package biz.c24.io.api.data;

import biz.c24.io.api.ValidationResultEnum;

/**
 * Base of the string types: values are Strings, optionally limited in length.
 */
public class GenericStringDataType extends AtomicDataType {
    private static GenericStringDataType instance;

    private int minLength = -1;
    private int maxLength = -1;

    /**
     * Creates a string type with no length limits.
     */
    public GenericStringDataType() {
        this(false);
    }

    GenericStringDataType(boolean singleton) {
        super(singleton);
    }

    /**
     * Returns the shared, unmodifiable instance.
     *
     * @return the shared instance
     */
    public static DataType getInstance() {
        if (instance == null) {
            instance = new GenericStringDataType(true);
        }
        return instance;
    }

    /**
     * Sets the minimum length.
     *
     * @param minLength the minimum number of characters, 0 or more
     */
    public void setMinLength(int minLength) {
        checkSingleton();
        if (minLength < 0) {
            throw new IllegalArgumentException("Illegal minimum length < 0");
        }
        this.minLength = minLength;
    }

    /**
     * Sets the maximum length.
     *
     * @param maxLength the maximum number of characters, 0 or more
     */
    public void setMaxLength(int maxLength) {
        checkSingleton();
        if (maxLength < 0) {
            throw new IllegalArgumentException("Illegal maximum length < 0");
        }
        this.maxLength = maxLength;
    }

    /**
     * @return the minimum length, or 0 if there is no limit
     */
    public int getMinSize() {
        return minLength == -1 ? 0 : minLength;
    }

    /**
     * @return the maximum length, or Integer.MAX_VALUE if there is no limit
     */
    public int getMaxSize() {
        return maxLength == -1 ? Integer.MAX_VALUE : maxLength;
    }

    Object createObject(DataComponent definingDataComponentDecl) {
        return "";
    }

    /**
     * @return String.class
     */
    public Class getValidObjectClass() {
        return String.class;
    }

    /**
     * The text, already unpadded and whitespace-handled by {@link AtomicDataType}, is the value.
     */
    Object parseObjectOverride(String str) {
        return str;
    }

    /**
     * @return the value's toString
     */
    public String formatObjectOverride(Object obj) {
        return obj.toString();
    }

    /**
     * Checks the length limits on top of the checks of the super types.
     *
     * @see DataType#validateProperties(Object, DataComponent, ComplexDataObject, ValidationManager)
     */
    public boolean validateProperties(Object value, DataComponent component, ComplexDataObject context,
            ValidationManager manager) throws ValidationException {
        boolean valid = super.validateProperties(value, component, context, manager);
        int length = value == null ? 0 : value.toString().length();
        if (minLength != -1 && length < minLength || maxLength != -1 && length > maxLength) {
            valid = false;
            if (isDuringParsing()) {
                return valid;
            }
            EventMessage message = new EventMessage("Invalid length ").with(length);
            if (minLength == maxLength) {
                message.with(" should be ").with(minLength);
            } else if (minLength != -1 && maxLength != -1) {
                message.with(" should be between ").with(minLength).with(" and ").with(maxLength);
            } else if (minLength != -1) {
                message.with(" should be a minimum of ").with(minLength);
            } else {
                message.with(" should be a maximum of ").with(maxLength);
            }
            message.with(" characters in length");
            manager.fireValidationEvent(new ValidationEvent(value, component, context,
                    ValidationResultEnum.FAILED_INVALID_LENGTH, message));
        }
        return valid;
    }
}
