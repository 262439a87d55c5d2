package biz.c24.io.api.data;

import java.math.BigInteger;
import java.text.ParsePosition;

/**
 * The XML Schema <code>unsignedShort</code> type, 0 to 65535, whose values are held as Integer.
 */
public class UnsignedShortDataType extends NonNegativeIntegerDataType {
    private static UnsignedShortDataType instance;

    /**
     * Creates the type.
     */
    public UnsignedShortDataType() {
        this(false);
    }

    UnsignedShortDataType(boolean singleton) {
        super(singleton);
    }

    /**
     * Returns the shared, unmodifiable instance.
     *
     * @return the shared instance
     */
    public static DataType getInstance() {
        if (instance == null) {
            instance = new UnsignedShortDataType(true);
        }
        return instance;
    }

    Object createObject(DataComponent definingDataComponentDecl) {
        return Integer.valueOf(0);
    }

    /**
     * @return Integer.class
     */
    public Class getValidObjectClass() {
        return Integer.class;
    }

    /**
     * @return the set maximum, or else 65535
     */
    public Object getMaxInclusive() {
        Object max = super.getMaxInclusive();
        return max == null && getMaxExclusive() == null ? Integer.valueOf(65535) : max;
    }

    /**
     * Parses as an integer, then narrows to Integer; a value that does not fit gives null.
     */
    Object parseObjectOverride(String str, ParsePosition pos) {
        BigInteger n = (BigInteger) super.parseObjectOverride(str, pos);
        return n == null ? null : (n.bitLength() < 32 ? Integer.valueOf(n.intValue()) : null);
    }
}
