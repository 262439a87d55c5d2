package biz.c24;

/**
 * The end user licence agreement that a product licence is bound to.
 */
public enum EulaType {
    /** The agreement that every licence of this library refers to. */
    GENERIC;
}
