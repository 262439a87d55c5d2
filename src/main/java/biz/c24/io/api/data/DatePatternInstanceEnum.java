package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * Selects which style-based format a {@link GenericDateDataType} without a format pattern uses:
 * a date, a time, or both.
 */
public final class DatePatternInstanceEnum implements Serializable {
    /** Counts the constants as they are built, giving each its ordinal. */
    private static int nextOrdinal = 0;

    /** A date, formatted with the date style. */
    public static final DatePatternInstanceEnum DATE = new DatePatternInstanceEnum("Date");
    /** A time, formatted with the time style. */
    public static final DatePatternInstanceEnum TIME = new DatePatternInstanceEnum("Time");
    /** A date and a time, formatted with both styles. */
    public static final DatePatternInstanceEnum DATE_TIME = new DatePatternInstanceEnum("Date Time");

    private static final DatePatternInstanceEnum[] INSTANCES = {DATE, TIME, DATE_TIME};

    private final String name;
    private final int ordinal = nextOrdinal++;

    private DatePatternInstanceEnum(String name) {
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
