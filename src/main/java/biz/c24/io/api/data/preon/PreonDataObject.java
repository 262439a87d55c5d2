package biz.c24.io.api.data.preon;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Represents an entity which uses a compact storage format for data.
 * <p>
 * Knows how to read and write itself from and to object streams and exposes the
 * underlying stored data.
 *
 */
public abstract class PreonDataObject implements Externalizable, Cloneable
{
	/* Note that external methods should always use getPreonData in order to access the array */
	protected byte[] data;
	/**
	 * dataOffset is where the format header starts. preonOffset is where this object's content
	 * starts, and getBufferOffset returns the same value.
	 */
	private int dataOffset, preonOffset;

	public PreonDataObject()
	{
	}

	public byte[] getPreonData()
	{
		return data;
	}

	protected void setPreonData(byte[] data)
	{
		this.setPreonData(data, 0, 0);
	}

	protected void setPreonData(ByteBuffer data)
	{
		setPreonData(data, 0);
	}

	protected void setPreonData(ByteBuffer data, int preonOffset)
	{
		// An array-backed buffer is shared without copying, and its array offset becomes
		// dataOffset. A buffer without an array is copied: limit bytes are read from its start,
		// which moves its position to the limit.
		if(data.hasArray())
		{
			setPreonData(data.array(), data.arrayOffset(), preonOffset);
		}
		else
		{//fully copy the data
			byte[] arr = new byte[data.limit()];
			data.position(0);
			data.get(arr, 0, data.limit());
			setPreonData(arr, 0, preonOffset);
		}
	}
	
	protected void setPreonData(byte[] data, int preonOffset)
	{
		this.setPreonData(data, 0, preonOffset);
	}
	
	protected void setPreonData(byte[] data, int dataOffset, int preonOffset)
	{
		this.data = data;
		this.dataOffset = dataOffset;
		this.preonOffset = preonOffset;
	}

	public int getPreonDataOffset()
	{
		return dataOffset;
	}

	public int getPreonOffset()
	{
		return preonOffset;
	}
	
	public int getBufferOffset()
	{
		return preonOffset;
	}

	public void setBufferOffset(int bufferOffset)
	{
		this.preonOffset = bufferOffset;
	}

	public void init(byte[] data)
	{
		init(data, 0);
	}

	public void init(byte[] data, int bufferOffset)
	{
		init(data, 0, bufferOffset);
	}

	public void init(byte[] data, int dataOffset, int preonOffset)
	{
		setPreonData(data, dataOffset, preonOffset);
	}

	@Override
    public void writeExternal(ObjectOutput out) throws IOException
	{
		byte buffer[] = data;
		// Only bytes from the content offset to the end of the array are written. Header bytes
		// before it are dropped, and any trailing bytes are kept.
		int length = buffer.length - getBufferOffset();
		out.writeInt(length);
		out.write(data, getBufferOffset(), length);
	}

	@Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		int length = in.readInt();
		// A negative length is rejected before anything is allocated.
		if (length < 0)
		{
			throw new IOException("Invalid PREON data length: " + length);
		}
		byte buffer[] = readData(in, length);
		// Restored data always uses offsets 0 and 0.
		setPreonData(buffer);
	}

	private static byte[] readData(ObjectInput in, int length) throws IOException
	{
		final int chunkSize = 8192;
		// Lengths up to 8192 are allocated at once. Larger ones are read in chunks, so a length
		// bigger than the real stream fails with EOFException instead of reserving the whole size
		// first.
		if (length <= chunkSize)
		{
			byte[] result = new byte[length];
			in.readFully(result);
			return result;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0)
		{
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0)
			{
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	public String getComplexDataObjectName()
	{
		throw new UnsupportedOperationException("Conversion to CDO is not supported for this type");
	}

	@Override
	public Object clone()
	{
		try
		{
			// This is a shallow copy, so the clone shares the same data array.
			return super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			throw new IllegalStateException("Object.clone() throw a CloneNotSupportedException", ex);
		}
	}

	@Override
    public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// This hashes the whole array plus both offsets. The cost grows with the array length, and
		// it agrees with equals.
		result = prime * result + preonOffset;
		result = prime * result + dataOffset;
		result = prime * result + Arrays.hashCode(data);
		return result;
	}

	@Override
    public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		// Two views of identical bytes are unequal if their class or either offset differs.
		if (!getClass().equals(obj.getClass()))
		{
			return false;
		}
		PreonDataObject other = (PreonDataObject)obj;
		if (preonOffset != other.preonOffset)
		{
			return false;
		}
		if (dataOffset != other.dataOffset)
		{
			return false;
		}
		if (!Arrays.equals(data, other.data))
		{
			return false;
		}
		return true;
	}
}
