/*
 * Describes a format whose data starts with an identifier that holds only the format version,
 * encoded once at construction by a PreonTypeHandlerV1 into an in-memory buffer. The identifier's
 * byte length is the data start offset. An object counts as the root exactly when its buffer
 * offset lies that far past its preon data offset.
 */
package biz.c24.io.api.preon.format;

import biz.c24.io.api.data.preon.PreonDataObject;
import biz.c24.io.api.data.preon.format.PreonFormatInfo;
import biz.c24.io.api.data.preon.typeHandler.PreonTypeHandler;
import biz.c24.io.api.preon.typeHandler.PreonTypeHandlerV1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PreonFormatInfoV1 extends PreonFormatInfo {
	private final byte[] identifier;
	private final int version;

	public PreonFormatInfoV1() {
		this(1);
	}

	protected PreonFormatInfoV1(int version) {
		this.version=version;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PreonTypeHandler typeHandler = new PreonTypeHandlerV1();
		try {
			typeHandler.write(os, version);
			os.close();
		} catch(IOException e) {
			throw new IllegalStateException(e);
		}
		identifier = os.toByteArray();
	}
	
	@Override
	public int getDataStartOffset() {
		return identifier.length;
	}

	@Override
	public boolean isRootObject(PreonDataObject preon) {
		return preon.getBufferOffset() == preon.getPreonDataOffset() + getDataStartOffset();
	}
	
	@Override
	public byte[] getIdentifier(){
		// Hands out the field itself, so a caller that changes the array changes this instance's
		// identifier.
		return identifier;
	}

	/**
	 * @see PreonFormatInfo#getVersion()
	 */
	@Override
	public int getVersion() {
		return version;
	} 
}
