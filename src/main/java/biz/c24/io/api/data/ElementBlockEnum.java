package biz.c24.io.api.data;

/**
 * The derivations an element blocks from substituting for it, as XML Schema's block attribute.
 */
public enum ElementBlockEnum {
    /** Types derived by extension. */
    EXTENSION,

    /** Types derived by restriction. */
    RESTRICTION,

    /** Substitution group members. */
    SUBSTITUTION,

    /** All of them. */
    ALL;
}
