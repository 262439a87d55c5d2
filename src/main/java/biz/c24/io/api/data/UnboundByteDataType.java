/*
 * Handles data as raw bytes: string parsing turns text into a byte array, and formatting writes a
 * byte array back as text with two uppercase hex digits per byte. getInstance lazily creates one
 * shared instance built for compressed strings.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

import java.util.Arrays;

public class UnboundByteDataType extends BinaryDataType
{
    private static UnboundByteDataType instance;
    
    public UnboundByteDataType()
    {
        this(false);
    }
    
    UnboundByteDataType(boolean forCompressedString)
    {
        super(forCompressedString);
    }
    
    public static DataType getInstance()
    {
        if(instance == null)
        {
            instance = new UnboundByteDataType(true);
        }
        return instance;
    }
    
    /*
     * Non-Javadoc inheriting parseObject from DataType
     */
    Object parseObjectOverride(String string)
    {
        // Uses the platform default charset, so the bytes depend on where the code runs.
        byte[] bytes = string.getBytes();
        return bytes;
    }
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	Object parseObjectOverride(char[] chars, int off, int len) throws ParserException {
		return toBytes(Arrays.copyOfRange(chars, off, off + len));
	}
    
    /*
     * Non-Javadoc inheriting formatObject from DataType
     */  
    public String formatObjectOverride(Object o)
    {
        if(o == null)
        {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        
        byte[] bytes = (byte[]) o;
        
        for(int i = 0; i < bytes.length; i++)
        {           
            // Negative bytes get 0x100 added to give 0 to 255, so byte -1 becomes 255, hex "ff".
            // The padding below turns byte 10's "a" into "0a", and the final upper-casing gives
            // "FF" and "0A".
            String temp = Integer.toHexString((bytes[i] < 0) ? bytes[i] + 0x100 : bytes[i]);
            if (temp.length() == 1)
            {
                sb.append("0");
            }
            sb.append(temp);
        }
        return sb.toString().toUpperCase();
    }
}
