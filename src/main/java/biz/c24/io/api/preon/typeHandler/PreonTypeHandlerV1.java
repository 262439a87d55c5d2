/*
 * Encodes and decodes primitive, numeric, string, binary, bitmask and date/time values in a
 * compact byte format. Each write method appends to an OutputStream and returns the bytes written;
 * each read method decodes from a byte array at an offset; skip and sizeOf report how many bytes a
 * value occupies, so callers step from field to field by adding them. Lengths, string sizes and
 * BigDecimal scales use a varint of 7 bits per byte with the top bit marking continuation, while
 * fixed-width numbers are big-endian. Date and time values are bit-packed into three or four
 * bytes, time before date, followed by one time-zone byte only when a flag inside the packed bytes
 * says so. For each type the read, skip and sizeOf methods must agree byte for byte with its write
 * method.
 */
package biz.c24.io.api.preon.typeHandler;

import biz.c24.io.api.data.ISO8601Date;
import biz.c24.io.api.data.ISO8601DateTime;
import biz.c24.io.api.data.ISO8601Duration;
import biz.c24.io.api.data.ISO8601GDay;
import biz.c24.io.api.data.ISO8601GMonth;
import biz.c24.io.api.data.ISO8601GMonthDay;
import biz.c24.io.api.data.ISO8601GYear;
import biz.c24.io.api.data.ISO8601GYearMonth;
import biz.c24.io.api.data.ISO8601Time;
import biz.c24.io.api.data.ISO8601Value;
import biz.c24.io.api.data.preon.typeHandler.PreonTypeHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.sql.rowset.serial.SerialBlob;

public class PreonTypeHandlerV1 implements PreonTypeHandler
{
	/**
	 * Counts the 7-bit groups the varint writer emits; the unsigned shift treats negatives as
	 * large unsigned values, so 0 takes 1 byte, 300 takes 2 and any negative value takes 5.
	 */
	@Override
	public int sizeOf(int value) {
		/* Initialize return value length */
		int length = 0;

		/* For every byte in integer "value" */
		do {
			/* Increase length for this round */
			length++;
			/* Zap the last 7 bits from the unsigned shift */
			value >>>= 7;
		}
		while (value != 0);

		return length;
	}

	/**
	 * Emits the low 7 bits first, with the top bit set on every byte except the last. Example: for
	 * 300, 300 & 0x7F = 0x2C and bits remain, so 0xAC is written; then 300 >>> 7 = 2 is written as
	 * 0x02. The count equals sizeOf(int) for the same value.
	 */
	public int write(OutputStream outputStream, int val) throws IOException
	{
		/* Initialize return value length */
		int numBytes = 0;

		/* For every byte in integer "val" */
		do {
			/* Increase length for this round */
			numBytes++;
			/* Take the next 7 bits from the value */
			byte curr = ((byte)(val & 0x7F));
			/* Strip them out of "val" */
			val &= (~0x7F);

			// Clearing the low 7 bits beforehand makes this a test for any remaining higher bits,
			// so only the final group goes out with the top bit clear.
			if(val != 0) {
				/* Something left - set the top bit of this value */
				curr |= 0x80;
			}

			/* Write this value out */
			outputStream.write(curr);
			/* Zap the last 7 bits from the unsigned shift */
			val >>>= 7;
		}
		while(val != 0);

		return numBytes;
	}

	/*
	 * Reads a byte and shifts it, then ORs it onto the sum.
	 *
	 * Repeat
	 */

	public int readInt(byte[] data, int index)
	{
		// Reverses the int writer: each byte's low 7 bits land 7 positions above the previous
		// byte's, so 0xAC 0x02 gives 0x2C | (2 << 7) = 300. The caller learns how far it read only
		// through sizeOf or skipInt.
		int result = 0;
		int shiftLength = 0;
		byte curr;
		/* Read bytes while top bit is set */
		do
		{
			/* What's the current (7 LSB field) */
			curr = data[index++];
			/* Shift it over by the length */
			int adjusted = (((((int)curr) & 0x7F)) << shiftLength);
			/* Or on to result. We know the 8th (leading) bit is now clear */
			result |= adjusted;
			/* 7 bits bigger in this one */
			shiftLength += 7;
		}
		while((curr & 0x80) != 0);

		return result;
	}

	/**
	 * Counts bytes up to and including the first with a clear top bit, the width of one varint,
	 * without decoding it.
	 */
	public int skipInt(byte[] data, int index)
	{
		int bytesRead = 0;
		byte curr;

		/* Read bytes while top bit is set */
		do
		{
			/* What's the current (7 LSB field) */
			curr = data[index++];
			bytesRead++;
		}
		while((curr & 0x80) != 0);

		return bytesRead;
	}

	/**
	 * Internal method used to skip a length-prefixed field in a data stream.
	 *
	 * @param data - Input stream to read bytes from.
	 * @param index - Offset in stream.
	 * @return Number of bytes of the variable length encoded integer plus the value it encodes.
	 */
	private int readAndSkipInt(byte[] data, int index)
	{
		// Decodes a length prefix and adds the prefix's own width, giving the full size of a
		// length-prefixed field: prefix 0x05 followed by five data bytes yields 5 + 1 = 6.
		int result = 0;
		int bytesRead = 0;
		int shiftLength = 0;
		byte curr;

		/* Read bytes while top bit is set */
		do
		{
			/* What's the current (7 LSB field) */
			curr = data[index++];
			/* Shift it over by the length */
			int adjusted = (((int)(curr) & 0x7F) << shiftLength);
			/* Or on to result. We know the 8th (leading) bit is now clear */
			result |= adjusted;
			bytesRead++;
			/* 7 bits bigger in this one */
			shiftLength += 7;
		}
		while((curr & 0x80) != 0);

		return result + bytesRead;
	}

	/**
	 * Same grouping as the int writer over 64 bits; a negative value takes ten bytes, because the
	 * unsigned shift only reaches zero after all 64 bits are consumed.
	 */
	public int write(OutputStream outputStream, long val) throws IOException
	{
		/* Initialize return value length */
		int numBytes = 0;

		/* For every byte in integer "val" */
		do {
			/* Increase length for this round */
			numBytes++;

			/* Take the next 7 bits from the value */
			byte curr = ((byte)(val & 0x7Fl));
			/* Strip them out of "val" */
			val &= (~0x7Fl);

			if(val != 0l) {
				/* Something left - set the top bit of this value */
				curr |= 0x80;
			}

			/* Write this value out */
			outputStream.write(curr);
			/* Zap the last 7 bits from the unsigned shift */
			val >>>= 7;

		}
		while(val != 0l);

		return numBytes;
	}

	public long readLong(byte[] data, int index)
	{
		// The long cast and 0x7Fl mask keep shifts of 35 and beyond in 64-bit arithmetic, where an
		// int shift would wrap modulo 32.
		long result = 0;
		int shiftLength = 0;
		byte curr;

		/* Read bytes while top bit is set */
		do
		{
			/* What's the current (7 LSB field) */
			curr = data[index++];
			/* Shift it over by the length */
			long adjusted = (((long)(curr) & 0x7Fl) << shiftLength);
			/* Or on to result. We know the 8th (leading) bit is now clear */
			result |= adjusted;
			/* 7 bits bigger in this one */
			shiftLength += 7;
		}
		while((curr & 0x80) != 0);

		return result;
	}

	/**
	 * Identical to skipInt, because a long varint ends with the same clear top bit.
	 */
	public int skipLong(byte[] data, int index)
	{
		int bytesRead = 0;
		byte curr;

		/* Read bytes while top bit is set */
		do
		{
			/* What's the current (7 LSB field) */
			curr = data[index++];
			bytesRead++;
		}
		while((curr & 0x80) != 0);

		return bytesRead;
	}

	/**
	 * Unequal bounds write a varint length prefix so readBytes(data, index) can find the end.
	 * Equal bounds mean the reader already knows the size, so exactly maxLength bytes go out with
	 * no prefix, and bytes must hold at least that many or the stream throws.
	 */
	public int write(OutputStream outputStream, byte[] bytes, int minLength, int maxLength) throws IOException
	{
		/* Write out correct info */
		int length = 0;

		if(minLength != maxLength)
		{
			/* Write out the length of array, so read() can get back easily */
			length += this.write(outputStream, bytes.length);
			/* And write out the array */
			outputStream.write(bytes);
			/* Increase size */
			length += bytes.length;
		}
		else
		{
			/* Exact size already known, so don't need to write length out */
			outputStream.write(bytes, 0, maxLength);
			/* Increase size */
			length += maxLength;
		}

		/* Successfully written */
		return length;
	}

	public int write(OutputStream outputStream, byte[] bytes, int fixedLength) throws IOException
	{
		// A fixed length is passed as equal bounds, which selects the unprefixed branch.
		return write(outputStream,bytes,fixedLength,fixedLength);
	}

	/**
	 * The count is the prefix width plus the array length, matching sizeOf(byte[]).
	 */
	public int write(OutputStream outputStream, byte[] bytes) throws IOException
	{
		/* No size limits, so always write out length */
		int length = this.write(outputStream, bytes.length);
		outputStream.write(bytes);
		/* Increase size */
		length += bytes.length;

		/* Write successful */
		return length;
	}

	/**
	 * Copies length bytes, then keeps only the low bitSize % 8 bits of the byte at length - 1 -
	 * bitSize / 8. Example: length 4 and bitSize 12 give index 2 and mask (1 << 4) - 1 = 15. When
	 * bitSize is a multiple of 8 the mask is 0 and that byte becomes 0.
	 */
	public byte[] readBytesWithBitmapDefined(byte[] data, int startIndex, int length, int bitSize)
	{
		byte[] bytes = readBytes(data, startIndex, length);
		int byteIndex = length - 1 - (bitSize / 8);
		int mask = (1 << (bitSize % 8)) - 1;
		bytes[byteIndex] = bytes[byteIndex] &= mask;
		return bytes;
	}

	public byte[] readBytes(byte[] data, int startIndex, int length)
	{
		// copyOfRange returns a new array that shares nothing with data; it throws if startIndex
		// is past the end and pads with zeros where the range runs beyond it.
		byte[] bytes = Arrays.copyOfRange(data, startIndex, startIndex + length);

		return bytes;
	}

	public byte[] readBytes(byte[] data, int startIndex, int minLength, int maxLength)
	{
		// Mirrors the bounded writer: equal bounds mean a bare fixed-size block, and any other
		// pair means a varint length prefix.
		if (minLength == maxLength)
		{
			return readBytes(data, startIndex, minLength);
		}
		else
		{
			return readBytes(data, startIndex);
		}
	}

	/**
	 * sizeOf(length) equals the width of the prefix just read, because the writer always emits the
	 * shortest varint.
	 */
	public byte[] readBytes(byte[] buffer, int index)
	{
		/* What's the length field? */
		int length = readInt(buffer, index);

		/* Read in the extent of this length field, shift */
		index += sizeOf(length);

		/* Read this array */
		return readBytes(buffer, index, length);
	}

	/**
	 * Returns the prefix width plus the payload length, which is the whole field.
	 */
	@Override
	public int skipBytes(byte[] buffer, int index)
	{
		/* Index length is unknown - need to read it too */
		return readAndSkipInt(buffer, index);
	}

	/**
	 * Predicts write(stream, bytes): a 3-byte array needs 1 + 3 = 4 bytes.
	 */
	@Override
	public int sizeOf(byte[] bytes)
	{
		return sizeOf(bytes.length) + bytes.length;
	}

	/**
	 * Writes one raw byte with no prefix, unlike write(stream, int), which produces a varint.
	 */
	public int write(OutputStream stream, byte val) throws IOException
	{
		stream.write(val);
		return 1;
	}

	public byte readByte(byte[] buffer, int index)
	{
		/* Just read the byte here */
		return buffer[index];
	}

	public int writeSigned2ByteWord(OutputStream stream, short val) throws IOException
	{
		stream.write((byte)(val >> 8));
		stream.write((byte)((val >> 0)));
		return 2;
	}

	public short readSigned2ByteWord(byte[] buffer, int index)
	{
		// Masking each byte with 0xFF stops sign extension, and the final cast to short restores
		// the sign: 0xFF 0xFE becomes 0xFFFE and then -2.
		return (short) (((((buffer[index] & 0xFF) << 8) | ((buffer[index + 1] & 0xFF) << 0)) & 0x0000FFFF));
	}

	/**
	 * Big-endian; OutputStream.write(int) keeps only the low 8 bits of each shifted value.
	 */
	public int writeSigned4ByteWord(OutputStream stream, int val) throws IOException
	{
		stream.write((byte)(val >> 24));
		stream.write((byte)((val >> 16)));
		stream.write((byte)((val >> 8)));
		stream.write((byte)((val >> 0)));

		return 4;
	}

	public int readSigned4ByteWord(byte[] buffer, int index)
	{
		// Each byte is masked before shifting so sign-extended bits cannot overwrite higher bytes;
		// the top byte's sign bit lands in bit 31, so the result comes out signed.
		return (((buffer[index] & 0xFF) << 24)
				| ((buffer[index + 1] & 0xFF) << 16)
				| ((buffer[index + 2] & 0xFF) << 8)
				| ((buffer[index + 3] & 0xFF) << 0));
	}

	public int writeSigned8ByteWord(OutputStream stream, long val) throws IOException
	{
		stream.write((byte)(val >> 56));
		stream.write((byte)((val >> 48)));
		stream.write((byte)((val >> 40)));
		stream.write((byte)((val >> 32)));
		stream.write((byte)((val >> 24)));
		stream.write((byte)((val >> 16)));
		stream.write((byte)((val >> 8)));
		stream.write((byte)((val >> 0)));

		return 8;
	}

	public long readSigned8ByteWord(byte[] buffer, int index)
	{
		// Each byte is cast to long before masking and shifting, because an int shift of 32 or
		// more would wrap around.
		return ((((long) buffer[index] & 0xFFl) << 56)
				| (((long) buffer[index + 1] & 0xFFl) << 48)
				| (((long) buffer[index + 2] & 0xFFl) << 40)
				| (((long) buffer[index + 3] & 0xFFl) << 32)
				| (((long) buffer[index + 4] & 0xFFl) << 24)
				| (((long) buffer[index + 5] & 0xFFl) << 16)
				| (((long) buffer[index + 6] & 0xFFl) << 8)
				| (((long) buffer[index + 7] & 0xFFl) << 0));
	}

	/**
	 * A non-null string becomes a varint byte count followed by its UTF-8 bytes; the inner call
	 * uses equal bounds, so no second prefix is added. Null is written as a single varint 0, the
	 * same byte as an empty string, so both read back as an empty string.
	 */
	public int write(OutputStream stream, String val) throws IOException
	{
		//@todo Review if UTF-8 is the best encoding to use here
		//@todo review if(val != null) condition
		if(val != null){
			/* Convert the string to bytes */
			byte[] bytes = val.getBytes("UTF-8");

			/* Write the byte representation */
			int length = write(stream, bytes.length);
			length += write(stream, bytes, bytes.length, bytes.length);
			return length;
		}
		return write(stream,0);
	}

	/**
	 * Reads the varint byte count, steps past it, and decodes that many bytes.
	 */
	public String readString(byte[] buffer, int index)
	{
		/* What is the length of this String? */
		int length = readInt(buffer, index);

		/* Read in the extent of this length field, shift */
		index += sizeOf(length);

		return readString(buffer,index,length);
	}

	/**
	 * Decodes UTF-8, the charset every string write uses.
	 */
	public String readString(byte[] buffer, int index, int length)
	{
		// length counts bytes, not characters; a character UTF-8 encodes in several bytes counts
		// once per byte.
		return new String(buffer,index,length,StandardCharsets.UTF_8);
	}
	
	/**
	 * Returns the prefix width plus the payload bytes; a 3-byte payload gives 1 + 3 = 4.
	 */
	public int skipString(byte[] buffer, int index)
	{
		/* What is the length of this String? */
		int length = readInt(buffer, index);
		return length + sizeOf(length);
	}

	/**
	 * The string is encoded in order to measure it, since UTF-8 width depends on the characters;
	 * null costs the one byte write emits for it.
	 */
	public int sizeOf(String val)
	{
		if(val != null){
			/* Convert the string to bytes */
			byte[] bytes = val.getBytes(StandardCharsets.UTF_8);
		
			/* Length of an integer to represent the String, and length of the String in bytes */
			return sizeOf(bytes.length) + bytes.length;
		}
		return sizeOf(0);
	}

	/**
	 * A string equal to commonValues[i] is written as the varint i alone. Any other string gets a
	 * length prefix raised by the table size, so the prefix is never below that size and cannot be
	 * taken for an index. Example with three entries: the second entry becomes 0x01, while a
	 * 5-byte string becomes prefix 8 followed by its 5 bytes.
	 */
	public int write(OutputStream stream, String val, String[] commonValues) throws IOException
	{
		int valuesLength = commonValues == null ? 0 : commonValues.length;

		for(int i = 0; i < valuesLength; i++) 	{
			if(commonValues[i].equals(val)) {
				return write(stream, i);
			}
		}
		/* To have got this far, the string is not a listed common value.
		 * Write out the string so readString() can read it, but pad out
		 * with the length of the common values array; the readString()
		 * code will subtract this length to get the correct index.
		 */

		byte[] bytes = val == null ? new byte[0] : val.getBytes(StandardCharsets.UTF_8);
		// A null value matches no entry and is written as a zero-length string, so it reads back
		// as an empty string.
		int length = write(stream, bytes.length + valuesLength);
		/* Write out the String bytes */
		length += write(stream, bytes, bytes.length, bytes.length);
		return length;
	}

	/**
	 * A prefix below the table size is an index into commonValues; otherwise the table size is
	 * subtracted to recover the byte count. The table passed here must match the one used for
	 * writing, entry for entry and in order.
	 */
	public String readString(byte[] buffer, int index, String[] commonValues)
	{
		int length = readInt(buffer, index);
		int valuesLength = commonValues == null ? 0 : commonValues.length;

		if(length < valuesLength)
		{
			return commonValues[length];
		}

		/* Read and use actual length */
		index += sizeOf(length);
		return readString(buffer,index,length - valuesLength);
	}

	/**
	 * An index costs only its varint; an ordinary string costs the width of its raised prefix plus
	 * length - valuesLength payload bytes.
	 */
	public int skipString(byte[] buffer, int index, String[] commonValues)
	{
		int length = readInt(buffer, index);
		int valuesLength = commonValues == null ? 0 : commonValues.length;

		/* Is the string a common value entry? */
		if (length < valuesLength)
		{
			return sizeOf(length);
		}
 		return length - valuesLength + sizeOf(length);
	}

	/**
	 * Follows the same branches as the common-value writer, so the result equals the bytes it
	 * emits; null costs the varint of the table size.
	 */
	public int sizeOf(String val, String[] commonValues)
	{
		//@todo review(val != null)
		if(val != null){
			byte[] bytes = val.getBytes(StandardCharsets.UTF_8);
			int valuesLength = commonValues == null ? 0 : commonValues.length;
			for(int i = 0; i < valuesLength; i++)
			{
				if(commonValues[i].equals(val))
				{
					return sizeOf(i);
				}
			}
			return sizeOf(bytes.length + valuesLength) + bytes.length;
		}
		return sizeOf(commonValues == null ? 0 : commonValues.length);
	}

	/**
	 * Only the low 8 bits are written; values 0 to 255 round-trip through readUnsigned1ByteWord.
	 */
	public int writeUnsigned(OutputStream stream, Short unsignedByte) throws IOException
	{
		stream.write((byte)(unsignedByte & 0xFF));
		return 1;
	}

	/**
	 * Writes the low 16 bits big-endian; values 0 to 65535 round-trip through
	 * readUnsigned2ByteWord.
	 */
	public int writeUnsigned(OutputStream stream, Integer unsigned2Byte) throws IOException
	{
		stream.write((byte)(unsigned2Byte >> 8));
		stream.write((byte)(unsigned2Byte >> 0));
		return 2;
	}

	/**
	 * Writes the low 32 bits big-endian; readUnsigned4ByteWord returns a long, so the top bit is
	 * not read back as a sign.
	 */
	public int writeUnsigned(OutputStream stream, Long unsigned4Byte) throws IOException
	{
		stream.write((byte)(unsigned4Byte >> 24));
		stream.write((byte)(unsigned4Byte >> 16));
		stream.write((byte)(unsigned4Byte >> 8));
		stream.write((byte)(unsigned4Byte >> 0));
		return 4;
	}

	/**
	 * toByteArray may add a leading sign byte; for 2^64 - 1 it yields nine bytes starting with
	 * 0x00. Taking the last eight drops that byte, and shorter arrays are zero-padded on the left.
	 */
	public int writeUnsigned(OutputStream stream, BigInteger unsigned8Byte) throws IOException
	{
		/* Right-align the big-endian bytes in an 8 byte word */
		byte[] bytes = unsigned8Byte.toByteArray();
		byte[] word = new byte[8];
		int count = Math.min(bytes.length, 8);
		System.arraycopy(bytes, bytes.length - count, word, 8 - count, count);
		stream.write(word);
		return 8;
	}

	public short readUnsigned1ByteWord(byte[] buffer, int startIndex)
	{
		// The widened return type holds the whole unsigned range, so byte 0xFF reads as 255 rather
		// than -1.
		return (short)readUnsignedBytes(buffer, startIndex, 1);
	}

	public int readUnsigned2ByteWord(byte[] buffer, int startIndex)
	{
		return (int)readUnsignedBytes(buffer, startIndex, 2);
	}

	public long readUnsigned4ByteWord(byte[] buffer, int startIndex)
	{
		return readUnsignedBytes(buffer, startIndex, 4);
	}

	/**
	 * Reads an unsigned 8 byte word from a byte array. Note that an actual
	 * BigInteger object must be used
	 */
	public BigInteger readUnsigned8ByteWord(byte[] buffer, int startIndex)
	{
		// BigInteger keeps values of 2^63 and above positive, which a long cannot; eight 0xFF
		// bytes give 2^64 - 1.
		BigInteger theInteger = new BigInteger("0");

		for (int i = startIndex; i < (startIndex + 8); i++)
		{
			theInteger = theInteger.shiftLeft(8);
			theInteger = theInteger.or(BigInteger.valueOf(buffer[i] & 0xff));
		}

		return theInteger;
	}

	/**
	 * Accumulates big-endian; the 0xFFl mask stops negative bytes from sign-extending, so 0x80
	 * 0x01 gives 32769. Callers pass byteSize 1, 2 or 4.
	 */
	private long readUnsignedBytes(byte[] buffer, int startIndex, int byteSize)
	{
		long val = 0;

		for(int i = startIndex; i < startIndex + byteSize; i++)
		{
			val <<= 8;

			val |= (buffer[i] & 0xFFl);
		}

		return val;
	}

	/**
	 * toByteArray gives at least one two's-complement byte, so zero is written as 0x01 0x00.
	 */
	public int write(OutputStream stream, BigInteger val) throws IOException
	{
		/* Convert the value to a byte array */
		byte[] bytes = val.toByteArray();

		/* Write out the bytes, prefixed with their length */
		return write(stream, bytes);
	}

	public BigInteger readBigInteger(byte[] buffer, int index)
	{
		// BigInteger's byte-array constructor reads the same two's-complement big-endian form,
		// which restores the sign.
		return new BigInteger(readBytes(buffer,index));
	}

	public int skipBigInteger(byte[] buffer, int index)
	{
		// The encoding is a plain length-prefixed block, so the generic skip applies.
		return skipBytes(buffer,index);
	}

	public int sizeOf(BigInteger val)
	{
		return sizeOf(val.toByteArray());
	}

	/**
	 * Writes the unscaled value as a length-prefixed two's-complement block, then the scale as a
	 * varint. Example: 12.34 has unscaled 1234 (0x04 0xD2) and scale 2, giving 02 04 D2 02, four
	 * bytes. A negative scale, as for 1E+3, takes five varint bytes.
	 */
	public int write(OutputStream stream, BigDecimal val) throws IOException
	{
		byte[] intPart = val.unscaledValue().toByteArray();
		int scale = val.scale();

		int length = write(stream, intPart);
		length += write(stream, scale);

		return length;
	}

	public BigDecimal readBigDecimal(byte[] buffer, int index)
	{
		byte[] intPart = readBytes(buffer, index);
		// The scale follows the integer block directly, so the offset advances by that block's
		// full encoded size.
		index += sizeOf(intPart);

		int scale = readInt(buffer, index);

		return new BigDecimal(new BigInteger(intPart), scale);
	}

	public int skipBigDecimal(byte[] buffer, int index)
	{
		// Sums the integer block's size and the scale varint's width, each read at its own offset.
		int length = skipBytes(buffer,index);
		index += length;
		length += skipInt(buffer,index);
		return length;
	}

	public int sizeOf(BigDecimal val)
	{
		// sizeOf(int) gives 5 for a negative scale, matching the writer.
		int length = sizeOf(val.unscaledValue().toByteArray());
		length += sizeOf(val.scale());
		return length;
	}

	/**
	 * A cleared calendar in the default zone at class initialisation. Fields a read never sets
	 * keep Calendar's cleared defaults, so a date-only read yields midnight and a time-only read
	 * falls on the epoch day.
	 */
	private static final Calendar emptyCalendar;
	static
	{
		emptyCalendar = Calendar.getInstance();
		emptyCalendar.clear();
	}

	/**
	 * Cloning gives each call its own mutable calendar, so set and setTimeZone never touch the
	 * shared prototype.
	 */
	protected final static Calendar createCalendar()
	{
		return (Calendar) emptyCalendar.clone();
	}

	/**
	 * Masks, then shifts: a negative shift moves left and a positive one right, so (b, 0xff, -6)
	 * places all 8 bits at positions 6 to 13. The mask is applied to the sign-extended int, so it
	 * alone decides which bits survive.
	 */
	private int getBits(byte val, int mask, int shift)
	{
		int result = val & mask;
		if (shift < 0)
			result <<= -shift;
		else if (shift > 0)
			result >>>= shift;

		return result;
	}

	private byte getBits(int val, int mask, int shift)
	{
		val &= mask;
		if (shift < 0)
			val <<= -shift;
		else if (shift > 0)
			val >>>= shift;

		return (byte) val;
	}

	/**
	 * The fields are taken in the calendar's default zone with no zone flag, so the reader
	 * interprets them in its own default zone.
	 */
	private int writeDate(OutputStream stream, Date val) throws IOException
	{
		Calendar cal = createCalendar();
		cal.setTime(val);

		return writeDate(stream, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), false);
	}

	/**
	 * Zone offsets are stored as counts of this many milliseconds, half an hour each.
	 */
	private final int ZONE_OFFSET_FACTOR = 1800000; // 30 mins

	/**
	 * Packs year (14 bits), month (4) and day (5) into three bytes. Byte 0 holds year bits 13-6;
	 * byte 1 holds year bits 5-0 and month bits 3-2; byte 2 holds month bits 1-0, the zone flag at
	 * bit 5 and the day in bits 4-0. Example: year 300, month 5, day 9 pack to 4, 177, 73. Every
	 * field is range-checked, so none can spill into its neighbour.
	 */
	private int writeDate(OutputStream stream, int year, int month, int day, boolean hasTimeZone)
			throws IOException
	{
		// year is 14 bits
		// month is 4 bits
		// day is 5 bits

		byte[] bytes = new byte[3];

		if ((year < 0) || (year >= 16384))
		{
			throw new IllegalArgumentException("Unsupported date - we require 0 <= year < 16384: " + year);
		}
		bytes[0] |= (byte) ((year >>> 6) & 0xff);
		bytes[1] |= (byte) ((year << 2) & 0xfc);
		if ((month < 0) || (month >= 16))
		{
			throw new IllegalArgumentException("Unsupported date - we require 0 <= month < 16: " + month);
		}
		bytes[1] |= (byte) ((month >>> 2) & 0x3);
		bytes[2] |= (byte) ((month << 6) & 0xff);
		if ((day < 0) || (day >= 32))
		{
			throw new IllegalArgumentException("Unsupported date - we require 0 <= dayOfMonth < 32: " + day);
		}
		bytes[2] |= (byte) (day & 0x1f);
		// Bit 5 of the third byte is the only spare bit, so it carries the flag readDate returns.
		if (hasTimeZone)
		{
			bytes[2] |= (1 << 5);
		}
		// Equal bounds skip the length prefix, so a date is always exactly 3 bytes.
		int length = write(stream, bytes, 3, 3);
		return length;
	}

	/**
	 * Reads the flag without decoding the date, to decide whether a zone byte follows.
	 */
	protected boolean dateHasTimeZone(byte[] buffer, int index)
	{
		return (buffer[index+2] & (1 << 5)) != 0;
	}

	/**
	 * Reverses writeDate: 4, 177, 73 give year (4 << 6) | (176 >>> 2) = 300, month ((177 & 3) <<
	 * 2) | (64 >>> 6) = 5 and day 73 & 31 = 9. Only the three calendar fields are set; the zone
	 * byte itself is read by the caller.
	 */
	private boolean readDate(byte[] buffer, int index, Calendar cal)
	{
		// read 14 bits for year
		int year = getBits(buffer[index], 0xff, -6)
				| getBits(buffer[(index) + 1], 0xfc, 2);

		// read 4 bits for month
		int month = getBits(buffer[(index) + 1], 0x3, -2)
				| getBits(buffer[(index) + 2], 0xc0, 6);

		// read 5 bits for dayOfMonth
		int day = getBits(buffer[(index) + 2], 31, 0);

		int timeZoneFlag = getBits(buffer[(index) + 2], 32, 5);

		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DATE, day);

		return timeZoneFlag == 1;
	}

	/**
	 * Always three bytes; a zone byte is counted separately through skipTimeZone.
	 */
	private int skipDate(byte[] buffer, int index)
	{
		return 3;
	}

	/**
	 * Excludes any zone byte; the ISO8601 sizeOf methods add it.
	 */
	private int sizeOfDate(Date val)
	{
		return 3;
	}

	private int writeTime(OutputStream stream, boolean hasTimeZone, Calendar cal) throws IOException
	{
		return writeTime(stream, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
				cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND), hasTimeZone);
	}

	/**
	 * Packs hour (5 bits), minute (6) and second (6) into bytes 0-2, with the second's low bit at
	 * the top of byte 2. A nonzero ms sets bit 6 of byte 2 and adds a fourth byte: ms bits 9-4
	 * fill byte 2's low 6 bits and bits 3-0 fill byte 3's top nibble. Example: 13:45:30.250 packs
	 * to 109, 175, 79, 160.
	 */
	private int writeTime(OutputStream stream, int hour, int minute, int second, int ms, boolean hasTimeZone)
			throws IOException
	{
		// hours is 5 bits
		// minutes is 6 bits
		// seconds is 6 bits
		// optional ms is 10 bits, flagged in the third byte

		// set byte 1
		byte[] bytes = new byte[4];
		if ((hour < 0) || (hour >= 32))
		{
			throw new IllegalArgumentException("Unsupported time - we require 0 <= hour < 32: " + hour);
		}
		bytes[0] |= (byte) ((hour << 3) & 0xff);
		if ((minute < 0) || (minute >= 64))
		{
			throw new IllegalArgumentException("Unsupported time - we require 0 <= minute < 64: " + minute);
		}
		bytes[0] |= (byte) ((minute >>> 3) & 0x7);

		// set byte 2
		bytes[1] |= (byte) ((minute << 5) & 0xff);
		if ((second < 0) || (second >= 64))
		{
			throw new IllegalArgumentException("Unsupported time - we require 0 <= second < 64: " + second);
		}
		bytes[1] |= (byte) ((second >>> 1) & 0xff);

		// set byte 3
		bytes[2] |= (byte) ((second << 7) & 0xff);
		if ((ms < 0) || (ms >= 1000))
		{
			throw new IllegalArgumentException("Unsupported time - we require 0 <= ms < 1000: " + ms);
		}

		int length;

		// Without milliseconds, bit 5 of byte 2 is free, so it holds the zone flag and the time
		// stays at 3 bytes.
		if (ms == 0)
		{
			if (hasTimeZone)
				bytes[2] |= (1 << 5);
			length = write(stream, bytes, 3, 3);
		}
		else
		{
			// With milliseconds, bit 5 belongs to the ms field, so the zone flag moves to bit 3 of
			// the fourth byte.
			bytes[2] |= (1 << 6);
			bytes[2] |= (byte) ((ms >>> 4) & 0xff);
			bytes[3] |= (byte) ((ms << 4) & 0xff);
			if (hasTimeZone)
				bytes[3] |= (1 << 3);
			length = write(stream, bytes, 4, 4);
		}
		return length;
	}

	/**
	 * Looks for the flag in whichever byte writeTime used, chosen by the ms flag in bit 6 of byte
	 * 2.
	 */
	private boolean timeHasTimeZone(byte[] buffer, int index)
	{
		return ((buffer[index+2] & (1 << 6)) != 0) ? ((buffer[index+3] & (1 << 3)) != 0)
				: ((buffer[index+2] & (1 << 5)) != 0);
	}

	/**
	 * Reverses writeTime: 109, 175, 79, 160 give hour 109 >>> 3 = 13, minute (5 << 3) | 5 = 45 and
	 * second (15 << 1) | 0 = 30; since bit 6 is set, ms is (15 << 4) | 10 = 250.
	 */
	private boolean readTime(byte[] buffer, int index, Calendar cal)
	{
		int hour = getBits(buffer[index], 0xff, 3);
		int minute = getBits(buffer[index], 7, -3)
				| getBits(buffer[(index) + 1], 0xe0, 5);
		int second = getBits(buffer[(index) + 1], 31, -1)
				| getBits(buffer[(index) + 2], 128, 7);

		int timeZoneFlag = 0;

		int ms = 0;

		if ((buffer[(index) + 2] & (1 << 6)) != 0)
		{
			byte extraByte = buffer[(index) + 3];

			ms = getBits(buffer[(index) + 2], 63, -4)
					| getBits(extraByte, 0xf0, 4);

			timeZoneFlag = getBits(extraByte, 8, 3);
		}
		else
		{
			timeZoneFlag = getBits(buffer[(index) + 2], 32, 5);
		}

		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.set(Calendar.MILLISECOND, ms);
		return timeZoneFlag == 1;
	}

	/**
	 * The ms flag alone decides whether the fourth byte exists.
	 */
	private int skipTime(byte[] buffer, int index)
	{
		byte third = buffer[index+2];
		return ((third & (1 << 6)) != 0) ? 4 : 3;
	}

	/**
	 * Predicts writeTime's width from the epoch milliseconds: 3 bytes for a whole second,
	 * otherwise 4.
	 */
	private int sizeOfTime(Date val)
	{
		return (val.getTime() % 1000) == 0 ? 3 : 4;
	}

	/**
	 * The time part goes before the date part, the order readDateTime and skipDateTime expect.
	 * Neither part is flagged, so no zone byte follows and the value reads back in the reader's
	 * default zone.
	 */
	public int write(OutputStream stream, Date date, boolean isDate, boolean isTime) throws IOException
	{
		int length = 0;
		if (isTime)
		{
			Calendar cal = createCalendar();
			cal.setTime(date);
			length += writeTime(stream, false, cal);
		}
		if (isDate)
		{
			length += writeDate(stream, date);
		}
		return length;
	}

	/**
	 * Checks the time's flag first; if it is clear and a date part exists, it skips the time bytes
	 * and checks the date's flag.
	 */
	private boolean dateTimeHasTimeZone(byte[] buffer, int index, boolean isDate, boolean isTime)
	{
		if (isTime && timeHasTimeZone(buffer,index))
		{
			/* Time includes time zone */
			return true;
		}
		else if (isDate)
		{
			/* If dateTime, offset by time */
			if (isTime)
			{
				index+=skipTime(buffer, index);
			}
			return dateHasTimeZone(buffer, index);
		}
		return false;
	}

	/**
	 * Decodes time, then date, into one calendar and ORs their zone flags, so a flag on either
	 * part means a zone byte follows both. Without a flag the calendar gets the current default
	 * zone.
	 */
	public Calendar readDateTime(byte[] buffer, int index, boolean isDate, boolean isTime)
	{
		Calendar calendar = createCalendar();

		boolean timeZoneSet = false;

		if (isTime)
		{
			timeZoneSet = readTime(buffer, index, calendar);
			/* Advance position */
			index += skipTime(buffer, index);
		}

		if (isDate)
		{
			timeZoneSet |= readDate(buffer, index, calendar);
			/* advance position */
			index += skipDate(buffer, index);
		}

		calendar.setTimeZone(timeZoneSet ? readTimeZone(buffer, index) : TimeZone.getDefault());

		return calendar;
	}

	/**
	 * Adds the widths of the parts present, plus one byte when either part is flagged.
	 */
	public int skipDateTime(byte[] buffer, int index, boolean isDate, boolean isTime)
	{
		int length = 0;
		boolean hasTimeZone = false;
		if (isTime)
		{
			hasTimeZone |= timeHasTimeZone(buffer, index);
			length += skipTime(buffer, index);
		}
		if (isDate)
		{
			hasTimeZone |= dateHasTimeZone(buffer, index+length);
			length += skipDate(buffer,index+length);
		}
		if (hasTimeZone)
		{
			length += skipTimeZone(buffer, index+length);
		}
		return length;
	}

	/**
	 * Counts only the packed parts, matching write(stream, date, isDate, isTime), which never
	 * writes a zone byte.
	 */
	public int sizeOf(Date val, boolean isDate, boolean isTime)
	{
		int length = 0;
		if (isTime)
			length += sizeOfTime(val);
		if (isDate)
			length += sizeOfDate(val);
		return length;
	}

	/**
	 * The full year is rebuilt from century and year-in-century. The month drops by one because
	 * readDate hands the stored value to Calendar.MONTH, which counts from zero. A zone byte
	 * follows the three date bytes only when their flag is set.
	 */
	public int write(OutputStream stream, ISO8601Date val) throws IOException
	{
		int lenght = writeDate(stream, val.getCentury()*100 + val.getYear(), val.getMonth() - 1, val.getDay(), val.getTimeZone() != null);
		if (val.getTimeZone()!=null)
		{
			lenght += writeTimeZone(stream, val);
		}
		return lenght;
	}

	/**
	 * The zone byte sits right after the three date bytes; the result keeps a zone only when the
	 * flag was set and null otherwise.
	 */
	public ISO8601Date readISO8601Date(byte[] buffer, int index)
	{
		Calendar cal = createCalendar();
		boolean hasTimeZone = readDate(buffer, index, cal);
		if (hasTimeZone)
		{
			cal.setTimeZone(readTimeZone(buffer, index+skipDate(buffer, index)));
		}
		return new ISO8601Date(cal.getTimeInMillis(), hasTimeZone ? cal.getTimeZone() : null);
	}

	public int skipISO8601Date(byte[] buffer, int index)
	{
		return skipDateTime(buffer, index, true, false);
	}

	/**
	 * Adds one for the zone byte when the value carries a zone.
	 */
	public int sizeOf(ISO8601Date val)
	{
		return sizeOf(val.toDate(), true, false) + (val.getTimeZone() != null ? 1 : 0);
	}

	public int write(OutputStream stream, ISO8601DateTime val) throws IOException
	{
		return write(stream, val, false);
	}

	/**
	 * The calendar takes the value's own zone before its fields are read, so hour, day and the
	 * rest are local to that zone. Time and date parts carry the same flag, and a single zone byte
	 * follows them.
	 */
	private int write(OutputStream stream, ISO8601Value val, boolean timeOnly) throws IOException
	{
		Calendar cal = createCalendar();
		if (val.getTimeZone()!=null)
		{
			cal.setTimeZone(val.getTimeZone());
		}
		cal.setTimeInMillis(val.toLong());
		int length = writeTime(stream, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
				cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND), val.getTimeZone() != null);
		if (!timeOnly)
		{
			length += writeDate(stream, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), val.getTimeZone() != null);
		}
		if (val.getTimeZone() != null)
		{
			length += writeTimeZone(stream, val);
		}
		return length;
	}

	public ISO8601DateTime readISO8601DateTime(byte[] buffer, int index)
	{
		return (ISO8601DateTime)readISO8601Value(buffer, index, true);
	}

	/**
	 * The flag is checked separately because readDateTime always sets some zone on the calendar;
	 * only a flagged value keeps it, others get null. dateAndTime picks the result type that the
	 * public readers cast back.
	 */
	private ISO8601Value readISO8601Value(byte[] buffer, int index, boolean dateAndTime)
	{
		boolean timeZoneSet = dateTimeHasTimeZone(buffer, index, dateAndTime, true);
		Calendar cal = readDateTime(buffer, index, dateAndTime, true);
		index += skipDateTime(buffer, index, dateAndTime, true);
		return dateAndTime ? new ISO8601DateTime(cal.getTimeInMillis(), timeZoneSet ? cal.getTimeZone() : null) : new ISO8601Time(cal.getTimeInMillis(), timeZoneSet ? cal.getTimeZone() : null);
	}

	public int skipISO8601DateTime(byte[] buffer, int index)
	{
		return skipDateTime(buffer, index, true, true);
	}

	/**
	 * 3 or 4 time bytes plus 3 date bytes, plus one for a zone.
	 */
	public int sizeOf(ISO8601DateTime val)
	{
		return sizeOf(val.toDate(), true, true) + (val.getTimeZone() != null ? 1 : 0);
	}

	public int write(OutputStream stream, ISO8601Time val) throws IOException
	{
		return write(stream, val, true);
	}

	/**
	 * A time-only value takes the same path with the date part switched off.
	 */
	public ISO8601Time readISO8601Time(byte[] buffer, int index)
	{
		return (ISO8601Time)readISO8601Value(buffer, index, false);
	}

	public int skipISO8601Time(byte[] buffer, int index)
	{
		return skipDateTime(buffer, index, false, true);
	}

	public int sizeOf(ISO8601Time val)
	{
		return sizeOf(val.toDate(), false, true) + (val.getTimeZone() != null ? 1 : 0);
	}

	/**
	 * Stores the offset in half-hours, biased by 24, in the low 6 bits of one byte. Example:
	 * +05:30 is 19800000 ms, or 11 half-hours, stored as 35. Only biased values 0 to 63, that is
	 * offsets -12:00 through +19:30, pass the mask unchanged.
	 */
	private int writeTimeZone(OutputStream stream, ISO8601Value val) throws IOException
	{
		long gmtOffsetMs = val.getZoneOffset();

		// Offsets that are not whole half-hours throw instead of being rounded.
		if (gmtOffsetMs%ZONE_OFFSET_FACTOR!=0)
		{
			throw new IllegalArgumentException("Unsupported timezone - we only support timezones whose GMT offset is a multiple of 30 minutes: " + gmtOffsetMs);
		}
		gmtOffsetMs = (gmtOffsetMs / ZONE_OFFSET_FACTOR); // in 30 minute units
		gmtOffsetMs += 24; // bias so the value is non-negative (assuming gmtOffsetMs/ZONE_OFFSET_FACTOR >= -24)

		byte offset = (byte) (gmtOffsetMs & 63);
		stream.write(offset);
		return 1;
	}

	@SuppressWarnings("boxing")
	private TimeZone readTimeZone(byte[] buffer, int index)
	{
		// Undoes the bias and scaling, then builds a custom GMT zone ID. Example: stored 17 gives
		// -7 half-hours, or -210 minutes, so hours -3 and minutes -30; the abs calls and the sign
		// of the total produce GMT-03:30.
		int offset = getBits(buffer[index], 63, 0);

		offset = (offset - 24) * ZONE_OFFSET_FACTOR;

		TimeZone zone = null;

		// A zero offset maps to the plain GMT ID.
		if (offset == 0)
		{
			zone = TimeZone.getTimeZone("GMT");
		}
		else
		{
			offset /= 60000;

			int minutes = offset % 60;
			int hours = offset / 60;
			final String zoneName = String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math
					.abs(hours), Math.abs(minutes));
			zone = TimeZone.getTimeZone(zoneName);
		}

		return zone;
	}

	protected int skipTimeZone(byte[] buffer, int index)
	{
		return 1;
	}

	/**
	 * Rounds up to whole bytes: 10 bits need 2 bytes, 16 need 2, and 0 needs none.
	 */
	@Override
	public byte[] createBitmask(int numBits)
	{
		int numBytes = numBits/8;
		if (numBits%8 != 0) numBytes++;
		return new byte[numBytes];
	}

	/**
	 * Bit n goes into byte n / 8 at position n % 8, least significant first, so bit 10 sets 0x04
	 * in byte 1.
	 */
	@Override
	public void setBit(byte[] bitmask, int bitNum)
	{
		int byteNum = (bitNum >> 3);
		int bit = (bitNum & 7);

		bitmask[byteNum] |= (1 << bit);
	}

	@Override
	public boolean isBitSet(byte[] bitmask, int bitNum)
	{
		int byteNum = (bitNum >> 3);
		int bit = (bitNum & 7);

		return ((bitmask[byteNum] & (1 << bit)) != 0);
	}

	/**
	 * Bounds 0 and -1 differ, so the length-prefixed form is assumed.
	 */
	@Override
	public int skipBitmask(byte[] buffer, int index)
	{
		return skipBitmask(buffer, index, 0, -1);
	}

	/**
	 * With equal bounds, minLength is a bit count and the mask takes that many bits rounded up to
	 * bytes, so 12 bits take 2. Otherwise the mask carries a varint byte-length prefix, and the
	 * whole field is skipped.
	 */
	@Override
	public int skipBitmask(byte[] buffer, int index, int minLength, int maxLength)
	{
		if (minLength == maxLength)
		{
			int length = minLength >> 3;
			if ((minLength & 7) != 0)
			{
				length++;
			}
			return length;
		}
		return readAndSkipInt(buffer, index);
	}

	@Override
	public boolean isBitSet(byte[] buffer, int index, int bitNumber)
	{
		return isBitSet(buffer, index, bitNumber, 0,-1);
	}

	/**
	 * A variable-length mask starts with its varint length, which is stepped over before indexing;
	 * bit numbering matches setBit.
	 */
	@Override
	public boolean isBitSet(byte[] buffer, int index, int bitNumber, int minLength, int maxLength)
	{
		// variable length bitmasks are prefixed with their length
		if (minLength != maxLength)
		{
			index += skipInt(buffer, index);
		}
		int byteNum = (bitNumber >>> 3);
		int bitIndex = (bitNumber & 7);
		return ((buffer[index + byteNum] & (1 << bitIndex)) != 0);
	}

	@Override
	public int write(OutputStream stream, ISO8601Duration val) throws IOException
	{
		// The duration's long form goes out as 8 big-endian bytes, so the skip width is a
		// constant.
		return writeSigned8ByteWord(stream, val.toLong());
	}

	@Override
	public ISO8601Duration readISO8601Duration(byte[] buffer, int index)
	{
		return new ISO8601Duration(readSigned8ByteWord(buffer, index));
	}

	@Override
	public int skipISO8601Duration(byte[] buffer, int index) {
		return 8;
	}

	@Override
	public int write(OutputStream stream, ISO8601GDay val) throws IOException
	{
		// Only the day varies; year and month are the constants shown, and the reader puts them
		// back into the calendar.
		int length = writeDate(stream, 1970, 0, val.getDay(), val.getTimeZone() != null);
		if (val.getTimeZone()!=null)
		{
			length += writeTimeZone(stream, val);
		}
		return length;
	}

	@Override
	public ISO8601GDay readISO8601GDay(byte[] buffer, int index)
	{
		// Same decode as readISO8601Date: three packed bytes, then a zone byte if the flag is set.
		Calendar cal = createCalendar();
		boolean hasTimeZone = readDate(buffer, index, cal);
		if (hasTimeZone)
		{
			cal.setTimeZone(readTimeZone(buffer, index+skipDate(buffer, index)));
		}
		return new ISO8601GDay(cal.getTimeInMillis(), hasTimeZone ? cal.getTimeZone() : null);
	}

	@Override
	public int skipISO8601GDay(byte[] buffer, int index)
	{
		return skipDateTime(buffer, index, true, false);
	}

	@Override
	public int write(OutputStream stream, ISO8601GMonth val) throws IOException
	{
		// Only the month varies, lowered by one for Calendar's zero-based months; the day is
		// written as 1.
		int length = writeDate(stream, 1970, val.getMonth() - 1, 1, val.getTimeZone() != null);
		if (val.getTimeZone()!=null)
		{
			length += writeTimeZone(stream, val);
		}
		return length;
	}

	@Override
	public ISO8601GMonth readISO8601GMonth(byte[] buffer, int index)
	{
		Calendar cal = createCalendar();
		boolean hasTimeZone = readDate(buffer, index, cal);
		if (hasTimeZone)
		{
			cal.setTimeZone(readTimeZone(buffer, index+skipDate(buffer, index)));
		}
		return new ISO8601GMonth(cal.getTimeInMillis(), hasTimeZone ? cal.getTimeZone() : null);
	}

	@Override
	public int skipISO8601GMonth(byte[] buffer, int index)
	{
		return skipDateTime(buffer, index, true, false);
	}

	@Override
	public int write(OutputStream stream, ISO8601GMonthDay val) throws IOException
	{
		// Year 0 passes writeDate's range check; month and day carry the value.
		int length = writeDate(stream, 0, val.getMonth() - 1, val.getDay(), val.getTimeZone() != null);
		if (val.getTimeZone()!=null)
		{
			length += writeTimeZone(stream, val);
		}
		return length;
	}

	@Override
	public ISO8601GMonthDay readISO8601GMonthDay(byte[] buffer, int index)
	{
		Calendar cal = createCalendar();
		boolean hasTimeZone = readDate(buffer, index, cal);
		if (hasTimeZone)
		{
			cal.setTimeZone(readTimeZone(buffer, index+skipDate(buffer, index)));
		}
		return new ISO8601GMonthDay(cal.getTimeInMillis(), hasTimeZone ? cal.getTimeZone() : null);
	}

	@Override
	public int skipISO8601GMonthDay(byte[] buffer, int index)
	{
		return skipDateTime(buffer, index, true, false);
	}

	@Override
	public int write(OutputStream stream, ISO8601GYear val) throws IOException
	{
		// Month index 0 and day 1 are written alongside the full year.
		int length = writeDate(stream, val.getCentury()*100 + val.getYear(), 0, 1, val.getTimeZone() != null);
		if (val.getTimeZone()!=null)
		{
			length += writeTimeZone(stream, val);
		}
		return length;
	}

	@Override
	public ISO8601GYear readISO8601GYear(byte[] buffer, int index)
	{
		Calendar cal = createCalendar();
		boolean hasTimeZone = readDate(buffer, index, cal);
		if (hasTimeZone)
		{
			cal.setTimeZone(readTimeZone(buffer, index+skipDate(buffer, index)));
		}
		return new ISO8601GYear(cal.getTimeInMillis(), hasTimeZone ? cal.getTimeZone() : null);
	}

	@Override
	public int skipISO8601GYear(byte[] buffer, int index)
	{
		return skipDateTime(buffer, index, true, false);
	}

	@Override
	public int write(OutputStream stream, ISO8601GYearMonth val) throws IOException
	{
		int length = writeDate(stream, val.getCentury()*100 + val.getYear(), val.getMonth() - 1, 1, val.getTimeZone() != null);
		if (val.getTimeZone()!=null)
		{
			length += writeTimeZone(stream, val);
		}
		return length;
	}

	@Override
	public ISO8601GYearMonth readISO8601GYearMonth(byte[] buffer, int index)
	{
		Calendar cal = createCalendar();
		boolean hasTimeZone = readDate(buffer, index, cal);
		if (hasTimeZone)
		{
			cal.setTimeZone(readTimeZone(buffer, index+skipDate(buffer, index)));
		}
		return new ISO8601GYearMonth(cal.getTimeInMillis(), hasTimeZone ? cal.getTimeZone() : null);
	}

	@Override
	public int skipISO8601GYearMonth(byte[] buffer, int index)
	{
		return skipDateTime(buffer, index, true, false);
	}

	/**
	 * JDBC blob positions start at 1, and the length is narrowed to int, so the blob goes out as
	 * one length-prefixed block. An SQLException is rethrown as an IOException carrying only its
	 * message.
	 */
	public int write(OutputStream stream, Blob val) throws IOException
	{
		try{
			/* Blob positions start at 1 */
			return write(stream, val.getBytes(1, (int)val.length()));
		}
		catch (SQLException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Wraps the decoded block in a SerialBlob; an SQLException becomes an unchecked exception
	 * because the signature declares none.
	 */
	public Blob readBlob(byte[] buffer, int index)
	{
		try {
			return new SerialBlob(readBytes(buffer, index));
		} catch (SQLException sqle) {
			throw new RuntimeException(sqle);
		}
	}

	public int skipBlob(byte[] buffer, int index)
	{
		return skipBytes(buffer,index);
	}

	public int write(OutputStream stream, java.sql.Date val) throws IOException
	{
		// Written with both time and date parts, 6 or 7 bytes, with no zone byte.
		return write(stream, val, true, true);
	}

	public java.sql.Date readSqlDate(byte[] buffer, int index)
	{
		Calendar cal = readDateTime(buffer, index, true, true);
		return new java.sql.Date(cal.getTimeInMillis());
	}

	public int skipSqlDate(byte[] buffer, int index)
	{
		return skipDateTime(buffer, index, true, true);
	}

	public int write(OutputStream stream, Time val) throws IOException
	{
		// Time part only, 3 or 4 bytes; it reads back on the epoch day in the default zone.
		return write(stream, val, false, true);
	}

	public Time readSqlTime(byte[] buffer, int index)
	{
		Calendar cal = readDateTime(buffer, index, false, true);
		return new Time(cal.getTimeInMillis());
	}

	public int skipSqlTime(byte[] buffer, int index)
	{
		return skipDateTime(buffer, index, false, true);
	}

	public int write(OutputStream stream, Timestamp val) throws IOException
	{
		// Stored to millisecond precision, since writeTime keeps only the calendar's MILLISECOND
		// field.
		return write(stream, val, true, true);
	}

	public Timestamp readSqlTimestamp(byte[] buffer, int index)
	{
		Calendar cal = readDateTime(buffer, index, true, true);
		return new Timestamp(cal.getTimeInMillis());
	}

	public int skipSqlTimestamp(byte[] buffer, int index)
	{
		return skipDateTime(buffer, index, true, true);
	}

	@Override
	public int write(OutputStream stream, boolean val) throws IOException
	{
		if(val)
		{
			stream.write(1);
		}
		else
		{
			stream.write(0);
		}
		return 1;
	}

	@Override
	public boolean readBoolean(byte[] buffer, int index)
	{
		// Only the byte 1 reads as true; any other value reads as false.
		return buffer[index] == 1;
	}

	@Override
	public int skipBoolean(byte[] buffer, int index) {
		return 1;
	}

	@Override
	public int write(OutputStream stream, short val) throws IOException
	{
		// Same big-endian layout as writeSigned2ByteWord, with a fixed width of 2.
		writeSigned2ByteWord(stream, val);
		return 2;
	}

	@Override
	public short readShort(byte[] buffer, int index) {
		return readSigned2ByteWord(buffer, index);
	}

	@Override
	public int skipShort(byte[] buffer, int index) {
		return 2;
	}

	@Override
	public int write(OutputStream stream, char val) throws IOException
	{
		// Big-endian like a short, but read back unsigned, so all 65536 values round-trip.
		stream.write((byte)(val >> 8));
		stream.write((byte)(val >> 0));
		return 2;
	}

	@Override
	public char readCharacter(byte[] buffer, int index)
	{
		return (char)(((((buffer[index] & 0xFF) << 8) | ((buffer[index + 1] & 0xFF) << 0)) & 0x0000FFFF));
	}

	@Override
	public int skipCharacter(byte[] buffer, int index) {
		return 2;
	}

	@Override
	public int sizeOf(char val) {
		return 2;
	}

	@Override
	public int write(OutputStream stream, double val) throws IOException {
		// doubleToRawLongBits keeps NaN payload bits exactly; the value travels as 8 big-endian
		// bytes.
		writeSigned8ByteWord(stream, Double.doubleToRawLongBits(val));
		return 8;
	}

	@Override
	public double readDouble(byte[] buffer, int index) {
		return Double.longBitsToDouble(readSigned8ByteWord(buffer, index));
	}

	@Override
	public int skipDouble(byte[] buffer, int index) {
		return 8;
	}

	@Override
	public int sizeOf(double val) {
		return 8;
	}

	@Override
	public int write(OutputStream stream, float val) throws IOException {
		// floatToIntBits folds every NaN into one canonical pattern; other values round-trip
		// exactly through 4 big-endian bytes.
		writeSigned4ByteWord(stream, Float.floatToIntBits(val));
		return 4;
	}

	@Override
	public float readFloat(byte[] buffer, int index) {
		return Float.intBitsToFloat(readSigned4ByteWord(buffer, index));
	}

	@Override
	public int skipFloat(byte[] buffer, int index) {
		return 4;
	}

	@Override
	public int sizeOf(float val) {
		return 4;
	}
}
