package biz.c24.io.api.data;

import java.io.Serializable;
import java.text.DateFormat;

/**
 * The <code>java.text.DateFormat</code> styles a {@link GenericDateDataType} can format its dates
 * and times with when it has no format pattern.
 */
public final class DateStyleEnum implements Serializable {
    /** Counts the constants as they are built, giving each its ordinal. */
    private static int nextOrdinal = 0;

    /** The numeric style, such as 6/15/24. */
    public static final DateStyleEnum SHORT = new DateStyleEnum("Short", DateFormat.SHORT);
    /** The abbreviated style, such as Jun 15, 2024. */
    public static final DateStyleEnum MEDIUM = new DateStyleEnum("Medium", DateFormat.MEDIUM);
    /** The long style, such as June 15, 2024. */
    public static final DateStyleEnum LONG = new DateStyleEnum("Long", DateFormat.LONG);
    /** The complete style, such as Saturday, June 15, 2024. */
    public static final DateStyleEnum FULL = new DateStyleEnum("Full", DateFormat.FULL);

    private static final DateStyleEnum[] INSTANCES = {SHORT, MEDIUM, LONG, FULL};

    private final String name;
    private final int format;
    private final int ordinal = nextOrdinal++;

    private DateStyleEnum(String name, int format) {
        this.name = name;
        this.format = format;
    }

    /**
     * Returns the matching <code>DateFormat</code> style constant.
     *
     * @return one of DateFormat.SHORT, MEDIUM, LONG or FULL
     */
    public int getFormat() {
        return format;
    }

    /**
     * Returns the name of this style.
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
