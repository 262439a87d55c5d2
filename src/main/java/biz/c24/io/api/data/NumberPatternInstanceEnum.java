package biz.c24.io.api.data;

/**
 * Selects which <code>java.text.NumberFormat</code> instance a {@link NumberDataType} without a
 * format pattern uses: an integer, a general number, a currency amount or a percentage.
 */
public enum NumberPatternInstanceEnum {
    /** NumberFormat.getIntegerInstance. */
    INTEGER,

    /** NumberFormat.getNumberInstance. */
    NUMBER,

    /** NumberFormat.getCurrencyInstance. */
    CURRENCY,

    /** NumberFormat.getPercentInstance. */
    PERCENT;
}
