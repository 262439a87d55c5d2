package biz.c24.io.api.data;

/**
 * The XML Schema <code>string</code> type.
 */
public class StringDataType extends GenericStringDataType {
    private static StringDataType instance;

    /**
     * Creates a string type with no length limits.
     */
    public StringDataType() {
        this(false);
    }

    StringDataType(boolean singleton) {
        super(singleton);
    }

    /**
     * Returns the shared, unmodifiable instance.
     *
     * @return the shared instance
     */
    public static DataType getInstance() {
        if (instance == null) {
            instance = new StringDataType(true);
        }
        return instance;
    }
}
