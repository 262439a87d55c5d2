package biz.c24.io.api.data;

import java.math.BigInteger;
import java.text.ParsePosition;

/**
 * Base of the unsigned integer types of a fixed width: values from 0 to 2^width - 1, held in the
 * Java class one size wider so that the whole range fits (Short for 8 bits, Integer for 16, Long
 * for 32, BigInteger for 64).
 */
abstract class UnsignedDataType extends NonNegativeIntegerDataType {
    private final int width;

    /**
     * @param singleton true for a shared built-in instance, whose setters throw
     * @param width the width in bits: 8, 16, 32 or 64
     */
    UnsignedDataType(boolean singleton, int width) {
        super(singleton);
        this.width = width;
    }

    Object createObject(DataComponent definingDataComponentDecl) {
        return narrow(BigInteger.ZERO);
    }

    /**
     * @return Short, Integer, Long or BigInteger, by width
     */
    public Class getValidObjectClass() {
        return narrow(BigInteger.ZERO).getClass();
    }

    /**
     * @return the set maximum, or else 2^width - 1
     */
    public Object getMaxInclusive() {
        Object max = super.getMaxInclusive();
        return max == null && getMaxExclusive() == null
                ? narrow(BigInteger.ONE.shiftLeft(width).subtract(BigInteger.ONE)) : max;
    }

    /**
     * Parses as an integer, then narrows to the value class; a value that does not fit gives null.
     */
    Object parseObjectOverride(String str, ParsePosition pos) {
        BigInteger n = (BigInteger) super.parseObjectOverride(str, pos);
        return n == null || width < 64 && n.bitLength() >= 2 * width ? null : narrow(n);
    }

    /**
     * @return the value in the value class of this width
     */
    private Object narrow(BigInteger n) {
        switch (width) {
            case 8:
                return Short.valueOf(n.shortValue());
            case 16:
                return Integer.valueOf(n.intValue());
            case 32:
                return Long.valueOf(n.longValue());
            default:
                return n;
        }
    }
}
