package biz.c24.io.api.transform;

import biz.c24.io.api.data.Base64BinaryDataType;
import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.ByteDataType;
import biz.c24.io.api.data.CharDataType;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DecimalDataType;
import biz.c24.io.api.data.DoubleDataType;
import biz.c24.io.api.data.FloatDataType;
import biz.c24.io.api.data.GenericDateDataType;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.IntegerDataType;
import biz.c24.io.api.data.LongDataType;
import biz.c24.io.api.data.ShortDataType;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.StringDataType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * Mapping helpers for transforms.
 */
public class Map {
    private Map() {
    }

    /**
     * Returns the shared simple type whose values are of the given Java class, for example
     * IntDataType for Integer or int. A class with no such type (including complex objects) gives
     * the generic SimpleDataType, which formats through toString.
     *
     * @param typeClass the class of a value
     * @return the data type for values of that class
     */
    public static DataType dataTypeFromTypeClass(Class typeClass) {
        if (typeClass == String.class)
            return StringDataType.getInstance();
        if (typeClass == Integer.class || typeClass == int.class)
            return IntDataType.getInstance();
        if (typeClass == Long.class || typeClass == long.class)
            return LongDataType.getInstance();
        if (typeClass == Short.class || typeClass == short.class)
            return ShortDataType.getInstance();
        if (typeClass == Byte.class || typeClass == byte.class)
            return ByteDataType.getInstance();
        if (typeClass == Boolean.class || typeClass == boolean.class)
            return BooleanDataType.getInstance();
        if (typeClass == Character.class || typeClass == char.class)
            return CharDataType.getInstance();
        if (typeClass == Double.class || typeClass == double.class)
            return DoubleDataType.getInstance();
        if (typeClass == Float.class || typeClass == float.class)
            return FloatDataType.getInstance();
        if (typeClass == BigInteger.class)
            return IntegerDataType.getInstance();
        if (typeClass == BigDecimal.class)
            return DecimalDataType.getInstance();
        if (typeClass == byte[].class)
            return Base64BinaryDataType.getInstance();
        if (Date.class.isAssignableFrom(typeClass))
            return GenericDateDataType.getInstance();
        return SimpleDataType.getInstance();
    }
}
