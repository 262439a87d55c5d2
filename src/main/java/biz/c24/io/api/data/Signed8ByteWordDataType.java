package biz.c24.io.api.data;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * 64-bit signed word held as Long. It is the widest of the signed word types, which extend it in
 * turn.
 */
public class Signed8ByteWordDataType extends IntegerDataType
{
    private static Signed8ByteWordDataType instance;
    
    public Signed8ByteWordDataType()
    {
        this(false);
    }
    
    Signed8ByteWordDataType(boolean forCompressedString)
    {
        super(forCompressedString);
    }
    
    public static DataType getInstance()
    {
        if(instance == null)
        {
            instance = new Signed8ByteWordDataType(true);
        }
        return instance;
    }        

    @Override
    Object createObject(DataComponent definingDataComponentDecl)
    {
        return new Long(0);
    }

    @Override
    public Class getValidObjectClass()
    {
        return Long.class;
    }

    /**
     * Width in bits, matching the Long value class.
     */
    public int getBitLength()
    {
        return 64;
    }

    
	/**
	 * Performs the raw conversion of the given string to a Long. This
	 * returns either the value of the parse or <code>null</code> if no valid
	 * conversion can be made.
	 */
    Object parseObjectOverride(String string, ParsePosition pos)
    {
    	Number num = null;
    	
    	// Strict implementation. If we are not using a format, then we must use
    	// the canonical format for a Long
    	if (!isFormatUsed()) {
    		try {
    			// Long.valueOf accepts only a sign and digits within the long range. Anything else
    			// goes on to the formats.
    			num = Long.valueOf(string);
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
    		if (num instanceof Long) return num;
    		// Other Number types are converted through their string form
    		else {
    			try {
    				// A Double from a format has a string form such as "1.5" or "1.0E20", which is
    				// not a valid long, so null is returned.
    				return new Long(num.toString());
    			}
    			catch (NumberFormatException ex) {}
    		}
    	}
    	return null;
    }

}
