package biz.c24;

import java.util.HashMap;
import java.util.Map;

/**
 * A licensable product, identified by its key in the licence file.
 */
public final class ProductType {

    private static final Map<String, ProductType> INSTANCES = new HashMap<String, ProductType>();

    private final String key;

    private ProductType(String key) {
        this.key = key;
    }

    /**
     * Returns the product type of the given key, registering it on first use so that equal keys give
     * the same instance; a key that no product uses gives a type with no product behind it.
     */
    public static synchronized ProductType getInstance(String key) {
        ProductType type = INSTANCES.get(key);
        if (type == null) {
            type = new ProductType(key);
            INSTANCES.put(key, type);
        }
        return type;
    }

    public String getKey() {
        return key;
    }

    public String toString() {
        return key;
    }
}
