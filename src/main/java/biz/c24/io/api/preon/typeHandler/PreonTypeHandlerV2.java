/*
 * Encodes and decodes numeric, date/time, string, blob and Java-serialized values to and from byte
 * buffers, building on PreonTypeHandlerV1 with a compact signed varint and an options bitfield.
 * Ints and longs are written as 7-bit groups, lowest first, with 0x80 marking that more bytes
 * follow. A negative value ends early with a zero byte that tells the reader to fill the remaining
 * high bits with ones. Each option-taking overload tests OPTION_MUTABLE: for int, long, short,
 * duration, BigInteger and BigDecimal it switches to fixed-width big-endian storage, for several
 * other types it throws, and for the rest it is ignored. Writers, sizeOf, read and skip for one
 * type must agree on the layout, because byte counts from sizeOf and skip are used to step from
 * one value to the next, as readBigDecimal and skipBigDecimal do.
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
import biz.c24.io.api.presentation.stream.FastByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

/**
 * Every option-taking overload does one of three things: it delegates to the plain method,
 * switches to a fixed-width form when OPTION_MUTABLE is set, or throws IllegalArgumentException
 * when OPTION_MUTABLE is set for a type that has no fixed form.
 */
public class PreonTypeHandlerV2 extends PreonTypeHandlerV1 implements PreonTypeHandler2 {

    /**
    * Option flag for the options bitfields: values are stored at a fixed width
    * so that they can be modified in place.
    */
    public static final int OPTION_MUTABLE = 1;

    /**
     * Mirrors write(OutputStream, int) without writing. It counts one byte per 7-bit group and
     * stops early, counting the terminating zero byte, once only sign bits remain. negCheck holds
     * what -1 becomes after the same shifts, so equality means every remaining bit of i is one.
     * Examples: 0 and 5 take 1 byte, 300 takes 2, -1 takes 2 and -200 takes 3.
     */
    @Override
    public int sizeOf(int i) {
        int ret = 0;
        int negCheck = -1;
        do {
            ret++;
            // The ret > 1 guard stops -1 from ending on its first byte, because its low 7 bits
            // still have to be counted before the zero marker.
            if(ret > 1 && i == negCheck) {
                break;
            }
            // An unsigned shift moves a negative value towards zero instead of keeping it
            // negative. Non-negative values end the loop by reaching 0, and negative ones end it
            // through the negCheck match.
            i >>>=7;
            negCheck >>>=7;
        } while (i != 0);
        return ret;
    }

    /**
     * Writes the low 7 bits first, sets 0x80 on each byte that has more after it, and returns the
     * number of bytes written. 300 becomes 0xAC 0x02. -200 (0xFFFFFF38) becomes 0xB8 0xFE 0x00,
     * where the final zero stands for the all-ones bits 14 to 31.
     */
    @Override
    public int write(OutputStream outputStream, int val) throws IOException {
        int count = 0;
        int negCheck = -1;
        do {
            count++;
            // This match is reached only for negative input. A non-negative value shifted k times
            // stays below negCheck shifted k times, so it ends through the val != 0 test instead.
            if(count > 1 && val == negCheck) {
                //Only sign bits remain, a zero byte marks the rest as all ones for decoding
                outputStream.write(0);
                break;
            }
            byte currentByte = (byte) (val & 0x7f);
            val >>>= 7;

            // The continuation bit is set only while higher bits remain. So the last data byte has
            // 0x80 clear, and it is zero only when the whole value is 0.
            if (val != 0) {
                currentByte |= 0x80;
            }
            outputStream.write(currentByte);

            negCheck >>>= 7;
        } while (val != 0);
        return count;
    }

    /**
     * Decodes the layout of write(OutputStream, int) from index and returns only the value;
     * skipInt gives the byte count. A zero byte counts as the sign marker only when it is not
     * first, since a lone leading zero encodes 0. Trace for 0xB8 0xFE 0x00: 0x38, then 0x7E << 7
     * gives 0x3F38, then the zero fills bits 14 and up, giving 0xFFFFFF38, which is -200.
     */
    @Override
    public int readInt(byte[] data, int index) {
        //Take in 7 bits at a time until there is a 0 in the MSB
        int ret = 0;
        int count = 0;
        int shiftLength = 0;
        int val;
        do
        {
            // Java bytes are signed, so val is sign-extended. Only the 0x7f and 0x80 masks are
            // applied to it, so the extension does not change the result.
            val = data[index++];
            //A zero byte after the first one marks a negative value
            if(val == 0 && count != 0)
            {
                //Fill all bits above those already read with 1s
                int fill = ((1 << (32 - shiftLength)) - 1) << shiftLength;
                
                // With shiftLength 14 the fill is ((1 << 18) - 1) << 14 = 0xFFFFC000. The zero
                // byte has no continuation bit, so the loop ends right after it.
                ret |= fill;
            }
            else
            {
               int t = (val & 0x7f) << shiftLength;
               ret |= t;
               // count grows only on data bytes; its only job is to tell a leading zero (the value
               // 0) from a later sign marker.
               count++;
               shiftLength += 7;
            }           
        } while ((val & 0x80) != 0);

        return ret;
    }

    /**
     * The sign-marker zero has 0x80 clear, so it ends the run and is counted. For example, -1
     * (0xFF 0x00) skips 2 and 300 (0xAC 0x02) skips 2, matching sizeOf.
     */
    @Override
    public int skipInt(byte[] data, int index) {
        // Count the bytes of the variable-length encoded integer.
        int count = 0;
        int val;
        do
        {
            val = data[index++];
            count++;
        } while ((val & 0x80) != 0);

        return count;
    }

    /**
     * Under OPTION_MUTABLE the size is 4 bytes whatever the value, so a later in-place write of
     * any int fits; otherwise it is the varint length.
     */
    public int sizeOf(int options, int i) {
        if(isSet(options, OPTION_MUTABLE)) {
            return 4;
        } else {
            return sizeOf(i);
        }
    }

    /**
     * The mutable form is big-endian two's complement in exactly 4 bytes, most significant first,
     * so 1 is 00 00 00 01 and -1 is FF FF FF FF. Without the option the varint is written. Returns
     * the bytes written.
     */
    public int write(int options, OutputStream outputStream, int val) throws IOException {
        if(isSet(options, OPTION_MUTABLE)) {
            byte[] ret = new byte[4];
            ret[3] = (byte) (val & 0xFF);
            ret[2] = (byte) ((val >> 8) & 0xFF);
            ret[1] = (byte) ((val >> 16) & 0xFF);
            ret[0] = (byte) ((val >> 24) & 0xFF);
            outputStream.write(ret);
            return 4;
        } else {
            return write(outputStream, val);
        }
    }

    /**
     * Rebuilds the fixed form by shifting in one byte at a time. Masking with 0xFF stops a
     * sign-extended byte from setting the higher bits, so FF FF FF FE reads as -2. The buffer must
     * hold 4 bytes from index.
     */
    public int readInt(int options, byte[] data, int index) {
        if(isSet(options, OPTION_MUTABLE)) {
            int ret = 0;
            for(int i = index; i < index+4; i++) {
                ret <<= 8;
                ret |= (data[i] & 0xFF);
            }
            return ret;
        } else {
            return readInt(data, index);
        }
    }

    /**
     * The fixed form is skipped without reading; the varint form has its bytes counted.
     */
    public int skipInt(int options, byte[] data, int index) {
        if(isSet(options, OPTION_MUTABLE)) {
            return 4;
        } else {
            return skipInt(data, index);
        }
    }

    

    private int readAndSkipInt(byte[] data, int index) {
        // Read the variable-length encoded integer and add the number of bytes it occupies.

        int ret = 0;
        int count = 0;
        int shiftLength = 0;
        int negCheck = -1;
        int val;
        do
        {
            val = data[index++];
            int t = (val & 0x7f) << shiftLength;
            ret |= t;
            count++;
            shiftLength += 7;
        } while ((val & 0x80) != 0);
        
        return ret + count;
    }
    
    /**
     * Same layout as the int writer over 64 bits, so a value takes at most 10 bytes;
     * Long.MIN_VALUE uses 9 data bytes plus the zero marker. The low 7 bits are copied and then
     * cleared before the non-zero test, and the unsigned shift comes after. -1L becomes 0xFF 0x00
     * and 300L becomes 0xAC 0x02.
     */
    @Override
    public int write(OutputStream outputStream, long val) throws IOException {
        int count = 0;
        long negCheck = - 1l;
        do {
            count++;
            if(count > 1 && val == negCheck) {
                //Only sign bits remain, a zero byte marks the rest as all ones for decoding
                outputStream.write(0);
                break;
            }
            byte currentByte = (byte) (val & (0x7fl));
            // Clearing the copied bits first means the continuation test looks only at bits not
            // yet written.
            val &= ~(0x7fl);
            
            if (val != 0l)
            {
                currentByte |= 0x80;
            }
            outputStream.write(currentByte);
            val >>>= 7;

            negCheck >>>= 7;
        } while (val != 0l);
        
        return count;
    }

    /**
     * Mirrors readInt over 64 bits. The fill uses long arithmetic so 64 - shiftLength stays a
     * valid long shift; shiftLength is at least 7 whenever the marker is seen.
     */
    @Override
    public long readLong(byte[] data, int index) {
        long ret = 0l;
        int count = 0;
        int shiftLength = 0;
        long val;
        do {
            val = data[index++];
            //A zero byte after the first one marks a negative value
            if(count != 0 && val == 0) {
                //Fill all bits above those already read with 1s
                long fill = ((1l << (64 - shiftLength)) - 1l) << shiftLength;
                // For Long.MIN_VALUE, nine data bytes give shiftLength 63, so the fill is 1L <<
                // 63, the sign bit alone.
                ret |= fill;
            } else {
               long t = (val & (0x7fl)) << shiftLength;
                ret |= t;
               count++;
               shiftLength += 7;
            }
        }while ((val & 0x80) != 0);
        return ret;
    }

    /**
     * Counts bytes exactly as skipInt does; the two layouts differ only in how many groups a value
     * can take.
     */
    @Override
    public int skipLong(byte[] data, int index) {
        int count = 0;
        int val;
        do {
            val = data[index++];
            count++;
        }
        while ((val & 0x80) != 0);
        return count;
    }

    /**
     * The mutable form is 8 bytes big-endian, so 1L is seven zero bytes then 01, and -1L is eight
     * FF bytes.
     */
    public int write(int options, OutputStream outputStream, long val) throws IOException {
        if(isSet(options, OPTION_MUTABLE)) {
            byte[] ret = new byte[8];
            ret[7] = (byte) (val & 0xFF);
            ret[6] = (byte) ((val >> 8) & 0xFF);
            ret[5] = (byte) ((val >> 16) & 0xFF);
            ret[4] = (byte) ((val >> 24) & 0xFF);
            ret[3] = (byte) ((val >> 32) & 0xFF);
            ret[2] = (byte) ((val >> 40) & 0xFF);
            ret[1] = (byte) ((val >> 48) & 0xFF);
            ret[0] = (byte) ((val >> 56) & 0xFF);
            outputStream.write(ret);
            return 8;
        } else {
            return write(outputStream, val);
        }
    }

    /**
     * The fixed form folds in 8 bytes, most significant first. The 0xFF mask keeps a negative byte
     * from spreading its sign into bits already read.
     */
    public long readLong(int options, byte[] data, int index) {
        if(isSet(options, OPTION_MUTABLE)) {
            long ret = 0L;
            for(int i = index; i < index+8; i++) {
                ret <<= 8;
                ret |= (data[i] & 0xFF);
            }
            return ret;
        } else {
            return readLong(data, index);
        }
    }

    /**
     * Returns 8 for the fixed form and counts the varint bytes otherwise.
     */
    public int skipLong(int options, byte[] data, int index) {
        if(isSet(options, OPTION_MUTABLE)) {
            return 8;
        } else {
            return skipLong(data, index);
        }
    }

    /**
     * Varint length of a long as write(OutputStream, long) emits it, with the same sign
     * compression: 5 takes 1 byte and -1 takes 2.
     */
    public int sizeOf(long val) {
        int ret = 0;
        long negCheck = -1L;
        do {
            ret++;
            if (ret > 1 && val == negCheck) {
                break;
            }
            val >>>= 7;
            negCheck >>>= 7;
        } while (val != 0L);
        return ret;
    }

    /**
     * Reserves the full 8 bytes under OPTION_MUTABLE regardless of magnitude, matching write(int,
     * OutputStream, long).
     */
    public int sizeOf(int options, long val) {
        if(isSet(options, OPTION_MUTABLE)) {
            return 8;
        } else {
            return sizeOf(val);
        }
    }
    /**
     * A duration is stored through its toLong value, so it costs the same as the varint for that
     * number.
     */
    @Override
    public int write(OutputStream stream, ISO8601Duration val) throws IOException
    {
    	return write(stream, val.toLong());
    }

    /**
     * Inverse of the writer above: the varint long is passed to the ISO8601Duration constructor.
     */
    @Override
    public ISO8601Duration readISO8601Duration(byte[] buffer, int index)
    {
    	return new ISO8601Duration(readLong(buffer, index));
    }

    @Override
    public int skipISO8601Duration(byte[] buffer, int index)
    {
		return skipLong(buffer, index);
	}

    /**
     * Under OPTION_MUTABLE the duration's long is written as 8 fixed bytes, otherwise as a varint.
     * The read and skip methods below switch the same way, so they must be given the same options
     * used to write.
     */
    public int write(int options, OutputStream stream, ISO8601Duration val)
			throws IOException {
		if(isSet(options, OPTION_MUTABLE)) {
			return write(options, stream, val.toLong());
		} else {
			return write(stream, val.toLong());
		}
	}

	public ISO8601Duration readISO8601Duration(int options, byte[] buffer, int index) {
		if(isSet(options, OPTION_MUTABLE)) {
			return new ISO8601Duration(readLong(options, buffer, index));
		} else {
			return new ISO8601Duration(readLong(buffer, index));
		}
	}

	public int skipISO8601Duration(int options, byte[] buffer, int index) {
		if(isSet(options, OPTION_MUTABLE)) {
			return skipLong(options, buffer, index);
		} else {
			return skipLong(buffer, index);
		}
	}

    /**
     * Counts the date-only form from the inherited sizeOf(Date, boolean, boolean), with isDate
     * true and isTime false, plus one byte when a time zone is set.
     */
    public int sizeOf(ISO8601GDay val) {
		int size = sizeOf(val.toDate(), true, false);
		if(val.getTimeZone() != null){
			size++;
		}
		return size;
    }

    /**
     * Same rule as for ISO8601GDay: the date-only size plus one byte when a time zone is present;
     * the GMonthDay, GYear and GYearMonth sizes below repeat it.
     */
    public int sizeOf(ISO8601GMonth val) {
		int size = sizeOf(val.toDate(), true, false);
		if(val.getTimeZone() != null){
			size++;
		}
		return size;
	}

	public int sizeOf(ISO8601GMonthDay val) {
		int size = sizeOf(val.toDate(), true, false);
		if(val.getTimeZone() != null){
			size++;
		}
		return size;
	}

	public int sizeOf(ISO8601GYear val) {
		int size = sizeOf(val.toDate(), true, false);
		if(val.getTimeZone() != null){
			size++;
		}
		return size;
	}

	public int sizeOf(ISO8601GYearMonth val) {
		int size = sizeOf(val.toDate(), true, false);
		if(val.getTimeZone() != null){
			size++;
		}
		return size;
	}
    
    /**
     * Copies the entire blob into memory and writes it as a byte array; JDBC blob positions start
     * at 1 and the long length is cast to int. Only the SQLException message is carried into the
     * IOException.
     */
    @Override
    public int write(OutputStream stream, Blob val) throws IOException
    {
    	try {
			return write(stream, (val.getBytes(1, (int)val.length())));
		} catch (SQLException e) {
			throw new IOException(e.getMessage());
		}
    }
    
    /**
     * The mutable form accepts only values in the long range: compareTo(MIN) != -1 and
     * compareTo(MAX) != 1 mean MIN <= val <= MAX. So 2^63 throws IllegalArgumentException, and an
     * in-range value is stored as an 8-byte big-endian long.
     */
    public int write(int options, OutputStream stream, BigInteger val)
			throws IOException {
		if(isSet(options, OPTION_MUTABLE)) {
			if(val.compareTo(BigInteger.valueOf(Long.MIN_VALUE)) != -1 && val.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) != 1) {
				return write(options, stream, val.longValue());
			} else {
				throw new IllegalArgumentException("Mutable BigInteger is out of range");
			}
		} else {
			return write(stream, val);
		}
	}

	/**
	 * The fixed form reads an 8-byte long and widens it, so a value read this way is within the
	 * long range.
	 */
	public BigInteger readBigInteger(int options, byte[] buffer, int index) {
		if(isSet(options, OPTION_MUTABLE)) {
			return BigInteger.valueOf(readLong(options, buffer, index));
		} else {
			return readBigInteger(buffer, index);
		}
	}

	public int skipBigInteger(int options, byte[] buffer, int index) {
		if(isSet(options, OPTION_MUTABLE)) {
			return skipLong(options, buffer, index);
		} else {
			return skipBigInteger(buffer, index);
		}
	}

    /**
     * The mutable size comes from sizeOf(options, long), which is 8 for any value; longValue is
     * only passed through.
     */
    public int sizeOf(int options, BigInteger val) {
		if(isSet(options, OPTION_MUTABLE)) {
			return sizeOf(options, val.longValue());
		} else {
			return sizeOf(val);
		}
    }
    
    /**
     * As this skip walks it, the plain BigDecimal layout is a byte-array field measured by
     * skipBytes followed by a varint scale, and the second count starts where the first ends.
     */
    @Override
    public int skipBigDecimal(byte[] buffer, int index)
    {
    	int ret = skipBytes(buffer, index);
    	index += ret;
    	ret+=skipInt(buffer, index);
    	return ret;
    }
    
    /**
     * The mutable form is the unscaled value as an 8-byte long followed by the scale as a 4-byte
     * int, 12 bytes in all; 1.25 is stored as unscaled 125 and scale 2. An unscaled value beyond
     * the long range throws from the BigInteger writer.
     */
    public int write(int options, OutputStream stream, BigDecimal val)
			throws IOException {
		if(isSet(options, OPTION_MUTABLE)) {
			int size = write(options, stream, val.unscaledValue());
			size+= write(options, stream, val.scale());
			return size;
		} else {
			return write(stream, val);
		}
	}

	/**
	 * Reads the unscaled part, then steps over it by sizeOf with the same options (8 when mutable)
	 * before reading the scale.
	 */
	public BigDecimal readBigDecimal(int options, byte[] buffer, int index) {
		if(isSet(options, OPTION_MUTABLE)) {
			BigInteger unscaledValue = readBigInteger(options, buffer, index);
			index += sizeOf(options, unscaledValue);
			int scale = readInt(options, buffer, index);
			return new BigDecimal(unscaledValue, scale);
		} else {
			return readBigDecimal(buffer, index);
		}
	}

	/**
	 * Under OPTION_MUTABLE this adds 8 bytes for the unscaled part and 4 for the scale, 12 in all.
	 */
	public int skipBigDecimal(int options, byte[] buffer, int index) {
		if(isSet(options, OPTION_MUTABLE)) {
			int skipSize = skipBigInteger(options, buffer, index);
			skipSize += skipInt(options, buffer, index + skipSize);
			return skipSize;
		} else {
			return skipBigDecimal(buffer, index);
		}
	}

    public int sizeOf(int options, BigDecimal val) {
		if(isSet(options, OPTION_MUTABLE)) {
			int size = sizeOf(options, val.unscaledValue());
			size += sizeOf(options, val.scale());
			return size;
		} else {
			return sizeOf(val);
		}
    }

	/**
	 * True when any bit of option is set in options; with the single-bit OPTION_MUTABLE this is a
	 * plain flag test.
	 */
	private boolean isSet(int options, int option) {
		return (options & option) != 0;
	}

    /**
     * This skip and the fixed-width word skips below ignore buffer and index and return the width
     * of their type.
     */
    public int skipByte(byte[] buffer, int index)
    {
    	return 1;
    }
    
    public int skipSigned2ByteWord(byte[] buffer, int index)
    {
    	return 2;
    }
    
    public int skipSigned4ByteWord(byte[] buffer, int index)
    {
    	return 4;
    }
    
    public int skipSigned8ByteWord(byte[] buffer, int index)
    {
    	return 8;
    }
    
    public int skipUnsigned1ByteWord(byte[] buffer, int index)
    {
    	return 1;   	
    }
    
    public int skipUnsigned2ByteWord(byte[] buffer, int index)
    {
    	return 2;
    }
    
    public int skipUnsigned4ByteWord(byte[] buffer, int index)
    {
    	return 4;
    }
    
    public int skipUnsigned8ByteWord(byte[] buffer, int index)
    {
    	return 8;
    }
    
    /**
     * Bytes and the signed word types are not varint-encoded, so their option-taking forms below
     * pass straight to the plain methods and ignore options.
     */
    public int write(int options, OutputStream stream, byte val)
			throws IOException {
		return write(stream, val);
	}

	public byte readByte(int options, byte[] buffer, int index) {
		return readByte(buffer, index);
	}

	public int skipByte(int options, byte[] buffer, int index) {
		return skipByte(buffer, index);
	}

	public int writeSigned2ByteWord(int options, OutputStream stream, short val)
			throws IOException {
		return writeSigned2ByteWord(stream, val);
	}

	public short readSigned2ByteWord(int options, byte[] buffer, int index) {
		return readSigned2ByteWord(buffer, index);
	}

	public int skipSigned2ByteWord(int options, byte[] buffer, int index) {
		return skipSigned2ByteWord(buffer, index);
	}

	public int writeSigned4ByteWord(int options, OutputStream stream, int val)
			throws IOException {
		return writeSigned4ByteWord(stream, val);
	}

	public int readSigned4ByteWord(int options, byte[] buffer, int index) {
		return readSigned4ByteWord(buffer, index);
	}

	public int skipSigned4ByteWord(int options, byte[] buffer, int index) {
		return skipSigned4ByteWord(buffer, index);
	}

	public int writeSigned8ByteWord(int options, OutputStream stream, long val)
			throws IOException {
		return writeSigned8ByteWord(stream, val);
	}

	public long readSigned8ByteWord(int options, byte[] buffer, int index) {
		return readSigned8ByteWord(buffer, index);
	}

	public int skipSigned8ByteWord(int options, byte[] buffer, int index) {
		return skipSigned8ByteWord(buffer, index);
	}

	/**
	 * The value is boxed and handed to the inherited writeUnsigned. Each width boxes to its own
	 * type: Short for 1 byte, Integer for 2, Long for 4 and BigInteger for 8. The options
	 * overloads ignore options.
	 */
	public int writeUnsigned1ByteWord(OutputStream stream, short val)
			throws IOException {
		return writeUnsigned(stream, Short.valueOf(val));
	}

	public int writeUnsigned1ByteWord(int options, OutputStream stream,
			short val) throws IOException {
		return writeUnsigned(stream, Short.valueOf(val));
	}

	public short readUnsigned1ByteWord(int options, byte[] buffer, int index) {
		return readUnsigned1ByteWord(buffer, index);
	}

	public int skipUnsigned1ByteWord(int options, byte[] buffer, int index) {
		return skipUnsigned1ByteWord(buffer, index);
	}

	public int writeUnsigned2ByteWord(OutputStream stream, int val)
			throws IOException {
		return writeUnsigned(stream, Integer.valueOf(val));
	}

	public int writeUnsigned2ByteWord(int options, OutputStream stream, int val)
			throws IOException {
		return writeUnsigned(stream, Integer.valueOf(val));
	}

	public int readUnsigned2ByteWord(int options, byte[] buffer, int index) {
		return readUnsigned2ByteWord(buffer, index);
	}

	public int skipUnsigned2ByteWord(int options, byte[] buffer, int index) {
		return skipUnsigned2ByteWord(buffer, index);
	}

	public int writeUnsigned4ByteWord(OutputStream stream, long val)
			throws IOException {
		return writeUnsigned(stream, Long.valueOf(val));
	}

	public int writeUnsigned4ByteWord(int options, OutputStream stream, long val)
			throws IOException {
		return writeUnsigned(stream, Long.valueOf(val));
	}

	public long readUnsigned4ByteWord(int options, byte[] buffer, int index) {
		return readUnsigned4ByteWord(buffer, index);
	}

	public int skipUnsigned4ByteWord(int options, byte[] buffer, int index) {
		return skipUnsigned4ByteWord(buffer, index);
	}

	public int writeUnsigned8ByteWord(OutputStream stream, BigInteger val)
			throws IOException {
		return writeUnsigned(stream, val);
	}

	public int writeUnsigned8ByteWord(int options, OutputStream stream, BigInteger val)
			throws IOException {
		return writeUnsigned(stream, val);
	}

	public BigInteger readUnsigned8ByteWord(int options, byte[] buffer, int index) {
		return readUnsigned8ByteWord(buffer, index);
	}

	public int skipUnsigned8ByteWord(int options, byte[] buffer, int index) {
		return skipUnsigned8ByteWord(buffer, index);
	}

	/**
	 * Rejects OPTION_MUTABLE with IllegalArgumentException. Otherwise it writes through the
	 * inherited date writer with the given isDate and isTime flags. The read, skip and sizeOf
	 * forms that follow ignore options.
	 */
	public int write(int options, OutputStream stream, Date date,
			boolean isDate, boolean isTime) throws IOException {
		if(isSet(options, OPTION_MUTABLE)) {
			throw new IllegalArgumentException("Mutability is not supported for ISO8601GDay");
		} else {
			return write(stream, date, isDate, isTime);
		}
	}

	public Calendar readDateTime(int options, byte[] buffer, int index, boolean isDate,
			boolean isTime) {
		return readDateTime(buffer, index, isDate, isTime);
	}

	public int skipDateTime(int options, byte[] buffer, int index, boolean isDate,
			boolean isTime) {
		return skipDateTime(buffer, index, isDate, isTime);
	}

	public int sizeOf(int options, Date val, boolean isDate, boolean isTime) {
		return sizeOf(val, isDate, isTime);
	}

	/**
	 * ISO8601Date, and ISO8601DateTime below, reject OPTION_MUTABLE in all four of write, read,
	 * skip and sizeOf.
	 */
	public int write(int options, OutputStream stream, ISO8601Date val)
			throws IOException {
		if(isSet(options, OPTION_MUTABLE)) {
			throw new IllegalArgumentException("Mutability is not supported for ISO8601Date");
		} else {
			return write(stream, val);
		}
	}

	public ISO8601Date readISO8601Date(int options, byte[] buffer, int index) {
		if(isSet(options, OPTION_MUTABLE)) {
			throw new IllegalArgumentException("Mutability is not supported for ISO8601Date");
		} else {
			return readISO8601Date(buffer, index);
		}
	}

	public int skipISO8601Date(int options, byte[] buffer, int index) {
		if(isSet(options, OPTION_MUTABLE)) {
			throw new IllegalArgumentException("Mutability is not supported for ISO8601Date");
		} else {
			return skipISO8601Date(buffer, index);
		}
	}

	public int sizeOf(int options, ISO8601Date val) {
		if(isSet(options, OPTION_MUTABLE)) {
			throw new IllegalArgumentException("Mutability is not supported for ISO8601Date");
		} else {
			return sizeOf(val);
		}
	}

	public int write(int options, OutputStream stream, ISO8601DateTime val)
			throws IOException {
		if(isSet(options, OPTION_MUTABLE)) {
			throw new IllegalArgumentException("Mutability is not supported for ISO8601DateTime");
		} else {
			return write(stream, val);
		}
	}

	public ISO8601DateTime readISO8601DateTime(int options, byte[] buffer, int index) {
		if(isSet(options, OPTION_MUTABLE)) {
			throw new IllegalArgumentException("Mutability is not supported for ISO8601DateTime");
		} else {
			return readISO8601DateTime(buffer, index);
		}
	}

	public int skipISO8601DateTime(int options, byte[] buffer, int index) {
		if(isSet(options, OPTION_MUTABLE)) {
			throw new IllegalArgumentException("Mutability is not supported for ISO8601DateTime");
		} else {
			return skipISO8601DateTime(buffer, index);
		}
	}

	public int sizeOf(int options, ISO8601DateTime val) {
		if(isSet(options, OPTION_MUTABLE)) {
			throw new IllegalArgumentException("Mutability is not supported for ISO8601DateTime");
		} else {
			return sizeOf(val);
		}
	}

	/**
	 * ISO8601GDay rejects OPTION_MUTABLE in write, read and skip.
	 */
	public int write(int options, OutputStream stream, ISO8601GDay val)
			throws IOException {
		if(isSet(options, OPTION_MUTABLE)) {
			throw new IllegalArgumentException("Mutability is not supported for ISO8601GDay");
		} else {
			return write(stream, val);
		}
	}

	public ISO8601GDay readISO8601GDay(int options, byte[] buffer, int index) {
		if(isSet(options, OPTION_MUTABLE)) {
			throw new IllegalArgumentException("Mutability is not supported for ISO8601GDay");
		} else {
			return readISO8601GDay(buffer, index);
		}
	}

	public int skipISO8601GDay(int options, byte[] buffer, int index) {
		if(isSet(options, OPTION_MUTABLE)) {
			throw new IllegalArgumentException("Mutability is not supported for ISO8601GDay");
		} else {
			return skipISO8601GDay(buffer, index);
		}
	}

	/**
	 * Loads the class by name and invokes its public allocate(byte[], int, int) with a null
	 * target, so the method must be static; the buffer and both offsets are passed through. Each
	 * caught reflective failure becomes an IllegalStateException, and an exception thrown inside
	 * allocate arrives wrapped in InvocationTargetException. The cast to T is unchecked, so a
	 * wrong type only fails where the caller uses the result.
	 */
	public <T extends IoPreonDataObject> T allocate(String preonClassName, byte[] data,
			int dataStartOffset, int preonStartOffset) {
		try {
			Class<?> preonClass = Class.forName(preonClassName);
			Method allocate = preonClass.getMethod("allocate", byte[].class, int.class, int.class);
			return (T) allocate.invoke(null, data, dataStartOffset, preonStartOffset);
		} catch (NoSuchMethodException ex) {
			throw new IllegalStateException(ex);
		} catch (SecurityException ex) {
			throw new IllegalStateException(ex);
		} catch (ClassNotFoundException ex) {
			throw new IllegalStateException(ex);
		} catch (IllegalAccessException ex) {
			throw new IllegalStateException(ex);
		} catch (IllegalArgumentException ex) {
			throw new IllegalStateException(ex);
		} catch (InvocationTargetException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Writes a Java-serialized value behind a varint length. It reserves 4 bytes first, because
	 * the length is unknown until serialization ends. It then writes the length at the start of
	 * that gap and removes the unused reserved bytes. A 100-byte serialization gets a 1-byte
	 * length, 3 bytes are removed, and 101 is returned.
	 */
	public int writeObject(FastByteArrayOutputStream stream, Object value) {
		if (value instanceof Serializable) {
			int startPosition = stream.reserve(4);
			try {
                ObjectOutputStream oos = new ObjectOutputStream(stream);
                oos.writeObject(value);
                oos.flush();
				// endPosition, the position setPosition hands back when moving to the placeholder,
				// marks the end of the object data. size excludes the 4 reserved bytes, and
				// restoring endPosition next puts the stream back after the data.
				int endPosition = stream.setPosition(startPosition);
				int size = endPosition - (startPosition + 4);
				int sizeLength = write(stream, size);
				stream.setPosition(endPosition);
				// Removes the 4 - sizeLength reserved bytes left after the written length, so the
				// object data directly follows the length.
				stream.removeBytes(startPosition + sizeLength, 4 - sizeLength);
				return sizeLength + size;
            }
            catch (IOException e) {
                throw new IllegalStateException(e);
            }
		} else {
			throw new IllegalArgumentException(value.getClass() + " is not serialisable");
		}
	}

	/**
	 * Returns the length of the whole field: the value of the varint length plus the bytes of the
	 * length itself. For example, 0x64 followed by 100 bytes gives 101.
	 */
	public int skipObject(byte[] data, int index) {
		return readInt(data, index) + skipInt(data, index);
	}

	/**
	 * Steps over the length prefix and deserializes from there. The input stream runs to the end
	 * of the buffer rather than the stored length, and ObjectInputStream reads a single object.
	 * Missing classes and I/O errors become IllegalStateException.
	 */
	public Object readObject(byte[] data, int index) {
		index += skipInt(data, index);
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data, index, data.length - index);
            ObjectInputStream ois = new ObjectInputStream(bais);
            return ois.readObject();
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
	}

	/**
	 * ISO8601GMonth, GMonthDay, GYear, GYearMonth and Time reject OPTION_MUTABLE only on write;
	 * their read and skip forms ignore options.
	 */
	public int write(int options, OutputStream stream, ISO8601GMonth val)
			throws IOException {
		if(isSet(options, OPTION_MUTABLE)) {
			throw new IllegalArgumentException("Mutability is not supported for ISO8601GMonth");
		} else {
			return write(stream, val);
		}
	}

	public ISO8601GMonth readISO8601GMonth(int options, byte[] buffer, int index) {
		return readISO8601GMonth(buffer, index);
	}

	public int skipISO8601GMonth(int options, byte[] buffer, int index) {
		return skipISO8601GMonth(buffer, index);
	}

	public int write(int options, OutputStream stream, ISO8601GMonthDay val)
			throws IOException {
		if(isSet(options, OPTION_MUTABLE)) {
			throw new IllegalArgumentException("Mutability is not supported for ISO8601GMonthDay");
		} else {
			return write(stream, val);
		}
	}

	public ISO8601GMonthDay readISO8601GMonthDay(int options, byte[] buffer, int index) {
		return readISO8601GMonthDay(buffer, index);
	}

	public int skipISO8601GMonthDay(int options, byte[] buffer, int index) {
		return skipISO8601GMonthDay(buffer, index);
	}

	public int write(int options, OutputStream stream, ISO8601GYear val)
			throws IOException {
		if(isSet(options, OPTION_MUTABLE)) {
			throw new IllegalArgumentException("Mutability is not supported for ISO8601GYear");
		} else {
			return write(stream, val);
		}
	}

	public ISO8601GYear readISO8601GYear(int options, byte[] buffer, int index) {
		return readISO8601GYear(buffer, index);
	}

	public int skipISO8601GYear(int options, byte[] buffer, int index) {
		return skipISO8601GYear(buffer, index);
	}

	public int write(int options, OutputStream stream, ISO8601GYearMonth val)
			throws IOException {
		if(isSet(options, OPTION_MUTABLE)) {
			throw new IllegalArgumentException("Mutability is not supported for ISO8601GYearMonth");
		} else {
			return write(stream, val);
		}
	}

	public ISO8601GYearMonth readISO8601GYearMonth(int options, byte[] buffer, int index) {
		return readISO8601GYearMonth(buffer, index);
	}

	public int skipISO8601GYearMonth(int options, byte[] buffer, int index) {
		return skipISO8601GYearMonth(buffer, index);
	}

	public int write(int options, OutputStream stream, ISO8601Time val)
			throws IOException {
		if(isSet(options, OPTION_MUTABLE)) {
			throw new IllegalArgumentException("Mutability is not supported for ISO8601Time");
		} else {
			return write(stream, val);
		}
	}

	public ISO8601Time readISO8601Time(int options, byte[] buffer, int index) {
		return readISO8601Time(buffer, index);
	}

	public int skipISO8601Time(int options, byte[] buffer, int index) {
		return skipISO8601Time(buffer, index);
	}

	/**
	 * Blob, java.sql.Date, Time and Timestamp follow one pattern: write rejects OPTION_MUTABLE,
	 * and read and skip ignore options.
	 */
	public int write(int options, OutputStream stream, Blob val)
			throws IOException {
		if(isSet(options, OPTION_MUTABLE)) {
			throw new IllegalArgumentException("Mutability is not supported for java.sql.Blob");
		} else {
			return write(stream, val);
		}
	}

	public Blob readBlob(int options, byte[] buffer, int index) {
		return readBlob(buffer, index);
	}

	public int skipBlob(int options, byte[] buffer, int index) {
		return skipBlob(buffer, index);
	}

	public int write(int options, OutputStream stream, java.sql.Date val)
			throws IOException {
		if(isSet(options, OPTION_MUTABLE)) {
			throw new IllegalArgumentException("Mutability is not supported for java.sql.Date");
		} else {
			return write(stream, val);
		}
	}

	public java.sql.Date readSqlDate(int options, byte[] buffer, int index) {
		return readSqlDate(buffer, index);
	}

	public int skipSqlDate(int options, byte[] buffer, int index) {
		return skipSqlDate(buffer, index);
	}

	public int write(int options, OutputStream stream, Time val)
			throws IOException {
		if(isSet(options, OPTION_MUTABLE)) {
			throw new IllegalArgumentException("Mutability is not supported for java.sql.Time");
		} else {
			return write(stream, val);
		}
	}
	public Time readSqlTime(int options, byte[] buffer, int index) {
		return readSqlTime(buffer, index);
	}

	public int skipSqlTime(int options, byte[] buffer, int index) {
		return skipSqlTime(buffer, index);
	}

	public int write(int options, OutputStream stream, Timestamp val)
			throws IOException {
		if(isSet(options, OPTION_MUTABLE)) {
			throw new IllegalArgumentException("Mutability is not supported for java.sql.Timestamp");
		} else {
			return write(stream, val);
		}
	}

	public Timestamp readSqlTimestamp(int options, byte[] buffer, int index) {
		return readSqlTimestamp(buffer, index);
	}

	public int skipSqlTimestamp(int options, byte[] buffer, int index) {
		return skipSqlTimestamp(buffer, index);
	}

	/**
	 * boolean ignores options in write, read and skip.
	 */
	public int write(int options, OutputStream stream, boolean val)
			throws IOException {
		return write(stream, val);
	}

	public boolean readBoolean(int options, byte[] buffer, int index) {
		return readBoolean(buffer, index);
	}

	public int skipBoolean(int options, byte[] buffer, int index) {
		return skipBoolean(buffer, index);
	}

    /**
     * Shorts share the int varint. The value is sign-extended, so (short) -1 takes the 2 bytes
     * 0xFF 0x00 and 100 takes one.
     */
    @Override
    public int write(OutputStream stream, short val) throws IOException {
        return write(stream, (int) val);
    }

	/**
	 * Mutable shorts use the fixed signed 2-byte word rather than a 4-byte int. The matching read
	 * and skip below switch the same way.
	 */
	public int write(int options, OutputStream stream, short val)
			throws IOException {
		if(isSet(options, OPTION_MUTABLE)) {
			return writeSigned2ByteWord(stream, val);
		} else {
			return write(stream, val);
		}
	}

	/**
	 * Decodes an int varint and narrows it to 16 bits, so a value written from a short reads back
	 * unchanged.
	 */
	@Override
    public short readShort(byte[] buffer, int index) {
        return (short) readInt(buffer, index);
    }

	public short readShort(int options, byte[] buffer, int index) {
		if(isSet(options, OPTION_MUTABLE)) {
			return readSigned2ByteWord(buffer, index);
		} else {
			return readShort(buffer, index);
		}
	}

    @Override
    public int skipShort(byte[] buffer, int index) {
        return skipInt(buffer, index);
    }

	public int skipShort(int options, byte[] buffer, int index) {
		if(isSet(options, OPTION_MUTABLE)) {
			return skipSigned2ByteWord(buffer, index);
		} else {
			return skipShort(buffer, index);
		}
	}

	/**
	 * The size of a short is the size of its int varint, matching write(OutputStream, short).
	 */
	public int sizeOf(short val) {
		return sizeOf((int) val);
	}

	/**
	 * char, double and float ignore options in write, read and skip.
	 */
	public int write(int options, OutputStream stream, char val)
			throws IOException {
		return write(stream, val);
	}

	public char readCharacter(int options, byte[] buffer, int index) {
		return readCharacter(buffer, index);
	}

	public int skipCharacter(int options, byte[] buffer, int index) {
		return skipCharacter(buffer, index);
	}

	public int write(int options, OutputStream stream, double val) throws IOException {
		return write(stream, val);
	}

	public double readDouble(int options, byte[] buffer, int index) {
		return readDouble(buffer, index);
	}

	public int skipDouble(int options, byte[] buffer, int index) {
		return skipDouble(buffer, index);
	}

	public int write(int options, OutputStream stream, float val)
			throws IOException {
		return write(stream, val);
	}

	public float readFloat(int options, byte[] buffer, int index) {
		return readFloat(buffer, index);
	}

	public int skipFloat(int options, byte[] buffer, int index) {
		return skipFloat(buffer, index);
	}

	/**
	 * Variable-length strings reject OPTION_MUTABLE. The fixed-length and common-value forms below
	 * differ: fixed-length ignores options, and common-value rejects OPTION_MUTABLE too.
	 */
	public int write(int options, OutputStream stream, String val)
			throws IOException {
		if(isSet(options, OPTION_MUTABLE)) {
			throw new IllegalArgumentException("PREON Mutability is not supported for variable length Strings");
		} else {
			return write(stream, val);
		}
	}

    public int write(int options, OutputStream stream, String val,
            int fixedLength) throws IOException {
        return write(stream, val, fixedLength);
    }

    /**
     * Encodes as UTF-8 and requires the byte count to equal fixedLength exactly, with no padding
     * or truncation; otherwise it throws IllegalArgumentException. "abc" with length 3 passes, and
     * "é" is 2 bytes, so it needs length 2.
     */
    public int write(OutputStream stream, String val, int fixedLength)
            throws IOException {
        byte[] bytes = val.getBytes("UTF-8");
        if (bytes.length != fixedLength) {
            throw new IllegalArgumentException("PREON String fixed-length storage is only supported for single-byte characters");
        } else {
            return write(stream, bytes, fixedLength);
        }
    }

    public int write(int options, OutputStream stream, String val,
            String[] commonValues) throws IOException {
        if (isSet(options, OPTION_MUTABLE)) {
            throw new IllegalArgumentException("Mutability is not supported for String");
        } else {
            return write(stream, val, commonValues);
        }
    }

    /**
     * Writes either a table index or a literal behind one varint header. With n common values, a
     * match becomes its index, 0 to n-1. Any other string gets header n plus its byte length,
     * followed by its UTF-8 bytes, so comparing the header with n tells the two apart. With
     * {"EUR","GBP","USD"}, "GBP" writes 1 in one byte, while "JPY" writes header 6 then 3 bytes, 4
     * in total.
     */
    @Override
    public int write(OutputStream stream, String val,
            String[] commonValues) throws IOException {
        int valuesLength = commonValues == null ? 0 : commonValues.length;
        // Arrays.binarySearch requires commonValues sorted in natural String order; a null value
        // or a null table skips the search.
        int index = commonValues == null || val == null ? -1 : Arrays.binarySearch(commonValues, val);
        if (index >= 0 && index < commonValues.length && commonValues[index].equals(val)) {
            return write(stream, index);
        } else {
            // A null value is written as an empty literal with header n. With no table n is 0, so
            // the header is just the byte length.
            byte[] bytes = val == null ? new byte[0] : val.getBytes(StandardCharsets.UTF_8);
            int length = write(stream, bytes.length + valuesLength);
            // The byte count is passed twice to the inherited four-argument write, and its return
            // is added to the header's byte count.
            length += write(stream, bytes, bytes.length, bytes.length);
            return length;
        }
    }

	public String readString(int options, byte[] buffer, int index) {
		return readString(buffer, index);
	}

    public String readString(int options, byte[] buffer, int index,
            int fixedLength) {
        return readString(buffer, index, fixedLength);
    }

    public String readString(int options, byte[] buffer, int index, String[] commonValues) {
        return readString(buffer, index, commonValues);
    }

    public int skipString(int options, byte[] buffer, int index) {
        return skipString(buffer, index);
    }

    /**
     * Fixed-length strings take exactly fixedLength bytes, so skipping reads nothing; the options
     * form below does the same.
     */
    public int skipString(byte[] buffer, int index,
            int fixedLength) {
        return fixedLength;
    }

    public int skipString(int options, byte[] buffer, int index,
            int fixedLength) {
        return fixedLength;
    }

    public int skipString(int options, byte[] buffer, int index, String[] commonValues) {
        return skipString(buffer, index, commonValues);
    }
    
	/**
	 * byte[] rejects OPTION_MUTABLE on write; read and skip ignore options.
	 */
	public int write(int options, OutputStream stream, byte[] val)
			throws IOException {
		if(isSet(options, OPTION_MUTABLE)) {
			throw new IllegalArgumentException("Mutability is not supported for byte[]");
		} else {
			return write(stream, val);
		}
	}

	public byte[] readBytes(int options, byte[] buffer, int index) {
		return readBytes(buffer, index);
	}

	public int skipBytes(int options, byte[] buffer, int index) {
		return skipBytes(buffer, index);
	}
}
