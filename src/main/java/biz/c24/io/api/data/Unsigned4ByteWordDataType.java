package biz.c24.io.api.data;

/**
 * 32-bit unsigned word, 0 to 4294967295, held as Long.
 */
public class Unsigned4ByteWordDataType extends UnsignedDataType {
    private static Unsigned4ByteWordDataType instance;

    /**
     * Creates the type.
     */
    public Unsigned4ByteWordDataType() {
        this(false);
    }

    Unsigned4ByteWordDataType(boolean singleton) {
        super(singleton, 32);
    }

    /**
     * Returns the shared, unmodifiable instance.
     *
     * @return the shared instance
     */
    public static DataType getInstance() {
        if (instance == null) {
            instance = new Unsigned4ByteWordDataType(true);
        }
        return instance;
    }

    /**
     * Width in bits.
     */
    public int getBitLength() {
        return 32;
    }
}
