/*
 * Byte type built on the short type, adding a ParsePosition-based parse that yields a Byte. When
 * no format is used it first tries Byte.valueOf on the whole string. It then tries each pooled
 * NumberFormat in turn, and accepts a result only if it is a whole number within byte range.
 */
package biz.c24.io.api.data;

import java.text.NumberFormat;
import java.text.ParsePosition;

public class ByteDataType extends ShortDataType
{
	private static ByteDataType instance;

	/** Construct a Byte DataType on this format pool. */
	public ByteDataType()
	{
		this(false);
	}
	
	ByteDataType(boolean singleton) 
	{ 
		super(singleton); 
	}
	
	public static DataType getInstance()
	{
		if (instance == null)
		{
			instance = new ByteDataType(true);
		}

		return instance;
	}

	Object createObject(final DataComponent definingDataComponentDecl)
	{
		return new Byte((byte) 0);
	}

	public Class getValidObjectClass()
	{
		return Byte.class;
	}

	Object parseObjectOverride(final String str, final ParsePosition pp)
	{
		Number obj = null;

		if (!isFormatUsed())
		{
			try
			{
				obj = Byte.valueOf(str);
				// On success the position moves to the end of the whole string; a
				// NumberFormatException leaves pp unchanged and falls through to the formats.
				pp.setIndex(str.length());
			}
			catch (final NumberFormatException nfe)
			{
			}
		}

		if (obj == null)
		{
			final int count = getFormatsCount();
			// Stops at the first format that yields a number; each format is taken from the pool
			// and given back after use.
			for (int i = 0; i < count && obj == null; i++)
			{
				final NumberFormat numberFormat = (NumberFormat) formatPool.takeFormat(i);
				obj = numberFormat.parse(str, pp);
				formatPool.giveFormat(i, numberFormat);
			}
		}

		if (obj != null)
		{
			if (obj instanceof Byte)
			{
				return obj;
			}
			else if (obj.doubleValue() == obj.byteValue())
			{
				return new Byte(obj.byteValue());
			}
		}
		return null;
	}
}
