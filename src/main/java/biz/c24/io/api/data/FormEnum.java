package biz.c24.io.api.data;

/**
 * Whether a local element or attribute name is written with its model's namespace.
 */
public enum FormEnum {
    /** With the namespace. */
    QUALIFIED,

    /** Without a namespace. */
    UNQUALIFIED;
}
