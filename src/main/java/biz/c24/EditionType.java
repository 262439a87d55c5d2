package biz.c24;

import java.util.HashMap;
import java.util.Map;

/**
 * The edition that a product licence grants, identified by its key in the licence file.
 */
public final class EditionType {

    private static final Map<String, EditionType> INSTANCES = new HashMap<String, EditionType>();

    /** The free edition, in force when no licence is loaded. */
    public static final EditionType OPEN = getInstance("open");

    private final String key;

    private EditionType(String key) {
        this.key = key;
    }

    /**
     * Returns the edition of the given key, registering it on first use so that equal keys give the
     * same instance.
     */
    public static synchronized EditionType getInstance(String key) {
        EditionType edition = INSTANCES.get(key);
        if (edition == null) {
            edition = new EditionType(key);
            INSTANCES.put(key, edition);
        }
        return edition;
    }

    public String getKey() {
        return key;
    }

    public String toString() {
        return key;
    }
}
