package biz.c24.io.api.data;

import java.math.BigInteger;

/**
 * 64-bit unsigned word, 0 to 2^64 - 1, held as BigInteger.
 */
public class Unsigned8ByteWordDataType extends NonNegativeIntegerDataType {
    private static final BigInteger MAX_VALUE = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);

    private static Unsigned8ByteWordDataType instance;

    /**
     * Creates the type.
     */
    public Unsigned8ByteWordDataType() {
        this(false);
    }

    Unsigned8ByteWordDataType(boolean singleton) {
        super(singleton);
    }

    /**
     * Returns the shared, unmodifiable instance.
     *
     * @return the shared instance
     */
    public static DataType getInstance() {
        if (instance == null) {
            instance = new Unsigned8ByteWordDataType(true);
        }
        return instance;
    }

    Object createObject(DataComponent definingDataComponentDecl) {
        return BigInteger.ZERO;
    }

    /**
     * @return BigInteger.class
     */
    public Class getValidObjectClass() {
        return BigInteger.class;
    }

    /**
     * Width in bits.
     */
    public int getBitLength() {
        return 64;
    }

    /**
     * @return the set maximum, or else 2^64 - 1
     */
    public Object getMaxInclusive() {
        Object max = super.getMaxInclusive();
        return max == null && getMaxExclusive() == null ? MAX_VALUE : max;
    }
}
