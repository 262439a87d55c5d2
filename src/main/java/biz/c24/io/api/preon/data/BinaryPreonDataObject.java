package biz.c24.io.api.preon.data;

import biz.c24.io.api.data.ByteAlignmentEnum;
import biz.c24.io.api.data.preon.PreonDataObject;
import biz.c24.io.api.data.preon.typeHandler.PreonTypeHandler;
import biz.c24.io.api.preon.typeHandler.PreonTypeHandlerV1;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * The abstract BinaryPreonDataObject. Ensure that all preon data objects extend this class.
 */
public abstract class BinaryPreonDataObject extends PreonDataObject {

    /**
     * The byte length of the data object.
     */
    protected int byteLength = 0;

    /**
     * The common preon type handler.
     */
    protected static final PreonTypeHandler preonTypeHandler = new PreonTypeHandlerV1();

    /**
     * Limit overrides the size of PreonDataObject to allow for logical limits which are smaller than the data array
     */
    protected int limit=-1;

    /**
     * Returns the logical limit of the object data
     *
     * @return the limit in bytes
     */
    protected int getLimit() {
        // Precedence: an explicit limit, then getByteLength() if positive, then the whole data
        // array.
        return limit!=-1?limit:getByteLength()>0?getByteLength():data.length;
    }

	/**
	 * Sets the logical limit which can override the actual size of the byte array
	 *
	 * @param limit the size in bytes
	 */
	 protected void setLimit(int limit) {
	    this.limit = limit;
	}

    /**
     * Indicates if this entity has a limit set, which differs to the array size
     *
     * @return true/false - iff it has a limit
     */
    protected boolean hasLimit() {
        return limit!=-1;
    }

    /**
     * Returns the capacity in bytes of the object's data array
     *
     * @return the capacity in bytes
     */
    protected int getCapacity() {
        return getByteLength()>0?getByteLength():data.length;
    }

    /**
     * Returns 0 regardless of the byteLength field, so getLimit and getCapacity use data.length
     * unless a subclass overrides this.
     */
    protected int getByteLength() {
        return 0;
    }

    protected void setByteLength(int value) {
        this.byteLength = value;
    }
    
    /**
     * Sums the byte lengths of the supplied preon objects.
     *
     * @param list
     * @return the total byte length
     */
    protected int getTotalByteLength(BinaryPreonDataObject[] list) {

        int result = 0;
        for (BinaryPreonDataObject preon : list) {
            result += preon.getByteLength();
        }
        return result;
    }

    protected int getValueAtBitmaskIndex(int byteOffset, int bitmask, int bitmaskSize, int bitmaskIndex, int fieldSize, int fieldLength) {
        return getValueAtBitmaskIndex(byteOffset, bitmask, bitmaskSize, bitmaskIndex, fieldSize, fieldLength, 0);
    }
    
    protected int getValueAtBitmaskIndex(int byteOffset, byte[] bitmask, int bitmaskSize, int bitmaskIndex, int fieldSize, int fieldLength) {
        return getValueAtBitmaskIndex(byteOffset, bitmask, bitmaskSize, bitmaskIndex, fieldSize, fieldLength, 0);
    }

    /**
	 *  Read and return the value stored in the data array at the supplied offset, if the entity at {@code bitmaskIndex} in
     * {@code bitmask} is set; else return 0.
	 * When reading the value the read operation will be defined the {@code fieldSize} parameter.
	 * Finally the {@code fieldLength} parameter is used to ensure the correct data array offset progression for the supplied bitmask.
     *
	 * @param byteOffset The base data array offset
     * @param bitmask
	 * @param bitmaskSize The size of the bitmask
	 * @param bitmaskIndex The index in the bitmask to check
	 * @param fieldSize The return size of the value in bytes
	 * @param fieldLength The size of each field in the array
     * @param fieldOffset
	 * @return The value stored in the supplied data array, if found; else 0
	 */
    protected int getValueAtBitmaskIndex(int byteOffset, int bitmask, int bitmaskSize, int bitmaskIndex, int fieldSize, int fieldLength, int fieldOffset) {
        if(isElementIdMaskBitSet(bitmask, bitmaskIndex)) {
            // Only fields whose mask bit is set occupy space, so the position counts set bits
            // below bitmaskIndex. E.g. base 10, mask 0b1011, index 3, bitmaskSize 4, fieldLength
            // 2: two set bits below -> 10 + 0 + 4 + 4 = 18.
            int offset = byteOffset + fieldOffset + bitmaskSize + (elementIdMaskBitSetCountToOffset(bitmask, bitmaskIndex) * fieldLength);
            switch(fieldSize) {
                // 1- and 2-byte values come back unsigned. 4- and 8-byte values keep only their
                // low 32 bits in the int.
                case 2: return preonTypeHandler.readSigned2ByteWord(data, offset) & 0xffff;
                case 4: return preonTypeHandler.readSigned4ByteWord(data, offset) & 0xffffffff;
                case 8: return (int)(preonTypeHandler.readSigned8ByteWord(data, offset) & 0xffffffffffffffffl);
                // Any fieldSize other than 2, 4 or 8 reads a single byte.
                default: return preonTypeHandler.readByte(data, offset) & 0xff;
            }
        }

        return 0;
    }

    protected int getValueAtBitmaskIndex(int byteOffset, byte[] bitmask, int bitmaskSize, int bitmaskIndex, int fieldSize, int fieldLength, int fieldOffset) {
        if(isElementIdMaskBitSet(bitmask, bitmaskIndex)) {
            int offset = byteOffset + fieldOffset + bitmaskSize + (elementIdMaskBitSetCountToOffset(bitmask, bitmaskIndex) * fieldLength);
            switch(fieldSize) {
                case 2: return preonTypeHandler.readSigned2ByteWord(data, offset) & 0xffff;
                case 4: return preonTypeHandler.readSigned4ByteWord(data, offset) & 0xffffffff;
                case 8: return (int)(preonTypeHandler.readSigned8ByteWord(data, offset) & 0xffffffffffffffffl);
                default: return preonTypeHandler.readByte(data, offset) & 0xff;
            }
        }

        return 0;
    }

    /**
	 *  Read and return the field at the supplied offset, if the entity at {@code bitmaskIndex} in
     * {@code bitmask} is set; else builds a zero length byte[] array.
	 *
	 * @param byteOffset The base data array offset
     * @param bitmask
     * @param numElements
	 * @param bitmaskIndex The index in the bitmask to check
     * @param arrayOfFieldLength
	 * @param tlvOffset The size in bytes of the field's length prefix
	 * @return A byte array containing the data.
	 */
    protected byte[] getFieldAtBitmaskIndex(int byteOffset, int bitmask, int numElements, int bitmaskIndex, int[] arrayOfFieldLength, int tlvOffset) {
        return getFieldAtBitmaskIndex(byteOffset, bitmask, numElements, bitmaskIndex, arrayOfFieldLength, bitmaskIndex, tlvOffset);
    }

    protected byte[] getFieldAtBitmaskIndex(int byteOffset, byte[] bitmask, int numElements, int bitmaskIndex, int[] arrayOfFieldLength, int tlvOffset) {
        return getFieldAtBitmaskIndex(byteOffset, bitmask, numElements, bitmaskIndex, arrayOfFieldLength, bitmaskIndex, tlvOffset);
    }

    /**
	 *  Read and return the field at the supplied offset, if the entity at {@code bitmaskIndex} in
     * {@code bitmask} is set; else builds a zero length byte[] array.
	 *
	 * @param byteOffset The base data array offset
     * @param bitmask
     * @param numElements
	 * @param bitmaskIndex The index in the bitmask to check
     * @param arrayOfFieldLength
	 * @param arrayFieldLengthIndex The index in the array of field lengths
	 * @param tlvOffset The size in bytes of the field's length prefix
	 * @return A byte array containing the data.
	 */
    protected byte[] getFieldAtBitmaskIndex(int byteOffset, int bitmask, int numElements, int bitmaskIndex, int[] arrayOfFieldLength, int arrayFieldLengthIndex, int tlvOffset) {
        byte[] returnValue;
        if(isElementIdMaskBitSet(bitmask, bitmaskIndex)) {
            // Skips numElements bytes, then the lengths of the fields before
            // arrayFieldLengthIndex. E.g. base 0, numElements 4, lengths {3, 5}, index 2 -> 4 + 3
            // + 5 = 12.
            int offset = byteOffset + numElements;
            for(int i=0;i<arrayFieldLengthIndex; i++) {
                offset = offset + arrayOfFieldLength[i];
            }

            // Length prefix width is tlvOffset bytes. Any other width leaves the length at 1.
            // Width 3 keeps the low 24 bits of a 4-byte read.
            int fieldLength=1;
            switch(tlvOffset) {
                case 1:
                    fieldLength = preonTypeHandler.readByte(data, offset) & 0xff;
                    break;
                case 2:
                    fieldLength = preonTypeHandler.readShort(data, offset) & 0xffff;
                    break;
                case 3:
                    fieldLength = preonTypeHandler.readSigned4ByteWord(data, offset) & 0xffffff;
                    break;
                case 4:
                    fieldLength = preonTypeHandler.readSigned4ByteWord(data, offset) & 0xffffffff;
                    break;
                case 8:
                    fieldLength = (int)(preonTypeHandler.readSigned8ByteWord(data, offset) & 0xffffffffffffffffl);
                    break;
            }

            // Copies into a new array. If the range runs past data, Arrays.copyOfRange pads with
            // zeros.
            returnValue = Arrays.copyOfRange(data, offset + tlvOffset, offset + tlvOffset + fieldLength);
        } else {
            returnValue = new byte[0];
        }

        return returnValue;
    }

     /**
      *
      * @param byteOffset
      * @param bitmask
      * @param numElements
      * @param bitmaskIndex
      * @param arrayOfFieldLength
      * @param arrayFieldLengthIndex
      * @param tlvOffset
      * @return
      */
    protected byte[] getFieldAtBitmaskIndex(int byteOffset, byte[] bitmask, int numElements, int bitmaskIndex, int[] arrayOfFieldLength, int arrayFieldLengthIndex, int tlvOffset) {
        byte[] returnValue;
        if(isElementIdMaskBitSet(bitmask, bitmaskIndex)) {
            int offset = byteOffset + numElements;
            for(int i=0;i<arrayFieldLengthIndex; i++) {
                offset = offset + arrayOfFieldLength[i];
            }

            int fieldLength=1;
            switch(tlvOffset) {
                case 1:
                    fieldLength = preonTypeHandler.readByte(data, offset) & 0xff;
                    break;
                case 2:
                    fieldLength = preonTypeHandler.readSigned2ByteWord(data, offset) & 0xffff;
                    break;
                case 3:
                    fieldLength = preonTypeHandler.readSigned4ByteWord(data, offset) & 0xffffff;
                    break;
                case 4:
                    fieldLength = preonTypeHandler.readSigned4ByteWord(data, offset) & 0xffffffff;
                    break;
                case 8:
                    fieldLength = (int)(preonTypeHandler.readSigned8ByteWord(data, offset) & 0xffffffffffffffffl);
                    break;
            }

            returnValue = Arrays.copyOfRange(data, offset + tlvOffset, offset + tlvOffset + fieldLength);
        } else {
            returnValue = new byte[0];
        }

        return returnValue;
    }

    /**
     * Sum of the first offset lengths plus position. E.g. lengths {2, 3, 4}, offset 2, position 5
     * -> 2 + 3 + 5 = 10.
     */
    protected int calculateOffset(int[] fieldLengths, int position, int offset) {
        int dataOffset = 0;

        for (int i = 0; i < offset; i++) {
            dataOffset = dataOffset + fieldLengths[i];
        }

        return dataOffset + position;
    }

    /**
     * Pads val so that val + magicOffset lands on a multiple of base. E.g. val 5, base 4,
     * magicOffset 2: 7 needs 1 -> 6.
     */
    protected int alignTo(int val, int base, int magicOffset) {
        return val + computeByteAlignment(val+magicOffset, base);
    }
    
    /**
     * Counts any set bits in the int
     *
     * @param bits
     * @return
     */
    protected int numberOfSetBits(int bits) {
        // Parallel bit count. The masks strip sign extension from >>, so the result equals
        // Integer.bitCount for negative ints too.
        bits = bits - ((bits >> 1) & 0x55555555);
        bits = (bits & 0x33333333) + ((bits >> 2) & 0x33333333);
        return ((bits + (bits >> 4) & 0x0F0F0F0F) * 0x01010101) >> 24;
    }

    /**
     *  Calculate the offset in the data array after a repeating element, by adding the byte lengths of its
     *  entries to {@code initialOffset}.
     *
     * @param repeatingElement
     * @param offset
     * @param initialOffset
     * @return The calculated offset
     */
    protected int calculateRepeatingElementPosition(Object repeatingElement, int offset, int initialOffset) {
        // For a List every element's length is added and offset is ignored. For an array, elements
        // 0 to offset inclusive are added. Any other type returns initialOffset unchanged.
        if (repeatingElement instanceof List) {
            for (BinaryPreonDataObject obj : ((List<BinaryPreonDataObject>) repeatingElement)) {
                initialOffset = initialOffset + obj.getByteLength();
            }
        } else if (repeatingElement instanceof BinaryPreonDataObject[]) {
            final BinaryPreonDataObject[] elements = (BinaryPreonDataObject[]) repeatingElement;
            for (int i = 0; i <= offset; i++) {
                initialOffset = initialOffset + elements[i].getByteLength();
            }
        }

        return initialOffset;
    }

    /**
     *
     * @param offset
     * @param alignment
     * @return
     */
    protected int computeByteAlignment(int offset, ByteAlignmentEnum alignment) {
        int desiredAlignment = 0;
        if(alignment.equals(ByteAlignmentEnum.TWO_BYTES)) {
            // Padding up to the next multiple, e.g. offset 5 with four-byte alignment -> 3. Other
            // alignments give 0.
            desiredAlignment = ((offset % 2) == 0) ? 0 : (2 - (offset % 2));
        } else if(alignment.equals(ByteAlignmentEnum.FOUR_BYTES)) {
            desiredAlignment = ((offset % 4) == 0) ? 0 : (4 - (offset % 4));
        } else if(alignment.equals(ByteAlignmentEnum.EIGTH_BYTES)) {
            desiredAlignment = ((offset % 8) == 0) ? 0 : (8 - (offset % 8));
        }
        return desiredAlignment;
    }
    
	/**
     *
     * @param pos
     * @param alignment
     * @return
     */
    protected int computeByteAlignment(int pos, int alignment) {
        int desiredAlignment = 0;
        if(alignment == 2) {
            // Same padding rule keyed by the plain number 2, 4 or 8. Any other value gives 0.
            desiredAlignment = ((pos % 2) == 0) ? 0 : (2 - (pos % 2));
        } else if(alignment == 4) {
            desiredAlignment = ((pos % 4) == 0) ? 0 : (4 - (pos % 4));
        } else if(alignment == 8) {
            desiredAlignment = ((pos % 8) == 0) ? 0 : (8 - (pos % 8));
        }
        return desiredAlignment;
    }
    
    /**
     * Is the specific bit set?
     *
     * @param byteBuf
     * @param offset
     * @return
     */
    protected boolean isBitSet(int byteBuf, int offset) {
        // offset counts from the least significant bit of byteBuf.
        return ((byteBuf & (1L << offset)) != 0);
    }

    /**
     * Is the specific bit set?
     *
     * @param byteBuf
     * @param offset
     * @return
     */
    protected boolean isBitSet(byte byteBuf, int offset) {
        // Valid offsets are 0 to 7 within the byte.
        if(offset > 7) {
            throw new IndexOutOfBoundsException("Requested bit offset is greater than 8: " + offset);
        }
        return ((byteBuf & (1 << offset)) != 0);
    }
    
    /**
     * Are the specific bits set?
     *
     * @param buffer
     * @param offset
     * @return
     */
    protected boolean isBitSet(byte[] buffer, int offset) {
        // The mask is read big-endian: bit 0 is the lowest bit of the last byte. E.g. 2-byte mask,
        // offset 9 -> byte 0, bit 1.
        int byteBufIndex = buffer.length - 1 - (offset /8);
        offset = offset % 8;
        return isBitSet(buffer[byteBufIndex], offset);
    }    

    /**
     *
     * @param elementIdMask
     * @param bitOffset
     * @return
     */
    protected boolean isElementIdMaskBitSet(byte[] elementIdMask, int bitOffset) {
        return isBitSet(elementIdMask, bitOffset);
    }

    /**
     *
     * @param elementIdMask
     * @param bitOffset
     * @return
     */
    protected boolean isElementIdMaskBitSet(int elementIdMask, int bitOffset) {
        return isBitSet(elementIdMask, bitOffset);
    }

    /**
     *
     * @param elementIdMask
     * @param bitOffset
     * @return
     */
    protected int elementIdMaskBitSetCountToOffset(byte[] elementIdMask, int bitOffset) {
        // Counts set bits strictly below bitOffset, i.e. how many present fields come before this
        // one.
        int ct = 0;
        for (int i = 0; i < bitOffset; i++) {
            if (isElementIdMaskBitSet(elementIdMask, i)) {
                ct++;
            }
        }
        return ct;
    }
    
    /**
     *
     * @param elementIdMask
     * @param bitOffset
     * @return
     */
    protected int elementIdMaskBitSetCountToOffset(int elementIdMask, int bitOffset) {
        int ct = 0;
        for (int i = 0; i < bitOffset; i++) {
            if (isElementIdMaskBitSet(elementIdMask, i)) {
                ct++;
            }
        }
        return ct;
    }

    public static byte[] getByteArray(final ByteBuffer bb, final int pos, final int len) {
        final byte[] b = new byte[len];

        if (len > 0) {
            // Bytes come from bb's current position, which advances by len. pos indexes into the
            // new array, so only pos 0 leaves room for len bytes.
            bb.get(b, pos, len);
        }

        return b;
    }

    /**
     *  Generates a double primitive value from ascii represented string of characters.
     *
     * @param data
     * @param pos
     * @param len
     * @return value
     */
    protected double byteArrayToDouble(byte[] data, int pos, int len) {
        int i;
        double value = 0;
        boolean isNegative = false;
        int decPos = -1;

        for (i = pos; i < (pos + len); i++) {
            // A '-' is honoured only as the first byte. Every other byte except '.' is taken as an
            // ASCII digit. E.g. "-12.5": digits give 125, one digit after '.', so the result is
            // -12.5.
            if (i == pos && (isNegative = (data[i] == 0x2D))) {
                continue;
            }
            if (data[i] == 0x2E) {
                decPos = i;
                continue;
            }
            value *= 10;
            value += (data[i] - 0x30);
        }

        if (decPos > -1) {
            value /= Math.pow(10, pos + len - decPos - 1);
        }

        return isNegative ? -value : value;
    }

    /**
     *
     * @param data
     * @param pos
     * @param len
     * @return
     */
    protected long byteArrayToLong(byte[] data, int pos, int len) {
        int i;
        long value = 0;
        boolean isNegative = false;

        for (i = pos; i < (pos + len); i++) {
            // Same digit rule without a decimal point. More than 18 digits can overflow the long.
            if (i == pos && (isNegative = (data[i] == 0x2D))) {
                continue;
            }
            value *= 10;
            value += (data[i] - 0x30);
        }

        return isNegative ? -value : value;
    }
        
    /**
     *  Get the length of the data based on the setting of the supplied elementIDMask and the elementIDWidth.
     *
     * @param elementIDMask
     * @param elementIDWidth
     * @return
     */
    protected int getByteLengthFromMask(int elementIDMask, int elementIDWidth) {
        // The top 3 mask bits are excluded. Each remaining set bit adds the per-ID width, plus 4
        // for the mask itself. E.g. mask 0x7, width 1 -> 3 * 2 + 4 = 10.
        elementIDMask = elementIDMask & 0x1FFFFFFF;
        return (( numberOfSetBits(elementIDMask) * getElementIDLookupValue(elementIDWidth)) + 4 );
    }
    
    /**
     *  Get the length of the data based on the setting of the supplied elementIDMask and the elementIDWidth.
     *
     * @param elementIDMask
     * @param elementIDWidth
     * @return length
     */
    protected int getByteLengthFromMask(byte[] elementIDMask, int elementIDWidth) {
        long compositeMask=0;

        for(int i=0; i < elementIDMask.length; i++){
            if ( i == 0 ){
                // Only the low 5 bits of the first byte count. The int cast keeps the last 4 bytes
                // of longer masks.
                compositeMask =  (compositeMask << 8) +  (elementIDMask[i] & 0x1F);
            }else{
                compositeMask =  (compositeMask << 8) +  (elementIDMask[i] & 0xFF);
            }
        }
        
        // Set bits times per-ID width, plus one byte per mask byte.
        return (( numberOfSetBits((int)compositeMask) * getElementIDLookupValue(elementIDWidth)) + elementIDMask.length );
    }
    
    /**
     *  Get the length of the data based on the setting of the supplied elementIDMask and the elementIDWidth - with a fixed mask length
     *
     * @param elementIDMask
     * @param elementIDWidth
     * @param elementIDLength
     * @return length
     */
    protected int getByteLengthFromMask(byte[] elementIDMask, int elementIDWidth, int elementIDLength) {
        long compositeMask=0;

        for(int i=0; i < elementIDMask.length; i++){
            if ( i == 0 ){
                compositeMask =  (compositeMask << 8) +  (elementIDMask[i] & 0x1F);
            }else{
                compositeMask =  (compositeMask << 8) +  (elementIDMask[i] & 0xFF);
            }
        }
        
        return (( numberOfSetBits((int)compositeMask) * getElementIDLookupValue(elementIDWidth)) + elementIDMask.length );
    }    
    
    /**
     *  Simple method to abstract return value or the element ID size
     * @param elementIDWidth
     * @return width
     */
    private int getElementIDLookupValue(int elementIDWidth) {
        // Widths 2 and 4, and any unlisted width, add no bytes per set bit.
        switch(elementIDWidth) {
        	case 0: return 4;
            case 1: return 2;
            case 2: return 0;
            case 4: return 0;
        }
        
        return 0;
    }

    protected int getTotalVariableLengthsFromByteArray(int[] varaibleLengths) {
        return getTotalVariableLengthsFromByteArray(varaibleLengths, true);
    }

    protected int getTotalVariableLengthsFromByteArray(int[] varaibleLengths, boolean include4bytePad) {
        // The count starts with 4 bytes before any variable lengths are added.
        int offset = 4;/** For the four byte padding **/

        for(int i=0; i < varaibleLengths.length; i++){
            offset += varaibleLengths[i];
        }

        if ( !include4bytePad ) {
            return offset;
        }

        // 4 - mod is always added, so an already aligned total gains a full 4. E.g. 4 + 8 = 12 ->
        // 16, and 4 + 9 = 13 -> 16.
        int mod = (offset % 4);
        offset = offset + (4 -mod);

        return offset;
    }
}
