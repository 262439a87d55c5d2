package biz.c24.io.api.data;

/**
 * The XML Schema <code>unsignedInt</code> type, 0 to 4294967295, whose values are held as Long.
 */
public class UnsignedIntDataType extends UnsignedDataType {
    private static UnsignedIntDataType instance;

    /**
     * Creates the type.
     */
    public UnsignedIntDataType() {
        this(false);
    }

    UnsignedIntDataType(boolean singleton) {
        super(singleton, 32);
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
}
