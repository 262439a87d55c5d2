/*
 * Checks the ISO 3166 country, ISO 4217 currency-amount and ISO 9362 BIC validators against small
 * code files written to a temporary folder. loadCodeFiles writes the files, points the system
 * properties at them and calls each init, then builds a Codes type that attaches each validator
 * either as an enumeration or as a rule. Each test fills one field of a fresh Codes object and
 * expects full validation to pass, or to fail with exactly one rule error. unloadCodeFiles clears
 * the properties and calls init again.
 */
package biz.c24.io.api.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import biz.c24.io.api.C24;
import biz.c24.io.api.ValidationResultEnum;

/**
 * The ISO 3166, ISO 4217 and ISO 9362 validators, each attached to a type and fed a code file
 * named through its system property.
 */
public class ISOCodeValidatorsTest {

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    /**
     * These property names carry the code file paths, and they are set before each init call in
     * loadCodeFiles.
     */
    private static final String COUNTRY_FILE = "biz.c24.io.api.data.ISO3166CountryCodeFileName";
    private static final String CURRENCY_FILE = "biz.c24.io.api.data.ISO4217CurrencyCodeFileName";
    private static final String BIC_FILE = "biz.c24.io.api.data.ISO9362BICCodeFileName";

    /** A BIC whose record has no valid subtype, followed by a bank. */
    private static final String BICS = bicRecord("AAAAGB2LXXX", "    ") + bicRecord("BBBBFRPPXXX", "BANK");

    /** Codes: Country, Country2, Bic, Bic2 (strings), Amt (Amount, Currency), CcyAmt (content, @Ccy). */
    private static Element codes;

    @BeforeClass
    public static void loadCodeFiles() throws IOException {
        // Each country line is a prefix and a two-letter code followed by a name, and each
        // currency line also ends with a number, which the amount checks treat as the allowed
        // decimal places.
        System.setProperty(COUNTRY_FILE, write("countries.txt", "CTUGBUNITED KINGDOM\nCTUFRFRANCE\n"));
        System.setProperty(CURRENCY_FILE, write("currencies.txt", "CUUEUREURO 2\nCUUJPYYEN 0\n"));
        System.setProperty(BIC_FILE, write("bics.txt", BICS));
        // init runs after the properties are set, so the validators load the temporary files.
        ISO3166CountryValidator.init();
        ISO4217CurrencyAmountValidator.init();
        ISO4217CurrencyAmountAttributeValidator.init();
        ISO9362BICValidator.init();

        DataModel model = new DataModel();
        ComplexDataType codesType = new ComplexDataType();
        codesType.setName("Codes");
        // Country and Bic attach a validator as the enumeration of a string type, while Country2
        // and Bic2 add a validation rule instead.
        codesType.addElementDecl(new Element("Country", 0, 1, enumerated(new ISO3166CountryValidator()), model));
        codesType.addElementDecl(new Element("Country2", 0, 1, ruled(new ISO3166CountryValidationRule()), model));
        codesType.addElementDecl(new Element("Bic", 0, 1, enumerated(new ISO9362BICValidator()), model));
        codesType.addElementDecl(new Element("Bic2", 0, 1, ruled(new ISO9362BICValidationRule()), model));

        ComplexDataType amountType = new ComplexDataType();
        amountType.setName("Amt");
        amountType.addElementDecl(new Element("Amount", 1, 1, new StringDataType(), model));
        amountType.addElementDecl(new Element("Currency", 1, 1, new StringDataType(), model));
        // This validator sits on the complex type and checks the Amount child against the Currency
        // child.
        amountType.addValidator(new ISO4217CurrencyAmountValidator());
        codesType.addElementDecl(new Element("Amt", 0, 1, amountType, model));

        ComplexDataType attrAmountType = new ComplexDataType();
        attrAmountType.setName("CcyAmt");
        attrAmountType.setContentType(new StringDataType());
        attrAmountType.addAttrDecl(new Attribute("Ccy", 1, 1, new StringDataType(), model));
        // This variant reads the currency from the Ccy attribute and the amount from the content.
        attrAmountType.addValidator(new ISO4217CurrencyAmountAttributeValidator());
        codesType.addElementDecl(new Element("CcyAmt", 0, 1, attrAmountType, model));
        codes = new Element("Codes", 1, 1, codesType, model);
    }

    @AfterClass
    public static void unloadCodeFiles() {
        // Clearing the properties and calling init again keeps the temporary codes from reaching
        // later test classes.
        System.clearProperty(COUNTRY_FILE);
        System.clearProperty(CURRENCY_FILE);
        System.clearProperty(BIC_FILE);
        ISO3166CountryValidator.init();
        ISO4217CurrencyAmountValidator.init();
        ISO4217CurrencyAmountAttributeValidator.init();
        ISO9362BICValidator.init();
    }

    @Test
    public void eachValidatorTakesAGoodCodeAndRejectsABadOne() {
        assertCodes("Country", "GB", "ZZ");
        assertCodes("Country2", "FR", "ZZ");
        // The second BIC is not in the file.
        assertCodes("Bic", "BBBBFRPPXXX", "CCCCDEFFXXX");
        // The 8-character form of a listed BIC is accepted, while the 10-character one is
        // rejected.
        assertCodes("Bic2", "AAAAGB2L", "AAAAGB2LXX");
        // EUR is listed with 2 decimals, so 12.34 passes and 12.345 fails, and JPY with 0 refuses
        // 100.5.
        assertCodes("Amt", amount("12.34", "EUR"), amount("12.345", "EUR"));
        assertCodes("CcyAmt", attrAmount("100", "JPY"), attrAmount("100.5", "JPY"));
    }

    @Test
    public void isBankReadsTheSubtypeOfTheSameRecord() {
        // Only the record whose subtype field holds BANK counts as a bank, and a BIC that is not
        // listed is not a bank.
        assertTrue(ISO9362BICValidator.isBank("BBBBFRPPXXX"));
        assertFalse(ISO9362BICValidationRule.isBank("AAAAGB2LXXX"));
        assertFalse(ISO9362BICValidator.isBank("CCCCDEFFXXX"));
    }

    @Test
    public void bicRecordsSurviveShortReads() {
        // Each read returns at most 100 bytes and available reports 0, so each 850-byte record
        // takes nine reads to put together.
        ISO9362BICValidator.init(new ByteArrayInputStream(BICS.getBytes(StandardCharsets.US_ASCII)) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 100));
            }

            public synchronized int available() {
                return 0;
            }
        });
        try {
            assertArrayEquals(new String[] {"AAAAGB2LXXX", "BBBBFRPPXXX"}, ISO9362BICValidator.getBICValues());
            assertTrue(ISO9362BICValidator.isBank("BBBBFRPPXXX"));
        } finally {
            // Reloading from the property path restores the file-based codes for the other tests.
            ISO9362BICValidator.init();
        }
    }

    private static void assertCodes(String element, Object good, Object bad) {
        // A valid object gives null from validateFully, which means no events.
        assertNull(element, C24.validateFully(codesWith(element, good)));
        ValidationEvent[] events = C24.validateFully(codesWith(element, bad));
        assertNotNull(element, events);
        assertEquals(element, 1, events.length);
        assertSame(element, ValidationResultEnum.FAILED_RULE_ERROR, events[0].getResult());
    }

    private static ComplexDataObject codesWith(String element, Object value) {
        // Each call starts from a new Codes object, so only the one given field is set.
        ComplexDataObject obj = (ComplexDataObject) codes.createObject();
        obj.addElement(element, value);
        return obj;
    }

    private static ComplexDataObject amount(String amount, String currency) {
        // The amount object is created from the Amt declaration, so the validator attached to that
        // type runs on it.
        ComplexDataObject amt = (ComplexDataObject) ((ComplexDataType) codes.getType()).getElementDecl("Amt").createObject();
        amt.addElement("Amount", amount);
        amt.addElement("Currency", currency);
        return amt;
    }

    private static ComplexDataObject attrAmount(String amount, String currency) {
        ComplexDataObject amt = (ComplexDataObject) ((ComplexDataType) codes.getType()).getElementDecl("CcyAmt").createObject();
        amt.setContent(amount);
        amt.setAttr("Ccy", currency);
        return amt;
    }

    private static StringDataType enumerated(Enumeration enumeration) {
        StringDataType type = new StringDataType();
        type.setEnumeration(enumeration);
        return type;
    }

    private static StringDataType ruled(ValidationRule rule) {
        StringDataType type = new StringDataType();
        type.addValidator(rule);
        return type;
    }

    /**
     * @return a BIC directory record: "FI", the BIC at 3, the subtype at 224, 848 characters and CRLF
     */
    private static String bicRecord(String bic, String subType) {
        StringBuilder sb = new StringBuilder("FI ").append(bic);
        while (sb.length() < 224) {
            sb.append(' ');
        }
        sb.append(subType);
        while (sb.length() < 848) {
            sb.append(' ');
        }
        // With CRLF every record is 850 characters, so the two records in BICS make 1700.
        return sb.append("\r\n").toString();
    }

    private static String write(String name, String content) throws IOException {
        File file = FOLDER.newFile(name);
        // US_ASCII writes one byte per character, so character positions in the records are also
        // byte positions.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.US_ASCII));
        // The returned path is what gets stored in the system property.
        return file.getPath();
    }
}
