package biz.c24.io.api.presentation.date;

public class C24DateParseUtils {
	private static final boolean isDigit(char c) {
		return ('0' <= c && c <= '9');
	}

	/**
	 * Reads every consecutive digit with no length limit. Returns -1 if the next character is not
	 * a digit. The loop consumes the character that ended the run, so that character is pushed
	 * back.
	 */
	public static final int getInt(C24Buffer buffer) {
		if (!isDigit(buffer.peek())) {
			return -1;
		}
		int num = 0;
		char c;
		while (isDigit(c = buffer.next())) {
			num *= 10;
			num += c - 0x30;
		}

		buffer.pushBack(1);

		return num;
	}

	public static int getInt(C24Buffer buffer, int numDigits) {
		// Reads exactly numDigits digits. On a short run, the consumed digits and the non-digit
		// that stopped the loop are pushed back, restoring the index: "12a" with 3 gives -1 at the
		// start.
		if (isDigit(buffer.peek()) && numDigits <= buffer.remainingCount()) {
			int count = 0;
			int num = 0;
			char c;

			while ((count < numDigits) && isDigit(c = buffer.next())) {
				if (num != 0) {
					num *= 10;
				}
				num += (c - 0x30);
				count++;
			}
			if (count == numDigits) {
				return num;
			}

			buffer.pushBack(1 + count);
			return -1;
		}
		return -1;
	}

	/**
	 * read an integer of up to variable length. If we start parsing a successive greedy value is used. So 111 using maxLength input of 2
	 * will result in 11 and then backtrack leaving 1 to be read.
	 */
	public static int getVariableInt(C24Buffer buffer, int maxLength) {
		// Clamping keeps the loop inside the buffer.
		maxLength = Math.min(maxLength, buffer.remainingCount());

		char c = buffer.peek();
		if (c > '9' || '0' > c) {
			return -1; // not a digit
		}
		int count = 0;
		int num = 0;
		while ((count < maxLength) && (c = buffer.next()) <= '9' && '0' <= c) {
			num *= 10;
			num += c - 0x30;
			count++;
		}

		// When count reached maxLength, the loop stopped before calling next, so nothing extra was
		// read. Otherwise it consumed one non-digit.
		if (count < maxLength) {
			// step back over the non-digit that ended the number
			buffer.pushBack(1);
		}
		return num;
	}

	/**
	 * Parse an array of characters.
	 * 
	 * @param buffer
	 *            the buffer we are expecting to read characters from
	 * @param legalValues
	 *            the values we are expecting
	 * @return the index of the value read, or -1 if none are valid
	 */
	public static int getString(C24Buffer buffer, char[][] legalValues, int maxIndex) {

		// Optimised version, rejects strings early on
		boolean[] valid = new boolean[legalValues.length];

		int numValid = 0; // Count of how many remain valid
		for (int i = 0; i < legalValues.length; i++) {
			// Legal values must already be lowercase, since only ASCII uppercase input is folded.
			// maxIndex is exclusive: at index 5 with maxIndex 7, only values of 2 chars or fewer
			// stay candidates.
			valid[i] = ((legalValues[i].length <= (maxIndex - buffer.getIndex()))); // only valid if give string is short enough
			if (valid[i])
				numValid++; // count them up here
		}

		int startIndex = buffer.getIndex();
		int index = 0;

		// Break out when match is found OR we run out of possibilities
		while (buffer.getIndex() < maxIndex && numValid > 1) {
			char c = buffer.next();
			if ('A' <= c && c <= 'Z') {
				// localise to lowercase
				c += ('a' - 'A');
			}
			boolean matchedAny = false;

			// foreach legal string
			for (int i = 0; i < legalValues.length; i++) {
				if (valid[i]) {
					// A candidate already matched in full stays valid, so a short value can
					// survive beside a longer one.
					if (index < legalValues[i].length) {
						if (legalValues[i][index] == c) {
							matchedAny = true;
						} else {
							valid[i] = false; // Not a potential match anymore
							numValid--;
						}
					}
				}
			}

			// The character is consumed even here. The setIndex calls below fix the position.
			if (!matchedAny) {
				break;
			}
			index++;
		}

		if (numValid == 0) {
			buffer.setIndex(startIndex);
			return -1; // Nothing matched
		}

		// There was only 1 so return it
		if (numValid == 1) {
			// The scan stops once one candidate is left. Its characters are then compared
			// from the start, leaving the index after it on a match.
			for (int i = 0; i < valid.length; i++) {
				if (valid[i]) {
					buffer.setIndex(startIndex);
					for (int j = 0; j < legalValues[i].length; j++) {
						char c = buffer.next();
						if ('A' <= c && c <= 'Z') {
							c += ('a' - 'A');
						}
						if (legalValues[i][j] != c) {
							buffer.setIndex(startIndex);
							return -1;
						}
					}
					return i;
				}
			}
			throw new IllegalStateException(); // Shouldn't ever get here
		}

		// Otherwise we need at least 2 matches... return the longest candidate (since that will have hit the buffer end or somewhere new
		// it's not matching)
		int maxLen = 0;
		int indexOfMaxLen = -1;

		for (int i = 0; i < valid.length; i++) {
			if (valid[i]) {
				// Strict > keeps the first of equally long survivors.
				if (legalValues[i].length > maxLen) {
					maxLen = legalValues[i].length;
					indexOfMaxLen = i;
				}
			}
		}

		buffer.setIndex(startIndex + legalValues[indexOfMaxLen].length);
		return indexOfMaxLen;
	}

	public static final boolean isUpperAlpha(char c) {
		return (('A' <= c && c <= 'Z'));
	}

	public static final boolean isAlphaNumeric(char c) {
		return (('0' <= c && c <= '9') || ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z'));
	}

}
