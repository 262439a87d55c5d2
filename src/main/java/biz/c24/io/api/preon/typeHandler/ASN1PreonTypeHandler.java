/*
 * Helpers that decode BER-style ASN.1 fields straight from a byte array: tag numbers, definite
 * lengths, big-endian integers, hex text and a time form with two digits per byte.
 * findOffSetOfASN1Tag combines the tag and length readers to hop from one tag-length-value element
 * to the next. A single shared instance is created on the first getInstance call. The class holds
 * no other state, so each method depends only on its arguments.
 */
package biz.c24.io.api.preon.typeHandler;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class is used to assist the typehandlers with specific ASN1 tasks.
 */
public class ASN1PreonTypeHandler {
	private static ASN1PreonTypeHandler INSTANCE;

	private ASN1PreonTypeHandler() {
	}
	
	public static ASN1PreonTypeHandler getInstance() {
		if (INSTANCE==null) {
			INSTANCE = new ASN1PreonTypeHandler();
		}
		
		return INSTANCE;
	}

	/**
	 * Scans sibling elements from startOffset and returns the offset of the first whose tag number
	 * equals tag, or -1 once endOffset is reached. Constructed elements are jumped over whole, not
	 * searched inside. Only the tag number is compared, since the class and constructed bits are
	 * dropped. For bytes 02 01 05 04 .. seeking tag 4 from 0, tag 2 misses, and 1 tag byte + 1
	 * length byte + length 1 moves the offset to 3, where tag 4 matches.
	 */
	public int findOffSetOfASN1Tag(byte[] data, int tag, int startOffset, int endOffset) {
		int offSet=startOffset;
		while(offSet < endOffset) {
			int possibleTag = getAsn1TagFromBytes(data, offSet) ;
			if (possibleTag == tag) {
				return offSet;
			}
			int tagSize = getAsn1TagLength(data, offSet);
			// The length field's size is read just past the tag before offSet moves, and its value
			// is then read from that same position.
			int lengthSize = getAsn1lengthSize(data, offSet+tagSize);
			offSet += tagSize;
			int theLength = getAsn1lengthFromBytes(data, offSet);
			offSet += lengthSize;

			offSet += theLength;
		}
		return -1;
	}

	public int intFromBytes(byte[] data, int start, int length) {
		int value=0;
		int byteIndex = length;
		for(int i=start; i<start+length; i++) {
			// Big-endian: the first byte gets the highest shift, so bytes 01 02 give 258.
			value+=(data[i] & 0xFF)<<(8*--byteIndex);
		}
		return value;
	}

	public int getAsn1lengthFromBytes(byte[] data, int start) {
		int value;
		// Bit 7 set means long form: the low 7 bits count the big-endian length bytes that follow,
		// so 82 01 00 gives 256 and a lone 80 gives 0.
		if (isBitSet(data[start], 7)) {
			int variableLength = data[start] & 0x7F;
			value=0;
			int byteIndex = variableLength;
			for(int i=start+1; i<start+1+variableLength; i++) {
				value+=(data[i] & 0xFF)<<(8*--byteIndex);
			}
		} else {
			value = (data[start] & 0xFF);
		}
		return value;
	}

	public int getAsn1lengthSize(byte[] data, int start) {
		int value;
		// Counts the whole length field including its first byte, so 82 gives 3 and any byte with
		// bit 7 clear gives 1.
		if (isBitSet(data[start], 7)) {
			int variableLength = data[start] & 0x7F;
			value=variableLength+1;
		} else {
			value = 1;
		}
		return value;
	}

	public int getAsn1TagFromBytes(byte[] data, int start) {
		int value;
		// Bit 5 marks a constructed encoding, but both branches decode the tag number the same
		// way.
		if (isBitSet(data[start], 5)) {
			value = getAsn1TagForConstructed(data, start);
		} else {
			value = getAsn1TagForPrimitive(data, start);
		}
		return value;
	}

	private int getAsn1TagForPrimitive(byte[] data, int start) {
		int value;
		// All five low bits set means the number continues in the following bytes, each adding 7
		// bits, with bit 7 flagging one more byte; 1F 81 00 gives (1<<7)+0 = 128.
		if ((data[start] & 0x1F) == 0x1F) {
			value=0;
			int byteIndex = start+1;
			int length = 1;
			while(isBitSet(data[byteIndex], 7)) {
				length++;
				byteIndex++;
			}
			byteIndex = length;
			for(int i=start+1; i<start+1+length; i++) {
				value+=(data[i] & 0x7F)<<(7*--byteIndex);
			}
		} else {
			value = data[start]  & 0x1F;
		}
		return value;
	}

	private int getAsn1TagForConstructed(byte[] data, int start) {
		return getAsn1TagForPrimitive(data, start);
	}

	public boolean isBitSet(byte value, int bitOffset) {
		if (bitOffset > 7) {
			throw new IndexOutOfBoundsException("Requested bit offset is greater than 8: "+bitOffset);
		}
		// Bit 0 is the least significant bit.
		return (value & (1<<bitOffset)) !=0;
	}

	/**
	 * Get the length of an ASN1 tag number in bytes, this will only ever return 1
	 * unless dealing with a long form identifier tag
	 * 
	 * @param data
	 *            The ASN data
	 * @param start
	 *            The offset of the tag number
	 * @return The length of the tag
	 */
	public int getAsn1TagLength(byte[] data, int start) {
		int length = 1;
		if ((data[start] & 0x1F) == 0x1F) {
			// find the end of the long form tag
			for(int byteIndex = start+1; isBitSet(data[byteIndex], 7); byteIndex++) {
				length++;
			}
			length++;
		}
		return length;
	}

	public String byteArrayToHex(byte[] data, int start, int length) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (int i = start; i < start+length; i++) {
			// Two lowercase hex digits per byte, so the string is twice the length in bytes.
			sb.append(String.format("%02x", data[i] & 0xff));
		}
		return sb.toString();
	}

	public Date getUTCTime(byte[] data, int start, int length) {
		// Each byte's two hex digits are parsed as decimal digits, so byte 0x12 yields 12, and
		// 2000 is added to the first pair to make the year; a byte with a hex letter makes
		// Integer.parseInt throw NumberFormatException.
		String hexValue = byteArrayToHex(data, start, length);
		Calendar calendar = Calendar.getInstance();
		// Clearing drops the current time, so fields left unset, such as seconds in the short
		// forms, stay zero; the default time zone applies unless an offset is found.
		calendar.clear();

		calendar.set(Calendar.YEAR, 2000+Integer.parseInt(hexValue.substring(0, 2)));
		// Calendar months start at 0, hence the minus one.
		calendar.set(Calendar.MONTH, Integer.parseInt(hexValue.substring(2, 4))-1);
		calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(hexValue.substring(4, 6)));

		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hexValue.substring(6, 8)));
		calendar.set(Calendar.MINUTE, Integer.parseInt(hexValue.substring(8, 10)));
		// The hex length picks the layout. 14 characters (7 bytes) add seconds, 16 add an offset
		// after the minutes, and 18 add both; any other length keeps only date, hour and minute. A
		// 2b pair anywhere in the hex selects a GMT+ zone and 2d a GMT- zone, with the digits
		// after the sign byte as the offset.
		if (hexValue.length() == 14) {
			calendar.set(Calendar.SECOND, Integer.parseInt(hexValue.substring(10, 12)));
		} else if (hexValue.length() == 16) {
			if (hexValue.contains("2b")) {
				calendar.setTimeZone(TimeZone.getTimeZone("GMT+"+hexValue.substring(12)));
			} else if (hexValue.contains("2d")) {
				calendar.setTimeZone(TimeZone.getTimeZone("GMT-"+hexValue.substring(12)));
			}
		} else if (hexValue.length() == 18) {
			calendar.set(Calendar.SECOND, Integer.parseInt(hexValue.substring(10, 12)));
			if (hexValue.contains("2b")) {
				calendar.setTimeZone(TimeZone.getTimeZone("GMT+"+hexValue.substring(14)));
			} else if (hexValue.contains("2d")) {
				calendar.setTimeZone(TimeZone.getTimeZone("GMT-"+hexValue.substring(14)));
			}
		}
		return calendar.getTime();
	}

	protected String getT61String(byte[] data, int start, int length) {
		return null;
	}

	public byte[] getBytes(byte[] data, int start, int length) {
		byte[] value = new byte[length];
		// Copies length bytes, starting at start, into a new array.
		for(int i=0; i+start<start+length; i++) {
			value[i]=data[start+i];
		}
		return value;
	}

	public BigInteger getInteger(byte[] data, int start, int length) {
		byte[] value = new byte[length];
		// BigInteger reads the copy as big-endian two's complement, so FF gives -1; a zero length
		// throws NumberFormatException.
		for(int i=0; i+start<start+length; i++) {
			value[i]=data[start+i];
		}
		return new BigInteger(value);
	}
	
	public boolean getBoolean(byte[] data, int start) {
		// Any non-zero byte is true, as ASN.1 reads a boolean.
		return data[start] != 0;
	}
}
