package biz.c24.io.api.data;

/**
 * How whitespace in a simple value is handled, as in XML Schema.
 */
public enum WhiteSpaceEnum {
    /** Kept as it is. */
    PRESERVE,

    /** Tabs, line feeds and carriage returns become spaces. */
    REPLACE,

    /** Replaced, then runs of spaces become one and leading and trailing spaces go. */
    COLLAPSE;
}
