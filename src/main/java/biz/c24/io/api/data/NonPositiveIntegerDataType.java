package biz.c24.io.api.data;

/**
 * The XML Schema <code>nonPositiveInteger</code> type: its maximum is 0 unless another maximum is
 * set.
 */
public class NonPositiveIntegerDataType extends IntegerDataType {
    private static NonPositiveIntegerDataType instance;

    /**
     * Creates a non-positive integer type.
     */
    public NonPositiveIntegerDataType() {
        this(false);
    }

    NonPositiveIntegerDataType(boolean singleton) {
        super(singleton);
    }

    /**
     * Returns the shared, unmodifiable instance.
     *
     * @return the shared instance
     */
    public static DataType getInstance() {
        if (instance == null) {
            instance = new NonPositiveIntegerDataType(true);
        }
        return instance;
    }

    /**
     * @return the set maximum, or else zero when no maximum is set
     */
    public Object getMaxInclusive() {
        Object max = super.getMaxInclusive();
        return max == null && getMaxExclusive() == null ? createObject(null) : max;
    }
}
