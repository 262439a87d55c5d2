/*
 * Checks that a monetary amount has no more fraction digits than its currency allows, for objects
 * that hold the amount and the currency in named child elements. validate may first step into a
 * CurrencyAmount or SignCurrencyAmount child. It takes the amount from Amount or from a quantity
 * times a unit price, may step into CurrencyOrUnitOfMetal, then reads the code from Currency,
 * Currency1 or Unit. The currency table (three parallel static arrays) is parsed by
 * init(InputStream) from a source found by init() and loaded lazily by the synchronized getters;
 * if it is empty, SimpleValidator decides instead.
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
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ISO4217CurrencyAmountValidator extends DefaultValidationRule {
    private static final Logger LOG = Utils.DEFAULT_LOG;

    /**
     * Whole numbers format with a trailing separator and 0, and the unlimited fraction digits set
     * in the static block avoid rounding. The formatter is shared and not thread-safe, so validate
     * locks it.
     */
    private static final DecimalFormat FORMAT = new DecimalFormat("#0.0");

	private static final RegExpEvaluator NUMBER_LINE_PATTERN = Utils.regex("[0-9].*");
	private static final RegExpEvaluator DIGIT_PATTERN = Utils.regex("[0-9]");

	/**
	 * Parallel tables, null until loaded; they are read and written through methods synchronized
	 * on the class.
	 */
	private static String[] currencyCodes = null;
	private static int[] currencyData = null;
	private static String[] currencyNames = null;

	private static final Integer ZERO= new Integer(0);
	
	private static final Integer ONE= new Integer(1);
	
	private static final Integer TWO= new Integer(2);
	
	private static final Integer THREE= new Integer(3);

    /**
     * Set after the missing-property warning is first logged, so later init calls skip that
     * warning.
     */
    protected static boolean warningDisplayed = false;

    static {
        FORMAT.setMaximumFractionDigits(Integer.MAX_VALUE);
    }

    public ISO4217CurrencyAmountValidator() {
        setName("SWIFT Currency Amount Validator");
        setSeverity(ValidationSeverityEnum.ERROR);
    }

    /**
     * Synchronized with the getters, so they wait while the tables are replaced. Tokens come from
     * a whitespace split. CUU, CUA or CUM starts a currency, a number-pattern token starting with
     * a digit adds an entry with the current code and name, and other words extend the name.
     */
    public static synchronized void init(InputStream inputStream) {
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
					possibleNumberMatch.startsWith("CUM")) {
					// Characters 3 to 5 form the code; a token shorter than six characters throws,
					// and the catch then empties all tables.
					currencyCode = possibleNumberMatch.substring(3, 6);
					currencyName = possibleNumberMatch.substring(6, possibleNumberMatch.length());
				} else if (NUMBER_LINE_PATTERN.matches(possibleNumberMatch)) {
					// A number-pattern token whose first character is not a digit joins the name
					// with no blank between, unlike the plain-word branch below.
					if (!DIGIT_PATTERN.matches(possibleNumberMatch.substring(0, 1))) {
						// currencyName contains more than one word so append the word
						currencyName = currencyName + "" + possibleNumberMatch;
					} else {
						// Only the first character sets the digit count; the rest of the token is
						// ignored.
						Integer defaultFractionDigits = null;
						String firstChar = possibleNumberMatch.substring(0, 1);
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
			currencyCodes = (String[]) currencyCodesList.toArray(new String[currencyCodesList.size()]);
			currencyNames = (String[]) currencyNamesList.toArray(new String[currencyCodesList.size()]);
			currencyData = new int[currencyDataList.size()];
			for (int i=0;i<currencyData.length; i++) {
				currencyData[i] = ((Integer) currencyDataList.get(i)).intValue();
			}
		} catch (Exception e) {
			// Any read or parse failure is logged unless suppressed and leaves empty, non-null
			// tables, so the getters do not retry.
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
	 * Checks three system properties in order, and a path missing from disk is loaded as a system
	 * class loader resource. The method returns after a load attempt; with no property set, or
	 * when opening throws, it falls through to empty tables.
	 */
	public static synchronized void init() {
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
           
			if (!Utils.isSuppressExternalizedValidationWarnings()&& !warningDisplayed && LOG.isEnabledFor(Level.WARN)) {
				LOG.warn("No System property set for currency code filename, use -Dbiz.c24.io.api.data.ISO4217CurrencyCodeFileName=<filename>");
                warningDisplayed = true;
			}
		} catch (Exception e) {
			if (!Utils.isSuppressExternalizedValidationWarnings() && LOG.isEnabledFor(Level.ERROR)) {
				LOG.error("Currency code file "+resource+" can not be read",e);
			}
		}
		currencyCodes = new String[0];
		currencyNames = new String[0];
		currencyData = new int[0];
	}

	public static synchronized String[] getCurrencyCodes() {
		if (currencyCodes == null) {
			init();
		}
		return currencyCodes;
	}
	public static synchronized String[] getCurrencyNames() {
		if (currencyNames == null) {
			init();
		}
		return currencyNames;
	}
	public static synchronized int[] getCurrencyData() {
		if (currencyData == null) {
			init();
		}
		return currencyData;
	}

	/**
	 * Case-sensitive linear search; -1 for an unknown or null code makes any amount with a
	 * fractional part fail in validate.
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
            
              // The predicates do not select this context, so the rule passes without checking.
              return true;
        }
        
        ComplexDataObject cObj = (ComplexDataObject) object;
       // This call also triggers the lazy load; with no currency data, SimpleValidator decides.
       if(getCurrencyCodes().length == 0) {
          return SimpleValidator.getInstance().validate(object,component,context,manager);
       }

        // Go down CurrencyAmount path
        if (cObj.containsElementDecl("CurrencyAmount") && cObj.getElementCount("CurrencyAmount") > 0) {
            // Later lookups use the populated child, preferring CurrencyAmount; if neither child
            // is present, the object itself is searched. Events still report the original object.
            cObj = (ComplexDataObject) cObj.getElement("CurrencyAmount");
        } else if(cObj.containsElementDecl("SignCurrencyAmount") && cObj.getElementCount("SignCurrencyAmount") > 0) {
            cObj = (ComplexDataObject) cObj.getElement("SignCurrencyAmount");
        }

        // Look for the amount field
        if (!cObj.containsElementDecl("Amount") && !cObj.containsElementDecl("QuantityOfTheCommodity") && !cObj.containsElementDecl("AmountOfTheUnderlyingCommodity")) {
            // Fails unless at least one of the three amount forms is declared on the current
            // object.
            manager.fireValidationEvent(new ValidationEvent(object, component,context,
                ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage("No amount field found")));
            return false;
        }
        
        Number amountNum;
        if(cObj.containsElementDecl("Amount")){
            // Amount takes precedence; commas become dots, so "1234,56" parses as 1234.56.
            amountNum = new BigDecimal(cObj.getElement("Amount").toString().replaceAll(",","."));
        } else if(cObj.containsElementDecl("AmountOfTheUnderlyingCommodity")) {
            // The amount is quantity times price, so the product's fraction digits are what get
            // checked: "1,5" times "2,25" gives 3.375, three digits.
            BigDecimal quantity = new BigDecimal(cObj.getElement("AmountOfTheUnderlyingCommodity").toString().replaceAll(",","."));
            BigDecimal pricePerUnit = new BigDecimal(cObj.getElement("StrikePricePerUnit").toString().replaceAll(",","."));
            amountNum = quantity.multiply(pricePerUnit);
        } else {
            BigDecimal quantity = new BigDecimal(cObj.getElement("QuantityOfTheCommodity").toString().replaceAll(",","."));
            BigDecimal pricePerUnit = new BigDecimal(cObj.getElement("PricePerUnit").toString().replaceAll(",","."));
            amountNum = quantity.multiply(pricePerUnit);
        }
        
        // Go down CurrencyOrUnitOfMetal path
        if (cObj.containsElementDecl("CurrencyOrUnitOfMetal") && cObj.getElementCount("CurrencyOrUnitOfMetal") > 0) {
           // Only when this child holds a Currency does the currency lookup below move into it;
           // the amount has already been read from the outer object.
           ComplexDataObject currencyorUnitofMetal = (ComplexDataObject) cObj.getElement("CurrencyOrUnitOfMetal");
           if (currencyorUnitofMetal.containsElementDecl("Currency") && currencyorUnitofMetal.getElementCount("Currency") > 0){
               cObj = currencyorUnitofMetal;
               } else {
                   // no currency present, nothing to check
                   return true;
               }
            
        }

        // Currency, Currency1 and Unit are tried in that order on the current object, and the
        // first one declared is used.
        String currencyStr = "";
        // Look for currency field
        if (cObj.containsElementDecl("Currency")) {
            currencyStr = (String) cObj.getElement("Currency");
        } else if(cObj.containsElementDecl("Currency1")) {
            currencyStr = (String) cObj.getElement("Currency1");
        } else if(cObj.containsElementDecl("Unit")) {
            currencyStr = (String) cObj.getElement("Unit");
        } else {
            manager.fireValidationEvent(new ValidationEvent(object, component,context,
                ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage("No currency field found")));
            return false;
        }


         // Check number of digits
        int digits = getDefaultFractionDigits(currencyStr);
        // Example with '.' as separator: 3.375 becomes "3.375", and 5 minus (1 + 1) gives 3, which
        // fails a currency with 2. Going through doubleValue drops trailing zeros, so "10,50"
        // counts 1 digit, and "10,00" formats as "10.0" and passes.
        synchronized (FORMAT) {
            String amountStr = FORMAT.format(amountNum.doubleValue());
            if (!amountStr.endsWith(FORMAT.getDecimalFormatSymbols().getDecimalSeparator()+"0")) {
                int actual = amountStr.length();
                // +1 as indexOf is 0 based
                actual -=(amountStr.indexOf(FORMAT.getDecimalFormatSymbols().getDecimalSeparator())+1);
                if (actual > digits) {
                    manager.fireValidationEvent(new ValidationEvent(object, component,context,
                        ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage(
                            "C03: Too many digits were specified for currency '")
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
