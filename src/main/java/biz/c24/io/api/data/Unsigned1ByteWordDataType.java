package biz.c24.io.api.data;

import java.math.BigInteger;
import java.text.ParsePosition;

/**
 * 8-bit unsigned word, 0 to 255, held as Short.
 */
public class Unsigned1ByteWordDataType extends NonNegativeIntegerDataType {
    private static Unsigned1ByteWordDataType instance;

    /**
     * Creates the type.
     */
    public Unsigned1ByteWordDataType() {
        this(false);
    }

    Unsigned1ByteWordDataType(boolean singleton) {
        super(singleton);
    }

    /**
     * Returns the shared, unmodifiable instance.
     *
     * @return the shared instance
     */
    public static DataType getInstance() {
        if (instance == null) {
            instance = new Unsigned1ByteWordDataType(true);
        }
        return instance;
    }

    Object createObject(DataComponent definingDataComponentDecl) {
        return Short.valueOf((short) 0);
    }

    /**
     * @return Short.class
     */
    public Class getValidObjectClass() {
        return Short.class;
    }

    /**
     * Width in bits.
     */
    public int getBitLength() {
        return 8;
    }

    /**
     * @return the set maximum, or else 255
     */
    public Object getMaxInclusive() {
        Object max = super.getMaxInclusive();
        return max == null && getMaxExclusive() == null ? Short.valueOf((short) 255) : max;
    }

    /**
     * Parses as an integer, then narrows to Short; a value that does not fit gives null.
     */
    Object parseObjectOverride(String str, ParsePosition pos) {
        BigInteger n = (BigInteger) super.parseObjectOverride(str, pos);
        return n == null ? null : (n.bitLength() < 16 ? Short.valueOf(n.shortValue()) : null);
    }
}
