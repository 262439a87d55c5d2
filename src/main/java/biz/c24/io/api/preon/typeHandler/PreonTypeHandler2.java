/*
 * Declares the full set of binary encode and decode operations a versioned Preon handler must
 * offer on top of PreonTypeHandler. For most value types it pairs three operations: a write to an
 * OutputStream, a read from a byte array at an offset, and a skip over the same data. Some types
 * also get a sizeOf. Most methods take a format version as the first argument, and some overloads
 * omit it. Reads return only the value, so a caller walking a buffer needs the matching skip to
 * locate what follows.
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
import biz.c24.io.api.data.preon.IoPreonDataObject;
import biz.c24.io.api.data.preon.typeHandler.PreonTypeHandler;
import biz.c24.io.api.presentation.stream.FastByteArrayOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.util.Calendar;
import java.util.Date;

/**
 * Type handler with version-aware write, read, skip and size operations.
 */
public interface PreonTypeHandler2 extends PreonTypeHandler {

	/**
	 * The int and long forms each come as four operations (write, read, skip and sizeOf), all
	 * taking the version.
	 */
	public int sizeOf(int version, int val);

	public int write(int version, OutputStream out, int val) throws IOException;

	/**
	 * Read methods return only the decoded value, not a count of bytes consumed.
	 */
	public int readInt(int version, byte[] data, int offset);

	/**
	 * Skip methods take the same data and offset as their read partner and return an int instead
	 * of a value.
	 */
	public int skipInt(int version, byte[] data, int offset);

	public int write(int version, OutputStream out, long val) throws IOException;

	public long readLong(int version, byte[] data, int offset);

	public int skipLong(int version, byte[] data, int offset);

	public int sizeOf(int version, long val);

	/**
	 * These sizeOf overloads take no version, unlike those for int, long, BigInteger, BigDecimal
	 * and Date.
	 */
	public int sizeOf(ISO8601GDay val);

	public int sizeOf(ISO8601GMonth val);

	public int sizeOf(ISO8601GMonthDay val);

	public int sizeOf(ISO8601GYear val);

	public int sizeOf(ISO8601GYearMonth val);

	public int sizeOf(short val);

	/**
	 * Versionless skips for bytes and fixed-width words; each is also declared below with a
	 * leading version argument.
	 */
	public int skipByte(byte[] data, int offset);

	public int skipSigned2ByteWord(byte[] data, int offset);

	public int skipSigned4ByteWord(byte[] data, int offset);

	public int skipSigned8ByteWord(byte[] data, int offset);

	public int skipUnsigned1ByteWord(byte[] data, int offset);

	public int skipUnsigned2ByteWord(byte[] data, int offset);

	public int skipUnsigned4ByteWord(byte[] data, int offset);

	public int skipUnsigned8ByteWord(byte[] data, int offset);

	/**
	 * Signed fixed-width words map to byte, short, int and long, matching 1, 2, 4 and 8 bytes.
	 */
	public int write(int version, OutputStream out, byte val) throws IOException;

	public byte readByte(int version, byte[] data, int offset);

	public int skipByte(int version, byte[] data, int offset);

	public int writeSigned2ByteWord(int version, OutputStream out, short val) throws IOException;

	public short readSigned2ByteWord(int version, byte[] data, int offset);

	public int skipSigned2ByteWord(int version, byte[] data, int offset);

	public int writeSigned4ByteWord(int version, OutputStream out, int val) throws IOException;

	public int readSigned4ByteWord(int version, byte[] data, int offset);

	public int skipSigned4ByteWord(int version, byte[] data, int offset);

	public int writeSigned8ByteWord(int version, OutputStream out, long val) throws IOException;

	public long readSigned8ByteWord(int version, byte[] data, int offset);

	public int skipSigned8ByteWord(int version, byte[] data, int offset);

	/**
	 * Unsigned words are held in the next wider Java type so the full unsigned range fits: short
	 * for 1 byte (0 to 255), int for 2, long for 4 and BigInteger for 8. Each unsigned write
	 * exists with and without a version, but reads only with one.
	 */
	public int writeUnsigned1ByteWord(OutputStream out, short val) throws IOException;

	public int writeUnsigned1ByteWord(int version, OutputStream out, short val) throws IOException;

	public short readUnsigned1ByteWord(int version, byte[] data, int offset);

	public int skipUnsigned1ByteWord(int version, byte[] data, int offset);

	public int writeUnsigned2ByteWord(OutputStream out, int val) throws IOException;

	public int writeUnsigned2ByteWord(int version, OutputStream out, int val) throws IOException;

	public int readUnsigned2ByteWord(int version, byte[] data, int offset);

	public int skipUnsigned2ByteWord(int version, byte[] data, int offset);

	public int writeUnsigned4ByteWord(OutputStream out, long val) throws IOException;

	public int writeUnsigned4ByteWord(int version, OutputStream out, long val) throws IOException;

	public long readUnsigned4ByteWord(int version, byte[] data, int offset);

	public int skipUnsigned4ByteWord(int version, byte[] data, int offset);

	public int writeUnsigned8ByteWord(OutputStream out, BigInteger val) throws IOException;

	public int writeUnsigned8ByteWord(int version, OutputStream out, BigInteger val) throws IOException;

	public BigInteger readUnsigned8ByteWord(int version, byte[] data, int offset);

	public int skipUnsigned8ByteWord(int version, byte[] data, int offset);

	/**
	 * Arbitrary-size numbers: BigInteger and BigDecimal have their own write, read, skip and
	 * sizeOf, separate from the unsigned 8-byte word.
	 */
	public int write(int version, OutputStream out, BigInteger val) throws IOException;

	public BigInteger readBigInteger(int version, byte[] data, int offset);

	public int skipBigInteger(int version, byte[] data, int offset);

	public int sizeOf(int version, BigInteger val);

	public int write(int version, OutputStream out, BigDecimal val) throws IOException;

	public BigDecimal readBigDecimal(int version, byte[] data, int offset);

	public int skipBigDecimal(int version, byte[] data, int offset);

	public int sizeOf(int version, BigDecimal val);

	/**
	 * The two flags choose whether the date part, the time part or both are handled. Read, skip
	 * and sizeOf take the same pair, and reading yields a Calendar, not a Date.
	 */
	public int write(int version, OutputStream out, Date date, boolean includeDate, boolean includeTime) throws IOException;

	public Calendar readDateTime(int version, byte[] data, int offset, boolean includeDate, boolean includeTime);

	public int skipDateTime(int version, byte[] data, int offset, boolean includeDate, boolean includeTime);

	public int sizeOf(int version, Date date, boolean includeDate, boolean includeTime);

	/**
	 * Each ISO 8601 type has a write, read and skip here; sizeOf for the G types is the
	 * versionless set above.
	 */
	public int write(int version, OutputStream out, ISO8601Date val) throws IOException;

	public ISO8601Date readISO8601Date(int version, byte[] data, int offset);

	public int skipISO8601Date(int version, byte[] data, int offset);

	public int write(int version, OutputStream out, ISO8601DateTime val) throws IOException;

	public ISO8601DateTime readISO8601DateTime(int version, byte[] data, int offset);

	public int skipISO8601DateTime(int version, byte[] data, int offset);

	public int write(int version, OutputStream out, ISO8601Duration val) throws IOException;

	public ISO8601Duration readISO8601Duration(int version, byte[] data, int offset);

	public int skipISO8601Duration(int version, byte[] data, int offset);

	public int write(int version, OutputStream out, ISO8601GDay val) throws IOException;

	public ISO8601GDay readISO8601GDay(int version, byte[] data, int offset);

	public int skipISO8601GDay(int version, byte[] data, int offset);

	public int write(int version, OutputStream out, ISO8601GMonth val) throws IOException;

	public ISO8601GMonth readISO8601GMonth(int version, byte[] data, int offset);

	public int skipISO8601GMonth(int version, byte[] data, int offset);

	public int write(int version, OutputStream out, ISO8601GMonthDay val) throws IOException;

	public ISO8601GMonthDay readISO8601GMonthDay(int version, byte[] data, int offset);

	public int skipISO8601GMonthDay(int version, byte[] data, int offset);

	public int write(int version, OutputStream out, ISO8601GYear val) throws IOException;

	public ISO8601GYear readISO8601GYear(int version, byte[] data, int offset);

	public int skipISO8601GYear(int version, byte[] data, int offset);

	public int write(int version, OutputStream out, ISO8601GYearMonth val) throws IOException;

	public ISO8601GYearMonth readISO8601GYearMonth(int version, byte[] data, int offset);

	public int skipISO8601GYearMonth(int version, byte[] data, int offset);

	public int write(int version, OutputStream out, ISO8601Time val) throws IOException;

	public ISO8601Time readISO8601Time(int version, byte[] data, int offset);

	public int skipISO8601Time(int version, byte[] data, int offset);

	/**
	 * Blob and the java.sql date and time types follow the same write, read and skip trio, with no
	 * sizeOf.
	 */
	public int write(int version, OutputStream out, Blob val) throws IOException;

	public Blob readBlob(int version, byte[] data, int offset);

	public int skipBlob(int version, byte[] data, int offset);

	public int write(int version, OutputStream out, java.sql.Date val) throws IOException;

	public java.sql.Date readSqlDate(int version, byte[] data, int offset);

	public int skipSqlDate(int version, byte[] data, int offset);

	public int write(int version, OutputStream out, java.sql.Time val) throws IOException;

	public java.sql.Time readSqlTime(int version, byte[] data, int offset);

	public int skipSqlTime(int version, byte[] data, int offset);

	public int write(int version, OutputStream out, java.sql.Timestamp val) throws IOException;

	public java.sql.Timestamp readSqlTimestamp(int version, byte[] data, int offset);

	public int skipSqlTimestamp(int version, byte[] data, int offset);

	/**
	 * Primitive values: boolean, short, char, double and float each get a versioned write, read
	 * and skip.
	 */
	public int write(int version, OutputStream out, boolean val) throws IOException;

	public boolean readBoolean(int version, byte[] data, int offset);

	public int skipBoolean(int version, byte[] data, int offset);

	/**
	 * short's sizeOf is the versionless one declared above.
	 */
	public int write(int version, OutputStream out, short val) throws IOException;

	public short readShort(int version, byte[] data, int offset);

	public int skipShort(int version, byte[] data, int offset);

	public int write(int version, OutputStream out, char val) throws IOException;

	public char readCharacter(int version, byte[] data, int offset);

	public int skipCharacter(int version, byte[] data, int offset);

	public int write(int version, OutputStream out, double val) throws IOException;

	public double readDouble(int version, byte[] data, int offset);

	public int skipDouble(int version, byte[] data, int offset);

	public int write(int version, OutputStream out, float val) throws IOException;

	public float readFloat(int version, byte[] data, int offset);

	public int skipFloat(int version, byte[] data, int offset);

	/**
	 * The values array is passed to write, readString and skipString alike, so all three see the
	 * same list.
	 */
	public int write(int version, OutputStream out, String val, String[] values) throws IOException;

	public int write(int version, OutputStream out, String val) throws IOException;

	/**
	 * Length-bounded string forms take an explicit length, with and without a version, in write,
	 * read and skip.
	 */
	public int write(int version, OutputStream out, String val, int length) throws IOException;

	public int write(OutputStream out, String val, int length) throws IOException;

	public String readString(int version, byte[] data, int offset, String[] values);

	public String readString(int version, byte[] data, int offset);

	public String readString(int version, byte[] data, int offset, int length);

	public String readString(byte[] data, int offset, int length);

	public int skipString(int version, byte[] data, int offset, String[] values);

	public int skipString(int version, byte[] data, int offset);

	public int skipString(int version, byte[] data, int offset, int length);

	public int skipString(byte[] data, int offset, int length);

	/**
	 * Byte arrays have write, read and skip but no sizeOf.
	 */
	public int write(int version, OutputStream out, byte[] val) throws IOException;

	public byte[] readBytes(int version, byte[] data, int offset);

	public int skipBytes(int version, byte[] data, int offset);

	/**
	 * Object reads and skips take no version.
	 */
	public Object readObject(byte[] data, int offset);

	public int skipObject(byte[] data, int offset);

	/**
	 * Writes to a FastByteArrayOutputStream, not a general OutputStream, takes no version and
	 * declares no IOException.
	 */
	public int writeObject(FastByteArrayOutputStream fbaos, Object o);

	/**
	 * Returns the IoPreonDataObject subtype the caller's context infers. The class is named by a
	 * string and placed in data by a byte offset plus a bit offset.
	 */
	public <T extends IoPreonDataObject> T allocate(String clazz, byte[] data, int offset, int bitOffset);

}
