package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * Severity of a failed validation rule.
 */
public class ValidationSeverityEnum implements Serializable {

    /** A failure of the rule makes the object invalid. */
    public static final ValidationSeverityEnum ERROR = new ValidationSeverityEnum("ERROR");

    private final String name;

    private ValidationSeverityEnum(String name) {
        this.name = name;
    }

    /**
     * @return the name of the severity
     */
    public String toString() {
        return name;
    }

    /**
     * Keeps the constant unique after deserialization.
     *
     * @return the constant of the same name
     */
    private Object readResolve() {
        return ERROR;
    }
}
