package biz.c24.io.api.data;

/**
 * Where a complex type's delimiters go relative to its members.
 */
public enum DelimiterLocationEnum {
    /** Before each member. */
    PREFIX,

    /** Between members. */
    INFIX,

    /** After each member. */
    POSTFIX;
}
