package biz.c24.io.api.data;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

/**
 * Swift Country Code Validator.
 * <p>Expects a two letter country code as specified by 
 * <code>ISO 3166-1:1997 COUNTS01</code> formats. 
 */

public class ISO3166CountryValidationRule extends DefaultValidationRule  {

	/**
	 * Populate the Country Code list from the file named by the country code system properties.
	 * If no property is set or the file cannot be read, the list is left empty.
	 */
	public static void init(){
		// Loads the static lists shared by every rule and validator instance. A failed load leaves
		// them empty rather than null, so the getters do not retry it.
		ISO3166CountryValidator.init();
	}


	/**
	 * Get the available country codes set by <code>init()</code> or
	 * <code>init(InputStream is)</code>.
	 * @return A <code>String[]</code> of country codes
	 */
	public static String[] getCountryCodes(){
		return ISO3166CountryValidator.getCountryCodes();
	}
	
	/**
	 * Does this <code>String</code> value match at least one of the values allowed by this enumeration
	 * @param     value  matcher for a particular <code>String</code>
	 * @return    the index (zero based) from which the <code>String</code> value is found. Otherwise if <code>value</code> is not found the method returns -1.
	 */
	public int getIndex(String value){
		// Uses an exact, case-sensitive match, and the first of any duplicate codes wins.
		String[] ccs = getCountryCodes();
		for(int i = 0; i < ccs.length; i++){
			if(ccs[i].equals(value)){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Get the names associated with the country codes populated by <code>init(InputStream is)</code>.
	 * @return A <code>String[]</code> of country names
	 */
	public static String[] getCountryNames(){
		return ISO3166CountryValidator.getCountryNames();
	}	



	/**
	* Validates the formatted value against the country code list.
	*
	* @return    true if the value is valid
	*/
    public boolean validate(Object object, DataComponent component, ComplexDataObject context, ValidationManager manager) throws ValidationException {
        // Is there an enumerated list here?
        if (getCount() == 0) {
            // No list
            // Therefore use our knowledge of the underlying data type
            return SimpleValidator.getInstance().validate(object, component, context, manager);
        }

        boolean valid = true;

        // The check runs on the formatted text of the object, not on the object itself.
        String content = Utils.formatObjectContent(component, object);
        // A null value passes; any other value must be a known country code
        valid &= validateString(content);

        if (!valid) {
            manager.fireValidationEvent(new ValidationEvent(object, component, context, ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage("The value is not a valid SWIFT Country Code"), "T73"));
        }
        return valid;

    }

	/**
	* Checks whether the given code is one of the known country codes.
	*
	* @return    true if the code is known or null
	*/
	
	public boolean validateString(final String countryCode) {
	    // Linear scan, and each getValue call reads the shared list again.
	    if ( countryCode != null) {
	        int count = getCount();
	        for (int i = 0; i < count; i++) {
		        if (   getValue(i).equals(countryCode)) {
		            return true;
		        }
	        }
	        return false;
	    }
	    return true;
	}

	/**
	* Returns the country code at the given index.
	*
	* @return    the country code
	*/
	
	public String getValue(int index) {
	    // index must be below getCount(). Names share their indexes with codes.
	    return getCountryCodes()[index];
	}

	/**
	* Returns the country name at the given index.
	*
	* @return    the country name
	*/
	
	public String getName(int index) {
	    return getCountryNames()[index];
	}

	/**
	* Returns the annotation object for a particular enumeration entry
	*
	* @param     index  indicates which <code>Annotation</code> to return
	* @return    the annotation for this enumeration
	*/
	public Annotation getAnnotation(int index) {
	    return null;
	}

	/**
	* Returns the number of known country codes.
	*
	* @return    the number of country codes
	*/
	public int getCount() {
	    // The first call loads the country file if nothing has been loaded yet.
	    return getCountryCodes().length;
	}

	/**
	* Returns the Annotation for this validator.
	*
	* @return    the Annotation for this validator
	*/
	public Annotation getAnnotation() {
	    return null;
	}
	
	/* (non-Javadoc)
	 * @see biz.c24.io.api.data.ValidationRule#getName()
	 */
	public String getName() {
		return "SWIFT Country Code validator";
	}

	/* (non-Javadoc)
	 * @see biz.c24.io.api.data.ValidationRule#getErrorCode()
	 */
	public String getErrorCode() {
		return null;
	}	
}
