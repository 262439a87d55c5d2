/*
 * Checks that a numeric value has no more fraction digits than its currency allows, reading the
 * currency code from the object's "Ccy" attribute. The currency table is three parallel static
 * arrays (codes, names, fraction-digit counts). init(InputStream) parses it from a source that
 * init() finds through system properties, and the static getters load it lazily on first use.
 * validate looks the code up with getDefaultFractionDigits, counts the fraction digits of the
 * formatted amount and compares the two. When the table is empty it delegates to SimpleValidator.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ISO4217CurrencyAmountAttributeValidator extends DefaultValidationRule {
    private static final Logger LOG = Utils.DEFAULT_LOG;

    /**
     * The '#0.0' pattern always prints a fraction part, so whole numbers end in the separator plus
     * 0, and the unlimited maximum set in the static block keeps fraction digits from being
     * rounded away. DecimalFormat is not thread-safe, so validate locks it while formatting.
     */
    private static final DecimalFormat FORMAT = new DecimalFormat("#0.0");

	private static final RegExpEvaluator NUMBER_LINE_PATTERN = Utils.regex("[0-9].*");
	private static final RegExpEvaluator DIGIT_PATTERN = Utils.regex("[0-9]");

	/**
	 * Index i of all three arrays describes one currency. null means not loaded yet; an empty
	 * array means a load was attempted, so the getters will not load again.
	 */
	private static volatile String[] currencyCodes = null;
	private static int[] currencyData = null;
	private static String[] currencyNames = null;

	private static final Integer ZERO= new Integer(0);
	
	private static final Integer ONE= new Integer(1);
	
	private static final Integer TWO= new Integer(2);
	
	private static final Integer THREE= new Integer(3);


    static {
        FORMAT.setMaximumFractionDigits(Integer.MAX_VALUE);
    }

    public ISO4217CurrencyAmountAttributeValidator() {
        setName("SWIFT Currency Amount Attribute Validator");
        setSeverity(ValidationSeverityEnum.ERROR);
    }

    /**
     * Replaces the tables with entries parsed from the stream and closes the stream afterwards.
     * The text is split on whitespace. A token starting CUU, CUA or CUD sets the current code and
     * name, other words extend the name after a blank, and a number-pattern token starting with a
     * digit adds an entry. Example: "CUAQQQFoo Bar 2" adds code "QQQ", name "Foo Bar" and 2
     * digits. Code and name carry over, so any further digit token adds another entry with them.
     */
    public static void init(InputStream inputStream) {
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		try {
			List currencyCodesList = new ArrayList(275);
			List currencyDataList = new ArrayList(275);
			List currencyNamesList = new ArrayList(275);
			StringBuffer sb = new StringBuffer();
			String line = br.readLine();
			while (line != null) {
				sb.append(line);
				line = br.readLine();
				if (line != null) {
					sb.append(System.getProperty("line.separator"));
				}
			}
			String currencyCode = "";
			String currencyName = "";
	
			StringTokenizer st = new StringTokenizer(sb.toString());
			while (st.hasMoreTokens()) {
				String possibleNumberMatch = st.nextToken();
				// new currency line
				if (possibleNumberMatch.startsWith("CUU") || possibleNumberMatch.startsWith("CUA") ||
					possibleNumberMatch.startsWith("CUD")) {
					// A token shorter than six characters throws here, and the catch below then
					// empties every table.
					currencyCode = possibleNumberMatch.substring(3, 6);
					currencyName = possibleNumberMatch.substring(6, possibleNumberMatch.length());
				} else if (NUMBER_LINE_PATTERN.matches(possibleNumberMatch)) {
					String firstChar = possibleNumberMatch.substring(0, 1);
					if (DIGIT_PATTERN.matches(firstChar)) {
						// Only the token's first character sets the digit count; 0 to 3 reuse the
						// shared constants.
						Integer defaultFractionDigits = null;
						if (firstChar.equals("0")) {
							defaultFractionDigits = ZERO;
						} else if (firstChar.equals("1")) {
							defaultFractionDigits = ONE;
						} else if (firstChar.equals("2")) {
							defaultFractionDigits = TWO;
						} else if (firstChar.equals("3")) {
							defaultFractionDigits = THREE;
						} else {
							defaultFractionDigits = new Integer(firstChar);
						}
						currencyCodesList.add(new String(currencyCode));
						currencyDataList.add(defaultFractionDigits);
						currencyNamesList.add(new String(currencyName));
					} else {
						// currencyName contains more than one word so add a blank before word
						currencyName = currencyName + " " +  possibleNumberMatch;
					}
				} else {
						// currencyName contains more than one word so add a blank before word
						currencyName = currencyName + " " + possibleNumberMatch;
				}
			}
			if (currencyDataList.size() != currencyNamesList.size()||
				currencyCodesList.size() != currencyDataList.size()) {
				throw new RuntimeException("Internal Error: The currency lists are of unequal length");
			}
			currencyNames = (String[]) currencyNamesList.toArray(new String[currencyCodesList.size()]);
			int[] data = new int[currencyDataList.size()];
			for (int i=0;i<data.length; i++) {
				data[i] = ((Integer) currencyDataList.get(i)).intValue();
			}
			currencyData = data;
			// The volatile currencyCodes is written last, so a thread that sees it non-null also
			// sees the names and data written before it.
			currencyCodes = (String[]) currencyCodesList.toArray(new String[currencyCodesList.size()]);
		} catch (Exception e) {
			// Any failure while reading or parsing is logged unless suppressed and leaves every
			// table empty rather than null, so the getters do not retry and validate falls back to
			// SimpleValidator.
			if (!Utils.isSuppressExternalizedValidationWarnings()
                    && LOG.isEnabledFor(Level.ERROR)) {
				LOG.error("Currency codes can not be read",e);
			}
			currencyCodes = new String[0];
			currencyNames = new String[0];
			currencyData = new int[0];
		} finally {
			try {
				if (br != null) br.close();
			} catch (IOException e1) { /* dont care */ }
		}
    }
	/**
	 * Takes the currency file from the first of three system properties that is set. A path that
	 * does not exist on disk is loaded as a system class loader resource instead. Either way the
	 * method returns once init(InputStream) returns.
	 */
	public static void init() {
		File resource = null;
        try {
            String currencyCodeFile = Utils.stringSystemProperty("biz.c24.io.api.data.ISO4217CurrencyCodeFileName", null);
                if (currencyCodeFile == null) {
                    currencyCodeFile = Utils.stringSystemProperty("biz.c24.io.api.data.swift.CurrencyCodeFileName", null);
                }
                if (currencyCodeFile == null) {
    
                    currencyCodeFile = Utils.stringSystemProperty("io.swift.currencycode.filename", null);
                }
        
                if (currencyCodeFile != null) {
                    if (!new File(currencyCodeFile).exists()){
                        ClassLoader loader = ClassLoader.getSystemClassLoader();
                        init(loader.getResourceAsStream(currencyCodeFile));
                        return;
                    }
                    resource = new File(currencyCodeFile);
                    init(new FileInputStream(resource));
                    return;
                }
           
			if (!Utils.isSuppressExternalizedValidationWarnings()&& LOG.isEnabledFor(Level.WARN)) {
				LOG.warn("No System property set for currency code filename, use -Dbiz.c24.io.api.data.ISO4217CurrencyCodeFileName=<filename>");
			}
		} catch (Exception e) {
			if (!Utils.isSuppressExternalizedValidationWarnings() && LOG.isEnabledFor(Level.ERROR)) {
				LOG.error("Currency code file "+resource+" can not be read",e);
			}
		}
		// Reached when no property is set or opening the source threw; the tables become empty, so
		// later getter calls do not try again.
		currencyCodes = new String[0];
		currencyNames = new String[0];
		currencyData = new int[0];
	}

	/**
	 * Each getter checks only its own array before loading; after any init all three are non-null.
	 */
	public static String[] getCurrencyCodes() {
		if (currencyCodes == null) {
			init();
		}
		return currencyCodes;
	}
	public static String[] getCurrencyNames() {
		if (currencyNames == null) {
			init();
		}
		return currencyNames;
	}
	public static int[] getCurrencyData() {
		if (currencyData == null) {
			init();
		}
		return currencyData;
	}

	/**
	 * A linear, case-sensitive search returns the first match's digit count, or -1 for an unknown
	 * or null code; with -1, any amount that has a fractional part fails validate.
	 */
	public static int getDefaultFractionDigits(String currency) {
		String[] currencyCodes = getCurrencyCodes();
		for (int i=0;i<currencyCodes.length; i++) {
			if (currencyCodes[i].equals(currency)) {
				return getCurrencyData()[i];
			}
		}
		return -1;
	}

    @Override
    public boolean validate(Object object, DataComponent component,
            ComplexDataObject context, ValidationManager manager)
            throws ValidationException {
        
          // Check predicates
          if (!manager.checkPredicates(this,
                                       getContextForPredicateChecking(object,
                                                                      context))) {
            
              return true;
        }
        
        ComplexDataObject cObj = (ComplexDataObject) object;
       // This call also triggers the lazy load; an empty table means there is no currency data, so
       // SimpleValidator decides.
       if(getCurrencyCodes().length == 0) {
          return SimpleValidator.getInstance().validate(object,component,context,manager);
       }

        // Look for the currency field
        if (!cObj.containsAttrDecl("Ccy")) {
            manager.fireValidationEvent(new ValidationEvent(object, component,context,
                ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage("No currency field found")));
            return false;
        }

        String currencyStr = (String) cObj.getAttr("Ccy");

        // The component's formatted text is parsed as a double; text that is not a number throws
        // NumberFormatException out of validate.
        Number amountNum = new Double(Utils.formatObjectContent(component,object));

         // Check number of digits
        int digits = getDefaultFractionDigits(currencyStr);
        // Example with '.' as separator: 12.345 becomes "12.345", and length 6 minus (index 2 + 1)
        // gives 3 digits, which fails a currency with 2. 12 becomes "12.0" and is skipped, so
        // whole amounts always pass.
        synchronized (FORMAT) {
            String amountStr = FORMAT.format(amountNum.doubleValue());
            if (!amountStr.endsWith(FORMAT.getDecimalFormatSymbols().getDecimalSeparator()+"0")) {
                int actual = amountStr.length();
                // +1 as indexOf is 0 based
                actual -=(amountStr.indexOf(FORMAT.getDecimalFormatSymbols().getDecimalSeparator())+1);
                if (actual > digits) {
                    manager.fireValidationEvent(new ValidationEvent(object, component,context,
                        ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage(
                            "Too many digits were specified for currency '")
                                .with(currencyStr).with("', should be ")
                                .with(digits).with(" not ")
                                .with(actual)));
                    return false;
                }
            }
        }

        return true;
    }
}
