package biz.c24.io.api.presentation.stream;

import java.io.IOException;
import java.io.Serializable;

/**
 * A DataReader reads data through a buffer that holds the current position, up to a look-ahead
 * window of data after it and up to a look-behind window of data before it, so that a parser can
 * look ahead, mark a position and roll back to it.
 * <p>
 * Positions are indices into the buffer: the offset of the {@link #getLocator() locator} always
 * equals the buffer position {@link #pos}. When more data is needed, data more than the
 * look-behind window before the position is dropped from the buffer, and positions move down by
 * the amount dropped; marks made before stay valid as long as they lie within the look-behind
 * window.
 * <p>
 * Subclasses hold the buffer: {@link #fill(int)} reads data into it and
 * {@link #compact(int, int)} moves its content down.
 */
public abstract class DataReader implements Serializable {

    /** The current position, tracking {@link #pos}. */
    protected Locator locator;

    /** The current position in the buffer. */
    protected int pos;

    /** The number of characters held in the buffer. */
    protected int count;

    /** Whether the underlying input has ended. */
    protected boolean eof;

    private int lookAhead = 16384;

    private int lookBehind = 16384;

    /** The number of characters dropped from the start of the buffer so far. */
    private int discarded;

    /**
     * Gets the number of characters made available after the position when more data is read.
     *
     * @return the look-ahead length
     */
    public int getLookAhead() {
        return lookAhead;
    }

    /**
     * Sets the number of characters made available after the position when more data is read.
     *
     * @param lookAhead the look-ahead length
     */
    public void setLookAhead(int lookAhead) {
        this.lookAhead = lookAhead;
    }

    /**
     * Gets the number of characters before the position kept in the buffer.
     *
     * @return the look-behind length
     */
    public int getLookBehind() {
        return lookBehind;
    }

    /**
     * Sets the number of characters before the position kept in the buffer.
     *
     * @param lookBehind the look-behind length
     */
    public void setLookBehind(int lookBehind) {
        this.lookBehind = lookBehind;
    }

    /**
     * Gets the number of characters buffered after the position.
     *
     * @return the number of characters available without reading
     */
    public int available() {
        return count - pos;
    }

    /**
     * Checks whether all the data has been read.
     *
     * @return true when the input has ended and no character is left after the position
     */
    public boolean eof() {
        if (pos < count) {
            return false;
        }
        try {
            ensureOpen(1);
        } catch (IOException e) {
            throw new IllegalStateException("Underlying reader is corrupted", e);
        }
        return pos >= count;
    }

    /**
     * Moves the position forward.
     *
     * @param length the number of characters to skip
     * @return the number of characters skipped, less than length at the end of the data
     */
    public int skip(int length) {
        if (length <= 0) {
            return 0;
        }
        try {
            ensureOpen(length);
        } catch (IOException e) {
            throw new IllegalStateException("Underlying reader is corrupted", e);
        }
        int skipped = Math.min(length, count - pos);
        updateLocator(skipped);
        return skipped;
    }

    /**
     * Moves the position forward and tells the locator about the characters passed.
     *
     * @param length the number of characters passed
     */
    public void updateLocator(int length) {
        pos += length;
        locator.update(length);
    }

    /**
     * Gets the locator of the current position.
     *
     * @return the locator; its offset is the current position
     */
    public Locator getLocator() {
        return locator;
    }

    /**
     * Records the current position so that {@link #rollback(Locator)} can return to it.
     *
     * @return a copy of the current locator
     */
    public Locator mark() {
        Locator mark = locator.copy();
        mark.discarded = discarded;
        return mark;
    }

    /**
     * Returns to a position recorded by {@link #mark()}.
     *
     * @param mark the recorded position
     * @throws IllegalStateException if the position is no longer in the buffer
     */
    public void rollback(Locator mark) {
        int position = mark.getOffset() + mark.discarded - discarded;
        if (position < 0) {
            throw new IllegalStateException("Cannot roll back beyond the look-behind of " + lookBehind + " characters");
        }
        Locator current = mark.copy();
        current.offset = position;
        current.discarded = discarded;
        locator = current;
        pos = position;
    }

    /**
     * Makes sure that length characters after the position are buffered, unless the input ends
     * first. Data more than the look-behind before the position is dropped to make room.
     *
     * @param length the number of characters wanted after the position
     * @throws IOException if the input cannot be read
     */
    protected void ensureOpen(int length) throws IOException {
        if (eof || length <= count - pos) {
            return;
        }
        int from = pos - lookBehind;
        if (from > 0) {
            compact(from, count - from);
            count -= from;
            pos -= from;
            locator.offset -= from;
            discarded += from;
        }
        count += fill(pos + length + lookAhead);
        if (count - pos < length) {
            eof = true;
        }
    }

    /**
     * Reads data into the buffer after the characters it holds, until it is full or the input
     * ends; the buffer is first enlarged to hold at least the requested number of characters.
     * The count is not changed.
     *
     * @param requested the size the buffer must have
     * @return the number of characters read
     * @throws IOException if the input cannot be read
     */
    protected abstract int fill(int requested) throws IOException;

    /**
     * Moves characters of the buffer to its start.
     *
     * @param from the index of the first character to keep
     * @param requested the number of characters to keep
     * @throws IOException if the buffer cannot be changed
     */
    protected abstract void compact(int from, int requested) throws IOException;

    /**
     * A position in the data read by a DataReader.
     */
    public abstract static class Locator implements Cloneable, Serializable {

        private int offset;

        /** The characters the reader had dropped when this copy was made. */
        private int discarded;

        /**
         * Constructs a Locator.
         *
         * @param offset the position in the buffer
         */
        protected Locator(int offset) {
            this.offset = offset;
        }

        /**
         * Goes back to the start of the data.
         */
        protected void reset() {
            offset = 0;
        }

        /**
         * Moves forward past characters the reader has passed.
         *
         * @param length the number of characters passed
         */
        protected void update(int length) {
            offset += length;
        }

        /**
         * Gets the position in the buffer.
         *
         * @return the offset
         */
        public int getOffset() {
            return offset;
        }

        private Locator copy() {
            try {
                return (Locator) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.toString());
            }
        }

        /**
         * Two locators are equal when they have the same offset.
         */
        public boolean equals(Object obj) {
            return obj instanceof Locator && ((Locator) obj).offset == offset;
        }

        public int hashCode() {
            return offset;
        }
    }
}
