/*
 * Parses and formats java.util.Date values through java.text date formats, built either from
 * explicit patterns or from date/time style settings and a locale. Setters store the
 * configuration, and changing the patterns rebuilds both the format pool and the C24DateParser.
 * The parser handles strings and character slices. Formatting and the isDate/isTime checks borrow
 * formats from the pool and give them back. The shared static calendar and the two-digit-year
 * format are locked around each use, and the transient helpers are rebuilt when an instance is
 * deserialized.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.presentation.date.C24Buffer;
import biz.c24.io.api.presentation.date.C24DateParseException;
import biz.c24.io.api.presentation.date.C24DateParser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The GenericDateDataType is a base date datatype for generic primitive date types,
 * parsed and formatted using date patterns or date/time styles.
 */
public class GenericDateDataType extends DateDataType implements FormatableDataType {
	/**
	 * Matches a pattern containing any date field letter; for example "yyyy-MM-dd" matches through
	 * y, while "HH:mm" does not.
	 */
	private static final RegExpEvaluator DATE_PATTERN = Utils.regex(".*(G|y|M|w|W|D|d|F|E).*");
	/**
	 * Matches a pattern containing any time field letter; "HH:mm" matches through H, while
	 * "yyyy-MM-dd" has none of these letters and does not.
	 */
	private static final RegExpEvaluator TIME_PATTERN = Utils.regex(".*(a|H|k|K|h|m|s|S|z|Z).*");

	/**
	 * Reads the twoDigitYearStart setting, which must be written as yyyy-MM-dd; SimpleDateFormat
	 * is not thread-safe, so each use locks on it.
	 */
	private static final SimpleDateFormat TWODIGIT_YEAR_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Default start of the 100-year window for two-digit years: with it, "05" reads as 2005 and
	 * "99" as 2099.
	 */
	private static final Date YEAR2000;
	
	static {
		Calendar cal = Calendar.getInstance();
		// Clearing first zeroes the milliseconds, so the instant is exactly midnight in the JVM
		// default time zone.
		cal.clear();
		cal.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
		YEAR2000 = cal.getTime();
	}
	
	/**
	 * Sample date that getMaxSize formats to measure output length.
	 */
	private static final Date DUMMY_DATE = new Date();
	
	/**
	 * Shared by every instance, so createObject locks on it while changing its fields.
	 */
	protected static final Calendar CALENDAR = new GregorianCalendar();
	
	protected static final TimeZone TIME_ZONE_UTC = TimeZone.getTimeZone("UTC");
	
	/**
	 * Built lazily by getInstance.
	 */
	private static GenericDateDataType instance; 
	
	public GenericDateDataType(){
		this(false);
	}
	
	/**
	 * The pool is created by its field initializer before this body runs; the parser is built last
	 * because initParser reads formatPatterns and the locale.
	 */
	GenericDateDataType(boolean singleton){
		super(singleton);
		formatPatterns = null;
		timeZone = null;
		cache = new HashMap();
		initParser();
	}
	
	private String[] formatPatterns;
	private DatePatternInstanceEnum patternInstance;
	private DateStyleEnum dateStyle;
	private DateStyleEnum timeStyle;
	private boolean lenient;
	private String twoDigitYearStart;
	private TimeZone timeZone;
    private java.util.Date minInclusive;  
    private java.util.Date maxInclusive;  
    private java.util.Date minExclusive;  
    private java.util.Date maxExclusive;  
	/**
	 * Holds formats made by createFormat(idx) per pattern index; code here takes a format and
	 * gives it back after use.
	 */
	private transient FormatPool formatPool = new FormatPool(this);
	/**
	 * Memoizes evaluatePattern results keyed by PatternFormatKey.
	 */
	private transient Map cache;
	/**
	 * Parses input against all configured patterns; rebuilt whenever the patterns change.
	 */
	private transient C24DateParser dateParser;

	/**
	 * The pool, cache and parser are not serialized, so a deserialized type builds them afresh.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Non-transient fields, formatPatterns among them, must be restored first because
		// initParser reads them.
		in.defaultReadObject();
		formatPool = new FormatPool(this);
		cache = new HashMap();
		initParser();
	}

	/**
	 * Builds the parser from every configured pattern, or, when none are set, from the localized
	 * pattern of a default SimpleDateFormat; a null locale falls back to the JVM default.
	 */
	private void initParser(){
		Locale locale = getLocale();
		if(locale == null) locale = Locale.getDefault();
		
		if(formatPatterns == null || formatPatterns.length == 0)
			this.dateParser = new C24DateParser(new String[]{ (new SimpleDateFormat()).toLocalizedPattern() }, locale);
		else
			this.dateParser = new C24DateParser(getAllFormatPatterns(), locale);
	}
	
	/**
	 * The shared instance is created with singleton true; mutating setters call checkSingleton
	 * before changing anything.
	 */
	public static DataType getInstance(){
		if(instance == null)
			instance = new GenericDateDataType(true);
		
		return instance;
	}

	/**
	 * Looks up the cached answer for this evaluator and format; on a miss it matches the format's
	 * pattern string and stores the result. The format must be a SimpleDateFormat for toPattern to
	 * be reached.
	 */
	private boolean evaluatePattern(RegExpEvaluator evaluator, Format format){
		PatternFormatKey key = new PatternFormatKey(evaluator, format);
		Object result = cache.get(key);
		boolean boolResult;
		if(result instanceof Boolean){
			boolResult = ((Boolean)result).booleanValue();
		}else{
			String pattern = ((SimpleDateFormat)format).toPattern();
			boolResult = evaluator.matches(pattern);
			// Autoboxed to Boolean, so the instanceof check finds it on the next call.
			cache.put(key, boolResult);
		}
		return boolResult;
    }
	
	/**
	 * Cache key pairing an evaluator with a format; equality uses both members' equals, so equal
	 * formats taken from the pool share one cache entry.
	 */
	class PatternFormatKey{
		
		RegExpEvaluator evaluator;
		Format format;
		
		public PatternFormatKey(RegExpEvaluator evaluator, Format format){
			this.evaluator = evaluator;
			this.format = format;
		}
		
		public boolean equals(Object o) {
	        if (this == o) return true;
	        if (o == null || getClass() != o.getClass()) return false;

	        PatternFormatKey that = (PatternFormatKey) o;

	        if (evaluator != null ? !evaluator.equals(that.evaluator) : that.evaluator != null) return false;
	        if (format != null ? !format.equals(that.format) : that.format != null) return false;

	        return true;
	    }

	    public int hashCode() {
	        int result;
	        result = (evaluator != null ? evaluator.hashCode() : 0);
	        result = 31 * result + (format != null ? format.hashCode() : 0);
	        return result;
	    }
	}
    
	/**
	 * Checks the first pooled format for any date field and returns that format to the pool before
	 * answering.
	 */
	public boolean isDate(){
		Format format = formatPool.takeFormat(0);
		boolean result = evaluatePattern(DATE_PATTERN, format);
	    formatPool.giveFormat(0, format);
	    return result;
	}
	
	public boolean isTime(){
		Format format = formatPool.takeFormat(0);
		boolean result = evaluatePattern(TIME_PATTERN, format);
	    formatPool.giveFormat(0, format);
	    return result;
	    
	}
	
	@Override
	Object createObject(DataComponent definingDataComponentDecl) {
		// A new value defaults to the epoch instant, 0 milliseconds.
		return createObject(0L);
	}

	public Object createObject(Date value){
		return createObject(value.getTime());
	}
	

	public Object createObject(long value){
		return createObject(value, getTimeZone());
	}

	/**
	 * The calendar is shared, so the clear, set and read happen under one lock; a null zone falls
	 * back to UTC, and the returned Date carries the millisecond value passed in.
	 */
	public Object createObject(long value, TimeZone timeZone) {

		synchronized (CALENDAR) {
			CALENDAR.clear();
			CALENDAR.setTimeInMillis(value);
			CALENDAR.setTimeZone(timeZone == null ? TIME_ZONE_UTC : timeZone);
			return CALENDAR.getTime();
		}
	}
	
	public Class getValidObjectClass() {
		return Date.class;
	}
	
	public final boolean isISO8601Based(){
		return false;
	}
	
	public DateFormat getFormat(){
		return getFormat(0);
	}
	
	/**
	 * With no patterns there is a single style-based format, so the count is 1; otherwise there is
	 * one format per pattern.
	 */
	public int getFormatsCount(){
		if(getAllFormatPatterns() == null) return 1;
		else return getAllFormatPatterns().length;
	}
	
	/**
	 * The format is taken from the pool and not given back, so the returned instance belongs to
	 * the caller.
	 */
	public DateFormat getFormat(int idx){
		return (DateFormat)formatPool.takeFormat(idx);
	}
	
	/**
	 * Calls getFormat for each index, so every format collected here is taken out of the pool.
	 */
	public DateFormat[] getAllFormats() {
		int size = getFormatsCount();
		List result = new ArrayList();
		for (int idx = 0; idx < size; ++idx) result.add(getFormat(idx));
		return (DateFormat[])result.toArray(new DateFormat[result.size()]);
	}
	
	public String getFormatPattern() {
		if(formatPatterns == null) return null;
	    return formatPatterns[0];
	}

	public String[] getAllFormatPatterns() {
		return formatPatterns;
	}
	
	/**
	 * A null pattern clears all patterns and switches to style-based formats; either way the pool
	 * and parser are rebuilt so stale formats are not reused.
	 */
	public void setFormatPattern(String formatPattern) {
		checkSingleton();
		if(formatPattern == null){
            this.formatPatterns = null;
        }else {
            this.formatPatterns = new String[]{
                    formatPattern
            };
        }
        formatPool = new FormatPool(this);
        initParser();
	}
	
	/**
	 * The array is stored as given, then the pool and parser are rebuilt from it.
	 */
	public void setAllFormatPatterns(String[] formatPattern){
		checkSingleton();
		this.formatPatterns = formatPattern;
		formatPool = new FormatPool(this);
		initParser();
	}
	
	public DatePatternInstanceEnum getPatternInstance() {
		return patternInstance;
	}

	public void setPatternInstance(DatePatternInstanceEnum patternInstance) {
		checkSingleton();
		this.patternInstance = patternInstance;
	}
	
	public DateStyleEnum getDateStyle() {
		return dateStyle;
	}
	
	public void setDateStyle(DateStyleEnum dateStyle) {
		checkSingleton();
		this.dateStyle = dateStyle;
	}
	
	public DateStyleEnum getTimeStyle() {
		return timeStyle;
	}
	
	public void setTimeStyle(DateStyleEnum timeStyle) {
		checkSingleton();
		this.timeStyle = timeStyle;
	}
	
	public boolean isLenient() {
		return lenient;
	}
	
	public void setLenient(boolean lenient) {
		this.lenient = lenient;
	}
		
	public String getTwoDigitYearStart() {
		return twoDigitYearStart;
	}
	
	public void setTwoDigitYearStart(String twoDigitYearStart) {
		this.twoDigitYearStart = twoDigitYearStart;
	}
	
	public TimeZone getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(TimeZone timeZone) {
		checkSingleton();
		this.timeZone = timeZone;
	}

	public Object getMaxInclusive() {
		return maxInclusive;
	}
	
	public void setMaxInclusive(Object maxInclusive) {
		checkSingleton();
		this.maxInclusive = (java.util.Date) maxInclusive;
	}
	
	public Object getMinInclusive() {
		return minInclusive;
	}
	
	public void setMinInclusive(Object minInclusive) {
		checkSingleton();
		this.minInclusive = (java.util.Date) minInclusive;
	}
	
	public Object getMaxExclusive() {
		return maxExclusive;
	}
	
	public void setMaxExclusive(Object maxExclusive) {
		checkSingleton();
		this.maxExclusive = (java.util.Date) maxExclusive;
	}
	
	public Object getMinExclusive() {
		return minExclusive;
	}
	
	public void setMinExclusive(Object minExclusive) {
		checkSingleton();
		this.minExclusive = (java.util.Date) minExclusive;
	}
	
	/**
	 * Builds pooled format idx: the style-based format when no patterns are set, otherwise a
	 * SimpleDateFormat for pattern idx. The time zone is applied only when one is set, leniency
	 * always, and the two-digit-year window only to SimpleDateFormat results.
	 */
	public Format createFormat(int idx) {
		final DateFormat result;
		if (null == getAllFormatPatterns()) {
			result = createFormat();
		} else {
			result = new SimpleDateFormat(getAllFormatPatterns()[idx]);
		}
		if(getTimeZone() != null)
			result.setTimeZone(getTimeZone());

		result.setLenient(isLenient());
		
		if (result instanceof SimpleDateFormat) {
			Date centuryStart = null;
			if (null != getTwoDigitYearStart()) {
				try {
					synchronized (TWODIGIT_YEAR_DATE_FORMAT) {
						centuryStart = TWODIGIT_YEAR_DATE_FORMAT.parse(getTwoDigitYearStart());
					}
				} catch (ParseException pe) {
					// A twoDigitYearStart not in yyyy-MM-dd form, such as 01/01/1950, surfaces
					// here as an IllegalArgumentException.
					throw new IllegalArgumentException(Utils.getMessage(pe));
				}
			} else {
				centuryStart = YEAR2000;
			}
			
			((SimpleDateFormat)result).set2DigitYearStart(centuryStart);
		}
		return result;
	}

	/**
	 * Picks a DateFormat factory by pattern instance: date, time or date-and-time, with each style
	 * defaulting to MEDIUM and the locale to the JVM default. Any other value, null included, gets
	 * DateFormat.getInstance(), which uses SHORT styles.
	 */
	private DateFormat createFormat() {
		final Locale locale = getLocale();
		final DateStyleEnum dateFormatStyle = getDateStyle();
		final DateStyleEnum timeFormatStyle = getTimeStyle();
		
		final DateFormat result;
		if (getPatternInstance() == DatePatternInstanceEnum.DATE) {
			result = DateFormat.getDateInstance((null == dateFormatStyle ? DateFormat.MEDIUM : dateFormatStyle.getFormat()),
					(null == locale ? Locale.getDefault() : locale));
			
		} else if (getPatternInstance() ==  DatePatternInstanceEnum.TIME) {
			result = DateFormat.getTimeInstance((null == timeFormatStyle ? DateFormat.MEDIUM : timeFormatStyle.getFormat()),
					(null == locale ? Locale.getDefault() : locale));
			
		} else if (getPatternInstance() == DatePatternInstanceEnum.DATE_TIME) {
			result = DateFormat.getDateTimeInstance((null == dateFormatStyle ? DateFormat.MEDIUM : dateFormatStyle.getFormat()),
					(null == timeFormatStyle ? DateFormat.MEDIUM : timeFormatStyle.getFormat()),
					(null == locale ? Locale.getDefault() : locale));
			
		} else {
			result = DateFormat.getInstance();
		}
		
		return result;
	}
	

	/**
	 * Measures the formatted length of the sample date with the first format, then replaces an
	 * assumed 3-digit millisecond field with one digit per S in the first pattern. For
	 * HH:mm:ss.SSS the sample gives 12 characters; subtracting 3 and adding 3 leaves 12.
	 */
	public int getMaxSize() {
		DateFormat dateFormat = (DateFormat) formatPool.takeFormat(0);
		int maxSize = dateFormat.format(DUMMY_DATE).length();
		if( this.formatPatterns!=null && formatPatterns[0].contains("S")){
			// Subtract the length of the millisecond field, assumed to be 3 digits
			maxSize -= 3;
			// Iterate formatPattern looking for 'S' and add each digit required
			for (int i =formatPatterns[0].length()-1; i>=0; i--){
				if(formatPatterns[0].charAt(i) == 'S'){
					maxSize++;
				}
			}
		}
		// Returned only after all uses of formatPatterns, so the borrowed format is held for the
		// whole measurement.
		formatPool.giveFormat(0,dateFormat);
		return maxSize;
	}

	/**
	 * Accepts only a non-null result whose parse position reaches the string's length; a parser
	 * exception or a position short of the end both become a FAILED_FORMAT_ERROR.
	 */
	Object parseObjectOverride(String str) throws ParserException {
		ParsePosition pp = new ParsePosition(0);
		Object result = null;
		try {
			result = parseObject(str, pp);
		} catch(C24DateParseException ex) {
			throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR,getName(),"Unparseable date '"+str+"'");
		}
		if ((pp.getIndex() == str.length()) && (result != null)) {
			return result;
		} else {
			throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR,getName(),"Unparseable date '"+str+"'");
		}
	}

	public Object parseObject(String str, ParsePosition pp) throws C24DateParseException{
		return parseObject(str,pp,null);
	}
	
    @Override
	Object parseObjectOverride(char[] data, int startIndex, int size) throws ParserException {
		Date parsedDate = null;
        try{
            C24Buffer buffer = new C24Buffer(Arrays.copyOfRange(data,startIndex,(startIndex+size)));
            parsedDate = dateParser.parseDate(buffer,size ,getTimeZone() != null?getTimeZone():TimeZone.getDefault(),isLenient());
            return parsedDate;
        }catch (C24DateParseException e) {
            // an unparseable date yields null
        }
        return null;
      }

	/**
	 * A value from parseObjectExternal is returned as is; otherwise the parser reads the string,
	 * and on success pp moves to where the buffer stopped, which parseObjectOverride(String)
	 * compares with the length.
	 */
	public Object parseObject(String str, ParsePosition pp, String patterns) throws C24DateParseException{
		Object obj = parseObjectExternal(str, pp);
		
		if(obj != null) return obj;
		
		C24Buffer buffer = new C24Buffer(str);
		Object result = dateParser.parseDate(buffer, str.length(), getTimeZone() != null?getTimeZone():TimeZone.getDefault(), isLenient());
		
		if(result != null){
			pp.setIndex(buffer.getIndex()); 
		}
		
	    return result;
	}



	public String formatObjectOverride(Object obj) {
		if (obj == null) {
			return "";
		} else {
			final DateFormat dateFormat = (DateFormat) formatPool.takeFormat(0);
			// The zone is set on every call because the pooled format is reused: the configured
			// zone, or the JVM default when none is set.
			dateFormat.setTimeZone((getTimeZone() != null?getTimeZone():TimeZone.getDefault()));
			final String result = dateFormat.format(obj);
			formatPool.giveFormat(0, dateFormat);
			return result;
		}
	}
}
