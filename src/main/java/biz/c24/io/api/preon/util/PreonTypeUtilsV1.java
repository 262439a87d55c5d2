package biz.c24.io.api.preon.util;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.Base64BinaryDataType;
import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.ByteDataType;
import biz.c24.io.api.data.CharDataType;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DateDataType;
import biz.c24.io.api.data.DecimalDataType;
import biz.c24.io.api.data.DefaultEnumeration;
import biz.c24.io.api.data.DoubleDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.FloatDataType;
import biz.c24.io.api.data.HexBinaryDataType;
import biz.c24.io.api.data.ISO8601DataType;
import biz.c24.io.api.data.ISO8601Date;
import biz.c24.io.api.data.ISO8601DateTime;
import biz.c24.io.api.data.ISO8601Duration;
import biz.c24.io.api.data.ISO8601GDay;
import biz.c24.io.api.data.ISO8601GMonth;
import biz.c24.io.api.data.ISO8601GMonthDay;
import biz.c24.io.api.data.ISO8601GYear;
import biz.c24.io.api.data.ISO8601GYearMonth;
import biz.c24.io.api.data.ISO8601Time;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.IntegerDataType;
import biz.c24.io.api.data.ListDataType;
import biz.c24.io.api.data.LongDataType;
import biz.c24.io.api.data.NumberDataType;
import biz.c24.io.api.data.SQLBlobDataType;
import biz.c24.io.api.data.SQLDateDataType;
import biz.c24.io.api.data.SQLTimeDataType;
import biz.c24.io.api.data.SQLTimestampDataType;
import biz.c24.io.api.data.ShortDataType;
import biz.c24.io.api.data.Signed1ByteWordDataType;
import biz.c24.io.api.data.Signed2ByteWordDataType;
import biz.c24.io.api.data.Signed4ByteWordDataType;
import biz.c24.io.api.data.Signed8ByteWordDataType;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.StringDataType;
import biz.c24.io.api.data.UnboundByteDataType;
import biz.c24.io.api.data.UnionDataType;
import biz.c24.io.api.data.Unsigned1ByteWordDataType;
import biz.c24.io.api.data.Unsigned2ByteWordDataType;
import biz.c24.io.api.data.Unsigned4ByteWordDataType;
import biz.c24.io.api.data.Unsigned8ByteWordDataType;
import biz.c24.io.api.data.UnsignedByteDataType;
import biz.c24.io.api.data.UnsignedIntDataType;
import biz.c24.io.api.data.UnsignedShortDataType;
import biz.c24.io.api.data.preon.typeHandler.PreonTypeHandler;
import biz.c24.io.api.data.preon.util.PreonTypeUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;

public class PreonTypeUtilsV1 implements PreonTypeUtils{
	/**
	 * Creates an empty bitmap with enough bytes to hold the given number of bits.
	 */
	public byte[] createBitmap(int numBits){
		// Rounds up to whole bytes: 9 bits need 2 bytes, 8 bits need 1, and 0 bits give an empty
		// array.
		int numBytes = numBits / 8;
		if (numBits%8!=0){
			numBytes++;
		}
		byte[] bitmap = new byte[numBytes];
		return bitmap;
	}

	/**
	 * Set a bit in a bit map.
	 *
	 * For each bit we need to identify the byte and bit required.
	 */
	public void setBit(byte[] bitMap, int bit){
		// the integer division by 8 will put this directly in the correct byte.
		int byteNum = bit / 8;

		// the remainder takes us to the bit in the byte we wish to update.
		int bitNum = bit % 8;

		// Bit 0 is the lowest bit of byte 0. Bit 10 sets mask 0x04 in byte 1. A bit past the array
		// length throws ArrayIndexOutOfBoundsException.
		bitMap[byteNum] |= (1<<bitNum);
	}

	/**
	 * Determine if the preon bitmap is required to represent any optional items.
	 */
	public boolean bitmapIncludesOptionals(ComplexDataType currentType){
		// For a choice, the chosen branch is carried by the choice number rather than by bitmap
		// bits, so optional elements are left out.
		return !currentType.getContentModel().equals(ContentModelEnum.CHOICE);
	}

	/**
	 * Counts the bits needed in the bitmap: optional attributes, optional elements
	 * (unless the content model is a choice), content and mixed content.
	 */
	public int getBitmapLength(ComplexDataType currentType) {
		int numberOfOptionalChildren = 0;
		boolean includeOptionals = bitmapIncludesOptionals(currentType);
		for (int i=0; i<currentType.getAttrDeclCount(); i++){
			Attribute a = currentType.getAttrDecl(i);
			if(isOptionalCardinality(currentType, a) || Utils.isGroupOptional(a)){
				numberOfOptionalChildren++;
			}
		}
		for (int i=0; i<currentType.getElementDeclCount(); i++){
			Element e = currentType.getElementDecl(i);
			// only count child elements if we are including optionals as part of this bitmap
			// otherwise we only add content, mixed and attributes.
			if(includeOptionals){
				if(isOptionalCardinality(currentType, e) || Utils.isGroupOptional(e)){
					numberOfOptionalChildren++;
				}
			}
		}
		if (currentType.getContentType()!=null){
			numberOfOptionalChildren++;
		}
		if (currentType.isMixed()){
			numberOfOptionalChildren++;
		}
		return numberOfOptionalChildren;
	}


	/**
	 *  Determines which of the choice list of elements has been "chosen".
	 */
	public int getChoiceNum(ComplexDataObject type) {
		int choice = 0;
		ComplexDataType pcd = type.getType();
		for (int i = 0; i < pcd.getElementDeclCount(); i++) {
			Element e = pcd.getElementDecl(i);
			// Assume that if we have one or more children we have chosen this choice.
			if (type.getElementCount(e.getName()) > 0) {
				// no need to update the choice number as return immediately.
				return choice;
			}
			choice++;
		}
		// No nodes take priority over content / mixed.
		if (type.isContentAllowed() && type.getContent() != null) {
			// no need to update the choice number as return immediately.
			return choice;
		}

		// An object with no children, content or attributes has no choice to encode, so it is
		// rejected.
		if (type.getTotalAttrCount() == 0) {
			throw new IllegalArgumentException("ComplexDataObject does not have any elements, attributes or content: "
					+ type.toString());
		}
		// this will be the choice of attributes.
		return -1;
	}

	/**
	 * Logic to determine if this attribute should be written to PREON stream.
	 * Optional attributes that are null or equal to their default or fixed value
	 * are not written.
	 */
	public boolean needsPersisted(Attribute attr, Object value) {
		// Optional and non-null is checked before toString, so a null value never reaches
		// toString. A required attribute is always persisted, even when null.
		if ((attr.isOptional() && value == null) ||
				(attr.isOptional() && attr.getDefaultValue() != null && value.toString().equals(attr.getDefaultValue())) ||
				(attr.isOptional() && attr.getFixedValue() != null && value.toString().equals(attr.getFixedValue()))) {
			return false;
		}
		return true;
	}

	/**
	 * Logic to determine if this element should be written to PREON stream.
	 */
	public boolean needsPersisted(Element element, Object value) {
		// Elements are skipped only when null, with no default or fixed value check.
		if (value == null) {
			return false;
		}
		return true;
	}

	/**
	 * Get the list of common values for a particular data component.
	 */
	protected String[] getCommonValues(DataComponent prop) {
		return prop.getCommonValues();
	}



	/**
	 * Simple Data Type serialisers
	 **********************************/

	public int serialisePREONDataToStream(PreonTypeHandler typeHandler, OutputStream os, Object data, DataType t, DataComponent prop) throws IOException{
		// Enumeration on a simple type. PREON serialises these as indexes.
		if (t.getEnumeration()!=null && t.getEnumeration() instanceof DefaultEnumeration
				&& (t instanceof StringDataType || t instanceof IntegerDataType || t instanceof UnionDataType)){
			// Values outside the enumeration are written as the enumeration count plus
			// the byte length, followed by the bytes of the value
			String val = data.toString();
			// Find the index for the value
			int ordinal = t.getEnumeration().getIndex(val);


			// An unlisted value is written as the enumeration count plus its byte length, then the
			// bytes, so any index at or above the count marks a literal value. With 5 entries,
			// "abc" is written as 8 followed by 3 bytes, and the reader recovers the length as 8 -
			// 5.
			if (ordinal==-1){
				// The bytes are UTF-8, the charset the type handlers decode strings with.
				byte[] bytes = val.getBytes(StandardCharsets.UTF_8);
				int index = t.getEnumeration().getCount()+bytes.length;
				int written = typeHandler.write(os, index);
				written+= typeHandler.write(os, bytes, bytes.length);
				return written;
			}
			else{
				return typeHandler.write(os, ordinal);
			}
		} else if(t instanceof BooleanDataType) {
			// A mismatched boxed type fails here with a ClassCastException, as do the other casts
			// below.
			return typeHandler.write(os, ((Boolean) data).booleanValue());
		} else if(t instanceof NumberDataType){
			return serialiseNumberDataType(typeHandler, os, data, (NumberDataType) t);
		} else if(t instanceof SQLBlobDataType){
			return typeHandler.write(os, (Blob)data);
		} else if(t instanceof ListDataType){
			// Arrays.toString gives "[1, 2, 3]", and stripping commas and brackets leaves the
			// space-separated "1 2 3".
			String values = Arrays.toString((Object[])data);
			values = values.replaceAll(",", "");
			values = values.replace("[", "");
			values = values.replace("]", "");
			return typeHandler.write(os, values);
		} else if(t instanceof StringDataType || t == SimpleDataType.getInstance()){
			String val = (String) data;
			// With no data component there are no common values to pass.
			String[] commonValues = prop!=null ? getCommonValues(prop) : null;
			return typeHandler.write(os, val, commonValues);
		} else if(t instanceof ISO8601DataType){
			return serialiseISO8601DateDateType(typeHandler, os, data, (ISO8601DataType)t);
		} else if(t instanceof SQLDateDataType){
			return typeHandler.write(os, (Date) data);
		} else if(t instanceof SQLTimeDataType){
			return typeHandler.write(os, (Time) data);
		} else if(t instanceof SQLTimestampDataType){
			return typeHandler.write(os, (Timestamp) data);
		} else if(t instanceof DateDataType){
			return  typeHandler.write(os, (java.util.Date) data, true, true);
		} else if(t instanceof Base64BinaryDataType || t instanceof HexBinaryDataType || t instanceof UnboundByteDataType){
			return typeHandler.write(os, (byte[])data);
		} else{
			// Unsupported top-level types raise IOException. The helper methods below raise
			// UnsupportedOperationException instead.
			throw new IOException("Type "+t+" is not supported in PREON format!");
		}

	}

	protected int serialiseISO8601DateDateType(PreonTypeHandler typeHandler, OutputStream os, Object data, ISO8601DataType t) throws IOException{
		if(data instanceof ISO8601Date){
			return typeHandler.write(os, (ISO8601Date)data);
		} else if(data instanceof ISO8601DateTime){
			return typeHandler.write(os, (ISO8601DateTime)data);
		} else if(data instanceof ISO8601Time){
			return typeHandler.write(os, (ISO8601Time)data);
		} else if(data instanceof ISO8601Duration){
			return typeHandler.write(os, (ISO8601Duration)data);
		} else if(data instanceof ISO8601GDay){
			return typeHandler.write(os, (ISO8601GDay)data);
		} else if(data instanceof ISO8601GMonth){
			return typeHandler.write(os, (ISO8601GMonth)data);
		} else if(data instanceof ISO8601GMonthDay){
			return typeHandler.write(os, (ISO8601GMonthDay)data);
		} else if(data instanceof ISO8601GYear){
			return typeHandler.write(os, (ISO8601GYear)data);
		} else if(data instanceof ISO8601GYearMonth){
			return typeHandler.write(os, (ISO8601GYearMonth)data);
		} else{
			throw new UnsupportedOperationException("Unsupported Date Data Type found.");
		}
	}

	/**
	 * Unsigned kinds arrive boxed as the next wider Java type: Short for unsigned byte, Integer
	 * for unsigned short, Long for unsigned int, and BigInteger for unsigned 8-byte words.
	 */
	protected int serialiseNumberDataType(PreonTypeHandler typeHandler, OutputStream os, Object data, NumberDataType t) throws IOException{
		if(t instanceof ByteDataType || t instanceof Signed1ByteWordDataType){
			return typeHandler.write(os, ((Byte) data).byteValue());
		} else if(t instanceof ShortDataType || t instanceof UnsignedByteDataType){
			return typeHandler.write(os, ((Short) data).shortValue());
		} else if(t instanceof Unsigned1ByteWordDataType){
			return typeHandler.writeUnsigned(os, (Short) data);
		} else if(t instanceof Signed2ByteWordDataType){
			return typeHandler.writeSigned2ByteWord(os, (Short) data);
		} else if(t instanceof CharDataType){
			return typeHandler.write(os, ((Character) data).charValue());
		} else if(t instanceof IntDataType || t instanceof UnsignedShortDataType){
			return typeHandler.write(os, ((Integer) data).intValue());
		} else if(t instanceof FloatDataType){
			return typeHandler.write(os, ((Float) data).floatValue());
		} else if(t instanceof Unsigned2ByteWordDataType){
			return typeHandler.writeUnsigned(os, (Integer) data);
		} else if(t instanceof Signed4ByteWordDataType){
			return typeHandler.writeSigned4ByteWord(os, (Integer) data);
		} else if(t instanceof Unsigned4ByteWordDataType){
			return typeHandler.writeUnsigned(os, (Long) data);
		} else if(t instanceof Signed8ByteWordDataType){
			return typeHandler.writeSigned8ByteWord(os, (Long) data);
		} else if(t instanceof Unsigned8ByteWordDataType){
			return typeHandler.writeUnsigned(os, ((BigInteger) data));
		} else if(t instanceof LongDataType || t instanceof UnsignedIntDataType){
			return typeHandler.write(os, ((Long) data).longValue());
		} else if(t instanceof IntegerDataType){
			return typeHandler.write(os, (BigInteger) data);
		} else if(t instanceof DoubleDataType){
			return typeHandler.write(os, ((Double) data).doubleValue());
		} else if(t instanceof DecimalDataType){
			return typeHandler.write(os, (BigDecimal)data);
		} else{
			throw new UnsupportedOperationException("Unsupported Number Data Type found.");
		}
	}

	/**
	 * Repeating and optional checks both prefer the base type's declaration under a restriction.
	 * They fall back to the element's own declaration when the base type does not declare that
	 * name.
	 */
	public boolean isRepeatingCardinality(ComplexDataType parent, Element dataComponent){
		boolean result = true;

		if ( parent != null && parent.isRestriction()) {
			ComplexDataType grandParent = parent.getBaseType();
			DataComponent ancestor = grandParent.getElementDecl(dataComponent.getName());
			// If the data component is declared in the ancestor then use the data component from
			// the ancestor, otherwise use the declared element
			if(ancestor==null){
				result = dataComponent.isRepeating();
			}
			else{
				result = ancestor.isRepeating();
			}
		}
		else{
			result = dataComponent.isRepeating();
		}

		return result;

	}

	/**
	 * Returns whether the data component is optional, using the base type's
	 * declaration when the parent is a restriction.
	 */
	public boolean isOptionalCardinality(ComplexDataType parent, DataComponent dataComponent){
		boolean result = true;

		if ( parent != null && parent.isRestriction()) {
			ComplexDataType grandParent = parent.getBaseType();
			// Elements and attributes are looked up in separate declaration lists, so the lookup
			// follows the component's kind.
			DataComponent ancestor = dataComponent instanceof Element ?grandParent.getElementDecl(dataComponent.getName()):grandParent.getAttrDecl(dataComponent.getName());
			if(ancestor==null){
				result = dataComponent.isOptional();
			}
			else{
				result = ancestor.isOptional();
			}
		}
		else{
			result = dataComponent.isOptional();
		}

		return result;
	}

}
