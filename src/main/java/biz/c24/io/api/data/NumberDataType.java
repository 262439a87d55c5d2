package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.StringTokenizer;

public abstract class NumberDataType extends AtomicDataType implements FormatableDataType {

  public static final int DIGITS_UNBOUNDED = -1;
	
  private String[] formatPatterns;
  private NumberPatternInstanceEnum patternInstance;
  private Integer minIntegerDigits = null, minFractionDigits = null;
  private int maxIntegerDigits, maxFractionDigits, minTotalDigits, maxTotalDigits;
  private Object minInclusive, maxInclusive, minExclusive, maxExclusive;
  private char 
    thousandSeparator,
    minusSign,
    percentSign,
    permillSign;
  private String
  currencySymbol,
  internationalCurrencySymbol;
  private boolean decimalSeparatorAlwaysShown, decimalSeparatorNeverShown;
  private char decimalSeparator, monetaryDecimalSeparator;
  private int bitLength;

  protected transient FormatPool formatPool;

  /**
   * The pool is not serialized, so a deserialized type builds it afresh.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    formatPool = new FormatPool(this);
  }

  NumberDataType(boolean singleton) {
    super(singleton);

    formatPatterns = new String[]{""};

    formatPool = new FormatPool(this);

    maxIntegerDigits = DIGITS_UNBOUNDED;
    maxFractionDigits = DIGITS_UNBOUNDED;
    // Only internal subtypes have a specification defined minimum; a char holds no digits
    if (null != this.getClass().getPackage() && this.getClass().getPackage().equals(NumberDataType.class.getPackage()) && !(this instanceof CharDataType)) {
      minTotalDigits = 1;
    } else {
      minTotalDigits = 0;
    }
    maxTotalDigits = DIGITS_UNBOUNDED;
    minInclusive = null;
    maxInclusive = null;
    minExclusive = null;
    maxExclusive = null;
    thousandSeparator = '\u0000';
    minusSign = '\u0000';
    percentSign = '\u0000';
    permillSign = '\u0000';
    currencySymbol = null;
    internationalCurrencySymbol = null;
    decimalSeparatorAlwaysShown = false;
    decimalSeparatorNeverShown = false;
    decimalSeparator = '\u0000';
    monetaryDecimalSeparator = '\u0000';
  }

  @Override
  boolean isRanged() {
    return true;
  }
  
  public String getFormatPattern() {
    return formatPatterns == null ? null : formatPatterns[0];
  }

  public String[] getAllFormatPatterns(){
    return formatPatterns;
  }

  public void setFormatPattern(String formatPattern) {
    checkSingleton();
    if(formatPattern == null) {
      formatPatterns = null;
      formatPool = new FormatPool(this);
    } else  {
      formatPatterns = new String[] {formatPattern};
      formatPool = new FormatPool(this);
    } 
  }
  
  public void setAllFormatPatterns(String[] formatPattern){
    checkSingleton();
    if(formatPattern != null){
      formatPatterns = formatPattern;
      formatPool = new FormatPool(this);
    }else{
      formatPatterns = null;
      formatPool = new FormatPool(this);
    }
  }

  public NumberPatternInstanceEnum getPatternInstance() {
    return this.patternInstance;
  }

  public void setPatternInstance(NumberPatternInstanceEnum patternInstance) {
    checkSingleton();
    this.patternInstance = patternInstance;
  }

  public String getCurrencySymbol() {
    return this.currencySymbol;
  }

  public void setCurrencySymbol(String currencySymbol) {
    checkSingleton();
    this.currencySymbol = currencySymbol;
  }

  public String getInternationalCurrencySymbol() {
    return this.internationalCurrencySymbol;
  }

  public void setInternationalCurrencySymbol(String internationalCurrencySymbol) {
    checkSingleton();
    this.internationalCurrencySymbol = internationalCurrencySymbol;
  }

  public char getMinusSign() {
    return this.minusSign;
  }

  public void setMinusSign(char minusSign) {
    checkSingleton();
    this.minusSign = minusSign;
  }

  public char getPercentSign() {
    return this.percentSign;
  }

  public void setPercentSign(char percentSign) {
    checkSingleton();
    this.percentSign = percentSign;
  }

  public char getPermillSign() {
    return this.permillSign;
  }

  public void setPermillSign(char permillSign) {
    checkSingleton();
    this.permillSign = permillSign;
  }

  public char getThousandSign() {
    return this.thousandSeparator;
  }

  public void setThousandSeparator(char thousandSeparator) {
    checkSingleton();
    this.thousandSeparator = thousandSeparator;
  }

  public char getDecimalSeparator() {
    return this.decimalSeparator;
  }

  public void setDecimalSeparator(char decimalSeparator) {
    checkSingleton();
    this.decimalSeparator = decimalSeparator;
  }

  public char getMonetaryDecimalSeparator() {
    return this.monetaryDecimalSeparator;
  }

  public void setMonetaryDecimalSeparator(char monetaryDecimalSeparator) {
    checkSingleton();
    this.monetaryDecimalSeparator = monetaryDecimalSeparator;
  }

  public boolean isDecimalSeparatorAlwaysShown() {
    return this.decimalSeparatorAlwaysShown;
  }

  public void setDecimalSeparatorAlwaysShown(boolean decimalSeparatorAlwaysShown) {
    checkSingleton();
    this.decimalSeparatorAlwaysShown = decimalSeparatorAlwaysShown;
  }
  
  /**
   * Get whether the decimal separator is never shown.
   * @return the decimalSeparatorNeverShown boolean.
   */
  public boolean isDecimalSeparatorNeverShown() {
    return decimalSeparatorNeverShown;
  }

  /**
   * Set whether the decimal separator is never shown.
   * @param decimalSeparatorNeverShown boolean the value to set as a boolean.
   */
  public void setDecimalSeparatorNeverShown(boolean decimalSeparatorNeverShown) {
    checkSingleton();
    this.decimalSeparatorNeverShown = decimalSeparatorNeverShown;
  }

  /**
   * Get an <code>int</code> value for the <code>MaxFractionDigits</code>.
   * @return an <code>int</code> which is the <code>MaxFractionDigits</code>.
   */
  public int getMaxFractionDigits() {
    return maxFractionDigits;
  }

  /**
   * Get an <code>int</code> value for the <code>MaxIntegerDigits</code>.
   * @return an <code>int</code> which is the <code>MaxIntegerDigits</code>.
   */
  public int getMaxIntegerDigits() {
    return maxIntegerDigits;
  }

  /**
   * Set the maximum number of integer digits.
   * @param maxIntegerDigits a number of integer digits or DIGITS_UNBOUNDED for no upper bound.
   */
  public void setMaxIntegerDigits(int maxIntegerDigits) {
    checkSingleton();
    //Check for invalid descriptors
    if(maxIntegerDigits < 0 && maxIntegerDigits != DIGITS_UNBOUNDED){throw new IllegalArgumentException("Illegal maximum integer digits < 0");}
    this.maxIntegerDigits = maxIntegerDigits;
  }

  /**
   * Get an <code>int</code> value for the <code>MinIntegerDigits</code>.
   * @return an <code>int</code> which is the <code>MinIntegerDigits</code>.
   */
  public int getMinIntegerDigits() {
    return minIntegerDigits == null?0:minIntegerDigits.intValue();
  }

  /**
   * Whether or not a minimum number of integer digits has been set.
   * @return true if a minimum number of integer digits has been set, false otherwise
   */
  public boolean isSetMinIntegerDigits(){
    return minIntegerDigits != null;
  }

  /**
   * Set the minimum number of integer digits.
   * @param minIntegerDigits the minimum number of integer digits.
   */
  public void setMinIntegerDigits(int minIntegerDigits) {
    checkSingleton();
    if(minIntegerDigits < 0){throw new IllegalArgumentException("Illegal minimum integer digits < 0");}
    this.minIntegerDigits = minIntegerDigits;
  }

  public void setMaxFractionDigits(int maxFractionDigits) {
    checkSingleton();
    //Check for invalid descriptors
    if(maxFractionDigits < 0 && maxFractionDigits != DIGITS_UNBOUNDED){throw new IllegalArgumentException("Illegal maximum fraction digits < 0");}
    this.maxFractionDigits = maxFractionDigits;
  }

  /**
   * Get an <code>int</code> value for the <code>MinFractionDigits</code>.
   * @return an <code>int</code> which is the <code>MinFractionDigits</code>.
   */
  public int getMinFractionDigits() {
    return minFractionDigits == null?0:minFractionDigits.intValue();
  }

  /**
   * Whether or not a minimum number of fraction digits has been set.
   * @return true if a minimum number of fraction digits has been set, false otherwise
   */
  public boolean isSetMinFractionDigits(){
    return minFractionDigits != null;
  }

  /**
   * Set the minimum number of fraction digits.
   * @param minFractionDigits the minimum number of fraction digits.
   */
  public void setMinFractionDigits(Integer minFractionDigits) {
    checkSingleton();
    if(minFractionDigits.intValue() < 0){throw new IllegalArgumentException("Illegal minimum fraction digits < 0");}
    this.minFractionDigits = minFractionDigits;
  }

  /**
   * Get an <code>int</code> value for the <code>MaxTotalDigits</code>.
   * @return an <code>int</code> which is the <code>MaxTotalDigits</code>.
   */
  public int getMaxTotalDigits() {
    return maxTotalDigits;
  }

  /**
   * Set the maximum number of total digits.
   * @param maxTotalDigits a number of total digits or DIGITS_UNBOUNDED for no upper bound.
   */
  public void setMaxTotalDigits(int maxTotalDigits){
    checkSingleton();
    //Check for invalid descriptors
    if(maxTotalDigits < 0 && maxTotalDigits != DIGITS_UNBOUNDED){throw new IllegalArgumentException("Illegal maximum total digits < 0");}
    this.maxTotalDigits = maxTotalDigits;
  }

  /**
   * Get an <code>int</code> value for the <code>MinTotalDigits</code>.
   * @return an <code>int</code> which is the <code>MinTotalDigits</code>.
   */
  public int getMinTotalDigits() {
    int calculatedMin = (isSetMinIntegerDigits()?minIntegerDigits.intValue():0) + (isSetMinFractionDigits()?minFractionDigits.intValue():0);
    return calculatedMin > minTotalDigits?calculatedMin:minTotalDigits;
  }

  /**
   * Set the minimum number of total digits.
   * @param minTotalDigits the minimum number of total digits.
   */
  public void setMinTotalDigits(int minTotalDigits) {
    checkSingleton();
    if(minTotalDigits < 0){throw new IllegalArgumentException("Illegal minimum total digits < 0");}
    this.minTotalDigits = minTotalDigits;
  }

  @Override
  public Object getMaxInclusive() {
    return maxInclusive;
  }

  @Override
  public void setMaxInclusive(Object maxInclusive) {
    checkSingleton();
    this.maxInclusive = maxInclusive;
  }

  @Override
  public Object getMinInclusive() {
    return minInclusive;
  }
  
  /**
   * Sets the minimum value allowed.
   */
  @Override
  public void setMinInclusive(Object minInclusive) {
    checkSingleton();
    this.minInclusive = minInclusive;
  }

  @Override
  public Object getMaxExclusive() {
    return maxExclusive;
  }

  @Override
  public void setMaxExclusive(Object maxExclusive) {
    checkSingleton();
    this.maxExclusive = maxExclusive;
  }

  @Override
  public Object getMinExclusive() {
    return minExclusive;
  }

  @Override
  public void setMinExclusive(Object minExclusive) {
    checkSingleton();
    this.minExclusive = minExclusive;
  }

  @Override
  public int getMinSize() {
    int size = Math.max(getMinFractionDigits() + getMinIntegerDigits(), getMinTotalDigits());
    //Don't return a negative size
    if(size <= 0){size = 0;}
    return size;
  }

  @Override
  public int getMaxSize() {
	  int size;
		if (getMaxIntegerDigits() == DIGITS_UNBOUNDED
				|| getMaxFractionDigits() == DIGITS_UNBOUNDED) {
			size = Integer.MAX_VALUE;
		} else {
			int maxFractionDigits = getMaxFractionDigits();
			size = Math.max(getMaxIntegerDigits() + maxFractionDigits,
					getMaxTotalDigits());

			// +1 for the decimal separator
			if (0 != maxFractionDigits && !isDecimalSeparatorNeverShown()
					|| isDecimalSeparatorAlwaysShown()) {
				size++;
			}

			int maxSize = 0;
			for (int i = 0, count = getFormatsCount(); i < count; i++) {
				NumberFormat numberFormat = (NumberFormat) formatPool
						.takeFormat(i);
				if (numberFormat instanceof DecimalFormat) {
					DecimalFormat decimalFormat = (DecimalFormat) numberFormat;

					int tempSize = 0;
					if (decimalFormat.isGroupingUsed()) {
						tempSize += getMaxIntegerDigits()
								/ decimalFormat.getGroupingSize();
					}

					int positiveSize = 0;
					if (isPositive()) {
						if (!Utils.empty(decimalFormat.getPositivePrefix())) {
							positiveSize += Math.max(positiveSize,
									decimalFormat.getPositivePrefix().length());
						}
						if (!Utils.empty(decimalFormat.getPositiveSuffix())) {
							positiveSize += Math.max(positiveSize,
									decimalFormat.getPositiveSuffix().length());
						}
					}

					int negativeSize = 0;
					if (isNegative()) {
						if (!Utils.empty(decimalFormat.getNegativePrefix())) {
							negativeSize += Math.max(negativeSize,
									decimalFormat.getNegativePrefix().length());
						}
						if (!Utils.empty(decimalFormat.getNegativeSuffix())) {
							negativeSize += Math.max(negativeSize,
									decimalFormat.getNegativeSuffix().length());
						}
					}

					maxSize = Math.max(maxSize, tempSize
							+ Math.max(positiveSize, negativeSize));
				}

				formatPool.giveFormat(i, numberFormat);
			}
			size += maxSize;
		}

	  return size;
  }

  public boolean isFormatUsed() {
    return !Utils.empty(getFormatPattern()) || getPatternInstance() != null || getLocale() != null;
  }

  /**
   * Get the bit length.
   * @return the bitLength as an int.
   */
  public int getBitLength() {
    return bitLength;
  }

  /**
   * Set the bit length value.
   * @param bitLength the value to set
   */
  public void setBitLength(int bitLength) {
    checkSingleton();
    if(bitLength < 0){throw new IllegalArgumentException("Illegal bit length < 0");}
    this.bitLength = bitLength;
  }

  @Override
  public Class getValidObjectClass() {
    return Number.class;
  }

  @Override
  public boolean validateProperties(Object value, DataComponent comp, ComplexDataObject parent, ValidationManager validationManager) throws ValidationException {
    boolean result = super.validateProperties(value, comp, parent, validationManager);
    // Infinite values (positive or negative) are never valid numbers
    boolean isPositiveInfinity = value instanceof Double && ((Double)value).isInfinite() || value instanceof Float && ((Float)value).isInfinite();
    if(isPositiveInfinity) {
      result = false;
      validationManager.fireValidationEvent(new ValidationEvent(value, comp, parent, ValidationResultEnum.FAILED_INVALID_RANGE, "Infinity is not allowed"));
    }
    return result;
  }

  private EventMessage validateIntegerDigits(int digits, Object value) {
    int min = getMinIntegerDigits();
    int max = getMaxIntegerDigits();
    //Is the number of integer digits is invalid
    if(digits < min || (max != DIGITS_UNBOUNDED && digits > max)){
      //Construct a message appropriate to the min and max set
      if(min == max){return new EventMessage("Invalid value '").with(value).with("' should have ").with(min).with(" integer digits");}
      else if(max != DIGITS_UNBOUNDED){return new EventMessage("Invalid value '").with(value).with("' should have between ").with(min).with(" and ").with(max).with(" integer digits");}
      else{return new EventMessage("Invalid value '").with(value).with("' should have a minimum of ").with(min).with(" integer digits");}
    }
    return null;
  }

  private EventMessage validateFractionDigits(int digits, Object value) {
    int min = getMinFractionDigits();
    int max = getMaxFractionDigits();
    //Is the number of fraction digits is invalid
    if(digits < min || (max != DIGITS_UNBOUNDED && digits > max)){
      //Construct a message appropriate to the min and max set
      if(min == max){return new EventMessage("Invalid value '").with(value).with("' should have ").with(min).with(" fraction digits");}
      else if(max != DIGITS_UNBOUNDED){return new EventMessage("Invalid value '").with(value).with("' should have between ").with(min).with(" and ").with(max).with(" fraction digits");}
      else{return new EventMessage("Invalid value '").with(value).with("' should have a minimum of ").with(min).with(" fraction digits");}
    }
    return null;
  }

  private EventMessage validateTotalDigits(int digits, Object value) {
    int min = getMinTotalDigits();
    int max = getMaxTotalDigits();
    //Is the number of total digits is invalid
    if(digits < min || (max != DIGITS_UNBOUNDED && digits > max)){
      //Construct a message appropriate to the min and max set
      if(min == max){return new EventMessage("Invalid value '").with(value).with("' should have ").with(min).with(" digits");}
      else if(max != DIGITS_UNBOUNDED){return new EventMessage("Invalid value '").with(value).with("' should have a total of between ").with(min).with(" and ").with(max).with(" digits");}
      else{return new EventMessage("Invalid value '").with(value).with("' should have a minimum total of ").with(min).with(" digits");}
    }
    return null;
  }

  /**
   * Parse an object from a String value.
   * Validation of any part of the data against the enforced rules is carried out.
   * A successful parse always results in a non-null result being returned.
   * @param source the String value to be parsed.
   * @return the object that was parsed from the String value.
   * @throws ParserException if failure occurred during parsing.
   */
  @Override
  Object parseObjectOverride(String source) throws ParserException {
    return parseObject(source, false);
  }

  @Override
  public Object parseObject(String source, boolean external) throws ParserException {

    //If the data should be treated as external, attempt to perform a specific parse.
    if(external){
      Object o = parseObjectExternal(source, null);

      //If an object was successfully built, return the object
      if(o != null){return o;}
    }

    //Remove the padding data
    source = Utils.unpad(source, getPad(), getPadJustification(), getPadAmount(), getMinSize());

    ParsePosition parsePos = new ParsePosition(0);
    Object parsedObject = parseObject(source, external, parsePos);

    //Throw an exception unless the whole source was parsed without error
    if(parsedObject == null || parsePos.getErrorIndex() != -1 || parsePos.getIndex() != source.length()){
      throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, getName(), "Unparseable number '"+source+"'");
    }
    return parsedObject;
  }

  public final Object parseObject(String source, boolean external, ParsePosition parsePosition) {

    //If the data should be treated as external, attempt to perform a specific parse.
    if(external){
      Object o = parseObjectExternal(source, parsePosition);

      //If an object was successfully built, return the object
      if(o != null){return o;}

      //An error was already built on the parsePosition so reset it
      parsePosition.setErrorIndex(-1);
    }

    //Skip the part of the source before the parse position
    int start = parsePosition.getIndex();
    source = source.substring(start);

    //Trim prefixes/suffixes that the source is too long to contain
    int formatCount = getFormatsCount();
    for(int i=0; i<formatCount; i++){
      NumberFormat numberFormat = (NumberFormat)formatPool.takeFormat(i);
      //Only DecimalFormat instances can be checked
      boolean canPerformedChecks = numberFormat instanceof DecimalFormat;
      if(canPerformedChecks){
        DecimalFormat decimalFormat = (DecimalFormat)numberFormat;

        /*************************************************
         * Perform positive/negative prefix/suffix checks.
         */

        //Exponential check
        //The exponent part is not counted in the maximum size
        int expSize = 0;
        int expIndex = exponentialIndex(source);
        if(expIndex != -1){
          expSize = source.length() - expIndex;
        }

        int size = getMaxSize();
        if(size != Integer.MAX_VALUE && source.length() >= size+expSize){
          if((Utils.empty(decimalFormat.getPositivePrefix()) || (!source.startsWith(decimalFormat.getPositivePrefix()) && isPositive())) && (Utils.empty(decimalFormat.getNegativePrefix()) || (!source.startsWith(decimalFormat.getNegativePrefix()) && isNegative()))){
            int trim = Math.max(decimalFormat.getPositivePrefix().length(), decimalFormat.getNegativePrefix().length());
            if(trim <= source.length() && trim > 0){
              source = source.substring(0, source.length()-trim);
            }
          }

          if((Utils.empty(decimalFormat.getPositiveSuffix()) || (!source.endsWith(decimalFormat.getPositiveSuffix()) && isPositive())) && (Utils.empty(decimalFormat.getNegativeSuffix()) || (!source.endsWith(decimalFormat.getNegativeSuffix())) && isNegative())){
            int trim = Math.max(decimalFormat.getPositiveSuffix().length(), decimalFormat.getNegativeSuffix().length());
            if(trim <= source.length() && trim > 0){
              source = source.substring(0, source.length()-trim);
            }
          }
        }
      }
      formatPool.giveFormat(i, numberFormat);
    }

    // Insert the implied decimal separator
    int added = 0;
    if(decimalSeparatorNeverShown){
      int fraction = getMaxFractionDigits();
      int integer = getMaxIntegerDigits();
      StringBuffer newStr = new StringBuffer();
      if(0 < fraction && getMinFractionDigits() == fraction){
        if(fraction > source.length()){
          newStr.append("0.");
          for(int i=fraction - source.length();i-->0;){
            newStr.append('0');
          }
          newStr.append(source);
        } else {
          int pos = source.length()-fraction;
          newStr.append(source.substring(0, pos)).append('.').append(source.substring(pos));
        }
       } else if(0 < integer && getMinIntegerDigits() == integer){
         if(integer > source.length()){
           newStr.append(source).append(".0");
         } else {
           newStr.append(source.substring(0, integer)).append('.').append(source.substring(integer));
         }
       } else {
         newStr.append(source);
       }
      added = newStr.length() - source.length();
      source = newStr.toString();
    }

    boolean error = false;
    parsePosition.setIndex(0);
    Object object = parseObjectOverride(source, parsePosition);

    int newStart = parsePosition.getIndex();
    if(object == null) {
      error = true;
    } else if(!(object instanceof Number && Double.isNaN(((Number)object).doubleValue()))) {
      // NaN has no digits, so the format checks below are for other values only.
      // If the parse succeeded then Java did not consider the source to have any invalid characters according to the locale / injected formats
      // Everything between the start position and index is used as the source for the other validation
      source = source.substring(0, newStart);

      boolean validFormat = false;

      // Check that the source also conforms to one of the formats
      // Once a format has been found that is determined to be acceptable, we stop checking
      for(int i=0; i<formatCount; i++){
        if(validFormat){
          break;
        }
        NumberFormat numberFormat = (NumberFormat)formatPool.takeFormat(i);
        if(numberFormat instanceof DecimalFormat){
          DecimalFormat decimalFormat = (DecimalFormat)numberFormat;

          /*************************************************
           * Grouping format checks.
           */

          DecimalFormatSymbols decimalSymbols = getFormatSymbols(i);
          validFormat = true;

          int integerDigits = integerDigits(source, decimalSymbols);
          int fractionDigits = fractionDigits(source, decimalSymbols);
          //If we are using grouping then we need to do a stricter check
          //We cannot use the thousand sign as it is treated the same way as a comma and thus we cannot rely
          //purely on the DecimalFormat parse to tell us the number is invalid.
          //  - E.g. "0,,0" will parse the same as "00,00"
          if(decimalFormat.isGroupingUsed()){
            int requiredGroups = (int)Math.ceil((double)integerDigits/(double)decimalFormat.getGroupingSize());
            StringTokenizer tokens = new StringTokenizer(source, String.valueOf(decimalSymbols.getGroupingSeparator()));

            //If we have a different number of groups from what we expected we fail the format check
            if(tokens.countTokens() != requiredGroups){
              validFormat = false;
            }

            boolean first = true;
            while(!error && tokens.hasMoreTokens()){
              String group = tokens.nextToken();
              if(tokens.countTokens() == 0){
                int index = group.indexOf(decimalSymbols.getDecimalSeparator());
                if(index != -1){
                  group = group.substring(0, index);
                }
              }
              int groupLength = 0;
              int groupLen = group.length();
              for(int j=0;j<groupLen;j++) {
                if(Character.isDigit(group.charAt(j))) {
                  groupLength++;
                }
              }
              //First group can be any size up to the grouping size
              if((first && groupLength > decimalFormat.getGroupingSize()) || (!first && groupLength != decimalFormat.getGroupingSize())){
                validFormat = false;
              }
              first = false;
            }
          }

          /*************************************************
           * Decimal separator format checks.
           */

          if(!error){
            if(decimalFormat.isDecimalSeparatorAlwaysShown() && source.indexOf(decimalSymbols.getDecimalSeparator()) == -1 && source.indexOf(decimalSymbols.getMonetaryDecimalSeparator()) == -1){
              validFormat = false;
            }

            /*************************************************
             * Number of digits checks.
             */

            //If there is no fraction delimiter, the total digits will be the same as the integer digits
            if(validateIntegerDigits(integerDigits, source) != null || validateFractionDigits(fractionDigits, source) != null || validateTotalDigits(integerDigits+fractionDigits, source) != null){
              validFormat = false;
            }
          }
        }
        formatPool.giveFormat(i, numberFormat);
      }
      error |= !validFormat;
    }

    if (decimalSeparatorNeverShown) {
      // Adjust the index to remove the added characters
      newStart -= added;
    }

    //Mark the error position, or advance past the parsed text
    if(error){
      parsePosition.setErrorIndex(start);
      object = null;
    } else {
      parsePosition.setIndex(start+newStart);
    }
    return object;
  }

  abstract Object parseObjectOverride(String source, ParsePosition parsePosition);

  /** Returns the number format symbols used by the NumberFormat
   * which is parsing this number. If the NumberFormat is not a
   * DecimalFormat the symbols will just be null.
   * @return The DecimalFormatSymbols used for this format.
   */
  DecimalFormatSymbols getFormatSymbols(int index) {
    DecimalFormatSymbols result = null;
    NumberFormat numberFormat = (NumberFormat)formatPool.takeFormat(index);
    if (numberFormat instanceof DecimalFormat) {
      result = ((DecimalFormat)numberFormat).getDecimalFormatSymbols();
    }
    formatPool.giveFormat(index, numberFormat);
    return result;
  }
  
  public int getFormatsCount() {
    return getAllFormatPatterns() == null ? 1 : getAllFormatPatterns().length;
  }

  /**
   * Get a format that can be used to format/parse this number.
   * The returned value may be a <code>DecimalFormat</code> instance but is not guaranteed to be.
   * Note that the format returned by this method may have additional set up applied if used by <code>AtomicDataType.toString()</code> or <code>AtomicDataType.parseObject(String)</code>.
   * This method is not for use by end users, but may be overriden to provide an injected format.
   * @return a <code>java.text.Format</code> that can be used to format/parse this number.
   * @see java.text.DecimalFormat
   */
  public Format createFormat(int index) {
    NumberFormat result;
    // If we've been given a pattern to work with we'll use that even if another method
    // of defining the format has been used. If the pattern has been badly formed
    // this will throw an IllegalArgumentException
    if (null != getFormatPattern() && getFormatPattern().trim().length() != 0) {
      result = new DecimalFormat(formatPatterns[index]);
    } else {
      result = createFormat();
    }

    if (result instanceof DecimalFormat) {
      DecimalFormat decimalFormat = (DecimalFormat)result;
      decimalFormat.setDecimalSeparatorAlwaysShown(isDecimalSeparatorAlwaysShown());

      if(isSetMinIntegerDigits()){decimalFormat.setMinimumIntegerDigits(getMinIntegerDigits());}
      if(isSetMinFractionDigits()){decimalFormat.setMinimumFractionDigits(getMinFractionDigits());}
      if(getMaxIntegerDigits() != DIGITS_UNBOUNDED){decimalFormat.setMaximumIntegerDigits(getMaxIntegerDigits());}
      if(getMaxFractionDigits() != DIGITS_UNBOUNDED){decimalFormat.setMaximumFractionDigits(getMaxFractionDigits());}

      DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();
      if(getThousandSign() != '\u0000'){decimalFormatSymbols.setGroupingSeparator(getThousandSign());}
      if(getMinusSign() != '\u0000'){decimalFormatSymbols.setMinusSign(getMinusSign());}
      if(getPercentSign() != '\u0000'){decimalFormatSymbols.setPercent(getPercentSign());}
      if(getPermillSign() != '\u0000'){decimalFormatSymbols.setPerMill(getPermillSign());}
      if(getCurrencySymbol() != null){decimalFormatSymbols.setCurrencySymbol(getCurrencySymbol());}
      if(getInternationalCurrencySymbol() != null){decimalFormatSymbols.setInternationalCurrencySymbol(getInternationalCurrencySymbol());}

      //Set the decimal separator, this involves more work than usual when the thousand separator is '.'
      if(getDecimalSeparator() != '\u0000'){decimalFormatSymbols.setDecimalSeparator(getDecimalSeparator());}
      else{
        if(getThousandSign() == '.'){decimalFormatSymbols.setDecimalSeparator(',');}
        else if(getThousandSign() == ','){decimalFormatSymbols.setDecimalSeparator('.');}
      }
      if(getMonetaryDecimalSeparator() != '\u0000'){decimalFormatSymbols.setMonetaryDecimalSeparator(getMonetaryDecimalSeparator());}

      decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
    }
    return result;
  }

  private NumberFormat createFormat() {
    Locale locale = getLocale();
    NumberFormat result;

    if (getPatternInstance() == NumberPatternInstanceEnum.INTEGER) {
      try {
        // Look up NumberFormat.getIntegerInstance() reflectively, falling back to getInstance() if unavailable
        if (locale == null) {
          result = (NumberFormat)NumberFormat.class.getMethod("getIntegerInstance", (Class[])null).invoke(null, (Object[])null);
        } else {
          result = (NumberFormat)NumberFormat.class.getMethod("getIntegerInstance", Locale.class).invoke(null, locale);
        }
      } catch (Exception e) {
        result = NumberFormat.getInstance(locale);
      }
    } else if (getPatternInstance() == NumberPatternInstanceEnum.NUMBER) {
      if(locale == null){result = NumberFormat.getNumberInstance();}
      else{result = NumberFormat.getNumberInstance(locale);}
    } else if (getPatternInstance() == NumberPatternInstanceEnum.CURRENCY) {
      if(locale == null){result = NumberFormat.getCurrencyInstance();}
      else{result = NumberFormat.getCurrencyInstance(locale);}
    } else if (getPatternInstance() == NumberPatternInstanceEnum.PERCENT) {
      if(locale == null){result = NumberFormat.getPercentInstance();}
      else{result = NumberFormat.getPercentInstance(locale);}
    } else {
      // No pattern instance: use an ungrouped plain format without a locale, otherwise the locale's default format
      if(locale == null){
        result = new DecimalFormat("#0.#");
        result.setGroupingUsed(false);
        if(isSetMinFractionDigits()){result.setMinimumFractionDigits(0);}
        result.setMaximumFractionDigits(Integer.MAX_VALUE);
        if(isSetMinIntegerDigits()){result.setMinimumIntegerDigits(getMinIntegerDigits());}
        result.setMaximumIntegerDigits(Integer.MAX_VALUE);
      } else {
        result = NumberFormat.getInstance(locale);
      }
    }

    return result;
  }

  private int integerDigits(Number theNumber,
		  					DecimalFormatSymbols symbols, NumberFormat theFormatUsed) {
    char decimalSeparator = '.';
    if (symbols != null) {
    	DecimalFormat decimalFormat = (DecimalFormat)theFormatUsed;
    	String thePattern = decimalFormat.toPattern();
	  
      if (thePattern.contains(symbols.getCurrencySymbol()) || thePattern.contains(symbols.getInternationalCurrencySymbol())) {
        decimalSeparator = symbols.getMonetaryDecimalSeparator();
      } else {
        decimalSeparator = symbols.getDecimalSeparator();
      }
    }
    
    double theNumberValue = theNumber.doubleValue();
    
    if(theNumber instanceof Integer){
    	int i = (int)(Math.log10(theNumber.intValue()) + 1);
    }
    return 0;
  }
  
  private int integerDigits(String str, DecimalFormatSymbols symbols) {
    char decimalSeparator = '.';
    if (symbols != null) {
      if (str.indexOf(symbols.getCurrencySymbol()) !=  -1 || str.indexOf(symbols.getInternationalCurrencySymbol()) != -1) {
        decimalSeparator = symbols.getMonetaryDecimalSeparator();
      } else {
        decimalSeparator = symbols.getDecimalSeparator();
      }
    }
    
    int decimalIndex = str.indexOf(decimalSeparator);
    if(decimalIndex == -1){decimalIndex = str.length();}
    int integerDigits = 0;
    for(int i = 0; i < decimalIndex; i++) {
      if(Character.isDigit(str.charAt(i))) {
        integerDigits++;
      }
    }

    int exp = exponentialValue(str);
    if(exp < 0) {
      integerDigits=1;
    } else {
      integerDigits += exp;
    }
    return integerDigits;
  }

  private int fractionDigits(String str, DecimalFormatSymbols symbols) {
    char decimalSeparator = '.';
    if (symbols != null) {
      if (str.indexOf(symbols.getCurrencySymbol()) != -1 || str.indexOf(symbols.getInternationalCurrencySymbol()) != -1) {
        decimalSeparator = symbols.getMonetaryDecimalSeparator();
      } else {
        decimalSeparator = symbols.getDecimalSeparator();
      }
    }

    int decimalIndex = str.indexOf(decimalSeparator);
    if(decimalIndex == -1){return 0;}

    int fractionDigits = 0;
    int strLen = str.length();
    for(int i = decimalIndex; i < strLen; i++) {
      char chr = str.charAt(i);
      if (Character.isDigit(chr)) {
        fractionDigits++;
      } else if (chr == 'E' || chr == 'e') {
        break;
      }
    }
    fractionDigits -= exponentialValue(str);
    fractionDigits = Math.max(fractionDigits, 0);
    return fractionDigits;
  }

  private int exponentialIndex(String str){
    return Math.max(str.lastIndexOf('E'), str.lastIndexOf('e'));
  }

  private int exponentialValue(String str) {
    int expIndex = exponentialIndex(str);
    if (expIndex != -1) {
      try {
        return Integer.parseInt(str.substring(expIndex+1));
      } catch(NumberFormatException ex) {
        return 0;
      }
    }
    return 0;
  }

  private boolean isPositive() {
    Object object;
    return (null != (object = getMinInclusive()) && 0 < ((Number)object).floatValue())
        || (null != getMinExclusive() && -1 < ((Number)getMinExclusive()).floatValue())
        || !(this instanceof NonPositiveIntegerDataType);
  }

  private boolean isNegative() {
    Object object;
    return (null != (object = getMaxInclusive()) && 0 > ((Number)object).floatValue())
        || (null != getMaxExclusive() && -1 > ((Number)getMaxExclusive()).floatValue())
        || !(this instanceof NonNegativeIntegerDataType);
  }
  
}
