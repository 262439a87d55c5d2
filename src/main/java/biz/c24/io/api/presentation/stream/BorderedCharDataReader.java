/*
 * Buffers character data from a Reader and serves fixed-length, delimiter-bounded and pad-stripped
 * lookups at the current position pos, moving a line/column locator forward as characters are
 * consumed. A stack of Limit objects holds, for each nesting level, the buffer index of the
 * nearest terminating sign. available() stops at the top level's index, so `lookUp`, `read` and
 * `indexOf` cannot cross it. setLimit pushes a level, while acquireLimit and unsetLimit rescan
 * once reading has moved on. compact shifts the stored indexes whenever the buffer contents slide
 * left. LimitHandler finds sign positions and can skip delimiters that sit inside wrapper-quoted
 * cells.
 */
package biz.c24.io.api.presentation.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Stack;

/**
 * Umbrella DataReader implementation for textual formats
 */
public class BorderedCharDataReader extends DataReader implements
		Serializable {

	/**
	 * Raw stack of Limit objects; the top is the innermost level, and elements are cast back to
	 * Limit on access.
	 */
	private Stack limits;

	private Reader reader;

	/**
	 * Valid characters occupy buffer[0..count), and pos indexes the next unread one.
	 */
	private char[] buffer;

	private LimitHandler limitHandler;

	/**
	 * When true, LimitHandler ignores single-character signs that fall inside a wrapper-quoted
	 * cell.
	 */
	private boolean isQuoteCheckRequired;

	/**
	 * Constructor
	 */
	public BorderedCharDataReader() {
		limits = new Stack();
		limitHandler = new LimitHandler();
		isQuoteCheckRequired = false;

		locator = new CharDataLocator(0, 1, 1);
	}

	/**
	 * Constructor
	 * 
	 * @param isQuoteCheckRequired
	 *            quote check required
	 */
	public BorderedCharDataReader(boolean isQuoteCheckRequired) {
		limits = new Stack();
		limitHandler = new LimitHandler();

		locator = new CharDataLocator(0, 1, 1);
		this.isQuoteCheckRequired = isQuoteCheckRequired;
	}

	/**
	 * Initialize reader for a new buffered stream
	 * 
	 * 
	 * @param in
	 *            input reader
	 * @throws IOException
	 *             If an I/O error occurs
	 */
	public final void initialize(Reader in) throws IOException {
		reader = in;
		pos = 0;
		locator.reset();
		limits.clear();
		// The buffer is allocated only once, at a quarter of the look-ahead (for example 4096
		// gives 1024 chars), and later initialize calls reuse it.
		if (null == buffer)
			buffer = new char[getLookAhead() / 4];
		count = 0;
		count += justRead();
		// justRead stops short only at end of stream, so a first read that leaves the buffer
		// partly empty means the input is exhausted.
		eof = count < buffer.length;
	}

	/**
	 * Loops because Reader.read may return fewer chars than asked. It fills from count to the
	 * buffer end and returns how many were added; it never updates count itself, so the caller
	 * must add the result.
	 */
	private int justRead() throws IOException {
		int i = count, n;
		while (0 < (buffer.length - i)
				&& -1 != (n = reader.read(buffer, i, buffer.length - i)))
			i += n;
		return i - count;
	}

	public int getOffset() {
		return pos;
	}

	public boolean ready() throws IOException {
		return 0 < actualAvailable();
	}

	public String read(int length) throws IOException {
		String value = lookUp(length);
		if (null != value)
			updateLocator(length);
		return value;
	}

	public String read(char delimiter) throws IOException {
		String value = null;
		// When the delimiter is absent, indexOf gives -1 and length becomes -pos, which is not
		// positive, so null is returned. For example, pos 5 with the delimiter at 9 gives length
		// 5, delimiter included.
		final int length = indexOf(delimiter, pos) - pos + 1;
		if (length > 0)
			// Count the char we found
			value = lookUp(length);
		if (null != value)
			updateLocator(length);
		return value;
	}

	public String lookUp(int length) throws IOException {
		ensureOpen(length);
		// Returns null when fewer than length characters are available, which includes the case
		// where the current limit lies closer than length.
		if (0 < length && available() >= length)
			return String.valueOf(buffer, pos, length);
		return null;
	}

	/*
	 * Omit spaces outside of wrappers when the remaining data contains the
	 * first wrapper
	 */
	public void trimSpaces(String[] wrappers) {
		boolean inWrapper = false;
		int i = 0, skip = 0;
		String values = "";
		String temp = "";

		if (wrappers == null)
			return;
		String ess = String.valueOf(buffer, pos, count - pos);
		if (ess.contains(wrappers[0])) {

			while (i < count) {
				values = String.valueOf(buffer, i, 1);

				// Toggle on every wrapper char
				if (wrappers[0].contains(values)) {
					inWrapper = !inWrapper;
				}

				// Keep everything except spaces outside of wrappers
				if (inWrapper || !values.equals(" ")) {
					temp += values;
				} else
					skip++;

				i++;
			}

			// We trim space and allow for actual field length
			buffer = temp.toCharArray();
			count = count - skip;
		}
	}

	/*
	 * Returns an empty string instead of null
	 */
	public String lookUpmost(int length) throws IOException {
		String value = lookUp(length);
		if (null == value)
			return "";
		else
			return value;
	}

	/**
	 * Strips repeated pad strings from both ends of the next length chars. For example, pad "0"
	 * over "0012300" with length 7: the left loop moves skip to pos+2, limit becomes 5, and the
	 * right loop trims to 3, giving "123". Returns "" when too few chars are available.
	 */
	public String lookUpmostWithoutPad(String pad, int length)
			throws IOException {
		ensureOpen(length);
		if (0 < length && available() >= length) {
			int skip = pos, padLength = pad.length();
			cleft: for (; skip + padLength <= pos + length; skip += padLength)
				for (int i = 0; i < padLength; ++i)
					if (buffer[skip + i] != pad.charAt(i))
						break cleft;
			int limit = length + pos - skip;
			cright: for (; padLength <= limit; limit -= padLength)
				for (int i = padLength - 1; 0 <= i; --i)
					if (buffer[skip + limit - padLength + i] != pad.charAt(i))
						break cright;
			return String.valueOf(buffer, skip, limit);
		}
		return "";
	}

	/**
	 * Counts leading whole repeats of str, stepping by its length, and passes that count to
	 * skip(); returns 0 when the text does not start with str.
	 */
	public int skipIf(String str, int length) throws IOException {
		int skip = 0, padLength = str.length();
		cleft: for (; skip < length; skip += padLength)
			for (int i = 0; i < padLength; ++i)
				if (buffer[pos + skip + i] != str.charAt(i))
					break cleft;
		return (0 < skip) ? skip(skip) : 0;
	}

	public String get20Characters() {
		int len = Math.min(20, actualAvailable());
		if (len > 0)
			return String.valueOf(buffer, pos, len);
		else
			return "";
	}

	/**
	 * The text starts at offset-20 (at least 0) and is min(20, pos) long; for example offset 8
	 * with pos 8 gives the first 8 chars.
	 */
	public String get20CharactersBeforeOffset(int offset) {
		int len = Math.min(20, pos);
		int off = Math.max(0, offset - 20);
		if (len > 0)
			return String.valueOf(buffer, off, len);
		else
			return "";
	}

	/**
	 * Returns the text up to and including the delimiter. It also returns "" when the delimiter
	 * sits at index 0, because only a positive index is accepted.
	 */
	public String getNextToken(String delimiter) throws IOException {
		int indexOfdelimeter = indexOf(delimiter, pos);
		if (indexOfdelimeter > 0)
			return String.valueOf(buffer, pos, indexOfdelimeter - pos + 1);// Lookup
																			// delimiter
		return "";
	}

	public int indexOf(String str) throws IOException {
		return indexOf(str, pos);
	}

	/**
	 * Searches only within available() from pos, so a match beyond the current limit is not found.
	 * max is the last start where str still fits; for example pos 0, 10 available and length 3
	 * gives 7.
	 */
	public int indexOf(String str, int from) throws IOException {

		int strLength = str.length();
		int max = available() - strLength + pos;
		char first = str.charAt(0);

		for (int i = from; i <= max; i++) {
			for (; i < max && buffer[i] != first; i++)
				;

			if (i <= max) {
				int j = i;
				for (int k = 0; k < strLength && buffer[j] == str.charAt(k); j++, k++)
					;
				if (i + strLength == j)
					return i;
			}

		}
		return -1;
	}

	/**
	 * The outer loop runs at most once because of the break: it returns the first delimiter at or
	 * after from, up to pos+available()-1, or -1.
	 */
	public int indexOf(char delimiter, int from) throws IOException {

		int max = available() - 1 + pos;

		for (int i = from; i <= max; i++) {
			for (; i <= max && buffer[i] != delimiter; i++)
				;
			if (i <= max)
				return i;
			break;

		}
		return -1;
	}

	/**
	 * Add a limit for current level for the input stream.
	 * 
	 * @param sign
	 *            signs limiting the current level
	 * @param isOptional
	 *            limit is an optional terminator
	 * @throws IOException
	 *             If an I/O error occurs
	 */
	public void setLimit(String[] sign, boolean isOptional) throws IOException {
		// Buffers the look-ahead before scanning. If the top level shares a sign with the new one,
		// its index is re-pointed: to -1 at the bottom of the stack, otherwise to the lower
		// level's index, or that index minus its sign length when the new limit is not optional.
		// Its matched sign is then cleared before the new level is pushed.
		ensureOpen(getLookAhead());
		final Limit current = peekLimit();
		if (null != current && current.hasSame(sign)) {
			// Stack position of the level under the top; Limit does not override equals, so
			// indexOf finds it by identity.
			final int next = limits.indexOf(current) - 1;
			if (0 > next)
				current.index = -1;
			else {
				final Limit prevent = (Limit) limits.get(next);
				if (null != current.sign) {
					if (isOptional)
						current.index = prevent.index;
					else
						current.index = prevent.index - current.sign.length();
				}
			}
			current.sign = null;
		}
		limits.push(new Limit(sign));
	}

	/**
	 * Recomputes the top level when it shares a sign with the given ones. When it already had a
	 * matched sign, the rescan starts one char after pos.
	 */
	public void acquireLimit(String[] sign) throws IOException {
		final Limit current = peekLimit();
		if (null != current && current.hasSame(sign)) {
			final int from = (null != current.sign)
					? 1 : 0;
			current.sign = null;
			current.index = -1;
			ensureOpen(getLookAhead());
			current.resurect(from);
		}
	}

	/**
	 * @param signs List of signs to remove
	 * @return true if a sign was removed
	 */
	public boolean removeLimit(String[] signs) {
		// Pops only the top level, and only when its matched sign equals one of signs; a level
		// whose sign is null is never removed here.
		Limit next = peekLimit();
		if (next!=null) {
			for (String sign : signs) {
				if (sign.equals(next.sign)) {
					limits.pop();
					return true;
				}	
			}
		}
		return false;
	}

	/**
	 * Remove current limit for buffered stream.
	 * 
	 * 
	 * @throws IOException
	 *             If an I/O error occurs
	 */
	public void unsetLimit() throws IOException {
		// After popping, a new top without a matched sign rescans from pos, or from pos+1 if the
		// popped level had matched a sign.
		final Limit old = peekLimit();
		if (null != old) {
			limits.pop();
			if (0 < limits.size()) {
				final Limit current = (Limit) limits.peek();
				if (null == current.sign) {
					ensureOpen(getLookAhead());
					final int from = (null != old.sign) ? 1 : 0;
					current.resurect(from);
				}
			}
		}
	}

	public boolean startsFrom(String str) throws IOException {
		return startsFrom(str, true);
	}

	public boolean startsFrom(String str, boolean caseSensitive)
			throws IOException {
		// Case-insensitive matching accepts a buffer char equal to the pattern char, its
		// lower-case form or its upper-case form.
		ensureOpen(str.length());
		if (available() < str.length())
			return false;
		int i = 0;
		for (; i < str.length()
				&& (buffer[pos + i] == str.charAt(i)
						|| (!caseSensitive
								&& (buffer[pos + i] == Character
										.toLowerCase(str.charAt(i)) || buffer[pos
										+ i] == Character.toUpperCase(str
										.charAt(i))))); i++)
			;
		return (str.length() == i);
	}

	/**
	 * @see DataReader#available()
	 */
	public int available() {
		// For a limit at or ahead of pos, only the chars before it count; for example index 12 and
		// pos 5 give 7. When there is no limit (-1) or the limit is passed, all buffered chars
		// count.
		int from = getCurrentLimit();
		if (pos <= from)
			return from - pos;
		else
			return actualAvailable();
	}

	public int available(int size) throws IOException {
		ensureOpen(size);
		return available();
	}

	/**
	 * Closes this stream and releases any system resources associated with the
	 * stream.
	 * 
	 * @see DataReader#close()
	 */
	public void close() throws IOException {
		// Drops the buffer, so a later initialize allocates a fresh one.
		reader = null;
		buffer = null;
		limits.clear();
	}

	/**
	 * @see DataReader#getDataStream()
	 */
	public final InputStream getDataStream() {
		// Each call returns a new stream over the same buffer and position.
		return new UnderliedStreamImpl();
	}

	/**
	 * Grows the buffer to requested chars, keeping the first count chars, and then reads more; it
	 * returns only the number of chars newly read.
	 */
	@Override
	protected final int fill(int requested) throws IOException {
		if (null == buffer || buffer.length < requested) {
			final char[] buf = new char[requested];
			if (null != buffer) {
				System.arraycopy(buffer, 0, buf, 0, count);
			}
			buffer = buf;
		}
		return justRead();
	}

	@Override
	protected final void compact(int from, int requested) throws IOException {
		// Slides requested chars from index from to the front. Each positive limit index drops by
		// from so it still names the same char; for example from 100 turns index 130 into 30.
		// Indexes of 0 or -1 stay as they are.
		System.arraycopy(buffer, from, buffer, 0, requested);
		for (Iterator i = limits.iterator(); i.hasNext();) {
			Limit l = (Limit) i.next();
			if (0 < l.index) {
				l.index -= from;
			}
		}
	}

	public final int getLineNumber() {
		return ((CharDataLocator) locator).getLine();
	}

	public final int getColumnNumber() {
		return ((CharDataLocator) locator).getColumn();
	}

	/**
	 * Refills when there is no buffer or nothing is left, and turns an IOException into an
	 * unchecked exception so non-throwing callers such as get20Characters can use it.
	 */
	private int actualAvailable() {
		if (null == buffer || super.available() <= 0)
			try {
				ensureOpen(getLookAhead());
			} catch (IOException e) {
				throw new IllegalStateException("Underlying reader is corrupted");
			}
		return super.available();
	}

	private Limit peekLimit() {
		if (0 < limits.size())
			return (Limit) limits.peek();
		return null;
	}

	/**
	 * -1 when no level is on the stack.
	 */
	public int getCurrentLimit() {
		final Limit current = peekLimit();
		if (null != current)
			return current.index;
		return -1;
	}

	public LimitHandler getLimitHandler() {
		return limitHandler;
	}

	/**
	 * One nesting level: signs holds the candidate terminators, sign the nearest one found, and
	 * index its buffer position or an index inherited from another level.
	 */
	class Limit {
		private String sign;
		private int index;
		private String[] signs;

		public Limit(String[] sign) throws IOException {
			signs = sign;
			index = -1;
			resurect(0);
		}

		/**
		 * Scans every sign from pos+from and keeps the smallest index found, replacing a
		 * non-negative index only with a closer one. If none is found, the level inherits the
		 * index of the level below it. When it is at the bottom or not yet pushed, it takes
		 * getCurrentLimit() instead, and sign null marks the index as inherited.
		 */
		public final void resurect(int from) throws IOException {
			if (null != signs) {
				for (int i = 0; i < signs.length; i++) {
					final int last = limitHandler.findNextOccurrenceOfChar(
							signs[i], pos + from);

					if ((0 <= last) && ((0 > index) || (last < index))) {
						index = last;
						sign = signs[i];
					}
				}
			}

			if (0 > index) {
				// This local pos shadows the reader's position field.
				final int pos = limits.indexOf(this);

				if (0 < pos) {
					Limit prevent = (Limit) limits.get(pos - 1);
					index = prevent.index;
				} else {
					index = getCurrentLimit();
				}
				sign = null;
			}
		}

		/**
		 * True as soon as any one sign appears in both arrays.
		 */
		public boolean hasSame(String[] signs) {
			for (int i = 0; i < this.signs.length; i++)
				for (int j = 0; j < signs.length; j++)
					if (this.signs[i].equals(signs[j]))
						return true;
			return false;
		}

		public void updateIndex(int value) {
			index -= value;
		}
	}

	/**
	 * An InputStream view whose read() returns the next char value and advances both pos and the
	 * locator.
	 */
	class UnderliedStreamImpl extends InputStream {

		private Locator rollbackPoint;

		/**
		 * Constructor
		 */
		public UnderliedStreamImpl() {
			// no actions
		}

		public int read() throws IOException {
			ensureOpen(1);
			if (actualAvailable() >= 1) {
				final int result = buffer[pos++];
				locator.update(1);
				return result;
			} else
				return -1;
		}

		/**
		 * readlimit may not exceed the look-behind; the rollback point is the outer reader's mark.
		 */
		public synchronized void mark(int readlimit) {
			if (readlimit > getLookBehind()) {
				throw new IllegalArgumentException(
						"Exceed the lookBehind limit");
			}
			this.rollbackPoint = BorderedCharDataReader.this.mark();
		}

		public synchronized void reset() throws IOException {
			if (null != rollbackPoint)
				rollback(rollbackPoint);
		}

		public boolean markSupported() {
			return false;
		}

		/**
		 * Rolls back to the mark before closing, so chars read through this stream after mark()
		 * are returned to the reader.
		 */
		public void close() throws IOException {
			reset();
			super.close();
		}

	}

	/**
	 * Holds the configured delimiters, wrappers and terminators, plus the single chars currently
	 * in force. Limit uses it to find where a sign next occurs.
	 */
	public class LimitHandler implements Serializable {
		private String[] delimiters;
		private String[] wrappers;
		private String[] terminators;
		private char delimiter;
		private char wrapper;
		private char terminator;
		private boolean quoted;

		protected LimitHandler() {
			super();
		}

		public void setDelimiter(char delimiter) {
			this.delimiter = delimiter;
		}

		public void setWrapper(char wrapper) {
			this.wrapper = wrapper;
		}

		public String[] getDelimiters() {
			return delimiters;
		}

		public String[] getWrappers() {
			return wrappers;
		}

		public String[] getTerminators() {
			return terminators;
		}

		public boolean isQuoted() {
			return quoted;
		}

		public void setValues(String[] delimiters, String[] wrappers,
				String[] terminators, boolean quoted) {
			// Delimiters and wrappers are set together; terminators whenever given, so that a
			// terminator also ends a wrapped cell. Each first string must be non-empty.
			if (delimiters != null && wrappers != null) {
				this.delimiters = delimiters;
				this.wrappers = wrappers;
				// Only the first char of the first delimiter and wrapper is in force until
				// defineChar selects another.
				setDelimiter(delimiters[0].charAt(0));
				setWrapper(wrappers[0].charAt(0));
				this.quoted = quoted;
			}
			if (terminators != null)
				this.terminators = terminators;
		}

		/**
		 * Single-char signs record their role through defineChar and take the quote-aware search;
		 * longer signs use plain indexOf. An IOException yields -1.
		 */
		private int findNextOccurrenceOfChar(String characters, int startIndex) {
			int value = -1;
			try {
				if (characters.length() == 1) {
					defineChar(characters);
					value = findNextOccurrenceOfChar(characters.charAt(0),
							startIndex);
				} else {
					value = indexOf(characters, startIndex);
				}
			} catch (IOException e) {
				// Do nothing
			}
			return value;
		}

		/**
		 * Returns the plain next occurrence when quote checking is off, no wrapper is set, or an
		 * unquoted wrapper is sought. Otherwise it walks cell by cell. For example, with delimiter
		 * ',' and wrapper '"', `"a,b",c` from 0 gives a first occurrence of 2 and a cell end of 4,
		 * so the result is 5.
		 */
		private int findNextOccurrenceOfChar(char character, int startIndex)
				throws IOException {
			int nextOccurrence = indexOf(character, startIndex), endOfCell = 0;

			// quote check applies only when a wrapper is defined
			if (!isQuoteCheckRequired || wrapper == 0
					|| (!quoted && character == wrapper))
				return nextOccurrence;

			// move to the very start of what could be a cell value
			if (quoted)
				startIndex -= 1;

			// Find possible end position of a cell content
			if (nextOccurrence != -1) {
				while (true) {
					endOfCell = getEndCellIndex(startIndex);
					if (endOfCell == -1 || endOfCell >= nextOccurrence)
						break;
					else
						startIndex = endOfCell + 2;
				}
			}

			// we found an occurrence of the wrapper
			if ((character == wrapper) && (endOfCell > -1)
					&& (buffer[endOfCell] == character)) {
				// When the wrapper itself is sought, the closing wrapper that ends the cell is
				// returned.
				return endOfCell;
			}

			// The occurrence lies inside the quoted cell. The char right after the cell is
			// accepted if it matches; otherwise the search resumes two chars past the cell end.
			if ((startIndex < nextOccurrence) && (nextOccurrence < endOfCell)) {
				if (indexOf(character, endOfCell + 1) == endOfCell + 1)
					return endOfCell + 1;
				return findNextOccurrenceOfChar(character, endOfCell + 2);
			}

			return nextOccurrence;
		}

		private void defineChar(String characters) {
			char character = characters.charAt(0);
			if (delimiters != null
					&& Arrays.asList(delimiters).contains(characters))
				delimiter = character;
			else if (wrappers != null
					&& Arrays.asList(wrappers).contains(characters))
				wrapper = character;
			else if (terminators != null
					&& Arrays.asList(terminators).contains(characters))
				terminator = character;
		}

		/**
		 * Scans from startIndex to count. A wrapper opens quoting only before any content, and a
		 * doubled wrapper inside quotes counts as one literal char. Returns the index before an
		 * unquoted delimiter, terminator or NUL, a closing wrapper that is the last buffered char,
		 * or -1.
		 */
		private int getEndCellIndex(int startIndex) throws IOException {
			final StringBuilder sb = new StringBuilder(24);
			char c;
			boolean quoted = false;
			if (available() != 0) {
				final int len = count;
				for (int i = startIndex; i < len; i++) {
					c = buffer[i];

					// we found quote char
					if (c == wrapper) {
						if (quoted && i < len - 1
								&& buffer[i + 1] == wrapper) {
							sb.append(c);
							i = i + 1;
						} else if (quoted) {

							// for case when buffer contains only one " char
							if (i == len - 1) {
								return i;
							}
							quoted = false;
						} else if (sb.length() == 0) {
							quoted = true;
						}
					} else if ((c == delimiter || equalsTerminator(c))
							&& !quoted) {
						return i - 1;
					} else if (c == 0 && !quoted) {
						return i - 1;
					} else {
						sb.append(c);
					}
				}
			}
			return -1;
		}

		/**
		 * Compares only the first char of each terminator.
		 */
		private boolean equalsTerminator(char character) {
			boolean value = false;
			if (terminators == null)
				return value;

			for (int i = 0; i < terminators.length; i++) {
				if (terminators[i].charAt(0) == character) {
					return true;
				}
			}
			return value;
		}

		public int hashCode() {
			int value;
			value = 17 * this.delimiters.hashCode();
			value = value * 17 * this.wrappers.hashCode();
			value = value * 17 * this.terminators.hashCode();
			return value;
		}

		public boolean equals(Object obj) {
			if (obj instanceof LimitHandler) {
				LimitHandler lh = (LimitHandler) obj;
				// Arrays are compared by reference, matching hashCode's use of array identity
				// hashes, so handlers are equal only when they share the same array instances.
				if (lh.getDelimiters() == this.delimiters
						&& lh.getWrappers() == this.wrappers
						&& lh.getTerminators() == this.terminators
						&& lh.isQuoted() == this.isQuoted())
					return true;
			}
			return false;
		}
	}

	/**
	 * Tracks 1-based line and column on top of the offset kept by Locator.
	 */
	public class CharDataLocator extends Locator {
		private int line;
		private int column;
		private boolean crFound = false;

		/**
		 * Create a Locator object
		 * 
		 * @param offset
		 *            start offset
		 * @param line
		 *            line number
		 * @param column
		 *            column number
		 */
		public CharDataLocator(int offset, int line, int column) {
			super(offset);
			this.line = line;
			this.column = column;
		}

		/**
		 * Reset to start
		 */
		protected void reset() {
			super.reset();
			line = 1;
			column = 1;
		}

		public final int getLine() {
			return line;
		}

		public final int getColumn() {
			return column;
		}

		public int hashCode() {
			int result = super.hashCode();
			result = 1000003 * result + line;
			result = 1000003 * result + column;
			return result;
		}

		/**
		 * IsEquals
		 * 
		 * @param obj
		 *            object comparing with
		 * @return if equals
		 */
		public boolean equals(Object obj) {
			return super.equals(obj)
					&& (obj instanceof CharDataLocator)
					&& (this.line == ((CharDataLocator) obj).line)
					&& (this.column == ((CharDataLocator) obj).column);
		}

		/**
		 * Tostring
		 * 
		 * @return string
		 */
		public String toString() {
			StringBuffer result = new StringBuffer();

			// Line and column are left out unless both are positive.
			if ((0 < this.line) && (0 < this.column)) {
				result.append(this.line).append(" line, ");
				result.append(this.column).append(" column");
			}
			result.append(" (").append(getOffset()).append(" offset)");

			return result.toString();
		}

		/**
		 * Update, self-defined
		 * 
		 * @param length
		 *            number of characters read
		 */
		protected void update(int length) {
			super.update(length);
			int upTo = (BorderedCharDataReader.this.pos < buffer.length)
					? (BorderedCharDataReader.this.pos + 1) : buffer.length;

			for (int i = BorderedCharDataReader.this.pos - length; i < upTo; ++i) {

				switch (buffer[i]) {
					case 0x0A : // \n
					case 0x0D : // \r
						this.crFound = true;
						break;

					default :
						// a new line starts at the first char after line breaks
						if (this.crFound) {
							this.column = 1;
							++this.line;
							this.crFound = false;
						}
						// the char at pos is only looked at, not passed, so it is not counted
						if (i < BorderedCharDataReader.this.pos) {
							++this.column;
						}
						break;
				}
			}
		}
	}

}
