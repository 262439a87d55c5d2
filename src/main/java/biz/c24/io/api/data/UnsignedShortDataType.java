package biz.c24.io.api.data;

/**
 * The XML Schema <code>unsignedShort</code> type, 0 to 65535, whose values are held as Integer.
 */
public class UnsignedShortDataType extends UnsignedDataType {
    private static UnsignedShortDataType instance;

    /**
     * Creates the type.
     */
    public UnsignedShortDataType() {
        this(false);
    }

    UnsignedShortDataType(boolean singleton) {
        super(singleton, 16);
    }

    /**
     * Returns the shared, unmodifiable instance.
     *
     * @return the shared instance
     */
    public static DataType getInstance() {
        if (instance == null) {
            instance = new UnsignedShortDataType(true);
        }
        return instance;
    }
}
