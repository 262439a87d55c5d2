package biz.c24.io.api.data;

import biz.c24.io.api.ValidationResultEnum;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public abstract class BinaryDataType extends AtomicDataType
{
	private static final byte[] EMPTY_ARRAY = new byte[0];
	private int minLength = -1;
	private int maxLength = -1;

	private int lengthSize;
	
	BinaryDataType(boolean singleton) 
	{ 
		super(singleton); 
	}

	public int getMinSize()
	{
		return getMinLength() == -1 ? 0 : getMinLength();
	}

	public int getMaxSize()
	{
		return getMaxLength() == -1 ? Integer.MAX_VALUE : getMaxLength();
	}

	public int getMinLength()
	{
		return minLength;
	}

	public int getMaxLength()
	{
		return maxLength;
	}

	public void setMinLength(final int minLength)
	{
		checkSingleton();
		if (minLength < 0)
		{
			throw new IllegalArgumentException("Illegal minimum length < 0");
		}
		this.minLength = minLength;
	}

	public void setMaxLength(final int maxLength)
	{
		checkSingleton();
		if (maxLength < 0)
		{
			throw new IllegalArgumentException("Illegal maximum length < 0");
		}
		this.maxLength = maxLength;
	}
	
	public int getLengthSize()
	{
		return lengthSize;
	}

	public void setLengthSize(int lengthSize)
	{
		this.lengthSize = lengthSize;
	}

	public boolean validateProperties(final Object object, final DataComponent comp,
		final ComplexDataObject context, final ValidationManager manager) throws ValidationException
	{
		boolean valid = super.validateProperties(object, comp, context, manager);

		if (!qualifierValidation && !hasEnumerations && !hasPatternMatching || isDuringParsing())
		{
			final byte[] array = (byte[]) object;
			if (getMinLength() != -1 && array.length < getMinLength() || getMaxLength() != -1
				&& array.length > getMaxLength())
			{
				valid = false;

				if (isDuringParsing())
				{
					return valid;
				}

				EventMessage message = null;
				if (getMinLength() == getMaxLength())
				{
					message = new EventMessage("Invalid length ").with(array.length).with(" should be ").with(
						getMinLength()).with(" bytes in length");
				}
				else if (getMinLength() != -1 && getMaxLength() != -1)
				{
					message = new EventMessage("Invalid length ").with(array.length).with(" should be between ").with(
						getMinLength()).with(" and ").with(getMaxLength()).with(" bytes in length");
				}
				else if (getMinLength() != -1)
				{
					message = new EventMessage("Invalid length ").with(array.length).with(" should be a minimum of ").with(
						getMinLength()).with(" bytes in length");
				}
				else if (getMaxLength() != -1)
				{
					message = new EventMessage("Invalid length ").with(array.length).with(" should be a maximum of ").with(
						getMaxLength()).with(" bytes in length");
				}
				else
				{
					message = new EventMessage();
				}

				manager.fireValidationEvent(new ValidationEvent(object, comp, context,
					ValidationResultEnum.FAILED_INVALID_LENGTH, message));
			}
		}

		return valid;
	}

	Object createObject(final DataComponent definingDataComponentDecl)
	{
		return EMPTY_ARRAY;
	}

	public Class getValidObjectClass()
	{
		return EMPTY_ARRAY.getClass();
	}
	
	protected byte[] toBytes(char[] chars) {
		CharBuffer charBuffer = CharBuffer.wrap(chars);
    ByteBuffer byteBuffer = Charset.forName("UTF-8").encode(charBuffer);
    byte[] bytes = Arrays.copyOfRange(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit());
    Arrays.fill(charBuffer.array(), '\u0000'); // clear sensitive data
    Arrays.fill(byteBuffer.array(), (byte) 0); // clear sensitive data
    return bytes;
	}
}
