package biz.c24.io.api.data;

/**
 * The notation of a type's original pattern when it is not a plain regular expression.
 */
public enum PatternTypeEnum {
    /** SWIFT field format notation, such as 35z or 4!c. */
    SWIFT;
}
