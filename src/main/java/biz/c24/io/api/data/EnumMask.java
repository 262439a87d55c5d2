package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * A value mask compared against enumerated values: a single value, or an inclusive numeric range
 * such as "10-20".
 */
public class EnumMask implements Serializable {
    private final String value;

    /**
     * @param value the value or range
     */
    public EnumMask(String value) {
        this.value = value;
    }

    /**
     * @return the value or range
     */
    public String getValue() {
        return value;
    }
}
