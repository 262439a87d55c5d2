package biz.c24.io.api.data;

/**
 * 16-bit unsigned word, 0 to 65535, held as Integer.
 */
public class Unsigned2ByteWordDataType extends UnsignedDataType {
    private static Unsigned2ByteWordDataType instance;

    /**
     * Creates the type.
     */
    public Unsigned2ByteWordDataType() {
        this(false);
    }

    Unsigned2ByteWordDataType(boolean singleton) {
        super(singleton, 16);
    }

    /**
     * Returns the shared, unmodifiable instance.
     *
     * @return the shared instance
     */
    public static DataType getInstance() {
        if (instance == null) {
            instance = new Unsigned2ByteWordDataType(true);
        }
        return instance;
    }

    /**
     * Width in bits.
     */
    public int getBitLength() {
        return 16;
    }
}
