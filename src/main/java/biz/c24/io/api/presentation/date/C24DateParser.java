package biz.c24.io.api.presentation.date;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Tries each legal format in turn and returns the first that parses. Supports a subset of the
 * SimpleDateFormat pattern letters.
 */
public class C24DateParser {

	// Calendar is quite an expensive object, so added thread local to maximise
	// re-use
	public static ThreadLocal<Calendar> calendarThreadLocal = new ThreadLocal<Calendar>() {
		public Calendar initialValue() {
			return Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		}

		// Every get clears all fields so values from an earlier parse do not leak in. clear leaves
		// the time zone alone, which parseDate sets on each use.
		public Calendar get() {
			Calendar cal = super.get();
			cal.clear();
			return cal;
		}
	};

	private char[][] formats;
	private Locale locale;

	/**
	 * These caches are shared by all parsers and keyed by locale. The arrays are handed out
	 * directly, so they must not be modified.
	 */
	private static HashMap<Locale, char[][]> monthsCache = new HashMap<Locale, char[][]>();
	private static HashMap<Locale, char[][]> amPmCache = new HashMap<Locale, char[][]>();
	private static HashMap<Locale, char[][]> eraCache = new HashMap<Locale, char[][]>();
	private static HashMap<Locale, char[][]> dayOfWeekCache = new HashMap<Locale, char[][]>();
	// Each cache is read and written only while holding its own monitor.

	public C24DateParser(String[] legalFormats, Locale locale) {
		if (legalFormats == null || legalFormats.length == 0) {
			throw new IllegalArgumentException("Legal formats must be supplied");
		}
		formats = new char[legalFormats.length][];

		// store the legal formats as char arrays for easier parsing.
		for (int i = 0; i < legalFormats.length; i++) {
			// Unsupported letters are not checked here. They are only detected when parsing
			// reaches them.
			formats[i] = legalFormats[i].toCharArray();
		}

		this.locale = locale;
	}

	/**
	 * Starting at the current index of a C24Buffer, parse a date
	 * 
	 * @param buffer
	 *            The buffer to parse from
	 * @param endIndex
	 *            The index of the buffer to end at
	 * @param lenient
	 *            is the DateFormatter lenient?
	 * @return a valid date, or null if none of the formats matches
	 */
	public Date parseDate(C24Buffer buffer, int endIndex, TimeZone defaultTimeZone, boolean lenient) throws C24DateParseException {
		for (int i = 0; i < formats.length; i++) {
			char[] format = formats[i];
			// The mark lets a failed format restore the index before the next one is tried. A
			// C24DateParseException from a field reader ends the whole call, so later formats are
			// not tried.
			buffer.mark(this);
			Date date = parseDate(buffer, endIndex, format, defaultTimeZone, lenient);
			if (date != null) {
				buffer.commit(this);
				return date;
			}
			buffer.rollback(this);
		}
		return null;
	}

	/**
	 * Private method underlying the public parseDate method. Parse a date from a buffer with a given format as specified in
	 * SimpleDateFormat
	 * 
	 * @param buffer
	 *            The buffer to parse
	 * @param endIndex
	 *            The index to end at
	 * @param format
	 *            The format specification indicating how to parse
	 * @return The date info, or null if the text does not fit the format
	 */
	private Date parseDate(C24Buffer buffer, int endIndex, char[] format, TimeZone defaultTimeZone, boolean lenient) throws C24DateParseException {

		int era = -1;

		int day_in_month = 0;
		boolean isDayInMonth = false;

		int day_in_year = 0;
		boolean isDayInYear = false;

		int day_of_week = 0;
		boolean isDayOfWeek = false;

		// month starts at -1 (not read), so any format with date letters must include M or D or
		// the date is rejected.
		int month = -1;
		int year = 0;

		int hour_in_day = 0;
		boolean isHourInDay = false;
		int hour_in_am_pm = 0;
		boolean isHourInAmPm = false;

		Boolean am = null; // am/pm marker.

		int minute = 0;
		int second = 0;
		int millisecond = 0;

		int zoneOffset = 0; // offset in ms
		boolean hasZoneOffSet = false; // did we see a ZoneOffsetSpecifier

		TimeZone timeZone = null;

		boolean isDate = false;
		boolean isTime = false;

		int index = 0;

		while (index < format.length) {

			// Checked before each pattern token. Running out of text, or reaching endIndex, while
			// tokens remain rejects this format.
			if (buffer.getIndex() >= endIndex || buffer.isEof()) {
				return null;
			}

			char c = format[index];

			switch (c) {
			case 'G':// Era
			{
				// The run length of a letter matters only for M (name or number), y and S (maximum
				// digits). Other numeric fields read up to two digits.
				int length = getNumChars(format, index, format.length);
				era = readEra(buffer, endIndex);
				index += length;
				isDate = true;
			}
				break;

			case 'D':// Day in year
			{
				int length = getNumChars(format, index, format.length);
				day_in_year = C24DateParseUtils.getVariableInt(buffer, 3);
				index += length;
				isDate = true;
				isDayInYear = true;
			}
				break;

			case 'd':// Day in month
			{
				int length = getNumChars(format, index, format.length);
				day_in_month = C24DateParseUtils.getVariableInt(buffer, 2);
				index += length;
				isDate = true;
				isDayInMonth = true;
			}
				break;

			case 'M': // month in year
			{
				int length = getNumChars(format, index, format.length);
				month = readMonth(buffer, endIndex, length > 2);
				index += length;
				isDate = true;
			}
				break;
			case 'y': // year
			{
				int length = getNumChars(format, index, format.length);
				year = C24DateParseUtils.getVariableInt(buffer, length);
				index += length;
				isDate = true;
			}

				break;
			case 'K':// hour in am/pm (0-11)
			{
				int length = getNumChars(format, index, format.length);
				hour_in_am_pm = C24DateParseUtils.getVariableInt(buffer, 2);
				index += length;
				isTime = true;
				isHourInAmPm = true;
			}
				break;

			case 'H': // hour in 0-23
			{
				int length = getNumChars(format, index, format.length);
				hour_in_day = C24DateParseUtils.getVariableInt(buffer, 2);
				index += length;
				isTime = true;
				isHourInDay = true;
			}
				break;

			case 'k': // hour in day (1-24)
			{
				int length = getNumChars(format, index, format.length);
				// k runs 1-24 and is shifted down by one into the 0-23 range checked later. A
				// value of 0 becomes -1 and is rejected.
				hour_in_day = C24DateParseUtils.getVariableInt(buffer, 2);
				// Note: We can take the other approach and store as hour_in_day
				// rather than time_in_day. Then converting simply
				// means hour = hour_in_day - 1)
				hour_in_day--;
				index += length;
				isTime = true;
				isHourInDay = true;
			}

				break;

			case 'h': // hour in am/pm (1-12)
			{
				int length = getNumChars(format, index, format.length);
				hour_in_am_pm = C24DateParseUtils.getVariableInt(buffer, 2);
				if (hour_in_am_pm == 12) {
					// 12 is hour 0 of the am/pm period
					hour_in_am_pm = 0;
				}
				index += length;
				isTime = true;
				isHourInAmPm = true;
			}
				break;
			case 'a': // am/pm marker
			{
				int length = getNumChars(format, index, format.length);
				am = readAmPm(buffer, endIndex);
				index += length;
				isTime = true;
			}
				break;
			case 'm':// minute in hour
			{
				int length = getNumChars(format, index, format.length);
				minute = C24DateParseUtils.getVariableInt(buffer, 2);
				index += length;
				isTime = true;
			}
				break;
			case 's': // second in minute
			{
				int length = getNumChars(format, index, format.length);
				second = C24DateParseUtils.getVariableInt(buffer, 2);
				index += length;
			}
				break;
			case 'S': // millisecond
			{
				int length = getNumChars(format, index, format.length);
				// first store the start position, then we will work out how many chars were read
				int msStartIndex = buffer.getIndex();
				// Scaled by the digits actually read: "5" gives 500, "05" gives 50, "123456" gives
				// 123. With no digits the value is -1, which is rejected below.
				millisecond = C24DateParseUtils.getVariableInt(buffer, length);
				millisecond = convertToMillseconds(millisecond, buffer.getIndex() - msStartIndex);
				index += length;
				isTime = true;
			}
				break;
			case 'E':// day of week

			{
				int length = getNumChars(format, index, format.length);
				day_of_week = readDayOfWeek(buffer, endIndex);
				index += length;
				isDate = true;
				isDayOfWeek = true;
			}

				break;

			case 'z': // General time zone
			{
				int length = getNumChars(format, index, format.length);
				// Reads up to endIndex. The part after the matched zone name is pushed back.
				timeZone = readGeneralTimeZone(buffer, endIndex);
				index += length;
			}
				break;
			case 'Z': // RFC 822 time zone
			{
				int length = getNumChars(format, index, format.length);
				// Always reads five characters: a sign, two hour digits and two minute digits.
				zoneOffset = readTimeZoneOffset(buffer);
				index += length;
				hasZoneOffSet = true;
			}
				break;
			case '\'': // quote expression
			{
				// The length covers both enclosing quotes, and readEscaped receives the quotes
				// too.
				int length = getEscaped(format, index);
				try {
					readEscaped(buffer, Arrays.copyOfRange(format, index, index + length));
				} catch (C24DateParseException e) {
					return null;
				}
				index += length;
			}
				break;
			case '-':
			case '/':
			case '.':
			case ':':
			case ' ':
			case ',':
				// Separators must match literally. A mismatch rejects the format, and the caller's
				// rollback restores the index.
				if (buffer.next() != c) {
					return null;
				}
				index++;
				break;
			default:
				// Letters that SimpleDateFormat accepts but this parser does not, such as w, end
				// up here.
				throw new IllegalArgumentException("Unsupported datetime format char " + c);
			}
		}

		// Unread text before endIndex also rejects the format.
		if (buffer.getIndex() < endIndex) {
			// dateformatter returns null in this situation
			return null;
		}

		Calendar cal = calendarThreadLocal.get();

		// Determine the timezone. If parsed time zone, use it, else if
		// zone offset from the supplied date is specified use this,
		// else use the supplied default time zone
		if (timeZone != null) {
			cal.setTimeZone(timeZone);
		} else if (hasZoneOffSet) {
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			// The offset is applied as ZONE_OFFSET on a GMT calendar, so "+0530" moves the instant
			// by 19,800,000 ms.
			cal.set(Calendar.ZONE_OFFSET, zoneOffset);
		} else {
			cal.setTimeZone(defaultTimeZone);
		}

		if (isDate) {
			if (era != -1) {
				// The era index follows getEras order, which for the Gregorian calendar matches
				// Calendar.ERA (0 BC, 1 AD).
				if (era > 1) return null;
				cal.set(Calendar.ERA, era);
			}
			// Two-digit pivot: 0-69 become 2000-2069 and 70-99 become 1970-1999. For example, 05
			// gives 2005 and 85 gives 1985. This also applies to yyyy values under 100.
			if (year < 100) {
				year += 1900;
				if (year < 1970) {
					year += 100;
				}
			}

			cal.set(Calendar.YEAR, year);
			if (isDayInYear) {
				// The day in the year stands for the month and the day in the month.
				if (day_in_year <= 0 || day_in_year > 366) {
					return null;
				}
				cal.set(Calendar.DAY_OF_YEAR, day_in_year);
			} else if (month < 0 || month > 11) {
				return null;
			} else {
				cal.set(Calendar.MONTH, month);
			}

			if (isDayInMonth) {
				// Day fields read at most two digits, so in lenient mode 32-99 are taken as a day
				// of the year.
				if (lenient && day_in_month > 31) {
					cal.set(Calendar.DAY_OF_YEAR, day_in_month);
				} else {
					if (day_in_month <= 0 || day_in_month > 31) {
						return null;
					}
					cal.set(Calendar.DAY_OF_MONTH, day_in_month);
				}
			}

			if (isDayOfWeek) {
				if (day_of_week < 0 || day_of_week > 6) {
					return null;
				}
				cal.set(Calendar.DAY_OF_WEEK, day_of_week + 1);
			}
			// etc....WEEK_OF_YEAR, WEEK_OF_MONTH,
			// DAY_OF_WEEK_IN_MONTH
		}

		if (isTime) {
			// An hour-of-day letter (H or k) wins over K or h when both appear.
			if (isHourInDay) {
				if (hour_in_day < 0 || hour_in_day > 23) {
					return null;
				}
				cal.set(Calendar.HOUR_OF_DAY, hour_in_day);
			} else if (isHourInAmPm) {
				if (hour_in_am_pm < 0 || hour_in_am_pm > 11) {
					return null;
				}
				// HOUR is the 0-11 hour within the AM_PM half. The 'a' marker, if read, picks the
				// half.
				cal.set(Calendar.HOUR, hour_in_am_pm);
			}

			if (minute < 0 || minute >= 60) {
				return null;
			}
			cal.set(Calendar.MINUTE, minute);

			if (second < 0 || second >= 60) {
				return null;
			}
			cal.set(Calendar.SECOND, second);

			if (millisecond < 0 || millisecond >= 1000) {
				return null;
			}
			cal.set(Calendar.MILLISECOND, millisecond);

			if (am != null) {
				cal.set(Calendar.AM_PM, am ? Calendar.AM : Calendar.PM);
			}

		}

		// The calendar follows the lenient flag. When lenient, values that pass the range checks but do
		// not exist, such as 31 in a 30-day month, roll over into the next month; otherwise they are rejected.
		cal.setLenient(lenient);
		try {
			return cal.getTime();
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Count the number of contiguous characters before a change
	 */
	private int getNumChars(char[] buffer, int startIndex, int maxIndex) {
		// For "yyyy-MM" at 0 this returns 4.
		char match = buffer[startIndex];
		int index = startIndex;
		while (index < maxIndex && buffer[index] == match) {
			index++;
		}
		return index - startIndex;
	}

	/**
	 * Adjust the value read to be a millisecond value according to how many digits were read,
	 * ie. 6 of 1 digit would be 600 etc.
	 */
	private static int convertToMillseconds(int value, int numDigitsRead) {
		// Note: although this "could" use Math.pow, it's very expensive.
		switch (numDigitsRead) {
		case 0:
			// No digits were read. The value is -1 here, and the range check rejects it.
			return value;
		case 1:
			return value * 100;
		case 2:
			return value * 10;
		case 3:
			return value;
		case 4:
			return value / 10;
		case 5:
			return value / 100;
		case 6:
			return value / 1000;
		case 7:
			return value / 10000;
		case 8:
			return value / 100000;
		case 9:
			return value / 1000000;
		default:
			return (int) (value * Math.pow(10, (3 - numDigitsRead)));
		}
	}

	/**
	 * Convert between string and int value of a month
	 * 
	 * @param buffer
	 *            the buffer we are parsing
	 * @param maxIndex
	 *            the maximum index to read
	 * @param readAsText
	 *            the number of contiguous instances of the month expression indicate if we are treating the value as text
	 * @return the number representing the month
	 */
	private int readMonth(C24Buffer buffer, int maxIndex, boolean readAsText) throws C24DateParseException {
		// Names fill indices 0-11 (short) and 12-23 (full), so % 12 gives the month either way.
		// Numbers are 1-based and become 0-based, matching Calendar.MONTH. Text that is not a
		// month throws rather than returning null.
		int month = -1;
		if (readAsText) {
			month = C24DateParseUtils.getString(buffer, getMONTHS(locale), maxIndex);
			if (month == -1) {
				throw new C24DateParseException(
						"Invalid month at line " + buffer.getLineNum(buffer.getIndex()) + ", column " + buffer.getColNum(buffer.getIndex()));
			}
			month %= 12;
		} else {
			month = C24DateParseUtils.getVariableInt(buffer, 2);
			if (month == -1) {
				throw new C24DateParseException(
						"Invalid month at line " + buffer.getLineNum(buffer.getIndex()) + ", column " + buffer.getColNum(buffer.getIndex()));
			}
			month--;
		}
		return month;
	}

	/**
	 * Day of week is parsed as text, in either its short or long form
	 * (for example "FRI" or "FRIDAY")
	 * 
	 * @throws C24DateParseException
	 */
	private int readDayOfWeek(C24Buffer buffer, int maxIndex) throws C24DateParseException {
		int day_of_week = C24DateParseUtils.getString(buffer, getDAY_OF_WEEK(locale), maxIndex);
		if (day_of_week == -1) {
			throw new C24DateParseException(
					"Invalid day of the week at " + buffer.getLineNum(buffer.getIndex()) + "," + buffer.getColNum(buffer.getIndex()));
		} else {
			// Short names are at 0-6 and full names at 7-13, so % 7 folds them together.
			day_of_week %= 7;
		}
		return day_of_week;
	}

	/**
	 * Read a period of the day, either AM or PM
	 * 
	 * @return true if morning, false if afternoon
	 */
	private boolean readAmPm(C24Buffer buffer, int maxIndex) throws C24DateParseException {
		// check against am
		int am = C24DateParseUtils.getString(buffer, getAM_PM(locale), maxIndex);
		if (am == -1) {
			throw new C24DateParseException("Invalid AM/PM at " + buffer.getLineNum(buffer.getIndex()) + "," + buffer.getColNum(buffer.getIndex()));
		}
		// Index 0 is the first AM/PM string, the morning one.
		return am == 0 ? true : false;
	}

	/**
	 * Read a date era - typically this just contains BC and AD
	 * 
	 * @throws C24DateParseException
	 */
	private int readEra(C24Buffer buffer, int maxIndex) throws C24DateParseException {
		int era = C24DateParseUtils.getString(buffer, getEra(locale), maxIndex);
		if (era == -1) {
			throw new C24DateParseException("Invalid era at " + buffer.getLineNum(buffer.getIndex()) + "," + buffer.getColNum(buffer.getIndex()));
		}
		return era;
	}

	/**
	 * Check text which should contain no special formatting aside from escaped quote characters For example: 'Specific text ('Words in
	 * single quotes'\'n')'
	 * 
	 * @param buffer
	 *            the buffer to read values from
	 * @param matching
	 *            the text we want to match
	 */
	private void readEscaped(C24Buffer buffer, char[] matching) throws C24DateParseException {
		// matching still holds its enclosing quotes. A lone quote is skipped and a doubled quote
		// matches one quote, so 'o''c' expects o'c.
		char escapeCharacter = '\'';

		for (int i = 0; i < matching.length; i++) {
			if (matching[i] == escapeCharacter && i < matching.length - 1 && matching[i + 1] == escapeCharacter) {
				i++;
			} else if (matching[i] == escapeCharacter) {
				continue;
			}

			if (buffer.next() != matching[i]) {
				throw new C24DateParseException("Expecting " + new String(matching).replaceAll("''", "'") + " at line "
						+ buffer.getLineNum(buffer.getIndex()) + ", column " + buffer.getColNum(buffer.getIndex()));
			}
		}
	}

	/**
	 * Get the length of a particular escaped character sequence
	 */
	private int getEscaped(char[] buffer, int startIndex) {
		// Returns the quoted run's length including both quotes. For 'at' H, starting at the
		// quote, it returns 4.
		char escapeCharacter = '\'';
		int index = startIndex;
		index++; // move past the start escape character
		// note we assume the single quote is the only escaping symbol.
		// we assume text is not enclosed in double quotes
		while (buffer[index] != escapeCharacter || buffer[index] == escapeCharacter && index + 1 < buffer.length && buffer[index + 1] == escapeCharacter) {
			index++;
			// two quotes back to back stand for one quote in the text
			if (buffer[index] == escapeCharacter && buffer[index - 1] == escapeCharacter) {
				index++;
			}
		}
		return index - startIndex + 1;
	}

	/**
	 * Read a named form of the timezone from the buffer. There are many valid arrangements for time zones. ie. AST Atlantic Standard Time
	 * GMT-04:00 GMT-0400 and we look at the whole zone string before attempting to match to the TimeZone Object
	 * 
	 * @param buffer
	 *            The buffer to parse
	 * @param maxIndex
	 *            the index to stop parsing at
	 * @return a TimeZone object or null if the text is somehow invalid
	 */
	private TimeZone readGeneralTimeZone(C24Buffer buffer, int maxIndex) {
		char[] timeZoneCharArray = new char[maxIndex - buffer.getIndex()];
		for (int i = 0; i < timeZoneCharArray.length; i++) {
			timeZoneCharArray[i] = buffer.next();
		}

		String restOfData = new String(timeZoneCharArray);

		// TimeZone.getTimeZone returns GMT for an unknown ID. A GMT result from text other than
		// GMT therefore means nothing was recognised, and the zone names are searched by prefix.
		TimeZone timeZone = TimeZone.getTimeZone(restOfData);
		if ((restOfData.equals("GMT") || timeZone.equals(TimeZone.getTimeZone("GMT")))
				&& !(restOfData.equals("Greenwich Mean Time") || restOfData.equals("GMT"))) {
			// Didn't actually find "GMT" in the string, we just defaulted to
			// GMT
			// so search for other possibilities in the string - The implicit
			// assumption made here is that the string should always start with a timezone expression
			String[][] fullZoneList = DateFormatSymbols.getInstance(locale).getZoneStrings();
			// foreach timezone in the array
			for (int i = 0; i < fullZoneList.length; i++) {
				// get all the synonyms.. these are the matchables
				String[] zoneData = fullZoneList[i];
				for (int j = 0; j < zoneData.length; j++) {
					// Prefix match against any name of the zone. The unused tail goes back to the
					// buffer, and the zone is looked up by its ID in element 0.
					if (zoneData[j] != null && restOfData.startsWith(zoneData[j])) {
						// if we found the right one, rollback by the correct
						// number of places, then just return the timezone
						buffer.pushBack(restOfData.length() - zoneData[j].length()); // rollback what we didn't match

						return TimeZone.getTimeZone(zoneData[0]); // n.b zoneData[0] is the 'Name' which we find
					}
				}
			}

			// No zone name matched. All text up to maxIndex stays consumed, and parseDate falls
			// back to an offset or the default zone.
			return null;
		}

		return timeZone;
	}

	/**
	 * Extract a time zone offset from a given position which is on a plus or minus, followed by two digits of hours and two
	 * digits of minutes.
	 * 
	 * @param buffer
	 *            The buffer to parse
	 * @return the value in milliseconds
	 */
	private int readTimeZoneOffset(C24Buffer buffer) {
		char plusOrMinus = buffer.next();
		int hours = Character.digit(buffer.next(), 10) * 10;
		hours += Character.digit(buffer.next(), 10);

		int mins = Character.digit(buffer.next(), 10) * 10;
		mins += Character.digit(buffer.next(), 10);

		// +0130 gives 3,600,000 + 1,800,000 = 5,400,000 ms. Any sign other than '+' is taken as
		// negative.
		int total = hours * 60 * 60 * 1000 + mins * 60 * 1000;
		return (plusOrMinus == '+') ? total : total * -1;
	}

	/**
	 * Return a char array where the 12th index onwards will return the full form of the month - otherwise, return the short hand
	 */
	private char[][] getMONTHS(Locale locale) {
		char[][] months;
		synchronized (monthsCache) {
			months = monthsCache.get(locale);
		}
		if (months == null) {
			// The cache key is the argument but the symbols come from this.locale. Callers pass
			// this.locale, so the two agree.
			DateFormatSymbols dateFormatSymbols = DateFormatSymbols.getInstance(this.locale);

			// getShortMonths may end with an empty thirteenth entry. addAsCharArray drops empty
			// entries, so 12 of each fit.
			months = new char[24][];
			addAsCharArray(months, dateFormatSymbols.getShortMonths(), 0);
			addAsCharArray(months, dateFormatSymbols.getMonths(), 12);

			synchronized (monthsCache) {
				monthsCache.put(locale, months);
			}
		}

		return months;
	}

	private char[][] getAM_PM(Locale locale) {
		char[][] amPM;
		synchronized (amPmCache) {
			amPM = amPmCache.get(locale);
		}
		if (amPM == null) {
			amPM = new char[2][];
			addAsCharArray(amPM, DateFormatSymbols.getInstance(this.locale).getAmPmStrings(), 0);
			synchronized (amPmCache) {
				amPmCache.put(locale, amPM);
			}
		}
		return amPM;
	}

	private char[][] getEra(Locale locale) {
		char[][] eraData;
		synchronized (eraCache) {
			eraData = eraCache.get(locale);
		}
		if (eraData == null) {
			eraData = new char[2][];
			addAsCharArray(eraData, DateFormatSymbols.getInstance(this.locale).getEras(), 0);
			synchronized (eraCache) {
				eraCache.put(locale, eraData);
			}
		}
		return eraData;
	}

	private char[][] getDAY_OF_WEEK(Locale locale) {
		char[][] dayOfWeek;
		synchronized (dayOfWeekCache) {
			dayOfWeek = dayOfWeekCache.get(locale);
		}
		if (dayOfWeek == null) {
			DateFormatSymbols dateFormatSymbols = DateFormatSymbols.getInstance(this.locale);
			// The weekday arrays have an empty element 0, dropped by addAsCharArray, leaving seven
			// short then seven full names.
			dayOfWeek = new char[14][];
			addAsCharArray(dayOfWeek, dateFormatSymbols.getShortWeekdays(), 0);
			addAsCharArray(dayOfWeek, dateFormatSymbols.getWeekdays(), 7);
			synchronized (dayOfWeekCache) {
				dayOfWeekCache.put(locale, dayOfWeek);
			}
		}
		return dayOfWeek;
	}

	private void addAsCharArray(char[][] target, String[] source, int startIndex) {
		for (int i = 0; i < source.length; i++) {
			if (!source[i].equals("")) {
				// Lowercased to match getString, which folds only ASCII uppercase input.
				target[startIndex++] = source[i].toLowerCase().toCharArray();
			}
		}
	}

}
