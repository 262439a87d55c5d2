package biz.c24.io.api.data;

/**
 * 64-bit unsigned word, 0 to 2^64 - 1, held as BigInteger.
 */
public class Unsigned8ByteWordDataType extends UnsignedDataType {
    private static Unsigned8ByteWordDataType instance;

    /**
     * Creates the type.
     */
    public Unsigned8ByteWordDataType() {
        this(false);
    }

    Unsigned8ByteWordDataType(boolean singleton) {
        super(singleton, 64);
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

    /**
     * Width in bits.
     */
    public int getBitLength() {
        return 64;
    }
}
