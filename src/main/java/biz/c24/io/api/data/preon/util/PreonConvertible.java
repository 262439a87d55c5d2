package biz.c24.io.api.data.preon.util;

import biz.c24.io.api.data.preon.PreonDataObject;
import biz.c24.io.api.presentation.stream.FastByteArrayOutputStream;

import java.io.IOException;

/**
 * Provides the ability to provide an object self-description in the form of a Preon.
 */
public interface PreonConvertible
{
	/**
	 * Constructs a Preon representation of this object
	 * 
	 * @param <S>
	 *            the type of Preon
	 * 
	 * @return Preon representation of this object
	 * 
	 * @throws IOException
	 *             if an error occurs during Preon construction
	 */
	public <S extends PreonDataObject> S toPreon() throws IOException;

	/**
	 * Constructs a Preon representation of this object
	 * along with a context to enable byte-level debuging
	 * of the underlying Preon data
	 * 
	 * @return Preon representation of this object
	 * 
	 * @throws IOException
	 *             if an error occurs during Preon construction
	 * 
	 * @see #toPreon()
	 */
	public PreonContext toPreonWithContext() throws IOException;

	/**
	 * Writes Preon representation of this object to the supplied stream
	 * 
	 * @param out
	 * @param context        contextual info
	 * 
	 * @return the number of bytes written
	 */
	public int writePreon(FastByteArrayOutputStream out, PreonContext context) throws IOException;
	
	/**
	 * Writes the data container of the Preon representation of this object to the supplied stream
	 * 
	 * @param out
	 * @param context        contextual info
	 * 
	 * @return the number of bytes written
	 */
	public int writePreonData(FastByteArrayOutputStream out, PreonContext context) throws IOException;

	/**
	 * Gets the class of the Preon for this object
	 * 
	 * @return the Preon class
	 */
	public <S extends PreonDataObject> java.lang.Class<S> getPreonClass();
}
