package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;

import java.nio.CharBuffer;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Integer data type whose values are held as Long.
 */
public class LongDataType extends IntegerDataType
{
    private static LongDataType instance;
    
    public LongDataType()
    {
        this(false);
    }
    
    LongDataType(boolean forCompressedString)
    {
        super(forCompressedString);
    }
    
    /**
     * Shared instance built with forCompressedString set to true, where the public constructor
     * passes false. It is created on the first call.
     */
    public static DataType getInstance()
    {
        if(instance == null)
        {
            instance = new LongDataType(true);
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
    		// Long.valueOf accepts only an optional sign and decimal digits, so input with
    		// grouping separators or spaces goes on to the formats. On success the whole string
    		// counts as consumed.
    		try {
    			num = Long.valueOf(string);
    			pos.setIndex(string.length());
    		}
    		catch (NumberFormatException ex) {}
    	}

    	// If we didnt get a value yet either we are using a format to parse, or
    	// the default strict parse failed, so we try our formats
    	if (num == null) {
        	int count = getFormatsCount();
            // Formats are tried in order and the first non-null result wins. Each borrowed format
            // goes back to the pool before the next one is taken.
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
    				// A DecimalFormat gives a Double for fractional or out-of-range values. Its
    				// string form, such as "1.5" or "1.0E20", is not a valid long, so null is
    				// returned.
    				return new Long(num.toString());
    			}
    			catch (NumberFormatException ex) {}
    		}
    	}

    	return null;
    }
	
    /*
     * Non-Javadoc inheriting parseObject from DataType.
     */
    Object parseObjectOverride(char[] chars, int offset, int length)
        throws ParserException
    {
        // Formatted values take the String path. offset + length is the exclusive end index
        // passed on; an empty range, a misplaced sign, a non-digit or an overflow is a
        // ParserException.
        if (isFormatUsed())
        {
            return super.parseObjectOverride(chars, offset, length);
        }
        try
        {
            return Long.valueOf(charArrayToLong(chars, offset, offset + length));
        }
        catch (NumberFormatException ex)
        {
            throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, getName(),
                "Unparseable number '" + new String(chars, offset, length) + "'");
        }
    }
    
    /**
     * Parse a character array into a long.
     * @param arr  The character array to parse.
     * @param from Parse the characters from this index, inclusive.
     * @param to   Parse the characters up to this index, exclusive.
     * @return   The resultant long.
     * @throws NumberFormatException  If the range is not an optionally signed long.
     */
    private long charArrayToLong(char[] arr, int from, int to)
        throws NumberFormatException
    {   
        // An optional leading sign, then digits: "-407" gives -407.
        return Long.parseLong(CharBuffer.wrap(arr), from, to, 10);
    }
}
