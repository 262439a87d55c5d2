package biz.c24.io.api.data;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

/**
 * A custom ValidationRule used to check ISO9362BIC codes.
 */
public class ISO9362BICValidationRule extends DefaultValidationRule {


    private static void init() {
        ISO9362BICValidator.init();
    }
    
    public static boolean isBank(String code) {
    	return ISO9362BICValidator.isBank(code);
    }
    
    /**
     * Get a list of available BIC codes
     *
     * @return String array containing all available BIC codes
     */
    public static String[] getBICValues() {
        return ISO9362BICValidator.getBICValues();
    }

    /**
     * Returns the index of the specified BIC value
     *
     * @param value the BIC value to retrieve the index for
     * @return int the index of the supplied value or -1 if the supplied value does not match a known value
     */
    public int getIndex(String value) {
        // Linear search; the first call may trigger loading of the codes.
        final String[] bics = getBICValues();
        for (int i = 0; i < bics.length; i++) {
            if (bics[i].equals(value)) return i;
        }
        return -1;
    }


    /**
     * Tests to see whether the supplied object is one of the available BIC values.
     *
     * @param object the object to be tested
     * @param component the DataComponent in the Data Model representing the object
     * @param parent the parent of the DataComponent
     * @param manager the ValidationManager to report the ValidationEvent to
     * @return true if the object validates OK
     * @throws biz.c24.io.api.data.ValidationException if a ValidationEvent prevents validation from continuing
     */
    public boolean validate(Object object, DataComponent component, ComplexDataObject parent, ValidationManager manager) throws ValidationException {
        // With no codes loaded (no file configured or it could not be read), only the basic checks
        // of SimpleValidator apply.
        if (getCount() == 0) {
            return SimpleValidator.getInstance().validate(object, component, parent, manager);
        }
        String str = Utils.formatObjectContent(component, object);
        if (validateString(str)) return true;
        manager.fireValidationEvent(new ValidationEvent(object, component, parent,
                ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage("The value '").with(str).with("' is not a valid SWIFT BIC")));
        return false;
    }

    /**
     * Null passes. An 8-character value passes when it prefixes any known code, e.g. "ABCDEFGH"
     * matches "ABCDEFGHXXX"; an 11-character value needs an exact match; every other length fails.
     */
    boolean validateString(String str) {
        if (str != null) {
			if(str.length() == 8) {
				int count = this.getCount();
				for (int i = 0; i < count; i++) {
                    if(this.getValue(i).startsWith(str)) {
                    	return true;
                    }
				}
				return false;
			} else if (str.length() == 11) {
				int count = this.getCount();
				for (int i = 0; i < count; i++) {
                    if(this.getValue(i).equals(str)) {
                    	return true;
                    }
				}
				return false;
			} else {
				return false;
			}
		} else {
			return true;
		}       
    }

    /**
     * Get the BIC code at the given index.  If the index is greater than or
     * equal to the number of available values then the result is undefined
     *
     * @param i The index to retrieve the value for
     * @return The value
     */
    public String getValue(int i) {
        // An index out of range throws ArrayIndexOutOfBoundsException.
        return getBICValues()[i];
    }

    /**
     * The name for the specific index.
     *
     * @param i The index to retrieve the name for
     * @return Always the empty string
     */
    public String getName(int i) {
        return "";
    }

    /**
     * The {@link Annotation} for that index.
     *
     * @param i the index to retrieve the annotation for
     * @return always {@code null}
     */
    public Annotation getAnnotation(int i) {
        return null;
    }


    /**
     * The number of available valid values.
     *
     * @return The number of values
     */
    public int getCount() {
        // Goes through getBICValues, so calling this may trigger loading of the codes.
        return getBICValues().length;
    }

    /**
     * The {@link Annotation} for the overall type.
     *
     * @see #getAnnotation(int)
     * @return always {@code null}
     */
    public Annotation getAnnotation() {
        return null;
    }

    public String getName() {
        return "SWIFT BIC validator";
    }

    public String getErrorCode() {
        return null;
    }
}
