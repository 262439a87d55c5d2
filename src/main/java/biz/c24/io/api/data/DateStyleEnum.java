package biz.c24.io.api.data;

import java.text.DateFormat;

/**
 * The <code>java.text.DateFormat</code> styles a {@link GenericDateDataType} can format its dates
 * and times with when it has no format pattern.
 */
public enum DateStyleEnum {
    /** The numeric style, such as 6/15/24. */
    SHORT(DateFormat.SHORT),

    /** The abbreviated style, such as Jun 15, 2024. */
    MEDIUM(DateFormat.MEDIUM),

    /** The long style, such as June 15, 2024. */
    LONG(DateFormat.LONG),

    /** The complete style, such as Saturday, June 15, 2024. */
    FULL(DateFormat.FULL);

    private final int format;

    private DateStyleEnum(int format) {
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
}
