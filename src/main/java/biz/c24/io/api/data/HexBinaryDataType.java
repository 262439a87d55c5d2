/*
 * Converts between byte arrays and hex text at two characters per byte: parsing rejects odd
 * lengths and signs, and formatting writes uppercase digits.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;

/**
 * HexBinaryDataType is the datatype for hex-encoded binary data as per the
 * Schema datatype:
 * http://www.w3.org/TR/xmlschema-2/#hexBinary
 */
public class HexBinaryDataType extends BinaryDataType {
	
	private static HexBinaryDataType instance;
	
	public HexBinaryDataType(){
		this(false);
	}
	
	HexBinaryDataType(boolean singleton){
		super(singleton);
	}

	public static DataType getInstance(){
		if(instance == null)
			instance = new HexBinaryDataType(true);
	
		return instance;
	}
	
	Object parseObjectOverride(String str) throws ParserException{
		char[] charArr = str.toCharArray();
		return parseObjectOverride(charArr,0,charArr.length);
	}

	Object parseObjectOverride(char[] data,int startIndex,int size) throws ParserException{
		// Each byte needs two characters, so "ABC" fails here; empty input gives an empty array.
		if(size % 2 != 0){
			throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR,getName(),"Invalid hex string (odd number of characters) '"+new String(data,startIndex,size)+"'");
		}
		byte[] byteArr = new byte[size / 2];
		for(int i = 0; i < size; i += 2){
			byte b = 0;
			try{
				// Short.parseShort accepts a leading sign, so "-1" would otherwise parse as -1.
				if(data[startIndex + i] == '+' || data[startIndex + i] == '-')
					throw new NumberFormatException("Invalid hex string '"+new String(data,startIndex,size)+"'");
				// The pair is read as 0 to 255 and then cast, so "FF" becomes byte -1.
				b = (byte) Short.parseShort(new String(data,startIndex +i,2), 16);
			}catch(Exception e){
				throw new ParserException(e.getMessage(),getName());
			}
			byteArr[i / 2] = b;
		}
		return byteArr;
	}	
	
	public String formatObjectOverride(Object obj){
		if (obj == null) {
			return "";
		} else {
			StringBuffer sb = new StringBuffer();
			byte[] byteArr = (byte[])obj; 
			for(int i = 0; i < byteArr.length; i++){
				// Negative bytes get 256 added, so -1 becomes "ff"; single digits get a leading
				// zero, so 10 becomes "0a".
				String s = Integer.toHexString(byteArr[i] < 0?byteArr[i] + 256:(int)byteArr[i]);
				if(s.length() == 1)
					sb.append("0");
				sb.append(s);
			}
			return sb.toString().toUpperCase();
		}
	}
	
}
