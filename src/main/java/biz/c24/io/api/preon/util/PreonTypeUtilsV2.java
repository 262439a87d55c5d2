/*
 * Writes one value to a PREON output stream and returns the number of bytes the handler reports.
 * serialisePREONDataToStream first tries an enumeration shortcut. If that does not apply, it picks
 * a writer from the declared data type. Number types go to serialiseNumberDataType, which picks by
 * type. ISO 8601 types go to serialiseISO8601DateDateType, which picks by the value's runtime
 * class. The handler passed in is cast to PreonTypeHandlerV2 on entry. getCommonValues takes the
 * component's common values and falls back to the type's.
 */
package biz.c24.io.api.preon.util;

import biz.c24.io.api.data.Base64BinaryDataType;
import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.ByteDataType;
import biz.c24.io.api.data.CharDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DateDataType;
import biz.c24.io.api.data.DecimalDataType;
import biz.c24.io.api.data.DefaultEnumeration;
import biz.c24.io.api.data.DoubleDataType;
import biz.c24.io.api.data.FloatDataType;
import biz.c24.io.api.data.HexBinaryDataType;
import biz.c24.io.api.data.ISO8601DataType;
import biz.c24.io.api.data.ISO8601Date;
import biz.c24.io.api.data.ISO8601DateTime;
import biz.c24.io.api.data.ISO8601Duration;
import biz.c24.io.api.data.ISO8601GDay;
import biz.c24.io.api.data.ISO8601GMonth;
import biz.c24.io.api.data.ISO8601GMonthDay;
import biz.c24.io.api.data.ISO8601GYear;
import biz.c24.io.api.data.ISO8601GYearMonth;
import biz.c24.io.api.data.ISO8601Time;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.IntegerDataType;
import biz.c24.io.api.data.ListDataType;
import biz.c24.io.api.data.LongDataType;
import biz.c24.io.api.data.NumberDataType;
import biz.c24.io.api.data.SQLBlobDataType;
import biz.c24.io.api.data.SQLDateDataType;
import biz.c24.io.api.data.SQLTimeDataType;
import biz.c24.io.api.data.SQLTimestampDataType;
import biz.c24.io.api.data.ShortDataType;
import biz.c24.io.api.data.Signed1ByteWordDataType;
import biz.c24.io.api.data.Signed2ByteWordDataType;
import biz.c24.io.api.data.Signed4ByteWordDataType;
import biz.c24.io.api.data.Signed8ByteWordDataType;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.StringDataType;
import biz.c24.io.api.data.UnboundByteDataType;
import biz.c24.io.api.data.UnionDataType;
import biz.c24.io.api.data.Unsigned1ByteWordDataType;
import biz.c24.io.api.data.Unsigned2ByteWordDataType;
import biz.c24.io.api.data.Unsigned4ByteWordDataType;
import biz.c24.io.api.data.Unsigned8ByteWordDataType;
import biz.c24.io.api.data.UnsignedByteDataType;
import biz.c24.io.api.data.UnsignedIntDataType;
import biz.c24.io.api.data.UnsignedShortDataType;
import biz.c24.io.api.data.preon.typeHandler.PreonTypeHandler;
import biz.c24.io.api.preon.typeHandler.PreonTypeHandlerV2;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;

public class PreonTypeUtilsV2 extends PreonTypeUtilsV1
{
    /**
     * Falls back to the type's list when the component returns null or an empty array, and returns
     * null only if both give nothing. For example, a component with {} and a type with {"A","B"}
     * yields {"A","B"}.
     */
    @Override
    protected String[] getCommonValues(DataComponent component)
    {
        String[] values = component.getCommonValues();
        if (values == null || values.length == 0)
        {
            values = component.getType().getCommonValues();
        }

        return values;
    }

    @Override
    public int serialisePREONDataToStream(PreonTypeHandler typeHandler, OutputStream stream, Object o,
                                          DataType type, DataComponent component) throws IOException
    {
        // The cast runs before any branch, so a handler that is not a PreonTypeHandlerV2 fails
        // with ClassCastException here, even for types whose branch only calls PreonTypeHandler
        // methods.
        PreonTypeHandlerV2 preonTypeHandlerV2 = (PreonTypeHandlerV2) typeHandler;
        if (type.getEnumeration() != null)
        {
            if (type.getEnumeration() instanceof DefaultEnumeration)
            {
                // Only string, integer and union types with a DefaultEnumeration are written as
                // ordinals. Any other enumerated type falls through to the type checks below and
                // is written like a plain value.
                if (type instanceof StringDataType || type instanceof IntegerDataType || type instanceof UnionDataType)
                {
                    String val = o.toString();
                    int ordinal = type.getEnumeration().getIndex(val);
                    // A value missing from the enumeration is written as a length and then its
                    // UTF-8 bytes. The length is raised by the enumeration count, so it is never
                    // smaller than the count, while listed values are written as ordinals from 0
                    // to count minus 1. With 3 entries, the unlisted value "xy" writes 5 followed
                    // by 2 bytes, and a listed value writes 0, 1 or 2.
                    if (ordinal == -1)
                    {
                        byte[] strBytes = val.getBytes(StandardCharsets.UTF_8);
                        int length = strBytes.length + type.getEnumeration().getCount();
                        // The returned size adds the bytes reported for the length and for the
                        // string itself.
                        int size = typeHandler.write(stream, length);
                        size += typeHandler.write(stream, strBytes, strBytes.length);
                        return size;
                    }
                    else
                    {
                        return typeHandler.write(stream, ordinal);
                    }
                }
            }
        }


        // The checks run in this order. Enumerated string, integer and union values have already
        // returned above. The value's class must match the branch's cast: here o must be a
        // Boolean, or the cast throws ClassCastException.
        if (type instanceof BooleanDataType)
        {
            return typeHandler.write(stream, ((Boolean) o).booleanValue());
        }
        else if (type instanceof NumberDataType)
        {
            return serialiseNumberDataType(preonTypeHandlerV2, stream, o, (NumberDataType) type, component);
        }
        else if (type instanceof SQLBlobDataType)
        {
            return typeHandler.write(stream, (Blob) o);
        }
        else if (type instanceof ListDataType)
        {
            // A list is flattened to a space-separated string. For example, int[]{1, 2, 3} becomes
            // "[1, 2, 3]" through Arrays.toString, and "1 2 3" once the commas and brackets are
            // removed.
            String values;
            if(o instanceof long[])
            {
                values = Arrays.toString((long[]) o);
            }
            else if(o instanceof int[])
            {
                values = Arrays.toString((int[]) o);
            }
            else if(o instanceof short[])
            {
                values = Arrays.toString((short[]) o);
            }
            else if(o instanceof char[])
            {
                values = Arrays.toString((char[]) o);
            }
            else if(o instanceof byte[])
            {
                values = Arrays.toString((byte[]) o);
            }
            else if(o instanceof boolean[])
            {
                values = Arrays.toString((boolean[]) o);
            }
            else if(o instanceof float[])
            {
                values = Arrays.toString((float[]) o);
            }
            else if(o instanceof double[])
            {
                values = Arrays.toString((double[]) o);
            }
            else
            {
                // Object arrays, including arrays of wrapper types, are handled here. A value that
                // is not an array at all throws ClassCastException.
                values = Arrays.toString((Object[]) o);
            }

            values = values.replaceAll(",", "");
            values = values.replace("[", "");
            values = values.replace("]", "");
            return typeHandler.write(stream, values);
        }
        else if (type instanceof StringDataType || type == SimpleDataType.getInstance())
        {
            String val = (String) o;
            // This reads the component's own common values, without the type fallback that
            // getCommonValues applies. When there is no component, the handler receives null.
            String[] commonValues = component != null ? component.getCommonValues() : null;
            return typeHandler.write(stream, val, commonValues);
        }
        else if (type instanceof ISO8601DataType)
        {
            return serialiseISO8601DateDateType(preonTypeHandlerV2, stream, o, component);
        }
        else if (type instanceof SQLDateDataType)
        {
            return typeHandler.write(stream, (Date) o);
        }
        else if (type instanceof SQLTimeDataType)
        {
            return typeHandler.write(stream, (Time) o);
        }
        else if (type instanceof SQLTimestampDataType)
        {
            return typeHandler.write(stream, (Timestamp) o);
        }
        else if (type instanceof DateDataType)
        {
            return typeHandler.write(stream, (java.util.Date) o, true, true);
        }
        else if (type instanceof Base64BinaryDataType || type instanceof HexBinaryDataType
                || type instanceof UnboundByteDataType)
        {
            return typeHandler.write(stream, (byte[]) o);
        }

        // A type that matches no branch ends here. This includes an enumerated type that is not
        // string, integer or union and has no plain writer above.
        throw new IOException("Type " + type + " is not supported in PREON format!");
    }

    /**
     * Selects the writer by the value's runtime class, not by the declared type. Only durations
     * consult the component, so component may be null for every other class. A mutable component
     * sends a duration to the overload with a leading 1. A value of any other class throws
     * UnsupportedOperationException, which reaches the caller unwrapped rather than as an
     * IOException.
     */
    protected static int serialiseISO8601DateDateType(PreonTypeHandlerV2 typeHandler,
                                                      OutputStream stream, Object o,
                                                      DataComponent component)
        throws IOException
    {
        if (o instanceof ISO8601Date)
        {
            return typeHandler.write(stream, (ISO8601Date) o);
        }
        else if (o instanceof ISO8601DateTime)
        {
            return typeHandler.write(stream, (ISO8601DateTime) o);
        }
        else if (o instanceof ISO8601Time)
        {
            return typeHandler.write(stream, (ISO8601Time) o);
        }
        else if (o instanceof ISO8601Duration)
        {
            if(component.isPreonMutable())
            {
                return typeHandler.write(1, stream, (ISO8601Duration) o);
            }
            return typeHandler.write(stream, (ISO8601Duration) o);
        }
        else if (o instanceof ISO8601GDay)
        {
            return typeHandler.write(stream, (ISO8601GDay) o);
        }
        else if (o instanceof ISO8601GMonth)
        {
            return typeHandler.write(stream, (ISO8601GMonth) o);
        }
        else if (o instanceof ISO8601GMonthDay)
        {
            return typeHandler.write(stream, (ISO8601GMonthDay) o);
        }
        else if (o instanceof ISO8601GYear)
        {
            return typeHandler.write(stream, (ISO8601GYear) o);
        }
        else if (o instanceof ISO8601GYearMonth)
        {
            return typeHandler.write(stream, (ISO8601GYearMonth) o);
        }
        else
        {
            throw new UnsupportedOperationException("Unsupported Date Data Type found.");
        }
    }

    /**
     * The number type decides both the writer and the boxed class that o must have. For example,
     * UnsignedByteDataType expects a Short, UnsignedShortDataType an Integer, UnsignedIntDataType
     * a Long and Unsigned8ByteWordDataType a BigInteger; a mismatch throws ClassCastException. For
     * int, long, integer and decimal types, a preon-mutable component selects the overload with a
     * leading 1, so component must be non-null in those branches.
     */
    protected static int serialiseNumberDataType(PreonTypeHandlerV2 typeHandler,
                                                 OutputStream stream,
                                                 Object o,
                                                 NumberDataType type,
                                                 DataComponent component)
        throws IOException
    {
        NumberDataType numberType = type;
        if (numberType instanceof ByteDataType || numberType instanceof Signed1ByteWordDataType)
        {
            return typeHandler.write(stream, ((Byte) o).byteValue());
        }
        else if (numberType instanceof ShortDataType || numberType instanceof UnsignedByteDataType)
        {
            return typeHandler.write(stream, ((Short) o).shortValue());
        }
        else if (numberType instanceof Unsigned1ByteWordDataType)
        {
            // Unsigned one-byte words arrive as Short so that the whole range from 0 to 255 fits,
            // which a signed byte cannot hold.
            return typeHandler.writeUnsigned(stream, (Short)o);
        }
        else if (numberType instanceof Signed2ByteWordDataType)
        {
            return typeHandler.writeSigned2ByteWord(stream, ((Short) o).shortValue());
        }
        else if (numberType instanceof CharDataType)
        {
            return typeHandler.write(stream, ((Character) o).charValue());
        }
        else if (numberType instanceof IntDataType || numberType instanceof UnsignedShortDataType)
        {
            if(component.isPreonMutable())
            {
                return typeHandler.write(1, stream, ((Integer) o).intValue());
            }
            return typeHandler.write(stream, ((Integer) o).intValue());
        }
        else if (numberType instanceof FloatDataType)
        {
            return typeHandler.write(stream, ((Float) o).floatValue());
        }
        else if (numberType instanceof Unsigned2ByteWordDataType)
        {
            // Unsigned two-byte and four-byte words arrive one size wider (Integer and Long), and
            // eight-byte words arrive as BigInteger, for the same reason.
            return typeHandler.writeUnsigned(stream, (Integer)o);
        }
        else if (numberType instanceof Signed4ByteWordDataType)
        {
            return typeHandler.writeSigned4ByteWord(stream, ((Integer) o).intValue());
        }
        else if (numberType instanceof Unsigned4ByteWordDataType)
        {
            return typeHandler.writeUnsigned(stream, (Long)o);
        }
        else if (numberType instanceof Signed8ByteWordDataType)
        {
            return typeHandler.writeSigned8ByteWord(stream, ((Long) o).longValue());
        }
        else if (numberType instanceof Unsigned8ByteWordDataType)
        {
            return typeHandler.writeUnsigned(stream, (BigInteger)o);
        }
        else if (numberType instanceof LongDataType || numberType instanceof UnsignedIntDataType)
        {
            if(component.isPreonMutable())
            {
                return typeHandler.write(1, stream, ((Long) o).longValue());
            }
            return typeHandler.write(stream, ((Long) o).longValue());
        }
        else if (numberType instanceof IntegerDataType)
        {
            if(component.isPreonMutable())
            {
                return typeHandler.write(1, stream, (BigInteger) o);
            }
            return typeHandler.write(stream, (BigInteger) o);
        }
        else if (numberType instanceof DoubleDataType)
        {
            return typeHandler.write(stream, ((Double) o).doubleValue());
        }
        else if (numberType instanceof DecimalDataType)
        {
            if(component.isPreonMutable())
            {
                return typeHandler.write(1, stream, (BigDecimal) o);
            }
            return typeHandler.write(stream, (BigDecimal) o);
        }
        else
        {
            // A number type that matches no branch throws UnsupportedOperationException.
            // serialisePREONDataToStream lets it through unchanged rather than turning it into an
            // IOException.
            throw new UnsupportedOperationException("Unsupported Number Data Type found.");
        }
    }
}
