package biz.c24.io.api.data;

/**
 * The XML Schema <code>normalizedString</code> type: tabs, carriage returns and line feeds in a
 * value become spaces.
 */
public class NormalizedStringDataType extends GenericStringDataType {
    private static NormalizedStringDataType instance;

    /**
     * Creates a normalized string type with no length limits.
     */
    public NormalizedStringDataType() {
        this(false);
    }

    NormalizedStringDataType(boolean singleton) {
        super(singleton);
    }

    /**
     * Returns the shared, unmodifiable instance.
     *
     * @return the shared instance
     */
    public static DataType getInstance() {
        if (instance == null) {
            instance = new NormalizedStringDataType(true);
        }
        return instance;
    }

    /**
     * A normalized string replaces white space at least, so PRESERVE reads as REPLACE; COLLAPSE
     * stays as set.
     *
     * @return REPLACE or COLLAPSE
     */
    public WhiteSpaceEnum getWhiteSpace() {
        WhiteSpaceEnum whiteSpace = super.getWhiteSpace();
        return whiteSpace == WhiteSpaceEnum.PRESERVE ? WhiteSpaceEnum.REPLACE : whiteSpace;
    }
}
