package biz.c24.io.api.presentation;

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
     * @param clazz the enum class
     */
    public EnumClassInfo(final Class clazz) {
        final Enum[] constants = (Enum[]) clazz.getEnumConstants();
        nameToValueMap = new HashMap();
        for (int i = 0; i < constants.length; i++) {
            nameToValueMap.put(constants[i].name(), constants[i]);
        }
    }

    /**
     * Tells whether the class is a Java enum.
     *
     * @param clazz the class to test
     * @return true for an enum class
     */
    public static boolean isEnum(final Class clazz) {
        return clazz.isEnum();
    }

    /**
     * Returns the constants keyed by their names.
     *
     * @return the map from constant name to constant
     */
    public Map getNameToValueMap() {
        return nameToValueMap;
    }
}
