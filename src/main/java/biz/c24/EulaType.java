package biz.c24;

/**
 * The end user licence agreement that a product licence is bound to.
 */
public final class EulaType {

    /** The agreement that every licence of this library refers to. */
    public static final EulaType GENERIC = new EulaType("generic");

    private final String key;

    private EulaType(String key) {
        this.key = key;
    }

    public String toString() {
        return key;
    }
}
