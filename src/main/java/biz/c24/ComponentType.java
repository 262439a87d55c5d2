package biz.c24;

import java.util.HashMap;
import java.util.Map;

/**
 * A licensable component of a product, and the edition that includes it.
 */
public final class ComponentType {

    private static final Map<String, ComponentType> INSTANCES = new HashMap<String, ComponentType>();

    private final String key;

    private final EditionType edition;

    private ComponentType(String key, EditionType edition) {
        this.key = key;
        this.edition = edition;
    }

    /**
     * Returns the registered component of the given key, or null if there is none.
     */
    public static synchronized ComponentType getInstance(String key) {
        return INSTANCES.get(key);
    }

    /**
     * Registers a component as included in the given edition.
     */
    public static synchronized ComponentType createInstance(String key, EditionType edition) {
        ComponentType type = new ComponentType(key, edition);
        INSTANCES.put(key, type);
        return type;
    }

    public boolean isIncludedInEdition(EditionType edition) {
        return this.edition == edition;
    }

    public String getKey() {
        return key;
    }

    public String toString() {
        return key;
    }
}
