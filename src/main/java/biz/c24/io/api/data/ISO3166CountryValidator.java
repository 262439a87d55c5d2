package biz.c24.io.api.data;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Swift Country Code Validator
 * <p>Expects a two letter country code as specified by 
 * <code>ISO 3166-1:1997 COUNTS01</code> formats. 
 */

public class ISO3166CountryValidator implements Enumeration {

    private static final Logger LOG = Utils.DEFAULT_LOG;
	/**
	 * Populate the Country Code list the COUNTS01 file specified by the input stream
	 * @param inputStream	the InputStream for the COUNTS01 file
	 */
	public static void init(InputStream inputStream) {

		// COUNTS01 file is one giant line so need a tokenizer
		BufferedReader br = new BufferedReader((new InputStreamReader(inputStream)));
		try {
			List countryCodeList = new ArrayList(250);
			List countryNameList = new ArrayList(250);
			StringBuffer sb = new StringBuffer();
			String line = br.readLine();
			while (line != null) {
				sb.append(line);
				line = br.readLine();
				if(line != null){
					// Putting a separator only between lines stops the last token of one line from
					// fusing with the first token of the next.
					sb.append(System.getProperty("line.separator"));
				}
			}
			
			// Tokens split on whitespace, so a name keeps only its text up to the first space.
			StringTokenizer st = new StringTokenizer(sb.toString());
			while (st.hasMoreTokens()) {
				String field = st.nextToken();
				if (field.startsWith("CTU") || field.startsWith("CTM")
						|| field.startsWith("CTA")) {
					// A three-letter tag is followed by two code letters and then the name, so
					// "CTAXYNAME" gives "XY" and "NAME". A shorter tagged token throws, and the
					// whole file then yields empty lists.
					countryCodeList.add(new String(field.substring(3, 5)));
					countryNameList.add(new String(field.substring(5,field.length())));
				}
			}
			
			// Codes and names stay index-aligned because both are always added together.
			countryCodes = (String[])countryCodeList.toArray(new String[countryCodeList.size()]);
			countryNames = (String[])countryNameList.toArray(new String[countryNameList.size()]);

		} catch (Exception e) {
		    if (!Utils.isSuppressExternalizedValidationWarnings()){
		        if (LOG.isEnabledFor(Level.ERROR)) {
		            LOG.error("Country codes can not be read",e);		            
		        }		        
		    }
			// Empty rather than null, so the getters do not retry the load.
			countryCodes = new String[0];
			countryNames = new String[0];
		}
		finally {
			// The reader is closed on both paths, which also closes the stream passed in.
			try {
				if (br != null)
					br.close();
			} catch (IOException ignore) {}
		}
	}
	
	public static void init(){
	    File countries = null;
		try {
		    // Three property names are tried in order, and the first one that is set wins.
		    String countryCodeFile = Utils.stringSystemProperty("biz.c24.io.api.data.ISO3166CountryCodeFileName", null);
		    if (countryCodeFile == null) {
		        countryCodeFile = Utils.stringSystemProperty("biz.c24.io.api.data.swift.CountryCodeFileName", null);
		    }
		    
		    if (countryCodeFile == null) {
		        countryCodeFile = Utils.stringSystemProperty("io.swift.countrycode.filename", null);
		    }
		    
		    if (countryCodeFile != null) {
                // Not a file on disk: load it from the classpath instead
                if (!new File(countryCodeFile).exists()) {
	            		// A missing resource gives a null stream. The resulting exception is
	            		// caught below and ends in empty lists, with "null" as the file name in
	            		// the log.
	            		ClassLoader cl = ClassLoader.getSystemClassLoader();
	                init(cl.getResourceAsStream(countryCodeFile));
	                return;
                }
                countries =  new File(countryCodeFile);
			    // Returns on success so that the loaded lists are not cleared below.
			    init(new FileInputStream (countries));
			    return;
		    } else {
                if(!Utils.isSuppressExternalizedValidationWarnings()){
                    if (LOG.isEnabledFor(Level.WARN)){
                        LOG.warn("No System property set for country code filename, use -Dbiz.c24.io.api.data.ISO3166CountryCodeFileName=<filename>");
                    }
                }
		    }
		} catch (Exception e) {
	        if (!Utils.isSuppressExternalizedValidationWarnings()){
	            if (LOG.isEnabledFor(Level.ERROR)) {
	                LOG.error("Country code file " + countries + " can not be read",e);
                }
	        }
		}
        // Reached when no property is set or any step failed. The lists end up empty, and
        // getCountryCodes will not reload them.
        countryCodes = new String[]{};
        countryNames = new String[]{};	    
	}

	/**
	 * All valid country codes
	 */
	private static String[] countryCodes;

	/**
	 * All valid country names
	 */
	private static String[] countryNames;

	/**
	 * Get the available country codes set by <code>init()</code> or
	 * <code>init(InputStream is)</code>.
	 * @return A <code>String[]</code> of country codes
	 */
	public static String[] getCountryCodes(){
	    // Loads on first use. Callers get the shared array itself.
	    if (countryCodes == null){
	        init();
	    }
		return countryCodes;
	}
	
	/**
	 * Does this <code>String</code> value match at least one of the values allowed by this enumeration
	 * @param     value  matcher for a particular <code>String</code>
	 * @return    the index (zero based) from which the <code>String</code> value is found. Otherwise if <code>value</code> is not found the method returns -1.
	 */
	public int getIndex(String value){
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
	    if (countryNames == null){
	        init();
	    }
		return countryNames;
	}	



	// Enumeration methods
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
	    if ( countryCode != null) {
	        int count = getCount();
	        for (int i = 0; i < count; i++) {
		        // An exact, case-sensitive match against the loaded codes.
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
