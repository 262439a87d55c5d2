package biz.c24.io.api.data;

/**
 * The XML Schema <code>unsignedByte</code> type, 0 to 255, whose values are held as Short.
 */
public class UnsignedByteDataType extends UnsignedDataType {
    private static UnsignedByteDataType instance;

    /**
     * Creates the type.
     */
    public UnsignedByteDataType() {
        this(false);
    }

    UnsignedByteDataType(boolean singleton) {
        super(singleton, 8);
    }

    /**
     * Returns the shared, unmodifiable instance.
     *
     * @return the shared instance
     */
    public static DataType getInstance() {
        if (instance == null) {
            instance = new UnsignedByteDataType(true);
        }
        return instance;
    }
}
