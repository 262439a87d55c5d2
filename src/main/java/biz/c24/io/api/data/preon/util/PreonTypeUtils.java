package biz.c24.io.api.data.preon.util;

import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.preon.typeHandler.PreonTypeHandler;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Interface used to retrieve Preon specific type information from an instance.
 */

public interface PreonTypeUtils 
{
	/**
	 * Create a bit mask to hold the specified number of bits.
	 */
	public byte[] createBitmap(int numBits);
	
	/**
	 * Set the specified bit in the bitmap.
	 */
	public void setBit(byte[] bitmap, int index);
	
	/**
	 * Checks whether the specified Preon defines its bitmap for optional elements.
	 */
	public boolean bitmapIncludesOptionals(ComplexDataType type);
	
	/**
	 * Calculates the length of the bitmap required by the specified ComplexDataType
	 */
	public int getBitmapLength(ComplexDataType type);
	
	/**
	 * Works out the choice number to be used when a Choice of this ComplexDataType is used
	 */
	public int getChoiceNum(ComplexDataObject cdo);
	
	/**
	 * Works out if the supplied Attribute should be persisted with a Dynamic PREON
	 */
	public boolean needsPersisted(Attribute attribute, Object value);
	
	/**
	 * Works out if the supplied Element should be persisted with a Dynamic PREON
	 */
	public boolean needsPersisted(Element element, Object value);
	
	/**
	 * Serialises the PREON data structure to the supplied OutputStream.
	 * 
	 * @param typeHandler The {@link PreonTypeHandler} to be used for serialising
	 * @param out The OutputStream to which the PREON data will be written
	 * @param cdo The ComplexDataObject to be serialised
	 * @param prevChoice The choice of typedef previously handled, if needed
	 * @param prevElement The Element of typedef previously handled, if needed
	 * 
	 * @return The number of bytes written during serialisation to the supplied OutputStream.
	 */
	public int serialisePREONDataToStream(PreonTypeHandler typeHandler, OutputStream out, Object cdo, DataType prevChoice, DataComponent prevElement) throws IOException;
	
	/**
	 * Check whether the syntax definition for the Element within the ComplexDataType is a repeating cardinality of elements.
	 */
	public boolean isRepeatingCardinality(ComplexDataType cdt, Element ele);
	
	/**
	 * Check whether a given DataObject has a corresponding optional element in the typedef, or if it is an optional typedef being extended
	 */
	public boolean isOptionalCardinality(ComplexDataType syntax, DataComponent obj);
}
