package biz.c24.io.api.data;

import biz.c24.io.api.FactoryException;
import biz.c24.io.api.ValidationResultEnum;

/**
 * The outcome of one validation check, handed by a {@link ValidationManager} to its
 * {@link ValidationListener}s: the value checked, the declaration it was checked against, the
 * object holding it, the result and a message, and optionally an error code.
 */
public class ValidationEvent {

    private final Object object;
    private final DataComponent component;
    private final ComplexDataObject context;
    private final ValidationResultEnum result;
    /** A String or an EventMessage; formatted only when the message is asked for. */
    private final Object message;
    private final String errorCode;

    /**
     * Creates an event with a plain message.
     *
     * @param object the value that was checked
     * @param component the declaration the value was checked against
     * @param context the object holding the value
     * @param result the result of the check
     * @param message the message describing the result
     */
    public ValidationEvent(Object object, DataComponent component, ComplexDataObject context,
            ValidationResultEnum result, String message) {
        this(object, component, context, result, (Object) message, null);
    }

    /**
     * Creates an event with a built message.
     *
     * @param object the value that was checked
     * @param component the declaration the value was checked against
     * @param context the object holding the value
     * @param result the result of the check
     * @param message the message describing the result
     */
    public ValidationEvent(Object object, DataComponent component, ComplexDataObject context,
            ValidationResultEnum result, EventMessage message) {
        this(object, component, context, result, (Object) message, null);
    }

    /**
     * Creates an event whose message is that of the exception that stopped the check.
     *
     * @param object the value that was checked
     * @param component the declaration the value was checked against
     * @param context the object holding the value
     * @param result the result of the check
     * @param exception the exception that stopped the check
     */
    public ValidationEvent(Object object, DataComponent component, ComplexDataObject context,
            ValidationResultEnum result, FactoryException exception) {
        this(object, component, context, result, (Object) exception.getMessage(), null);
    }

    /**
     * Creates an event with a built message and an error code.
     *
     * @param object the value that was checked
     * @param component the declaration the value was checked against
     * @param context the object holding the value
     * @param result the result of the check
     * @param message the message describing the result
     * @param errorCode the error code of the failed rule, such as a SWIFT network validation code
     */
    public ValidationEvent(Object object, DataComponent component, ComplexDataObject context,
            ValidationResultEnum result, EventMessage message, String errorCode) {
        this(object, component, context, result, (Object) message, errorCode);
    }

    /**
     * Creates an event with a plain message and an error code.
     *
     * @param object the value that was checked
     * @param component the declaration the value was checked against
     * @param context the object holding the value
     * @param result the result of the check
     * @param message the message describing the result
     * @param errorCode the error code of the failed rule, such as a SWIFT network validation code
     */
    public ValidationEvent(Object object, DataComponent component, ComplexDataObject context,
            ValidationResultEnum result, String message, String errorCode) {
        this(object, component, context, result, (Object) message, errorCode);
    }

    private ValidationEvent(Object object, DataComponent component, ComplexDataObject context,
            ValidationResultEnum result, Object message, String errorCode) {
        this.object = object;
        this.component = component;
        this.context = context;
        this.result = result;
        this.message = message;
        this.errorCode = errorCode;
    }

    /**
     * @return the value that was checked
     */
    public Object getObject() {
        return object;
    }

    /**
     * @return the declaration the value was checked against
     */
    public DataComponent getComponent() {
        return component;
    }

    /**
     * @return the object holding the value
     */
    public ComplexDataObject getContext() {
        return context;
    }

    /**
     * @return the result of the check
     */
    public ValidationResultEnum getResult() {
        return result;
    }

    /**
     * @return the message describing the result, or null if there is none
     */
    public String getMessage() {
        return message == null ? null : message.toString();
    }

    /**
     * @return the error code of the failed rule, or null if there is none
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * @return true unless the result is VALID or WELL_FORMED
     */
    boolean isFailure() {
        return result != ValidationResultEnum.VALID && result != ValidationResultEnum.WELL_FORMED;
    }

    /**
     * @return the result, the component's name, the error code and the message, e.g.
     *         "Failed (Amount) [T73]: The value must be 5"
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(result));
        if (component != null) {
            sb.append(" (").append(component.getName()).append(')');
        }
        if (errorCode != null) {
            sb.append(" [").append(errorCode).append(']');
        }
        String text = getMessage();
        if (text != null && text.length() > 0) {
            sb.append(": ").append(text);
        }
        return sb.toString();
    }
}
