/*
 * Defines one DataModel and six complex types for the textual tests, as static fields configured
 * in a static initializer. The Element fields are built from the types before the initializer
 * runs, which works because the types are mutable objects filled in afterwards. ROW is initialized
 * before the block, so ROWS_TYPE can declare it there. Row and Rows are registered as valid object
 * classes, so parsing those elements yields the subclasses. The helpers strings and tagged build a
 * comma-delimited type, or give a type an initiator tag and a CRLF terminator.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.PadJustificationEnum;
import biz.c24.io.api.data.StringDataType;

/**
 * Small text models built as generated model code would build them. The model's own source does
 * not require the end of the data after an object, so that objects can be read one by one.
 * <pre>
 * Rows   (batch)                 row* : Row
 * Row    delimiter ",", terminator "\n"    name string, qty int
 * Fixed  terminator "\n"                   code string 5 (pad " " left), qty int 4 (pad "0" right)
 * Swift  terminator "-}"                   f20 ":20:" string "\r\n", f32 ":32:" int "\r\n" 0..1,
 *                                           f72 ":72:" string "\r\n"
 * Skip                                     skip string ignored, volatile, terminators ";" or "|",
 *                                           keep string "\n"
 * Csv                                      full* (delimiter ",": a, b, c strings),
 *                                           part* (delimiter ",": a, b strings)
 * </pre>
 */
final class TextTestModel {

    static final DataModel MODEL = new DataModel();

    static final ComplexDataType ROW_TYPE = new ComplexDataType();

    static final ComplexDataType ROWS_TYPE = new ComplexDataType();

    static final ComplexDataType FIXED_TYPE = new ComplexDataType();

    static final ComplexDataType SWIFT_TYPE = new ComplexDataType();

    static final ComplexDataType SKIP_TYPE = new ComplexDataType();

    static final ComplexDataType CSV_TYPE = new ComplexDataType();

    /**
     * A minimum of 0 and a maximum of -1 make row repeat without limit, the row* of the table
     * above.
     */
    static final Element ROW = new Element("row", 0, -1, ROW_TYPE, MODEL);

    static final Element ROWS = new Element("Rows", 1, 1, ROWS_TYPE, MODEL);

    static final Element FIXED = new Element("Fixed", 1, 1, FIXED_TYPE, MODEL);

    static final Element SWIFT = new Element("Swift", 1, 1, SWIFT_TYPE, MODEL);

    static final Element SKIP = new Element("Skip", 1, 1, SKIP_TYPE, MODEL);

    static final Element CSV = new Element("Csv", 1, 1, CSV_TYPE, MODEL);

    static {
        MODEL.setName("TextTest");
        TextualSource source = new TextualSource();
        source.setEndOfDataRequired(false);
        MODEL.setSource(source);

        ROW_TYPE.setName("Row");
        ROW_TYPE.setModel(MODEL);
        // Parsing a Row element creates a Row instance, which the tests then cast to.
        ROW_TYPE.setValidObjectClass(Row.class);
        ROW_TYPE.setDelimiter(new String[] {","});
        // A field wrapped in double quotes may contain the delimiter, so "c,d" parses as one name.
        ROW_TYPE.setDelimiterFieldWrapper(new String[] {"\""});
        ROW_TYPE.setTerminator(new String[] {"\n"});
        ROW_TYPE.addElementDecl(new Element("name", 1, 1, StringDataType.getInstance(), MODEL));
        ROW_TYPE.addElementDecl(new Element("qty", 1, 1, IntDataType.getInstance(), MODEL));

        ROWS_TYPE.setName("Rows");
        ROWS_TYPE.setModel(MODEL);
        ROWS_TYPE.setValidObjectClass(Rows.class);
        // Rows is processed as a batch; the tests use its row entries with batch iterators,
        // marshal listeners and parse listeners.
        ROWS_TYPE.setProcessAsBatch(true);
        ROWS_TYPE.addElementDecl(ROW);

        // code is exactly 5 characters long. With left justification and space padding, ab is
        // written as ab followed by three spaces.
        StringDataType code = new StringDataType();
        code.setMinLength(5);
        code.setMaxLength(5);
        code.setPad(" ");
        code.setPadAmount(5);
        code.setPadJustification(PadJustificationEnum.LEFT);
        // qty has exactly 4 digits, right-justified and padded with zeros, so 42 is written as
        // 0042.
        IntDataType qty = new IntDataType();
        qty.setMinIntegerDigits(4);
        qty.setMaxIntegerDigits(4);
        qty.setPad("0");
        qty.setPadAmount(4);
        qty.setPadJustification(PadJustificationEnum.RIGHT);
        FIXED_TYPE.setName("Fixed");
        FIXED_TYPE.setModel(MODEL);
        FIXED_TYPE.setTerminator(new String[] {"\n"});
        FIXED_TYPE.addElementDecl(new Element("code", 1, 1, code, MODEL));
        FIXED_TYPE.addElementDecl(new Element("qty", 1, 1, qty, MODEL));

        SWIFT_TYPE.setName("Swift");
        SWIFT_TYPE.setModel(MODEL);
        SWIFT_TYPE.setTerminator(new String[] {"-}"});
        SWIFT_TYPE.addElementDecl(new Element("f20", 1, 1, tagged(new StringDataType(), ":20:"), MODEL));
        // f32 is optional (0..1), so a message with no :32: field still parses, with no f32
        // element.
        SWIFT_TYPE.addElementDecl(new Element("f32", 0, 1, tagged(new IntDataType(), ":32:"), MODEL));
        SWIFT_TYPE.addElementDecl(new Element("f72", 1, 1, tagged(new StringDataType(), ":72:"), MODEL));

        // The skipped field is volatile and ignored. The tests show that it ends at whichever of ;
        // or | comes first, and that it is not kept on the object.
        StringDataType skipped = new StringDataType();
        skipped.setVolatileElement(true);
        skipped.setTerminator(new String[] {";", "|"});
        Element skip = new Element("skip", 1, 1, skipped, MODEL);
        skip.setIgnoredElement(true);
        StringDataType kept = new StringDataType();
        // keep runs to the newline, so it may contain a ; that the skipped field did not reach.
        kept.setTerminator(new String[] {"\n"});
        SKIP_TYPE.setName("Skip");
        SKIP_TYPE.setModel(MODEL);
        SKIP_TYPE.addElementDecl(skip);
        SKIP_TYPE.addElementDecl(new Element("keep", 1, 1, kept, MODEL));

        CSV_TYPE.setName("Csv");
        CSV_TYPE.setModel(MODEL);
        // full and part both repeat without limit; full holds three comma-delimited strings and
        // part holds two.
        CSV_TYPE.addElementDecl(new Element("full", 0, -1, strings("Full", "a", "b", "c"), MODEL));
        CSV_TYPE.addElementDecl(new Element("part", 0, -1, strings("Part", "a", "b"), MODEL));
    }

    /**
     * Builds a comma-delimited complex type with one required string field per name given, in the
     * order given.
     */
    private static ComplexDataType strings(String name, String... fields) {
        ComplexDataType type = new ComplexDataType();
        type.setName(name);
        type.setModel(MODEL);
        type.setDelimiter(new String[] {","});
        for (String field : fields) {
            type.addElementDecl(new Element(field, 1, 1, StringDataType.getInstance(), MODEL));
        }
        return type;
    }

    /**
     * Gives the type an initiator such as :20: and a CRLF terminator. It returns the same type so
     * that it can be passed straight to an Element.
     */
    private static <T extends DataType> T tagged(T type, String tag) {
        type.setInitiator(new String[] {tag});
        type.setTerminator(new String[] {"\r\n"});
        return type;
    }

    /**
     * The private constructor prevents instances; only the static members are used.
     */
    private TextTestModel() {
    }

    /**
     * A delimited row.
     */
    public static class Row extends ComplexDataObject {
        /**
         * Binds each new Row to the ROW element, so its type and model come from TextTestModel.
         */
        public Row() {
            super(ROW);
        }
    }

    /**
     * A batch of rows.
     */
    public static class Rows extends ComplexDataObject {
        /**
         * Binds each new Rows to the ROWS element, the batch of rows.
         */
        public Rows() {
            super(ROWS);
        }
    }
}
