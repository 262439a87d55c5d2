package biz.c24.io.api.data.preon.typeHandler;

import biz.c24.io.api.data.ISO8601Date;
import biz.c24.io.api.data.ISO8601DateTime;
import biz.c24.io.api.data.ISO8601Duration;
import biz.c24.io.api.data.ISO8601GDay;
import biz.c24.io.api.data.ISO8601GMonth;
import biz.c24.io.api.data.ISO8601GMonthDay;
import biz.c24.io.api.data.ISO8601GYear;
import biz.c24.io.api.data.ISO8601GYearMonth;
import biz.c24.io.api.data.ISO8601Time;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

/**
 * Writes, reads, skips and sizes the values stored in Preon data.
 */

public interface PreonTypeHandler
{

	/**
	 * @param val the input value
	 * @return the size of the serialised input value
	 */
	public int sizeOf(int val);

	/**
	 * Writes the input value to the output stream.
	 * 
	 * @param out OutputStream to write to
	 * @param val the input value
	 * @return the number of bytes written
	 * @throws IOException if there was an error writing to the output stream
	 */
	public int write(OutputStream out, int val) throws IOException;

	/**
	 * Reads an int from the byte stream starting at position in.
	 * 
	 * @param bstream
	 *            the byte stream to read from.
	 * @param in
	 *            the index in the bstream to start reading at.
	 * @return the value stored in the byte stream at the specified location.
	 */
	public int readInt(byte[] bstream, int in);

	/**
	 * Skips an Int in the bstream starting at pos. The number of bytes skipped
	 * is returned.
	 * 
	 * @param bstream
	 *            the byte stream containing the value to be skipped.
	 * @param pos
	 *            the position in the bstream to start skipping at.
	 * @return the number of bytes skipped.
	 */
	public int skipInt(byte[] bstream, int pos);

	/**
	 * Writes the input value to the output stream.
	 * 
	 * @param out OutputStream to write to
	 * @param val the input value
	 * @return the number of bytes written
	 * @throws IOException if there was an error writing to the output stream
	 */
	public int write(OutputStream out, long val) throws IOException;

	/**
	 * Reads a long from the byte stream starting at position in.
	 * 
	 * @param bstream
	 *            the byte stream to read from.
	 * @param in
	 *            the index in the bstream to start reading at.
	 * @return the value stored in the byte stream at the specified location.
	 */
	public long readLong(byte[] bstream, int in);

	/**
	 * Skips an long in the bstream starting at pos. The number of bytes skipped
	 * is returned.
	 * 
	 * @param bstream
	 *            the byte stream containing the value to be skipped.
	 * @param pos
	 *            the position in the bstream to start skipping at.
	 * @return the number of bytes skipped.
	 */
	public int skipLong(byte[] bstream, int pos);

	/**
	 * Writes a byte array to the output stream. The data in the array begins at
	 * the specified offest and is of the given length.
	 * 
	 * @param out OutputStream to write to
	 * @param bytes
	 *            the byte array containing the data to be written.
	 * @param offset
	 *            the offset into the byte array wheretje data starts.
	 * @param length
	 *            the length of the data within the byte array.
	 * @return the number of bytes written
	 * @throws IOException if there was an error writing to the output stream
	 */
	public int write(OutputStream out, byte[] bytes, int offset, int length) throws IOException;

	/**
	 * Write a byte array to the output stream.
	 * 
	 * @param out OutputStream to write to
	 * @param bytes
	 *            the byte-array to be written out to the byte array.
	 * @param length
	 *            the number of bytes out of the input array to use.
	 * @return the number of bytes written
	 * @throws IOException if there was an error writing to the output stream
	 */
	public int write(OutputStream out, byte[] bytes, int length) throws IOException;

	/**
	 * Writes the input value to the output stream.
	 * 
	 * @param out OutputStream to write to
	 * @param bytes
	 *            the input byte-array.
	 * @return the number of bytes written
	 * @throws IOException if there was an error writing to the output stream
	 */
	public int write(OutputStream out, byte[] bytes) throws IOException;

	/**
	 * Reads a byte array of the specified length from the specified offset int
	 * the byte stream.
	 * 
	 * @param bstream
	 *            the byte stream to read from.
	 * @param pos
	 *            the position to start reading from.
	 * @param len
	 *            the length of the byte array to retrieve.
	 * @return a byte array of size containing the data read from the byte
	 *         stream.
	 */
	public byte[] readBytes(byte[] bstream, int pos, int len);
	
	/**
	 * Reads a byte array of the specified length from the specified offset int
	 * the byte stream.
	 * 
	 * @param bstream
	 *            the byte stream to read from.
	 * @param pos
	 *            the position to start reading from.
	 * @param len
	 *            the length of the byte array to retrieve.
	 * @param startOffset
	 * 				the offset to add to the actual position to start reading from
	 * 				(i.e. this will account for any data that was read when reading the Bitmap)
	 * @return a byte array of size containing the data read from the byte
	 *         stream.
	 */
	public byte[] readBytes(byte[] bstream, int pos, int len, int startOffset);

	/**
	 * Reads a byte array of the specified length from the specified offset int
	 * the byte stream.
	 * 
	 * @param bstream
	 *            the byte stream to read from.
	 * @param pos
	 *            the position to start reading from.
	 * @param len
	 *            the length of the byte array to retrieve.
	 * @return a byte array of size containing the data read from the byte
	 *         stream.
	 */
	public byte[] readBytesWithBitmapDefined(byte[] bstream, int pos, int len, int precedingBitmapBitCount);

	/**
	 * Reads a byte array from the specified offset int the byte stream.
	 * 
	 * @param bstream
	 *            the byte stream to read from.
	 * @param pos
	 *            the position to start reading from.
	 * @return a byte array of size containing the data read from the byte
	 *         stream.
	 */
	public byte[] readBytes(byte[] bstream, int pos);

	/**
	 * Skips the byte array starting at pos. The number of bytes skipped is
	 * returned.
	 * 
	 * @param bstream
	 *            the byte stream containing the value to be skipped.
	 * @param pos
	 *            the position in the bstream to start skipping at.
	 * @return the number of bytes skipped.
	 */
	public int skipBytes(byte[] bstream, int pos);
	
	/**
	 * @param val the input value
	 * @return the size of the serialised input value
	 */
	public int sizeOf(byte[] val);
	
	/**
	 * Writes the input value to the output stream.
	 * 
	 * @param out OutputStream to write to
	 * @param b input byte
	 * @return the number of bytes written
	 * @throws IOException if there was an error writing to the output stream
	 */
	public int write(OutputStream out, byte b) throws IOException;

	/**
	 * Reads a byte from the byte stream at the specified position.
	 * 
	 * @param bstream
	 *            the byte stream to read from.
	 * @param pos
	 *            the index in bstream to read from.
	 * @return the value of the byte read from the byte stream.
	 */
	public byte readByte(byte[] bstream, int pos);

	/**
	 * Writes a signed 2 byte word to the output stream.
	 * 
	 * @param out OutputStream to write to
	 * @param word
	 *            the value to write to the byte stream.
	 * @return the number of bytes written to the byte stream
	 * @throws IOException if there was an error writing to the output stream
	 */
	public int writeSigned2ByteWord(OutputStream out, short word) throws IOException;

	/**
	 * Reads a signed 2 byte word from the byte stream.
	 * 
	 * @param bstream
	 *            the byte stream to read from.
	 * @param pos
	 *            the position in the byte stream to read from.
	 * @return the signed value read from the signed.
	 */
	public short readSigned2ByteWord(byte[] bstream, int pos);

	/**
	 * Writes a 4 byte signed word to the output stream.
	 * 
	 * @param out OutputStream to write to
	 * @param word
	 *            the value to write to the byte stream.
	 * @return the number of bytes written to the byte stream
	 * @throws IOException if there was an error writing to the output stream
	 */
	public int writeSigned4ByteWord(OutputStream out, int word) throws IOException;

	/**
	 * Reads a signed 4 byte word from the byte stream.
	 * 
	 * @param bstream
	 *            the byte stream to read from.
	 * @param pos
	 *            the position in the byte stream to read from.
	 * @return the signed 4 byte value read from the byte stream.
	 */
	public int readSigned4ByteWord(byte[] bstream, int pos);

	/**
	 * Writes a signed 8 byte word to the output stream.
	 * 
	 * @param out OutputStream to write to
	 * @param word
	 *            the value to write to the byte stream.
	 * @return the number of bytes written to the byte stream
	 * @throws IOException if there was an error writing to the output stream
	 */
	public int writeSigned8ByteWord(OutputStream out, long word) throws IOException;

	/**
	 * Reads a signed 8 byte word from the byte stream.
	 * 
	 * @param bstream
	 *            the byte stream to read from.
	 * @param pos
	 *            the position in the byte stream to read from.
	 * @return the signed value read from the byte stream.
	 */
	public long readSigned8ByteWord(byte[] bstream, int pos);
	
	/**
	 * Writes a String to the output stream.
	 * 
	 * @param out OutputStream to write to
	 * @param str
	 *            the string to be written out to the byte array.
	 * @return the number of bytes written
	 * @throws IOException if there was an error writing to the output stream
	 */
	public int write(OutputStream out, String str) throws IOException;
		
	/**
	 * Reads a String from the byte stream at the specified position.
	 * 
	 * @param bstream
	 *            the byte stream to read from.
	 * @param pos
	 *            the position in the byte stream to read from.
	 * @return the String read from the byte stream.
	 */
	public String readString(byte[] bstream, int pos);

	/**
	 * Reads a String from the byte stream at the specified position. The strings
	 * length is known and thus the length is also passed.
	 * 
	 * @param bstream
	 *            the byte stream to read from.
	 * @param pos
	 *            the position in the byte stream to read from.
	 * @param len
	 *            the length of string to read from the byte stream.
	 * @return a string of the specified length read from the byte stream.
	 */
	public String readString(byte[] bstream, int pos, int len);

	/**
	 * Skips the string data within the byte stream and returns the number of
	 * bytes skipped.
	 * 
	 * @param bstream
	 *            the byte stream to read from.
	 * @param pos
	 *            the position in the byte stream to read from.
	 * @return the number of bytes skipped.
	 */
	public int skipString(byte[] bstream, int pos);

	/**
	 * @param val the input value
	 * @return the size of the serialised input value
	 */
	public int sizeOf(String val);
	
	/**
	 * Writes a String out to the byte stream.
	 * 
	 * @param out OutputStream to write to
	 * @param str
	 *            the string to write to the byte stream.
	 * @param encodings
	 *            the encodings to use when writing the string to the
	 *            byte stream.
	 * @return the number of bytes written
	 * @throws IOException if there was an error writing to the output stream
	 */
	public int write(OutputStream out, String str, String[] encodings) throws IOException;

	/**
	 * Reads a string from the byte stream given the specified encodings.
	 * 
	 * @param bstream
	 *            the byte stream to read from.
	 * @param pos
	 *            the position to read the string from.
	 * @param encodings
	 *            the character encodings to use when reading the string.
	 * @return the resultant string.
	 */
	public String readString(byte[] bstream, int pos, String[] encodings);

	/**
	 * Skips a string contained within the byte stream. The number of bytes
	 * skipped are returned.
	 * 
	 * @param bstream
	 *            the byte stream to read from.
	 * @param pos
	 *            the position within the byte stream.
	 * @param encodings
	 *            the character encodings of the string.
	 * @return the number of bytes skipped.
	 */
	public int skipString(byte[] bstream, int pos, String[] encodings);

	/**
	 * Calculates the length of the serialised input string
	 * 
	 * @param val
	 *            the input string
	 * @param encodings
	 *            the character encodings to be used
	 * @return the length of the serialised string
	 */
	public int sizeOf(String val, String[] encodings);
	
	/**
	 * Writes a 2 byte unsigned short to the byte stream.
	 * 
	 * @param out OutputStream to write to
	 * @param val
	 *            the value to write to the byte stream.
	 * @return the number of bytes written to the byte stream.
	 * @throws IOException if there was an error writing to the output stream
	 */
	public int writeUnsigned(OutputStream out, Short val) throws IOException;

	/**
	 * Writes a 4 byte unsigned integer to the byte stream.
	 * 
	 * @param out OutputStream to write to
	 * @param val
	 *            the value to write to the byte stream.
	 * @return the number of bytes written to the byte stream.
	 * @throws IOException if there was an error writing to the output stream
	 */
	public int writeUnsigned(OutputStream out, Integer val) throws IOException;

	/**
	 * Reads an unsigned byte from the byte stream starting at pos.
	 * 
	 * @param bstream
	 *            The byte stream to read from.
	 * @param pos
	 *            the index to start reading from the byte stream.
	 * @return the value read from the byte stream.
	 */
	public short readUnsigned1ByteWord(byte[] bstream, int pos);

	/**
	 * Reads a 2 byte unsigned integer from the byte stream starting at pos.
	 * 
	 * @param bstream
	 *            The byte stream to read from.
	 * @param pos
	 *            the index to start reading from the byte stream.
	 * @return the value read from the byte stream.
	 */
	public int readUnsigned2ByteWord(byte[] bstream, int pos);

	/**
	 * Reads a 4 byte unsigned integer from the byte stream starting at pos.
	 * 
	 * @param bstream
	 *            The byte stream to read from.
	 * @param pos
	 *            the index to start reading from the byte stream.
	 * @return the value read from the byte stream.
	 */
	public long readUnsigned4ByteWord(byte[] bstream, int pos);

	/**
	 * Reads a 8 byte unsigned integer from the byte stream starting at pos.
	 * 
	 * @param bstream
	 *            The byte stream to read from.
	 * @param pos
	 *            the index to start reading from the byte stream.
	 * @return the value read from the byte stream.
	 */
	public BigInteger readUnsigned8ByteWord(byte[] bstream, int pos);

	/**
	 * Writes a 8 byte unsigned long to the byte stream.
	 * 
	 * @param out OutputStream to write to
	 * @param val
	 *            the value to write to the byte stream.
	 * @return the number of bytes written to the byte stream.
	 * @throws IOException if there was an error writing to the output stream
	 */
	public int writeUnsigned(OutputStream out, Long val) throws IOException;

	/**
	 * Writes an 8 byte unsigned long to the byte stream.
	 * 
	 * @param out OutputStream to write to
	 * @param big
	 *            the value to write to the byte stream.
	 * @return the number of bytes written to the byte stream.
	 * @throws IOException if there was an error writing to the output stream
	 */
	public int writeUnsigned(OutputStream out, BigInteger big) throws IOException;
	
	/**
	 * Writes a big int into the output stream
	 * 
	 * @param out OutputStream to write to
	 * @param val
	 *            the big int value.
	 * @return the number of bytes written
	 * @throws IOException if there was an error writing to the output stream
	 */
	public int write(OutputStream out, BigInteger val) throws IOException;

	/**
	 * Reads a big int from the byte stream
	 * 
	 * @param bstream
	 *            the stream to read from.
	 * @param pos
	 *            the position to seek to.
	 * @return a big int object.
	 */
	public BigInteger readBigInteger(byte[] bstream, int pos);

	/**
	 * Skips a data structure of type "BigInteger" within the byte stream at the
	 * specified offset. The total length of the data skipped is returned.
	 * 
	 * @param bstream
	 * @param pos
	 * @return the number of bytes skipped
	 */
	public int skipBigInteger(byte bstream[], int pos);

	/**
	 * @param val the input value
	 * @return the size of the serialised input value
	 */
	public int sizeOf(BigInteger val);
	
	/**
	 * Writes a big decimal into the output stream
	 * 
	 * @param out OutputStream to write to
	 * @param val
	 *            the big decimal value.
	 * @return the number of bytes written
	 * @throws IOException if there was an error writing to the output stream
	 */
	public int write(OutputStream out, BigDecimal val) throws IOException;

	/**
	 * Reads a big decimal from the byte stream
	 * 
	 * @param bstream
	 *            the stream to read from.
	 * @param pos
	 *            the position to seek to.
	 * @return a big decimal object.
	 */
	public BigDecimal readBigDecimal(byte[] bstream, int pos);

	/**
	 * Skips a data structure of type "BigDecimal" within the byte stream at the
	 * specified offset. The total length of the data skipped is returned.
	 * 
	 * @param bstream
	 * @param pos
	 * @return the number of bytes skipped
	 */
	public int skipBigDecimal(byte bstream[], int pos);

	/**
	 * @param val the input value
	 * @return the size of the serialised input value
	 */
	public int sizeOf(BigDecimal val);
	
	/**
	 * Write the supplied date-time value to the stream
	 * 
	 * @param out
	 *            stream to write to
	 * @param val
	 *            the date
	 * @param includeYearMonthDay
	 *            whether to persist the yer month and day
	 * @param includeTime
	 *            whether to persist the time
	 * @return the number of bytes written
	 * @throws IOException
	 *             if there was an error writing
	 */
	public int write(OutputStream out, Date val, boolean includeYearMonthDay, boolean includeTime) throws IOException;

	/**
	 * Reads a date-time object from the byte stream.
	 * 
	 * @param bstream
	 *            the byte stream.
	 * @param pos
	 *            the position to start reading at.
	 * @param includesDate
	 *            true if the data has a year, month and day included, false
	 *            otherwise.
	 * @param includesTime
	 *            true if the data has a hours, minutes and seconds included,
	 *            false otherwise.
	 * @return a Calendar representing the data read from the byte
	 *         stream.
	 */
	public Calendar readDateTime(byte[] bstream, int pos, boolean includesDate, boolean includesTime);

	/**
	 * Assuming the dataStructure in the byte stream is a sequence of bytes
	 * representing a date-time. Skips the data in the stream , seeking past
	 * the start position.
	 * 
	 * @param bstream
	 *            the byte stream to read data from.
	 * @param pos
	 *            the start position within the byte stream.
	 * @return the new seek posiiton, seeking past the skipped data.
	 */
	public int skipDateTime(byte[] bstream, int pos, boolean includesDate, boolean includesTime);

	/**
	 * Calculates the length of the serialisation of the supplied date-time value.
	 * 
	 * @param val the date-time to serialise
	 * @param includeYearMonthDay whether or not to serialise the date portion of the value
	 * @param includeTime whether or not to serialise the time portion of the value
	 * @return the size of the serialised data, in bytes
	 */
	public int sizeOf(Date val, boolean includeYearMonthDay, boolean includeTime);
	
	/**
	 * Write the supplied ISO8601 date to the supplied stream
	 * 
	 * @param out
	 *            stream to write to
	 * @param val
	 *            the value to write
	 * @return the size of the written data, in bytes
	 * @throws IOException
	 *             if there is an error writing
	 */
	public int write(OutputStream out, ISO8601Date val) throws IOException;

	/**
	 * Reads a ISO8601Date object from the byte stream.
	 * 
	 * @param bstream
	 *            the byte stream.
	 * @param pos
	 *            the position to start reading at.
	 * @return a ISO8601Date object representing the ISO8601 data read from the
	 *         byte stream.
	 */
	public ISO8601Date readISO8601Date(byte[] bstream, int pos);

	/**
	 * Assuming the dataStructure in the byte stream is a sequence of bytes
	 * representing a ISO8601Date. Skips the data in the stream , seeking past
	 * the start position.
	 * 
	 * @param bstream
	 *            the byte stream to read data from.
	 * @param pos
	 *            the start position within the byte stream.
	 * @return the new seek position, seeking past the skipped data.
	 */
	public int skipISO8601Date(byte[] bstream, int pos);

	/**
	 * @param val the input value
	 * @return the size of the serialised input value
	 */
	public int sizeOf(ISO8601Date val);

	/**
	 * Write the supplied date-time value to the stream
	 * 
	 * @param out
	 *            stream to write to
	 * @param val
	 *            the date
	 * @return the number of bytes written
	 * @throws IOException
	 *             if there was an error writing
	 */
	public int write(OutputStream out, ISO8601DateTime val) throws IOException;

	/**
	 * Reads a ISO8601DateTime object from the byte stream.
	 * 
	 * @param bstream
	 *            the byte stream.
	 * @param pos
	 *            the position to start reading at.
	 * @return a ISO8601DateTime object representing the ISO8601 data read from
	 *         the byte stream.
	 */
	public ISO8601DateTime readISO8601DateTime(byte[] bstream, int pos);

	/**
	 * Assuming the dataStructure in the byte stream is a sequence of bytes
	 * representing a ISO8601DateTime. Skips the data in the stream , seeking
	 * past the start position.
	 * 
	 * @param bstream
	 *            the byte stream to read data from.
	 * @param pos
	 *            the start position within the byte stream.
	 * @return the new seek position, seeking past the skipped data.
	 */
	public int skipISO8601DateTime(byte[] bstream, int pos);

	/**
	 * @param val the input value
	 * @return the size of the serialised input value
	 */
	public int sizeOf(ISO8601DateTime val);
	
	/**
	 * Write the data to the OutputStream.
	 * 
	 * @param out			The outputstream.
	 * @param val			The value to write.
	 * @return				The number of bytes written (length of iso8601 complex type)
	 * @throws IOException	Problem writing out to the outputstream.
	 */
	public int write(OutputStream out, ISO8601Duration val) throws IOException;

	/**
	 * Read the data from the bstream.
	 * 
	 * @param bstream
	 *            the byte stream to read.
	 * @param pos
	 *            the position to start reading from.
	 * @return an ISO8601Duration object from the read data.
	 */
	public ISO8601Duration readISO8601Duration(byte[] bstream, int pos);

	/**
	 * Calculate the length of the ISO8601Duration.
	 * 
	 * @param bstream
	 *            the byte stream.
	 * @param pos
	 *            from the current position.
	 * @return the amount of data within the byte stream starting at pos, that
	 *         comprises of an ISO8601Duration object.
	 */
	public int skipISO8601Duration(byte[] bstream, int pos);

	/**
	 * Write the data to the OutputStream.
	 * 
	 * @param out			The outputstream.
	 * @param val			The value to write.
	 * @return				The number of bytes written (length of iso8601 complex type)
	 * @throws IOException	Problem writing out to the outputstream.
	 */
	public int write(OutputStream out, ISO8601GDay val) throws IOException;

	/**
	 * Read the data from the bstream.
	 * 
	 * @param bstream
	 *            the byte stream to read.
	 * @param pos
	 *            the position to start reading from.
	 * @return an ISO8601GDay object from the read data.
	 */
	public ISO8601GDay readISO8601GDay(byte[] bstream, int pos);

	/**
	 * Calculate the length of the ISO8601GDay.
	 * 
	 * @param bstream
	 *            the byte stream.
	 * @param pos
	 *            from the current position.
	 * @return the amount of data within the byte stream starting at pos, that
	 *         comprises of an ISO8601GDay object.
	 */
	public int skipISO8601GDay(byte[] bstream, int pos);

	/**
	 * Write the data to the OutputStream.
	 * 
	 * @param out			The outputstream.
	 * @param val			The value to write.
	 * @return				The number of bytes written (length of iso8601 complex type)
	 * @throws IOException	Problem writing out to the outputstream.
	 */
	public int write(OutputStream out, ISO8601GMonth val) throws IOException;

	/**
	 * Read the data from the bstream.
	 * 
	 * @param bstream
	 *            the byte stream to read.
	 * @param pos
	 *            the position to start reading from.
	 * @return an ISO8601GMonth object from the read data.
	 */
	public ISO8601GMonth readISO8601GMonth(byte[] bstream, int pos);

	/**
	 * Calculate the length of the ISO8601GMonth.
	 * 
	 * @param bstream
	 *            the byte stream.
	 * @param pos
	 *            from the current position.
	 * @return the amount of data within the byte stream starting at pos, that
	 *         comprises of an ISO8601GMonth object.
	 */
	public int skipISO8601GMonth(byte[] bstream, int pos);

	/**
	 * Write the data to the OutputStream.
	 * 
	 * @param out			The outputstream.
	 * @param val			The value to write.
	 * @return				The number of bytes written (length of iso8601 complex type)
	 * @throws IOException	Problem writing out to the outputstream.
	 */
	public int write(OutputStream out, ISO8601GMonthDay val) throws IOException;

	/**
	 * Read the data from the bstream.
	 * 
	 * @param bstream
	 *            the byte stream to read.
	 * @param pos
	 *            the position to start reading from.
	 * @return an ISO8601GMonthDay object from the read data.
	 */
	public ISO8601GMonthDay readISO8601GMonthDay(byte[] bstream, int pos);

	/**
	 * Calculate the length of the ISO8601GMonthDay.
	 * 
	 * @param bstream
	 *            the byte stream.
	 * @param pos
	 *            from the current position.
	 * @return the amount of data within the byte stream starting at pos, that
	 *         comprises of an ISO8601GMonthDay object.
	 */
	public int skipISO8601GMonthDay(byte[] bstream, int pos);

	/**
	 * Write the data to the OutputStream.
	 * 
	 * @param out			The outputstream.
	 * @param val			The value to write.
	 * @return				The number of bytes written (length of iso8601 complex type)
	 * @throws IOException	Problem writing out to the outputstream.
	 */
	public int write(OutputStream out, ISO8601GYear val) throws IOException;

	/**
	 * Read the data from the bstream.
	 * 
	 * @param bstream
	 *            the byte stream to read.
	 * @param pos
	 *            the position to start reading from.
	 * @return an ISO8601GYear object from the read data.
	 */
	public ISO8601GYear readISO8601GYear(byte[] bstream, int pos);

	/**
	 * Calculate the length of the ISO8601GYear.
	 * 
	 * @param bstream
	 *            the byte stream.
	 * @param pos
	 *            from the current position.
	 * @return the amount of data within the byte stream starting at pos, that
	 *         comprises of an ISO8601GYear object.
	 */
	public int skipISO8601GYear(byte[] bstream, int pos);

	/**
	 * Write the data to the OutputStream.
	 * 
	 * @param out			The outputstream.
	 * @param val			The value to write.
	 * @return				The number of bytes written (length of iso8601 complex type)
	 * @throws IOException	Problem writing out to the outputstream.
	 */
	public int write(OutputStream out, ISO8601GYearMonth val) throws IOException;

	/**
	 * Read the data from the bstream.
	 * 
	 * @param bstream
	 *            the byte stream to read.
	 * @param pos
	 *            the position to start reading from.
	 * @return an ISO8601GYearMonth object from the read data.
	 */
	public ISO8601GYearMonth readISO8601GYearMonth(byte[] bstream, int pos);

	/**
	 * Calculate the length of the ISO8601GYearMonth.
	 * 
	 * @param bstream
	 *            the byte stream.
	 * @param pos
	 *            from the current position.
	 * @return the amount of data within the byte stream starting at pos, that
	 *         comprises of an ISO8601GYearMonth object.
	 */
	public int skipISO8601GYearMonth(byte[] bstream, int pos);
	
	/**
	 * Write the data to the OutputStream.
	 * 
	 * @param out			The outputstream.
	 * @param val			The value to write.
	 * @return				The number of bytes written (length of iso8601 complex type)
	 * @throws IOException	Problem writing out to the outputstream.
	 */
	public int write(OutputStream out, ISO8601Time val) throws IOException;

	/**
	 * Read the data from the bstream.
	 * 
	 * @param bstream
	 *            the byte stream to read.
	 * @param pos
	 *            the position to start reading from.
	 * @return an ISO8601Time object from the read data.
	 */
	public ISO8601Time readISO8601Time(byte[] bstream, int pos);

	/**
	 * Calculate the length of the ISO8601Time.
	 * 
	 * @param bstream
	 *            the byte stream.
	 * @param pos
	 *            from the current position.
	 * @return the amount of data within the byte stream starting at pos, that
	 *         comprises of an ISO8601Time object.
	 */
	public int skipISO8601Time(byte[] bstream, int pos);

	/**
	 * @param val the input value
	 * @return the size of the serialised input value
	 */
	public int sizeOf(ISO8601Time val);
	
	/**
	 * Writes a blob to the output stream. This may not make sense for particular implementations!
	 * 
	 * @param out OutputStream to write to
	 * @param val the Blob to serialise
	 * @return the number of bytes written
	 * @throws IOException	Problem writing out to the outputstream.
	 */
	public int write(OutputStream out, Blob val) throws IOException;

	/**
	 * Read the data from the given array to create a blob. This may not make sense for particular implementations!
	 *  
	 * @param bstream 		the byte stream to read from
	 * @param pos 			the position to start reading from
	 * @return a blob
	 */
	public Blob readBlob(byte[] bstream, int pos);

	/**
	 * Skips a blob in the given array. This may not make sense for particular implementations!
	 *  
	 * @param bstream 		the byte stream to read from
	 * @param pos 			the position to start reading from
	 * @return the number of bytes skipped
	 */
	public int skipBlob(byte[] bstream, int pos);

	/**
	 * Writes a SQL Date type to the given output stream. This may not make sense for particular implementations!
	 * 
	 * @param out OutputStream to write to
	 * @param val date to serialise
	 * @return the number of bytes written to the given stream
	 * @throws IOException	Problem writing out to the outputstream.
	 */
	public int write(OutputStream out, java.sql.Date val) throws IOException;

	/**
	 * Read a SQL Date object from the given array. This may not make sense for particular implementations!
	 *  
	 * @param bstream 		the byte stream to read from
	 * @param pos 			the position to start reading from
	 * @return a SQL date object
	 */
	public java.sql.Date readSqlDate(byte[] bstream, int pos);

	/**
	 * Get the size that a date read from the given array would take up. This may not make sense for particular implementations!
	 * 
	 * @param bstream 		the byte stream to read from
	 * @param pos 			the position to start reading from
	 * @return the size of a SQL Date
	 */
	public int skipSqlDate(byte[] bstream, int pos);

	/**
	 * Writes a SQL Time type to the given output stream. This may not make sense for particular implementations!
	 * 
	 * @param out OutputStream to write to
	 * @param val time to serialise
	 * @return the number of bytes written to the given stream
	 * @throws IOException	Problem writing out to the outputstream.
	 */
	public int write(OutputStream out, Time val) throws IOException;

	/**
	 * Read a SQL Time object from the given array. This may not make sense for particular implementations!
	 *  
	 * @param bstream 		the byte stream to read from
	 * @param pos 			the position to start reading from
	 * @return		a SQL time object
	 */
	public Time readSqlTime(byte[] bstream, int pos);

	/**
	 * Get the size that a time read from the given array would take up. This may not make sense for particular implementations!
	 * 
	 * @param bstream 		the byte stream to read from
	 * @param pos 			the position to start reading from
	 * @return		the number of bytes that a time read from the array would take up
	 */
	public int skipSqlTime(byte[] bstream, int pos);

	/**
	 * Writes a timestamp to the given output stream. This may not make sense for particular implementations!
	 * 
	 * @param out OutputStream to write to
	 * @param val timestamp to serialise
	 * @return the number of bytes written to the given stream
	 * @throws IOException	Problem writing out to the outputstream.
	 */
	public int write(OutputStream out, Timestamp val) throws IOException;

	/**
	 * Read a SQL Timestamp object from the given array. This may not make sense for particular implementations!
	 *  
	 * @param bstream 		the byte stream to read from
	 * @param pos 			the position to start reading from
	 * @return		a SQL timestamp object
	 */
	public Timestamp readSqlTimestamp(byte[] bstream, int pos);

	/**
	 * Get the size that a SQL timestamp read from the given array would take up. This may not make sense for particular implementations!
	 * 
	 * @param bstream 		the byte stream to read from
	 * @param pos 			the position to start reading from
	 * @return		the number of bytes that a timestamp read from the array would take up
	 */
	public int skipSqlTimestamp(byte[] bstream, int pos);
	
	/**
	 * Writes the input value to the output stream.
	 * 
	 * @param out OutputStream to write to
	 * @param val the value to write out.
	 * @return the number of bytes written
	 * @throws IOException if there was an error writing to the output stream
	 */
	public int write(OutputStream out, boolean val) throws IOException;

	/**
	 * Reads a boolean from the input stream at the specifed position.
	 * 
	 * @param bstream
	 *            input byte stream
	 * @param pos
	 *            the position within the byte stream to read the boolean
	 *            from.
	 * @return the boolean read from byte stream.
	 */
	public boolean readBoolean(byte[] bstream, int pos);

	/**
	 * Skips a boolean value within the input byte stream.
	 * 
	 * @param bstream
	 *            byte stream to read from.
	 * @param pos
	 *            the position within the byte stream to read the boolean
	 *            from.
	 * @return the number of bytes skipped
	 */
	public int skipBoolean(byte[] bstream, int pos);

	/**
	 * Writes the input value to the output stream.
	 * 
	 * @param out OutputStream to write to
	 * @param val the value to write out.
	 * @return the number of bytes written
	 * @throws IOException if there was an error writing to the output stream
	 */
	public int write(OutputStream out, short val) throws IOException;

	/**
	 * Reads a short from the byte stream.
	 * 
	 * @param bstream
	 *            input byte stream to read from.
	 * @param pos
	 *            the position within the byte stream to read the short data structure from.
	 * @return the short value read from the byte stream.
	 */
	public short readShort(byte[] bstream, int pos);
	
	/**
	 * Skips a short in the bstream starting at pos. The number of bytes skipped
	 * is returned.
	 * 
	 * @param bstream
	 *            the byte stream containing the value to be skipped.
	 * @param pos
	 *            the position in the bstream to start skipping at.
	 * @return the number of bytes skipped.
	 */
	public int skipShort(byte[] bstream, int pos);

	/**
	 * Write the supplied character to the supplied stream
	 * 
	 * @param out
	 *            the stream to write to
	 * @param val
	 *            the character to persist
	 * @return the number of bytes written
	 * @throws IOException
	 *             if there is an error writing
	 */
	public int write(OutputStream out, char val) throws IOException;

	/**
	 * Reads a Character from the input stream according to the specified
	 * position in the byte stream.
	 * 
	 * @param bstream
	 *            the byte stream to read from.
	 * @param pos
	 *            the position within the byte stream to read to structure from.
	 * @return the Character value read from the byte stream.
	 */
	public char readCharacter(byte[] bstream, int pos);

	/**
	 * Skips a character in the bstream starting at pos. The number of bytes
	 * skipped is returned.
	 * 
	 * @param bstream
	 *            the byte stream containing the value to be skipped.
	 * @param pos
	 *            the position in the bstream to start skipping at.
	 * @return the number of bytes skipped.
	 */
	public int skipCharacter(byte[] bstream, int pos);

	/**
	 * Gets the serialised size of the supplied character
	 * 
	 * @param val
	 *            the character to be serialised
	 * @return the size of the serialised character
	 */
	public int sizeOf(char val);
	
	/**
	 * Write the supplied double value to the stream as a sequence of bytes
	 * 
	 * @param out
	 *            the stream to write to
	 * @param val
	 *            the double to serialise
	 * @return the number of bytes written
	 * @throws IOException
	 *             if there is an error writing
	 */
	public int write(OutputStream out, double val) throws IOException;

	/**
	 * Reads a double from the given position in the supplied byte array
	 * 
	 * @param bstream
	 *            the byte stream to read from.
	 * @param pos
	 *            the position within the byte stream to read the double data structure from.
	 * @return the double value read from the byte stream.
	 */
	public double readDouble(byte[] bstream, int pos);

	/**
	 * Skips the double in the bstream starting at pos. The number of bytes
	 * skipped is returned.
	 * 
	 * @param bstream
	 *            the byte stream containing the value to be skipped.
	 * @param pos
	 *            the position in the bstream to start skipping at.
	 * @return the number of bytes skipped.
	 */
	public int skipDouble(byte[] bstream, int pos);

	/**
	 * Gets the serialised size of the supplied double
	 * 
	 * @param val
	 *            the double to be serialised
	 * @return the size of the serialised double
	 */
	public int sizeOf(double val);
	
	/**
	 * Write the supplied float to the stream as a sequence of bytes
	 * 
	 * @param out
	 *            the stream to write to
	 * @param val
	 *            the float to serialise
	 * @return the number of bytes written
	 * @throws IOException
	 *             if there is an error writing
	 */
	public int write(OutputStream out, float val) throws IOException;

	/**
	 * Reads a float from the given position in the supplied byte array
	 * 
	 * @param bstream
	 *            the byte stream to read from.
	 * @param pos
	 *            the position within the byte stream to read the float data structure from.
	 * @return the float value read from the byte stream.
	 */
	public float readFloat(byte[] bstream, int pos);

	/**
	 * Skips the float in the bstream starting at pos. The number of bytes
	 * skipped is returned.
	 * 
	 * @param bstream
	 *            the byte stream containing the value to be skipped.
	 * @param pos
	 *            the position in the bstream to start skipping at.
	 * @return the number of bytes skipped.
	 */
	public int skipFloat(byte[] bstream, int pos);

	/**
	 * Gets the serialised size of the supplied float
	 * 
	 * @param val
	 *            the float to be serialised
	 * @return the size of the serialised float
	 */
	public int sizeOf(float val);
	
	/**
	 * Creates a new bitmask consisting of the specified number of bytes.
	 * 
	 * @param bytesNumber
	 *            number of bytes in the new bitmask
	 * @return new bitmask
	 */
	public byte[] createBitmask(int bytesNumber);

	/**
	 * Mutates the input bitmask by setting the specified bit to 1 in the bitmask. 
	 * 
	 * @param bitmask
	 *            byte array containing the bitmask encoded in each byte.
	 * @param bitIndex
	 *            index of the bit to set to 1
	 */
	public void setBit(byte[] bitmask, int bitIndex);

	/**
	 * Returns true if the specified bit is set to 1 in the bitmask, false
	 * otherwise. 
	 * 
	 * @param bitmask
	 *            byte array containing the bitmask encoded in each byte.
	 * @param bitIndex
	 *            index of the bit to test
	 * @return true if bit is set, false otherwise
	 */
	public boolean isBitSet(byte[] bitmask, int bitIndex);

	/**
	 * Attempts to skip a Bitmask from the specified offset in the specified array
	 * 
	 * @param bstream
	 * @param offset
	 * @return the number of bytes skipped
	 */
	public int skipBitmask(byte[] bstream, int offset);

	/**
	 * Attempts to skip a Bitmask from the specified offset in the specified array
	 * using the start offset and bitmask length of the ComplexDataType for reference
	 * 
	 * @param bytes
	 * @param i
	 * @param cdtStartOffset
	 * @param cdtBitmaskLength
	 * @return the number of bytes skipped
	 */
	public int skipBitmask(byte[] bytes, int i, int cdtStartOffset, int cdtBitmaskLength);

	/**
	 * Checks whether the specified bit is set in the bitmask.
	 * The bitmask may not always be defined in the same way between frameworks.
	 * 
	 * @param bytes
	 * @param bitPos
	 * @param bitCount
	 * @return Whether or not the supplied bit in the supplied bitmask is set
	 */
	public boolean isBitSet(byte[] bytes, int bitPos, int bitCount);
	
	/**
	 * Checks whether the bitmask is defined in the specified way.
	 * The bitmask may not always be defined in the same way between frameworks.
	 * 
	 * @param bitmask bitmask data to parse
	 * @param offset position of the bitmask data
	 * @param bitPos Preon bitmask position (i.e. 0 is MSB).
	 * @param bitIndex Preon bitmask value as an integer index (i.e. 0 is LSB).
	 * @param bitCount Size/width of the bitmask.
	 * 
	 * @return Whether or not the supplied bit in the supplied bitmask is set
	 */
	public boolean isBitSet(byte[] bitmask, int offset, int bitPos, int bitIndex, int bitCount);
}
