package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * Base of the validation rules: holds the rule's name and severity.
 */
public abstract class DefaultValidationRule implements ValidationRule, Serializable {

    private String name;
    private ValidationSeverityEnum severity = ValidationSeverityEnum.ERROR;

    /**
     * @return the name of the rule
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name of the rule
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the severity of a failure of this rule, ERROR unless set
     */
    public ValidationSeverityEnum getSeverity() {
        return severity;
    }

    /**
     * @param severity the severity of a failure of this rule
     */
    public void setSeverity(ValidationSeverityEnum severity) {
        this.severity = severity;
    }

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
    public abstract boolean validate(Object object, DataComponent component, ComplexDataObject context,
            ValidationManager manager) throws ValidationException;

    /**
     * Gives the object in which the rule's predicates are checked: the value itself when it is a
     * complex object, otherwise the object holding it.
     *
     * @param object the value being validated
     * @param context the object holding the value
     * @return the object to check the predicates in
     */
    protected ComplexDataObject getContextForPredicateChecking(Object object, ComplexDataObject context) {
        if (object instanceof ComplexDataObject) {
            return (ComplexDataObject) object;
        }
        return context;
    }
}
