package biz.c24.io.api.data;

/**
 * The XML Schema <code>nonNegativeInteger</code> type, and the base of the unsigned types: its
 * minimum is 0 unless another minimum is set.
 */
public class NonNegativeIntegerDataType extends IntegerDataType {
    private static NonNegativeIntegerDataType instance;

    /**
     * Creates a non-negative integer type.
     */
    public NonNegativeIntegerDataType() {
        this(false);
    }

    NonNegativeIntegerDataType(boolean singleton) {
        super(singleton);
    }

    /**
     * Returns the shared, unmodifiable instance.
     *
     * @return the shared instance
     */
    public static DataType getInstance() {
        if (instance == null) {
            instance = new NonNegativeIntegerDataType(true);
        }
        return instance;
    }

    /**
     * @return the set minimum, or else zero in the value class of this type when no minimum is
     * set
     */
    public Object getMinInclusive() {
        Object min = super.getMinInclusive();
        return min == null && getMinExclusive() == null ? createObject(null) : min;
    }
}
