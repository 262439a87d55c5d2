package biz.c24.io.api;

import java.io.Serializable;

/** Result of a validation check */
public class ValidationResultEnum implements Serializable {

    /** Member of enumeration ValidationResult */
    public static final ValidationResultEnum VALID =
        new ValidationResultEnum("Valid", 0);
    /** Member of enumeration ValidationResult */
    public static final ValidationResultEnum WELL_FORMED =
        new ValidationResultEnum("Well Formed", 0);
    /** Member of enumeration ValidationResult */
    public static final ValidationResultEnum FAILED =
        new ValidationResultEnum("Failed", 2);
    /** Member of enumeration ValidationResult */
    public static final ValidationResultEnum FAILED_INITIATOR_NOT_FOUND =
        new ValidationResultEnum("Initiator(s) not found", 3);
    /** Member of enumeration ValidationResult */
    public static final ValidationResultEnum FAILED_TERMINATOR_NOT_FOUND =
        new ValidationResultEnum("Terminator(s) not found", 4);
    /** Member of enumeration ValidationResult */
    public static final ValidationResultEnum FAILED_DELIMITER_NOT_FOUND =
        new ValidationResultEnum("Delimiter(s) not found", 5);
    /** Member of enumeration ValidationResult */
    public static final ValidationResultEnum FAILED_CARDINALITY_TEST =
    			new ValidationResultEnum("Minimum required instances of object not found", 6);
    /** Member of enumeration ValidationResult */
    public static final ValidationResultEnum FAILED_CHOICE_ELEMENT_NOT_FOUND =
    			new ValidationResultEnum("Choice element not found", 7);
    /** Member of enumeration ValidationResult */
    public static final ValidationResultEnum FAILED_ENUMERATION_MISMATCH =
    			new ValidationResultEnum("Enumeration not matched", 8);
    /** Member of enumeration ValidationResult */
    public static final ValidationResultEnum FAILED_SYNTAX_NOT_FOUND =
    			new ValidationResultEnum("Syntax object not found", 9);
    /** Member of enumeration ValidationResult */
    public static final ValidationResultEnum FAILED_NOT_ENOUGH_DATA =
    			new ValidationResultEnum("Not enough data", 10);
    /** Member of enumeration ValidationResult */
    public static final ValidationResultEnum FAILED_FORMAT_ERROR =
    			new ValidationResultEnum("Format error", 11);
    /** Member of enumeration ValidationResult */
    public static final ValidationResultEnum FAILED_RUNTIME_EXCEPTION =
				new ValidationResultEnum("Runtime exception thrown", 12);
    /** Member of enumeration ValidationResult */
    public static final ValidationResultEnum FAILED_UNRECOGNISED_DATA_AT_END_OF_INPUT =
				new ValidationResultEnum("Found unexpected input data after fully parsed component", 13);
    /** Member of enumeration ValidationResult */
    public static final ValidationResultEnum FAILED_SET_MISSING_MANDATORY_ELEMENTS =
				new ValidationResultEnum("Set node found to be missing one or more mandatory elements", 14);
    /** Member of enumeration ValidationResult */
    public static final ValidationResultEnum FAILED_RULE_ERROR =
				new ValidationResultEnum("User defined validation rule error", 15);
    /** Member of enumeration ValidationResult */
    public static final ValidationResultEnum FAILED_PATTERN_MISMATCH =
				new ValidationResultEnum("Pattern Mismatch Error", 16);                
    /** Member of enumeration ValidationResult */
    public static final ValidationResultEnum FAILED_INVALID_LENGTH =
                new ValidationResultEnum("Value is longer or shorter than required", 17);
    /** Member of enumeration ValidationResult */
    public static final ValidationResultEnum FAILED_CHOICE_SUBFIELD_COUNT =
                new ValidationResultEnum("Branch of a choice node was not found", 18);
    /** Member of enumeration ValidationResult */
    public static final ValidationResultEnum FAILED_INVALID_XPATH =
                new ValidationResultEnum("Invalid xpath", 19);
    /** Member of enumeration ValidationResult */
    public static final ValidationResultEnum FAILED_INVALID_RANGE =
                new ValidationResultEnum("Invalid range specified", 20);
    /** Member of enumeration ValidationResult */
    public static final ValidationResultEnum FAILED_INVALID_NAMESPACES =
                new ValidationResultEnum("Invalid namespaces", 21);
    /** Member of enumeration ValidationResult */
    public static final ValidationResultEnum FAILED_FIXED_VALUE_MISMATCH =
                new ValidationResultEnum("Fixed value not matched", 22);
    /** Member of enumeration ValidationResult */
    public static final ValidationResultEnum FAILED_INVALID_XQUERY =
                new ValidationResultEnum("Invalid xquery", 23);

    //SWIFT-SPECIFIC VALIDATION RESULTS
    /** * Member of enumeration ValidationResult */
    public static final ValidationResultEnum SWIFT_BLOCK_NOT_FOUND =
        new ValidationResultEnum("SWIFT message block not found", 24);
    /** * Member of enumeration ValidationResult */
    public static final ValidationResultEnum SWIFT_INVALID_TAG_FOUND =
        new ValidationResultEnum("Invalid SWIFT field Tag found", 25);
    /** * Member of enumeration ValidationResult */
    public static final ValidationResultEnum SWIFT_FIELD_FORMAT_ERROR =
        new ValidationResultEnum("Invalid SWIFT field found", 26);
    /** * Member of enumeration ValidationResult */
    public static final ValidationResultEnum SWIFT_UNRECOGNISED_DATA_AT_END_OF_INPUT =
        new ValidationResultEnum("Found unexpected input data after fully parsed message", 27);
    /** * Member of enumeration ValidationResult */
    public static final ValidationResultEnum SWIFT_MISSING_MANDATORY_ELEMENTS =
        new ValidationResultEnum("Missing one or more mandatory fields", 28);
    
    /** Member of enumeration ValidationResult */
    public static final ValidationResultEnum FAILED_MISSING_TRANSFORM =
        new ValidationResultEnum("No transformation as validation rule found.", 29);
    
    public static final ValidationResultEnum FAILED_INVALID_TRANSFORM =
        new ValidationResultEnum("An invalid transformation was defined.", 30);
    
    public static final ValidationResultEnum FAILED_CARDINALITY_EXCEEDED =
        new ValidationResultEnum("T13 - This field tag is not expected at this location.", 25);
    
    public static final ValidationResultEnum FAILED_UNKNOWN_ELEMENT =
        new ValidationResultEnum("Unknown element that was not part of the original data model", 31);
    
    /** Constructor */
    private ValidationResultEnum(String name, int code) {
        this.name = name;
        this.code = code;
    }
    
    /** Return String representation of this member of the enumeration */
    public String toString() {
        return name;
    }

    /** Return the code of this member of the enumeration */
    public int getCode() {
        return code;
    }
    
    /** code */
    private final int code;
    /** String representation of this member of the enumeration */
    private final String name;
    private static int nextOrdinal = 0;
    private final int ordinal = nextOrdinal++;

    /**
     * Read resolve
     * @return Object
     */
    private Object readResolve() {
        return INSTANCES[ordinal];
    }
    private static final ValidationResultEnum[] INSTANCES = {
        VALID,  WELL_FORMED,
        FAILED, FAILED_INITIATOR_NOT_FOUND,
        FAILED_TERMINATOR_NOT_FOUND, FAILED_DELIMITER_NOT_FOUND,
        FAILED_CARDINALITY_TEST, FAILED_CHOICE_ELEMENT_NOT_FOUND,
        FAILED_ENUMERATION_MISMATCH, FAILED_SYNTAX_NOT_FOUND,
        FAILED_NOT_ENOUGH_DATA, FAILED_FORMAT_ERROR,
        FAILED_RUNTIME_EXCEPTION, FAILED_UNRECOGNISED_DATA_AT_END_OF_INPUT,
        FAILED_SET_MISSING_MANDATORY_ELEMENTS, FAILED_RULE_ERROR,
        FAILED_PATTERN_MISMATCH, FAILED_INVALID_LENGTH, FAILED_CHOICE_SUBFIELD_COUNT, 
        FAILED_INVALID_XPATH, FAILED_INVALID_RANGE, FAILED_INVALID_NAMESPACES,
        FAILED_FIXED_VALUE_MISMATCH, FAILED_INVALID_XQUERY, SWIFT_BLOCK_NOT_FOUND, 
        SWIFT_INVALID_TAG_FOUND, SWIFT_FIELD_FORMAT_ERROR, SWIFT_UNRECOGNISED_DATA_AT_END_OF_INPUT,
        SWIFT_MISSING_MANDATORY_ELEMENTS, FAILED_MISSING_TRANSFORM, FAILED_INVALID_TRANSFORM,
        FAILED_CARDINALITY_EXCEEDED, FAILED_UNKNOWN_ELEMENT };
}
