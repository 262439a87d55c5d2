package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * Selects which <code>java.text.NumberFormat</code> instance a {@link NumberDataType} without a
 * format pattern uses: an integer, a general number, a currency amount or a percentage.
 */
public final class NumberPatternInstanceEnum implements Serializable {
    /** Counts the constants as they are built, giving each its ordinal. */
    private static int nextOrdinal = 0;

    /** NumberFormat.getIntegerInstance. */
    public static final NumberPatternInstanceEnum INTEGER = new NumberPatternInstanceEnum("Integer");
    /** NumberFormat.getNumberInstance. */
    public static final NumberPatternInstanceEnum NUMBER = new NumberPatternInstanceEnum("Number");
    /** NumberFormat.getCurrencyInstance. */
    public static final NumberPatternInstanceEnum CURRENCY = new NumberPatternInstanceEnum("Currency");
    /** NumberFormat.getPercentInstance. */
    public static final NumberPatternInstanceEnum PERCENT = new NumberPatternInstanceEnum("Percent");

    private static final NumberPatternInstanceEnum[] INSTANCES = {INTEGER, NUMBER, CURRENCY, PERCENT};

    private final String name;
    private final int ordinal = nextOrdinal++;

    private NumberPatternInstanceEnum(String name) {
        this.name = name;
    }

    /**
     * Returns the name of this instance kind.
     *
     * @return the name
     */
    public String toString() {
        return name;
    }

    /**
     * Swaps a deserialized copy for the shared constant, since constants are compared with ==.
     */
    private Object readResolve() {
        return INSTANCES[ordinal];
    }
}
