package biz.c24.io.api.data;

/**
 * How identifiers are generated for objects stored in a database.
 */
public enum IDGeneratorMethodEnum {
    /** By the database. */
    NATIVE;
}
