/*
 * Base for single-value types that turn text into objects and back, wrapping each subclass's
 * override in padding, whitespace handling and an optional external formatter or parser.
 * formatObject tries the external formatter first, then formatObjectOverride, then pads and
 * applies whitespace. The char-range parseObject strips pad chars in place before calling the
 * char-range override. The String parseObject unpads and applies whitespace before calling the
 * String override. Every setter calls checkSingleton before changing state.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.C24Logger;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;

import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class AtomicDataType extends SimpleDataType
{
	/**
	 * A fixed set of named final kinds that keeps its identity through serialization.
	 */
	public static final class FinalEnum implements Serializable
	{
		private FinalEnum(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}

		public String toString()
		{
			return name;
		}
		private final String name;

		public static final FinalEnum LIST = new FinalEnum("List");
		public static final FinalEnum UNION = new FinalEnum("Union");
		public static final FinalEnum RESTRICTION = new FinalEnum("Restriction");
		public static final FinalEnum LIST_UNION = new FinalEnum("List Union");
		public static final FinalEnum LIST_RESTRICTION = new FinalEnum("List Restriction");
		public static final FinalEnum UNION_RESTRICTION = new FinalEnum("Union Restriction");
		public static final FinalEnum ALL = new FinalEnum("All");

		private static int nextOrdinal = 0;
		/**
		 * The constants take ordinals in declaration order, 0 for LIST up to 6 for ALL, which
		 * matches the order of INSTANCES.
		 */
		private final int ordinal = nextOrdinal++;
		/**
		 * Must list the constants in declaration order, because readResolve indexes this array by
		 * ordinal.
		 */
		private static final FinalEnum[] INSTANCES =
		{
			LIST, UNION, RESTRICTION, LIST_UNION, LIST_RESTRICTION, UNION_RESTRICTION, ALL
		};

		/**
		 * Swaps a deserialized copy for the shared constant with the same ordinal, so ==
		 * comparisons keep working.
		 */
		private Object readResolve()
		{
			return INSTANCES[ordinal];
		}

		/**
		 * Returns a copy, so callers cannot replace entries in the shared array.
		 */
		public static FinalEnum[] getEnumArray()
		{
			FinalEnum[] arr = new FinalEnum[INSTANCES.length];
			System.arraycopy(INSTANCES, 0, arr, 0, INSTANCES.length);
			return arr;
		}

		/**
		 * Matches the exact, case-sensitive name, such as "List Union"; an unknown name or null
		 * gives null.
		 */
		public static FinalEnum getEnumValue(String name)
		{
			for (int i = 0; i < INSTANCES.length; i++)
			{
				if (INSTANCES[i].getName().equals(name))
				{
					return INSTANCES[i];
				}
			}
			return null;
		}
	}
	private FinalEnum finalEnum;
	private String pad;
	private PadJustificationEnum padJustification;
	/**
	 * -1 means no pad amount is set; the value is passed to Utils.pad and Utils.unpad as is.
	 */
	private int padAmount = -1;
	private Locale locale;
	private WhiteSpaceEnum whiteSpace = WhiteSpaceEnum.PRESERVE;

	AtomicDataType(final boolean singleton)
	{
		super(singleton);
	}

	public FinalEnum getFinal()
	{
		return finalEnum;
	}

	public void setFinal(final FinalEnum finalEnum)
	{
		checkSingleton();
		this.finalEnum = finalEnum;
	}

	public String getPad()
	{
		return pad;
	}

	public void setPad(final String pad)
	{
		checkSingleton();
		this.pad = pad;
	}

	public PadJustificationEnum getPadJustification()
	{
		return padJustification;
	}

	public void setPadJustification(final PadJustificationEnum padJustification)
	{
		checkSingleton();
		this.padJustification = padJustification;
	}

	public int getPadAmount()
	{
		return padAmount;
	}

	public void setPadAmount(final int padAmount)
	{
		checkSingleton();
		this.padAmount = padAmount;
	}

	public Locale getLocale()
	{
		return locale;
	}

	public void setLocale(final Locale locale)
	{
		checkSingleton();
		this.locale = locale;
	}

	public WhiteSpaceEnum getWhiteSpace()
	{
		return whiteSpace;
	}

	public void setWhiteSpace(final WhiteSpaceEnum whiteSpace)
	{
		checkSingleton();
		this.whiteSpace = whiteSpace;
	}

	public String formatObject(final Object obj, final boolean external)
	{
		// A non-null external result is returned without padding or whitespace handling; a null
		// result falls through to the normal path.
		if (external)
		{
			String str = formatObjectExternal(obj);
			if (str != null)
			{
				return str;
			}
		}
		// A null object becomes "" instead of reaching formatObjectOverride.
		String str = obj == null ? "" : formatObjectOverride(obj);

		str = Utils.pad(str, getPad(), getPadJustification(), getPadAmount(), getMinSize());
		str = Utils.whitespace(str, getWhiteSpace());
		return str;
	}

	public abstract String formatObjectOverride(final Object obj);

	/**
	 * Trims pad chars by moving startIndex and size rather than copying the range; only the first
	 * pad char is used, and longer pads throw.
	 */
	public Object parseObject(final char[] in, int startIndex, int size) throws ParserException
	{
		if (getPad() != null)
		{
			char padChar = getPad().charAt(0);
			if (getPad().length() > 1)
			{
				throw new UnsupportedOperationException("Pad character must not be more than one characters for " + getName());
			}

			// LEFT keeps the value on the left, so trailing pad chars are dropped: with pad '0',
			// "4200" of size 4 becomes "42" of size 2. The size > 0 check stops an all-pad range
			// at size 0.
			if (getPadJustification() == PadJustificationEnum.LEFT)
			{
				while (size > 0 && in[startIndex + size - 1] == padChar)
				{
					size--;
				}
			}
			else
			{
				// Any justification other than LEFT, null included, drops leading pad chars
				// instead, so "0042" becomes "42".
				while (size > 0 && in[startIndex] == padChar)
				{
					startIndex++;
					size--;
				}
			}
		}
		return parseObjectOverride(in, startIndex, size);
	}

	public Object parseObject(final String in, final boolean external) throws ParserException
	{
		if (external)
		{
			// External parsers receive the data as is, without unpadding
			Object obj = parseObjectExternal(in, null);
			if (obj != null)
			{
				return obj;
			}
		}

		// Unpadding here uses the pad amount and minimum size as well; the char-range path above
		// uses neither.
		final String str = Utils.unpad(in, getPad(), getPadJustification(), getPadAmount(), getMinSize());
		final String str2 = Utils.whitespace(str, getWhiteSpace());

		return parseObjectOverride(str2);
	}

	abstract Object parseObjectOverride(final String in) throws ParserException;

	/**
	 * Default char-range path: copies the range into a String and applies whitespace, so a
	 * subclass only needs the String override; overriding this method skips both steps.
	 */
	Object parseObjectOverride(final char[] in, final int startIndex, final int length) throws ParserException
	{
		final String atomic = new String(in, startIndex, length);
		final String str2 = Utils.whitespace(atomic, getWhiteSpace());
		return parseObjectOverride(str2);
	}

  private static final Pattern TIMEZONE_Z = Pattern.compile("Z");
  /**
   * Matches a sign followed by a two-digit, colon, two-digit offset, such as +05:30 or -05:00.
   */
  private static final Pattern TIMEZONE_OFFSET = Pattern.compile("(-|\\+)[0-9]{2}:[0-9]{2}");

  /**
   * Removes every Z and every signed offset anywhere in the value, so "12:00-05:00" becomes
   * "12:00". It logs a warning only when the length changed, meaning something was removed.
   */
  protected String  replaceTimeZone(final String originalValue)
  {
    final int originalLength = originalValue.length();
		String replacedValue = TIMEZONE_Z.matcher(originalValue).replaceAll("");
    replacedValue = TIMEZONE_OFFSET.matcher(replacedValue).replaceAll("");
    if (replacedValue.length() != originalLength)
    {
      C24Logger.getLogger("biz.c24.io.api.DEFAULT_LOG").warn("TimeZone information was stripped from '" + originalValue + "' because it is not supported by ISO8601 types without time");
    }
    return replacedValue;
  }
}
