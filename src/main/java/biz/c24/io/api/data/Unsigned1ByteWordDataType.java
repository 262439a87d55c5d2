package biz.c24.io.api.data;

/**
 * 8-bit unsigned word, 0 to 255, held as Short.
 */
public class Unsigned1ByteWordDataType extends UnsignedDataType {
    private static Unsigned1ByteWordDataType instance;

    /**
     * Creates the type.
     */
    public Unsigned1ByteWordDataType() {
        this(false);
    }

    Unsigned1ByteWordDataType(boolean singleton) {
        super(singleton, 8);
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

    /**
     * Width in bits.
     */
    public int getBitLength() {
        return 8;
    }
}
