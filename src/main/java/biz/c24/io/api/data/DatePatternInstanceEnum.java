package biz.c24.io.api.data;

/**
 * Selects which style-based format a {@link GenericDateDataType} without a format pattern uses:
 * a date, a time, or both.
 */
public enum DatePatternInstanceEnum {
    /** A date, formatted with the date style. */
    DATE,

    /** A time, formatted with the time style. */
    TIME,

    /** A date and a time, formatted with both styles. */
    DATE_TIME;
}
