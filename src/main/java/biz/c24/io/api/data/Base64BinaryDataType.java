package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;
import org.exolab.castor.util.MimeBase64Decoder;
import org.exolab.castor.util.MimeBase64Encoder;

import java.util.regex.Pattern;

public class Base64BinaryDataType extends BinaryDataType
{

	private static Base64BinaryDataType instance;

	private static final Pattern BASE64 = Pattern.compile("([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?");

	/**
	 * Construct a Base64Binary DataType on this format pool.
	 * 
	 */
	public Base64BinaryDataType()
	{
		this(false);
	}

	Base64BinaryDataType(final boolean singleton)
	{
		super(singleton);
	}

	/**
	 * Built lazily on first call, with singleton set to true.
	 */
	public static DataType getInstance()
	{
		if (instance == null)
		{
			instance = new Base64BinaryDataType(true);
		}

		return instance;
	}

	/**
	 * Decodes the Base64 text into a byte[]. The decoder skips chars outside the alphabet, so the
	 * text, white space aside, is checked to be whole groups of four first.
	 */
	Object parseObjectOverride(final String str) throws ParserException
	{
		if (!BASE64.matcher(str.replaceAll("\\s", "")).matches())
		{
			throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, getName(), "Invalid Base64 value '" + str + "'");
		}
		final MimeBase64Decoder decoder = new MimeBase64Decoder();
		decoder.translate(str);
		return decoder.getByteArray();
	}

	/**
	 * Null formats as ""; any other value must be a byte[].
	 */
	public String formatObjectOverride(final Object obj)
	{
		if (obj == null)
		{
			return "";
		}

		final MimeBase64Encoder encoder = new MimeBase64Encoder();
		encoder.translate((byte[]) obj);

		return new String(encoder.getCharArray());
	}
	
	/**
	 * Decodes the Base64 chars into a byte[], as the String path does.
	 */
	Object parseObjectOverride(char[] in, int startIndex, int size) throws ParserException
	{ 
		return parseObjectOverride(new String(in, startIndex, size));
	}
}
