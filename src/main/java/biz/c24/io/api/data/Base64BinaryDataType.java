/*
 * Binary type whose text form is MIME Base64. Parsing decodes text into a byte array and
 * formatting encodes a byte array into text, both through the Castor MIME Base64 coder.
 * getInstance lazily builds one shared instance marked as a singleton.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import org.exolab.castor.util.MimeBase64Decoder;
import org.exolab.castor.util.MimeBase64Encoder;

public class Base64BinaryDataType extends BinaryDataType
{

	private static Base64BinaryDataType instance;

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

	public static DataType getInstance()
	{
		if (instance == null)
		{
			instance = new Base64BinaryDataType(true);
		}

		return instance;
	}

	Object parseObjectOverride(final String str) throws ParserException
	{
		// A new decoder is built on each call, so no decoding state carries over between values.
		final MimeBase64Decoder decoder = new MimeBase64Decoder();
		decoder.translate(str);
		return decoder.getByteArray();
	}

	public String formatObjectOverride(final Object obj)
	{
		if (obj == null)
		{
			return "";
		}

		final MimeBase64Encoder encoder = new MimeBase64Encoder();
		// Objects that are not byte arrays throw ClassCastException here.
		encoder.translate((byte[]) obj);

		return new String(encoder.getCharArray());
	}
	
	/**
	 * Decodes the Base64 chars into a byte[], as the String path does.
	 */
	Object parseObjectOverride(char[] in, int startIndex, int size) throws ParserException
	{ 
		// Copies the range into a String and decodes it directly, so the whitespace step of the
		// default char-range path does not run.
		return parseObjectOverride(new String(in, startIndex, size));
	}
}
