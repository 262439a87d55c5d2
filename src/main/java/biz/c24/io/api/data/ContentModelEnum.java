package biz.c24.io.api.data;

/**
 * How the element declarations of a complex type combine.
 */
public enum ContentModelEnum {
    /** All in declaration order. */
    SEQUENCE,

    /** Exactly one of them. */
    CHOICE,

    /** All of them, in any order. */
    ALL;
}
