package biz.c24.io.api.data;

import java.math.BigInteger;
import java.text.ParsePosition;

/**
 * The XML Schema <code>unsignedInt</code> type, 0 to 4294967295, whose values are held as Long.
 */
public class UnsignedIntDataType extends NonNegativeIntegerDataType {
    private static UnsignedIntDataType instance;

    /**
     * Creates the type.
     */
    public UnsignedIntDataType() {
        this(false);
    }

    UnsignedIntDataType(boolean singleton) {
        super(singleton);
    }

    /**
     * Returns the shared, unmodifiable instance.
     *
     * @return the shared instance
     */
    public static DataType getInstance() {
        if (instance == null) {
            instance = new UnsignedIntDataType(true);
        }
        return instance;
    }

    Object createObject(DataComponent definingDataComponentDecl) {
        return Long.valueOf(0);
    }

    /**
     * @return Long.class
     */
    public Class getValidObjectClass() {
        return Long.class;
    }

    /**
     * @return the set maximum, or else 4294967295L
     */
    public Object getMaxInclusive() {
        Object max = super.getMaxInclusive();
        return max == null && getMaxExclusive() == null ? Long.valueOf(4294967295L) : max;
    }

    /**
     * Parses as an integer, then narrows to Long; a value that does not fit gives null.
     */
    Object parseObjectOverride(String str, ParsePosition pos) {
        BigInteger n = (BigInteger) super.parseObjectOverride(str, pos);
        return n == null ? null : (n.bitLength() < 64 ? Long.valueOf(n.longValue()) : null);
    }
}
