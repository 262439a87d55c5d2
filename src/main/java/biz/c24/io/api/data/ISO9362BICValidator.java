package biz.c24.io.api.data;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A custom validator used to check ISO9362BIC codes.
 */
public class ISO9362BICValidator implements Enumeration {

    private static final Logger LOG = Utils.DEFAULT_LOG;

    private static final RegExpEvaluator BIC_CODE_PATTERN = Utils.regex("[A-Z]{6}[0-9A-Z]{2}([0-9A-Z]{3})?");
    private static final RegExpEvaluator SUB_TYPES_PATTERN = Utils.regex("[A-Z]{4}");
    /**
     * Null means not loaded yet; an empty array means loading was attempted and yielded no codes,
     * so it is not retried.
     */
    private static volatile String[] bicCodes;
    private static String[] subTypes;

    /**
     * Only records starting with "FI" are used; the code at chars 3 to 13 is kept if it matches its
     * pattern, together with the subtype at chars 224 to 227 (empty if that does not match its
     * pattern), so that subTypes stays index-aligned with bicCodes.
     */
    public static void init(InputStream in) {
        InputStreamReader isr = new InputStreamReader(in);
        try {
            List bicCodesList = new ArrayList(80000);
            List subTypesList = new ArrayList(80000);
            char[] rawData = new char[856];

            // Fixed-length records; the read length and offset shift depending on the line endings found
            int readAmount = 856;
            int readOffset = 0;
            // Each read fills the buffer from readOffset onward; a short read is topped up so that
            // the buffer holds a whole record, and only what was read is looked at.
            int read;
            while ((read = isr.read(rawData, readOffset, readAmount)) != -1) {
                int more = 0;
                while (read < readAmount && (more = isr.read(rawData, readOffset + read, readAmount - read)) != -1) {
                    read += more;
                }
                if (readOffset + read >= 229) {
                    if (rawData[0] == 'F' && rawData[1] == 'I') {
                        String bicCode = new String(rawData, 3, 11);
                        String subType = new String(rawData, 224, 4);
                        if (BIC_CODE_PATTERN.matches(bicCode)) {
                            bicCodesList.add(bicCode);
                            subTypesList.add(SUB_TYPES_PATTERN.matches(subType) ? subType : "");
                        }
                    }
                }
                // After the first full block, one read is shifted so the carried characters come
                // first: 844 + 6 = 850 or 840 + 8 = 848. From then on every read is 850 or 848
                // chars at offset 0, and none of these branches match again.
                if (readAmount == 856) {
                    if (rawData[855] == '\n') {
                        // Buffer ends on a line feed; read the next block as is
                    } else if (rawData[848] == '\r') {
                        // Carry the trailing characters over to the start of the next read
                        readAmount = 844;
                        readOffset = 6;
                        // Copies rawData[850..855] to rawData[0..5].
                        System.arraycopy(rawData, readAmount + readOffset, rawData, 0, readOffset);
                    } else {
                        // Carry the trailing characters over to the start of the next read
                        readAmount = 840;
                        readOffset = 8;
                        // Copies rawData[848..855] to rawData[0..7].
                        System.arraycopy(rawData, readAmount + readOffset, rawData, 0, readOffset);
                    }
                } else if (readAmount == 844) {
                    readAmount = 850;
                    readOffset = 0;
                } else if (readAmount == 840) {
                    readAmount = 848;
                    readOffset = 0;
                }
            }
            // The arrays are published only after the whole stream was read.
            subTypes = (String[]) subTypesList.toArray(new String[subTypesList.size()]);
            bicCodes = (String[]) bicCodesList.toArray(new String[bicCodesList.size()]);

        } catch (IOException e) {
            if (!Utils.isSuppressExternalizedValidationWarnings()) {
                if (LOG.isEnabledFor(Level.ERROR)) {
                    LOG.error("BIC file can not be read", e);
                }
            }
            // An empty array marks the load as done, so getBICValues does not retry.
            bicCodes = new String[0];
        } finally {
            try {
                // Closing the reader also closes the underlying stream; errors on close are
                // ignored.
                if (isr != null) {
                    isr.close();
                }
            } catch (IOException e2) {
            }
        }
    }

    /**
     * The first of the three properties that is set wins. An existing file path is read from disk;
     * any other value is looked up as a resource of the system class loader.
     */
    public static void init() {
        File f = null;
        try {
            String filenameProp = Utils.stringSystemProperty("biz.c24.io.api.data.ISO9362BICCodeFileName", null);
            if (filenameProp == null) {
                // Fall back to alternative property names
                filenameProp = Utils.stringSystemProperty("biz.c24.io.api.data.swift.BICCodeFileName", null);
            }
            if (filenameProp == null) {
                filenameProp = Utils.stringSystemProperty("io.swift.biccode.filename", null);
            }
            if (filenameProp != null) {
                if (!new File(filenameProp).exists()) {
                    ClassLoader loader = ClassLoader.getSystemClassLoader();
                    // A missing resource gives null, and wrapping it in a reader throws, which
                    // lands in the catch below.
                    init(loader.getResourceAsStream(filenameProp));
                } else {
                    f = new File(filenameProp);
                    init(new FileInputStream(f));
                }
                // Returning here keeps the codes loaded by init(InputStream).
                return;
            } else {
                if (!Utils.isSuppressExternalizedValidationWarnings() && LOG.isEnabledFor(Level.WARN))
                    LOG.warn("No System property set for BIC filename, use -Dbiz.c24.io.api.data.ISO9362BICCodeFileName=<filename>");
            }

        } catch (Exception e) {
            if (!Utils.isSuppressExternalizedValidationWarnings() && LOG.isEnabledFor(Level.ERROR)) {
                LOG.error("BIC file " + f + " can not be read", e);
            }
        }
        // Reached when no property is set or loading threw; the empty array stops further
        // attempts.
        bicCodes = new String[0];
    }

    /**
     * Returns {@code true} if the BIC code is a bank, {@code false} if the BIC code is not a bank
     * or was not found.
     * @param code The BIC code to test
     * @return True if it is a bank; false otherwise
     */
    public static boolean isBank(String code) {
        final String[] bics = getBICValues();
        // Scans from the last entry down, so with duplicate codes the last one decides.
        for (int i = bics.length; i --> 0; ) {
            if (bics[i].equals(code))
                return subTypes[i].equalsIgnoreCase("BANK");
        }
        return false;
    }

    /**
     * Get a list of available BIC codes
     *
     * @return String array containing all available BIC codes
     */
    public static String[] getBICValues() {
        // Loads lazily on first use.
        if (bicCodes == null) {
            synchronized (ISO9362BICValidator.class) {
                if (bicCodes == null) init();
            }
        }
        return bicCodes;
    }

    /**
     * Returns the index of the specified BIC value
     *
     * @param value the BIC value to retrieve the index for
     * @return int the index of the supplied value or -1 if the supplied value does not match a known value
     */
    public int getIndex(String value) {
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
     * @param throwEvent whether a failure is reported to the manager
     * @return true if the object validates OK
     * @throws biz.c24.io.api.data.ValidationException if a ValidationEvent prevents validation from continuing
     */
    public boolean validate(Object object, DataComponent component, ComplexDataObject parent, ValidationManager manager, boolean throwEvent) throws ValidationException {
        // With no codes loaded, only the basic checks of SimpleValidator apply.
        if (getCount() == 0) {
            return SimpleValidator.getInstance().validate(object, component, parent, manager);
        }
        String str = Utils.formatObjectContent(component, object);
        if (validateString(str)) return true;
        // With throwEvent false the failure is only returned, not reported to the manager.
        if (throwEvent) {
            manager.fireValidationEvent(new ValidationEvent(object, component, parent,
                    ValidationResultEnum.FAILED_RULE_ERROR, new EventMessage("The value '").with(str).with("' is not a valid SWIFT BIC")));
        }
        return false;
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
        return validate(object, component, parent, manager, true);
    }
    
    /**
     * Null passes. An 8-character value passes when it prefixes any known code; an 11-character
     * value needs an exact match; every other length fails.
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
