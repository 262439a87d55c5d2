package biz.c24.io.api.presentation.date;

import java.util.Stack;

/**
 * This class encapsulates a buffer which should support the parsing libraries.
 *
 */
public class C24Buffer {

	/**
	 * Characters being parsed. When built from a char array the array is shared, so later changes
	 * to it by the caller are seen by the parser.
	 */
	private char[] buffer;

	/**
	 * Object saying where the working index is at a particular point in time
	 */
	private static class Mark {

		/**
		 * A saved index plus the object that saved it. The owner is compared by identity when the
		 * mark is closed.
		 */
		private int index;
		private Object owner;

		public int getIndex() {
			return index;
		}

		public Object getOwner() {
			return owner;
		}

		/**
		 * Create a mark
		 * 
		 * @param index
		 *            the index at the time the mark was recorded
		 * @param owner
		 *            the object that recorded the mark
		 */
		public Mark(int index, Object owner) {
			this.index = index;
			this.owner = owner;
		}
	}

	private int index = 0; // the current index within the buffer
	/**
	 * Marks nest. Each mark must be closed by commit or rollback with the same owner, innermost
	 * first. Closing with an empty stack throws EmptyStackException.
	 */
	private Stack<Mark> marks = new Stack<Mark>();

	/**
	 * Construct a C24Buffer instance from the characters of a string.
	 * 
	 * @param message
	 *            the string constructing the buffer
	 */
	public C24Buffer(String message) {
		buffer = message.toCharArray();
	}

	/**
	 * Construct a C24Buffer instance, with an existing char array. It's assumed
	 * that the original object will be discarded afterwards, and the char array
	 * belongs to this C24Buffer object so we don't copy.
	 * 
	 * @param message
	 *            a char array
	 */
	public C24Buffer(char[] message) {
		buffer = message;
	}

	/**
	 * Record a mark at the current index so that a subsequent rollback or
	 * commit can be used to manage the buffer index
	 * 
	 * @param owner
	 *            the entity recording the mark. A reference to this is kept on
	 *            the mark stack. The object passed to the next rollback or
	 *            commit will be checked to make sure it is the same object
	 */
	public void mark(Object owner) {
		marks.push(new Mark(index, owner));
	}

	/**
	 * Remove the previous set mark from the stack without changing the buffer
	 * index.
	 * 
	 * @param owner
	 *            the same object passed into the mark so I can check for a
	 *            consistent stack
	 */
	public void commit(Object owner) {
		// The mark is popped before the owner check, so a mismatch still removes it from the
		// stack.
		Mark mark = marks.pop();

		if (mark.getOwner() != owner) {
			throw new RuntimeException("Mark committed however there were uncommitted marks beneath it in the stack. Committer was "
					+ owner.getClass().getName());
		}
	}

	/**
	 * Reset the current buffer index to the last recorded mark.
	 * 
	 * @param owner
	 *            the same object passed into the mark so I can check for a
	 *            consistent stack
	 */
	public void rollback(Object owner) {
		Mark mark = marks.pop();
		if (mark.getOwner() != owner) {
			throw new RuntimeException("Mark committed however there were uncommitted marks beneath it in the stack. Committer was "
					+ owner.getClass().getName());
		}
		// Only reached when the owner matched. The index returns to where mark was called.
		index = mark.getIndex();
	}

	/**
	 * Get the current working index of the buffer
	 * 
	 * @return the current working index
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Count how many characters remain in the buffer from the current point.
	 * 
	 * @return number of characters
	 */
	public int remainingCount() {
		return buffer.length - index;
	}

	/**
	 * Non-destructive read of the next character
	 * 
	 * @return the next character in the buffer without advancing the working
	 *         index. If we have reached EOF then we return a character value of
	 *         0xFFFF
	 */
	public char peek() {
		try {
			return buffer[index];
		} catch (ArrayIndexOutOfBoundsException ex) {
			// we need to return a value here otherwise controlled parsing
			// strategies
			// will throw exceptions which can be expensive
			return '\uffff';
		}
	}

	/**
	 * Set the index to the given value
	 * 
	 * @param index
	 *            a position within the buffer
	 */
	public void setIndex(int index) {
		// No range check. An index outside the buffer makes peek and next return the sentinel.
		this.index = index;
	}

	/**
	 * Read a character without changing the buffer position and return it to
	 * the caller
	 * 
	 * @param distance
	 *            the offset from the current index to read a char from
	 * 
	 * @return a character
	 */
	public char peek(int distance) {
		try {
			return buffer[index + distance];
		} catch (ArrayIndexOutOfBoundsException ex) {
			// we need to return a value here otherwise controlled parsing
			// strategies
			// will throw exceptions which can be expensive
			return '\uffff';
		}
	}

	/**
	 * Return a character and move the buffer index to the next location
	 * 
	 * @return the character at the current index, and update index
	 */
	public final char next() {
		// The index always moves forward, even past the end, so isEof stays true and
		// remainingCount can go negative.
		try {
			return buffer[index++];
		} catch (ArrayIndexOutOfBoundsException ex) {
			index++;
			// we need to return a value here otherwise controlled parsing
			// strategies will
			// will throw exceptions which can be expensive
			return '\uffff';
		}
	}

	/**
	 * Move the current working index back by a number of positions
	 * 
	 * @param count
	 *            number of postions to move backwards
	 */
	public void pushBack(int count) {
		index -= count;
	}

	/**
	 * return true if the end of the buffer has been reached
	 */
	public boolean isEof() {
		return index >= buffer.length;
	}

	private static int min(int a, int b) {
		return a < b ? a : b;
	}

	/**
	 * Get a string value between 2 different locations of the buffer. If stop
	 * is beyond the end of the buffer then we read up to the end of the buffer
	 * 
	 * @param start
	 *            the index to read from
	 * @param stop
	 *            the index to stop reading at
	 * 
	 * @return a string composed of characters between the given 2 locations
	 */
	public String getString(int start, int stop) {
		// Only stop is clamped to the buffer length. Start must lie within the buffer and not
		// after stop, or the String constructor throws.
		if (stop < buffer.length) {
			return new String(buffer, start, stop - start);
		}
		return new String(buffer, start, buffer.length - start);
	}

	/**
	 * Get a string value between a start position and the end of the buffer
	 * 
	 * @param start
	 *            the index to start reading at
	 * 
	 * @return a string composed of characters between the given location and
	 *         the end of the buffer
	 */
	public String getString(int start) {
		return new String(buffer, start, buffer.length - start);
	}

	/**
	 * Work out what line number in the message the given location is at
	 * 
	 * @param index
	 *            a location in the buffer
	 * @return a number starting at 1
	 */
	public int getLineNum(int index) {
		int lineNum = 1;
		// Counts newlines strictly before index. For "ab\ncd", index 2 (the newline) gives 1 and
		// index 3 gives 2.
		for (int i = 0; i < min(index, buffer.length); i++) {
			if (buffer[i] == '\n') {
				lineNum++;
			}
		}
		return lineNum;
	}

	/**
	 * Work out what column number in the line the given location is at
	 * 
	 * @param index
	 *            a location in the buffer
	 * @return a number
	 */
	public int getColNum(int index) {
		int i;
		// Scans back from index, clamped to the last character, to the nearest newline or to -1.
		// The column is the distance to it, so the first character of a line is column 1: in
		// "ab\ncd" index 3 gives 1. An index holding a newline gives 0.
		for (i = min(index, buffer.length - 1); i >= 0 && buffer[i] != '\n'; i--) {
			// empty
		}
		return index - i;
	}

}
