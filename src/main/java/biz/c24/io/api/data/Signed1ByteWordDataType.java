package biz.c24.io.api.data;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * 8-bit signed word held as Byte. It extends the 16-bit type, so anything not overridden here
 * comes from there.
 */
public class Signed1ByteWordDataType extends Signed2ByteWordDataType
{

    private static Signed1ByteWordDataType instance;

    public Signed1ByteWordDataType()
    {
        this(false);
    }

    Signed1ByteWordDataType(boolean forCompressedString)
    {
        super(forCompressedString);
    }

    public static DataType getInstance()
    {
        if (instance == null)
        {
            instance = new Signed1ByteWordDataType(true);
        }
        return instance;
    }

    @Override
    Object createObject(DataComponent definingDataComponentDecl)
    {
        return new Byte((byte) 0);
    }

    @Override
    public Class getValidObjectClass()
    {
        return Byte.class;
    }

    /**
     * Width in bits, matching the Byte value class.
     */
    public int getBitLength()
    {
        return 8;
    }

    /**
     * Performs the raw conversion of the given string to a Byte. This
     * returns either the value of the parse or <code>null</code> if no valid
     * conversion can be made.
     */
    Object parseObjectOverride(String string, ParsePosition pos)
    {
        Number num = null;

        // Strict implementation. If we are not using a format, then we must use
        // the canonical format for a Byte
        if (!isFormatUsed())
        {
            try
            {
                // Byte.valueOf accepts only -128..127, so "200" throws here and goes on to the
                // formats.
                num = Byte.valueOf(string);
                pos.setIndex(string.length());
            }
            catch (NumberFormatException ex)
            {
            }
        }

        // If we didnt get a value yet either we are using a format to parse, or
        // the default strict parse failed, so we try our formats
        if (num == null)
        {
            int count = getFormatsCount();
            for (int i = 0; i < count && num == null; i++)
            {
                NumberFormat fmt = (NumberFormat) formatPool.takeFormat(i);
                num = fmt.parse(string, pos);
                formatPool.giveFormat(i, fmt);
            }
        }

        if (num != null)
        {
            // A wider result is kept only if narrowing leaves it unchanged. A Long of 200 casts to
            // byte -56, so null is returned.
            if (num instanceof Byte)
                return num;
            // Formats may return a wider type, so check that the value fits
            // in a byte
            else if (num.doubleValue() == num.byteValue())
                return new Byte(num.byteValue());
        }
        return null;
    }

}
