package biz.c24.io.api.data;

/**
 * How a {@link ComplexDataObject} reports the outcome of its validation.
 */
public enum ValidationMechanismEnum {
    /** The first failure is thrown as a ValidationException. */
    VALIDATION_MECHANISM_EXCEPTION,

    /** Every failure is sent to the listeners as it is found, and the result is returned. */
    VALIDATION_MECHANISM_SYNCHRONOUS_EVENT,

    /** The object has no mechanism of its own and uses that of its parent. */
    VALIDATION_MECHANISM_PARENT;
}
