package biz.c24.io.api;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that keeps every byte it has read, so that it can go back to the start of the
 * data at any time, and to a marked position with no read limit.
 * <p>
 * The XML source reads through one of these so that, while the parser holds the stream, a
 * discriminator can read the document again from its start ({@link #rewind()}) and then return
 * the parser to where it was ({@link #mark(int)} and {@link #reset()}).
 */
public class RewindableInputStream extends InputStream {

    private final InputStream in;

    /**
     * Every byte read from the underlying stream so far.
     */
    private byte[] buffer = new byte[8192];

    /**
     * The number of bytes held in the buffer.
     */
    private int count;

    /**
     * The position of the next byte to return.
     */
    private int pos;

    /**
     * The position set by the last mark, 0 if none.
     */
    private int markPos;

    /**
     * Creates a rewindable stream over another stream.
     *
     * @param in The stream to read.
     */
    public RewindableInputStream(InputStream in) {
        this.in = in;
    }

    /**
     * {@inheritDoc}
     */
    public int read() throws IOException {
        if (pos == count && fill(1) <= 0) {
            return -1;
        }
        return buffer[pos++] & 0xFF;
    }

    /**
     * {@inheritDoc}
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (pos == count && fill(len) <= 0) {
            return -1;
        }
        int n = Math.min(len, count - pos);
        System.arraycopy(buffer, pos, b, off, n);
        pos += n;
        return n;
    }

    /**
     * Reads more bytes from the underlying stream into the buffer.
     *
     * @return The number of bytes added, or -1 at the end of the data.
     */
    private int fill(int wanted) throws IOException {
        if (count + wanted > buffer.length) {
            byte[] bigger = new byte[Math.max(buffer.length * 2, count + wanted)];
            System.arraycopy(buffer, 0, bigger, 0, count);
            buffer = bigger;
        }
        int n = in.read(buffer, count, buffer.length - count);
        if (n > 0) {
            count += n;
        }
        return n;
    }

    /**
     * {@inheritDoc}
     */
    public int available() throws IOException {
        return count - pos + in.available();
    }

    /**
     * Goes back to the start of the data.
     */
    public void rewind() {
        pos = 0;
    }

    /**
     * Marks the current position. The read limit is ignored: the position stays valid however
     * much is read after it.
     *
     * @param readLimit Ignored.
     */
    public void mark(int readLimit) {
        markPos = pos;
    }

    /**
     * Goes back to the position of the last mark, or to the start if there was none.
     */
    public void reset() {
        pos = markPos;
    }

    /**
     * @return true: marks are supported.
     */
    public boolean markSupported() {
        return true;
    }

    /**
     * Closes the underlying stream.
     *
     * @throws IOException if the underlying stream cannot be closed.
     */
    public void close() throws IOException {
        in.close();
    }
}
