package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;

import java.text.ParsePosition;

public class BooleanDataType extends AtomicDataType
{
	private static BooleanDataType instance;
	private String trueValue = "true";
	private String falseValue = "false";
	/**
	 * Cached char forms of the true and false values; both setters refresh them together with the
	 * strings.
	 */
	private char[] trueValueArray = trueValue.toCharArray();
	private char[] falseValueArray = falseValue.toCharArray();

	private int bitLength; // = 0

	/** Construct a Boolean DataType on this format pool. */
	public BooleanDataType()
	{
		this(false);
	}
	
	BooleanDataType(boolean singleton) 
	{ 
		super(singleton); 
	}
	
	public static DataType getInstance()
	{
		if (instance == null)
		{
			instance = new BooleanDataType(true);
		}

		return instance;
	}

	/**
	 * With the defaults "true" and "false" this gives 4, and getMaxSize gives 5.
	 */
	public int getMinSize()
	{
		return Math.min(trueValue.length(), falseValue.length());
	}

	public int getMaxSize()
	{
		return Math.max(trueValue.length(), falseValue.length());
	}

	public String getTrueValue()
	{
		return trueValue;
	}

	public String getFalseValue()
	{
		return falseValue;
	}

	public void setTrueValue(final String trueValue)
	{
		checkSingleton();
		this.trueValue = trueValue;
		trueValueArray = trueValue.toCharArray();
	}

	public void setFalseValue(final String falseValue)
	{
		checkSingleton();
		this.falseValue = falseValue;
		falseValueArray = falseValue.toCharArray();
	}

	/** @return The number of bits used to represent this boolean, otherwise zero as a default. */
	public int getBitLength()
	{
		return bitLength;
	}

	/** @param bitLength The number of bits to use for the boolean values, zero if not used. */
	public void setBitLength(final int bitLength)
	{
		checkSingleton();
		// Negative lengths are rejected; zero means no bit length is used.
		if (bitLength < 0)
		{
			throw new IllegalArgumentException("Illegal bit length < 0");
		}
		this.bitLength = bitLength;
	}

	/**
	 * Parses boolean value from the given <code>String</code>.
	 * 
	 * @param str the <code>String</code> to be parsed
	 * @param pp the current position in the parsing; on failure its index is reset to zero and its error index set.
	 * @return <b><code>TRUE</code></b> or <b><code>FALSE</code></b> as parsed, or <code>null</code> on failure
	 */
	public Object parseObject(final String str, final ParsePosition pp)
	{
		Object obj = parseObjectExternal(str, pp);
		if (obj != null) { return obj; }

		int oldIndex = pp.getIndex();

		final String subStr = str.substring(oldIndex);
		// The true value is tested first. So with true "Y" and false "YES", input "YES" parses as
		// TRUE and the index moves by 1.
		if (subStr.startsWith(getTrueValue()))
		{
			obj = Boolean.TRUE;
			pp.setIndex(oldIndex + getTrueValue().length());
		}
		else if (subStr.startsWith(getFalseValue()))
		{
			obj = Boolean.FALSE;
			pp.setIndex(oldIndex + getFalseValue().length());
		}
		else
		{
			// On failure the index goes to 0, not back to where parsing started; the start is kept
			// as the error index.
			pp.setIndex(0);
			pp.setErrorIndex(oldIndex);
		}

		return obj;
	}

	Object parseObjectOverride(final String str) throws ParserException
	{
		if (str.equals(getTrueValue()))
		{
			return Boolean.TRUE;
		}
		else if (str.equals(getFalseValue()))
		{
			return Boolean.FALSE;
		}
		else
		{
			throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, getName(), "The value '"
				+ str + "' is not equal to the expected true value '" + getTrueValue()
				+ "' or the expected false value '" + getFalseValue() + "'");
		}
	}
	
	/**
	 * One pass checks both values char by char and stops once neither can match; TRUE wins when
	 * both still match. A match must also span the whole value, so "" and "tr" are neither.
	 */
	Object parseObjectOverride(char[] in, int startIndex, int size) throws ParserException
	{
		boolean matchTrue = true;
		boolean matchFalse = true;
		for (int i = 0; i < size; i++)
		{
			if (i >= trueValueArray.length || in[startIndex + i] != trueValueArray[i])
			{
				matchTrue = false;
			}
			if (i >= falseValueArray.length || in[startIndex + i] != falseValueArray[i])
			{
				matchFalse = false;
			}
			
			if (!matchTrue && !matchFalse) break;
		}
		if (matchTrue && size == trueValueArray.length)
		{
			return Boolean.TRUE;
		}
		else if (matchFalse && size == falseValueArray.length)
		{
			return Boolean.FALSE;
		}
		else
		{
			throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, getName(), "The value '"
				+ new String(in, startIndex, size) + "' is not equal to the expected true value '" + getTrueValue()
				+ "' or the expected false value '" + getFalseValue() + "'");
		}
	}

	public String formatObjectOverride(final Object obj)
	{
		if (obj == null) { return ""; }

		// A non-Boolean argument fails on this cast.
		if (((Boolean) obj).booleanValue() == true)
		{
			return getTrueValue();
		}
		else
		{
			return getFalseValue();
		}
	}

	Object createObject(final DataComponent definingDataComponentDecl)
	{
		return Boolean.FALSE;
	}

	public Class getValidObjectClass()
	{
		return Boolean.class;
	}
}
