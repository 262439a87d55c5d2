package biz.c24.io.api.data;

/**
 * The boundary that binary formats align data to.
 */
public enum ByteAlignmentEnum {
    /** A multiple of two bytes. */
    TWO_BYTES,

    /** A multiple of four bytes. */
    FOUR_BYTES,

    /** A multiple of eight bytes. */
    EIGTH_BYTES;
}
