package biz.c24.io.api.data;

/**
 * Severity of a failed validation rule.
 */
public enum ValidationSeverityEnum {
    /** A failure of the rule makes the object invalid. */
    ERROR;
}
