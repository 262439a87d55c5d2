/*
 * Character type built on the int type that bypasses number formats: each parse reads exactly one
 * char, and formatting writes the Character as is.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;

import java.text.ParsePosition;

public class CharDataType extends IntDataType
{
	private static CharDataType instance;

	/** Construct a Char DataType on this format pool. */
	public CharDataType()
	{
		this(false);
	}
	
	CharDataType(boolean singleton) 
	{ 
		super(singleton); 
	}
	
	public static DataType getInstance()
	{
		if (instance == null)
		{
			instance = new CharDataType(true);
		}

		return instance;
	}

	/**
	 * Reports that no number format applies to this type.
	 */
	public boolean isFormatUsed()
	{
		return false;
	}

	Object parseObjectOverride(final String str, final ParsePosition pp)
	{
		// Reads the char at the current index and advances by one, ignoring the rest of the
		// string: "xy" from index 0 gives 'x' and index 1. At or past the end it returns null and
		// leaves pp unchanged.
		if(str.length() > pp.getIndex())
		{
			Character value = new Character(str.charAt(pp.getIndex()));
			pp.setIndex(pp.getIndex()+1);
			return value;
		}
		return null;
	}
	
	/**
	 * Builds no String and runs no whitespace handling, so a single space char parses as ' '.
	 */
	@Override
	Object parseObjectOverride(char[] in, int startIndex, int size) throws ParserException
	{
		// As on the String path, the range must hold exactly one char.
		if (size != 1)
		{
			throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, getName(),
				"Expected one character but found '" + new String(in, startIndex, size) + "'");
		}
		return Character.valueOf(in[startIndex]);
	}

	public String formatObjectOverride(final Object obj)
	{
		if (obj == null)
			return "";

		// Only Character is accepted; any other type, Integer included, throws
		// IllegalArgumentException.
		if (!(obj instanceof Character))
		{
			throw new IllegalArgumentException("Can not format instance of class " + obj.getClass());
		}

		return obj.toString();
	}

	Object createObject(DataComponent definingDataComponentDecl)
	{
		// The default value is the null char.
		return new Character('\0');
	}
	
	public Class getValidObjectClass()
	{
		return Character.class;
	}

}
