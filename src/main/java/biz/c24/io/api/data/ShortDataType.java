package biz.c24.io.api.data;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Integer data type whose values are held as Short.
 */
public class ShortDataType extends IntDataType
{
    private static ShortDataType instance;
    
    public ShortDataType()
    {
        this(false);
    }
    
    ShortDataType(boolean forCompressedString)
    {
        super(forCompressedString);
    }
    
    public static DataType getInstance()
    {
        if(instance == null)
        {
            instance = new ShortDataType(true);
        }
        return instance;
    }        

    
    @Override
    Object createObject(DataComponent definingDataComponentDecl)
    {
        return new Short((short)0);
    }

    @Override
    public Class getValidObjectClass()
    {
        return Short.class;
    }
    
	/**
	 * Performs the raw conversion of the given string to a Short. This
	 * returns either the value of the parse or <code>null</code> if no valid
	 * conversion can be made.
	 */
    Object parseObjectOverride(String string, ParsePosition pos)
    {
    	Number num = null;
    	
    	// Strict implementation. If we are not using a format, then we must use
    	// the canonical format for a Short
    	if (!isFormatUsed()) {
    		try {
    			// Short.valueOf accepts only a sign and digits within -32768..32767. Input such as
    			// "40000" therefore goes on to the formats.
    			num = Short.valueOf(string);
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
    		// Formats often return a Long. For 40000L the short cast is -25536, so the comparison
    		// fails and null is returned.
    		if (num instanceof Short) return num;
    		// Formats may return a wider type, so check that the value fits
    		// in a short
    		else if (num.doubleValue() == num.shortValue())
    			return new Short(num.shortValue());
    	}
    	return null;
    }

}
