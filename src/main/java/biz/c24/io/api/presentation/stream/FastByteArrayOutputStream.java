package biz.c24.io.api.presentation.stream;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * FastByteArrayOutputStream uses gain in performance with no object (byte[])
 * copying like java.io.ByteArrayOutputStream does
 */
public final class FastByteArrayOutputStream extends ByteArrayOutputStream {

	/** Constructor */
	public FastByteArrayOutputStream() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param initialBuffer
	 *            initial buffer
	 */
	public FastByteArrayOutputStream(byte[] initialBuffer) {
		super();
		// The given array is used without copying, and its whole length counts as written, so
		// writes append after it.
		this.buf = initialBuffer;
		this.count = initialBuffer.length;
	}

	/**
	 * Constructor
	 * 
	 * @param size
	 *            byte output stream buffer size
	 */
	public FastByteArrayOutputStream(int size) {
		// Capacity is at least 8.
		super(size < 8 ? 8 : size);
	}

	/**
	 * Write method
	 * 
	 * @param val
	 *            byte value
	 */
	public void write(int val) {
		int cnt = this.count;
		if (cnt >= this.buf.length) {
			ensureCapacity(cnt + 1);
		}
		this.buf[cnt] = (byte) (val & 0xFF);
		this.count = cnt + 1;
	}

	private final void ensureCapacity(int minSize) {
		// Doubles, starting at 1 for an empty array. Example: length 8, need 20 gives 16, then 32.
		int newLength = Math.max(this.buf.length << 1, 1);
		while (newLength < minSize)
			newLength <<= 1;
		byte[] tmp = new byte[newLength];
		// count may already exceed the buffer after reserve()
		System.arraycopy(this.buf, 0, tmp, 0,
				this.count > this.buf.length ? this.buf.length : this.count);
		this.buf = tmp;
	}

	/**
	 * write bytes
	 * 
	 * @param bytes
	 *            byte[] to write
	 * @param offset
	 *            start position
	 * @param length
	 *            length to write
	 */

	public final void write(byte[] bytes, int offset, int length) {

		if ((length + this.count) > this.buf.length) {
			ensureCapacity(length + this.count);
		}

		System.arraycopy(bytes, offset, this.buf, this.count, length);
		this.count += length;
	}

	public byte[] toByteArray() {
		// When full, the internal array itself is returned and is shared with the caller.
		return (this.count == this.buf.length) ? this.buf : Arrays.copyOfRange(
				this.buf, 0, this.count);
	}

	/**
	 * The internal array may hold bytes past count.
	 */
	public final byte[] accessByteArray() {
		return this.buf;
	}

	/**
	 * Reserve a spot in the stream of a specific size, leaving any data between
	 * this point and the start of this spot intact
	 * 
	 * @param size
	 *            number of bytes to reserve
	 * @return offset at which to insert the spot, allows for outside tracking
	 */
	public int reserve(int size) {
		int pos = this.count;
		// count advances without writing; the reserved bytes keep whatever the array already held
		// there.
		this.count += size;
		if (this.count > this.buf.length) {
			ensureCapacity(this.count);
		}
		return pos;
	}

	/**
	 * Set position in the stream. Does not throw away any data, intended to
	 * allow user to move around at will. Caution should be exercised in that
	 * data after position offset + this.count is likely lost
	 * 
	 * @param offset
	 *            position to set in the stream
	 * @return old position in the stream (automatic reserve recreation)
	 */
	public int setPosition(int offset) {
		int oldPosition = this.count;
		// offset is not checked. Example: p = reserve(4); write more; old = setPosition(p); write
		// 4 bytes; setPosition(old).
		this.count = offset;

		return oldPosition;
	}

	/**
	 * Remove bytes ahead of the current write position
	 * 
	 * @param startPosition
	 *            offset at which to delete from the underlying stream
	 * @param numBytesToRemove
	 *            number of bytes to remove
	 */
	public void removeBytes(int startPosition, int numBytesToRemove) {
		if (numBytesToRemove > 0) {
			final int moveFromPosition = startPosition + numBytesToRemove;
			// Shifts the tail left over the removed range; the range must lie within count.
			System.arraycopy(this.buf, moveFromPosition, this.buf, startPosition,
					this.count - moveFromPosition);
			this.count -= numBytesToRemove;
		}
	}
}
