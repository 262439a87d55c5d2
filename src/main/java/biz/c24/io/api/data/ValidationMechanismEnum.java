package biz.c24.io.api.data;

/**
 * How a {@link ComplexDataObject} reports the outcome of its validation.
 */
public class ValidationMechanismEnum {

    /** The first failure is thrown as a ValidationException. */
    public static final ValidationMechanismEnum VALIDATION_MECHANISM_EXCEPTION =
            new ValidationMechanismEnum("VALIDATION_MECHANISM_EXCEPTION");

    /** Every failure is sent to the listeners as it is found, and the result is returned. */
    public static final ValidationMechanismEnum VALIDATION_MECHANISM_SYNCHRONOUS_EVENT =
            new ValidationMechanismEnum("VALIDATION_MECHANISM_SYNCHRONOUS_EVENT");

    /** The object has no mechanism of its own and uses that of its parent. */
    public static final ValidationMechanismEnum VALIDATION_MECHANISM_PARENT =
            new ValidationMechanismEnum("VALIDATION_MECHANISM_PARENT");

    private final String name;

    private ValidationMechanismEnum(String name) {
        this.name = name;
    }

    /**
     * @return the name of the mechanism
     */
    public String toString() {
        return name;
    }
}
