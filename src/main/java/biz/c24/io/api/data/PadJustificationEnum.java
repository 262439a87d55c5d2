package biz.c24.io.api.data;

/**
 * Which side of a padded value the content keeps.
 */
public enum PadJustificationEnum {
    /** Content on the left, padding appended. */
    LEFT,

    /** Content on the right, padding inserted in front. */
    RIGHT;
}
