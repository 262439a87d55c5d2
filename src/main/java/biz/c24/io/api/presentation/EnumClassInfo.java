package biz.c24.io.api.presentation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The constants of a Java enum class by name, used to map enumerated values of data objects onto
 * enum properties of beans.
 */
public class EnumClassInfo {
    private final Map nameToValueMap;

    /**
     * Collects the constants of the enum class.
     *
     * @param clazz the enum class, or the class of a constant with a body
     */
    public EnumClassInfo(final Class clazz) {
        final Class enumClass = clazz.isEnum() ? clazz : clazz.getSuperclass();
        final Enum[] constants = (Enum[]) enumClass.getEnumConstants();
        final Map map = new HashMap();
        for (int i = 0; i < constants.length; i++) {
            map.put(constants[i].name(), constants[i]);
        }
        this.nameToValueMap = Collections.unmodifiableMap(map);
    }

    /**
     * Tells whether the class is a Java enum or the class of a constant with a body.
     *
     * @param clazz the class to test
     * @return true for an enum class
     */
    public static boolean isEnum(final Class clazz) {
        return clazz != null && Enum.class.isAssignableFrom(clazz) && clazz != Enum.class;
    }

    /**
     * Returns the constants keyed by their names.
     *
     * @return an unmodifiable map from constant name to constant
     */
    public Map getNameToValueMap() {
        return nameToValueMap;
    }
}
