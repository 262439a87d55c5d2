package biz.c24.io.api.data;

/**
 * The XML Schema <code>ID</code> type: a string value that identifies its object within a
 * document.
 */
public class IDDataType extends GenericStringDataType {
    private static IDDataType instance;

    /**
     * Creates an ID type.
     */
    public IDDataType() {
        this(false);
    }

    IDDataType(boolean singleton) {
        super(singleton);
    }

    /**
     * Returns the shared, unmodifiable instance.
     *
     * @return the shared instance
     */
    public static DataType getInstance() {
        if (instance == null) {
            instance = new IDDataType(true);
        }
        return instance;
    }
}
