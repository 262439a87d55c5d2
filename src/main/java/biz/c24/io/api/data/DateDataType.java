package biz.c24.io.api.data;

/**
 * Base of the date and time types.
 */
public abstract class DateDataType extends AtomicDataType {
    /**
     * @param singleton true for a shared built-in instance, whose setters throw
     */
    protected DateDataType(boolean singleton) {
        super(singleton);
    }

    /**
     * Tells whether values are ISO 8601 values ({@link ISO8601Value}) rather than
     * <code>java.util.Date</code>s.
     *
     * @return true for the ISO 8601 types
     */
    public abstract boolean isISO8601Based();
}
