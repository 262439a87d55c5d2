package biz.c24.io.api.data;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * 32-bit signed word held as Integer. It extends the 64-bit type, so anything not overridden here
 * comes from there.
 */
public class Signed4ByteWordDataType extends Signed8ByteWordDataType
{
    private static Signed4ByteWordDataType instance;
    
    public Signed4ByteWordDataType()
    {
        this(false);
    }
    
    Signed4ByteWordDataType(boolean forCompressedString)
    {
        super(forCompressedString);
    }
    
    public static DataType getInstance()
    {
        if(instance == null)
        {
            instance = new Signed4ByteWordDataType(true);
        }
        return instance;
    }        

    @Override
    Object createObject(DataComponent definingDataComponentDecl)
    {
        return new Integer(0);
    }

    @Override
    public Class getValidObjectClass()
    {
        return Integer.class;
    }

    /**
     * Width in bits, matching the Integer value class.
     */
    public int getBitLength()
    {
        return 32;
    }

	/**
	 * Performs the raw conversion of the given string to an Integer. This
	 * returns either the value of the parse or <code>null</code> if no valid
	 * conversion can be made.
	 */
    Object parseObjectOverride(String string, ParsePosition pos)
    {
    	Number num = null;
    	
    	// Strict implementation. If we are not using a format, then we must use
    	// the canonical format for an Integer
    	if (!isFormatUsed()) {
    		try {
    			// Integer.valueOf accepts only a sign and digits within the int range. Anything
    			// else goes on to the formats.
    			num = Integer.valueOf(string);
    			pos.setIndex(string.length());
    		}
    		catch (NumberFormatException ex) {}
    	}

    	// If we didnt get a value yet either we are using a format to parse, or
    	// the default strict parse failed, so we try our formats
    	if (num == null) {
        	int count = getFormatsCount();
            for(int i = 0; i < count && num == null; i++)
            {
            	NumberFormat fmt = (NumberFormat)formatPool.takeFormat(i);
            	num = fmt.parse(string, pos);
                formatPool.giveFormat(i, fmt);
            }
    	}
   	
    	if (num != null) {
    		// A wider result is kept only if narrowing leaves it unchanged. A Long of 3000000000
    		// casts to int -1294967296, so null is returned.
    		if (num instanceof Integer) return num;
    		// Formats may return a wider type, so check that the value fits
    		// in an int
    		else if (num.doubleValue() == num.intValue())
    			return new Integer(num.intValue());
    	}
    	return null;
    }

}
