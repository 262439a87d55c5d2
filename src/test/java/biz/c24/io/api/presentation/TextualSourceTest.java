/*
 * Parses the TextTestModel types from strings, readers, streams, files and a configured
 * TextualSource, and writes them back to check that the text comes back unchanged. The cases cover
 * quoted delimiters, character encodings, fixed-width padding, SWIFT cleaning, ignored fields and
 * reading one object at a time from a shared reader. They also cover small look-ahead buffers and
 * a parse listener that drops entries. Failing input is checked through the ParserException
 * message, which names the element path and, for a bad row, the line and column.
 */
package biz.c24.io.api.presentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.C24;
import biz.c24.io.api.C24.Format;
import biz.c24.io.api.C24.PreProcessor;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DoubleDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.presentation.TextTestModel.Row;
import biz.c24.io.api.presentation.TextTestModel.Rows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Parses and writes text through C24's fluent API with {@link TextualSource} and
 * {@link TextualSink}.
 */
public class TextualSourceTest {

    /**
     * The second row's name is quoted because it contains the delimiter; writing back must restore
     * the quotes.
     */
    private static final String ROWS = "ab,1\n\"c,d\",22\n";

    @Test
    public void delimitedRowsFromStringWriteBack() throws Exception {
        Rows rows = C24.parse(Rows.class).as(Format.TEXT).from(ROWS);

        assertEquals(2, rows.getElementCount("row"));
        Row second = (Row) rows.getElement("row", 1);
        assertEquals("c,d", second.getElement("name"));
        assertEquals(Integer.valueOf(22), second.getElement("qty"));
        // Writing the parsed rows back gives the exact input, including the quotes around c,d.
        assertEquals(ROWS, C24.write(rows).as(Format.TEXT).toStr());
    }

    @Test
    public void sourceStillParsesAfterJavaSerialization() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // A fresh TextualSource is serialized. The deserialized copy is then given a reader and
        // must still parse both rows.
        out.writeObject(new TextualSource());
        out.close();
        Source source = (Source) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        source.setReader(new StringReader(ROWS));
        assertEquals(2, source.readObject(TextTestModel.ROWS).getElementCount("row"));
    }

    @Test
    public void delimitedRowsFromReaderStreamAndFile() throws Exception {
        // The text holds two é characters, one byte each in ISO-8859-1 and two each in UTF-8, so
        // the wrong decoding would change the name.
        String text = "\u00e9t\u00e9,7\n";
        byte[] latin1 = text.getBytes(StandardCharsets.ISO_8859_1);

        Rows fromReader = C24.parse(Rows.class).as(Format.TEXT).from(new StringReader(text));
        // the encoding is set on the source after the stream, and still decodes it
        Rows fromStream = C24.parse(Rows.class).as(Format.TEXT).using("ISO-8859-1").from(new ByteArrayInputStream(latin1));
        File file = File.createTempFile("rows", ".txt");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // The file holds UTF-8 bytes and is parsed with no encoding given, and the name must still
        // decode as été.
        Rows fromFile = C24.parse(Rows.class).as(Format.TEXT).from(file);

        for (Rows rows : new Rows[] {fromReader, fromStream, fromFile}) {
            assertEquals("\u00e9t\u00e9", ((Row) rows.getElement("row")).getElement("name"));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Written with ISO-8859-1, the output bytes must equal the latin1 input exactly.
        C24.write(fromStream).as(Format.TEXT).using("ISO-8859-1").to(out);
        assertArrayEquals(latin1, out.toByteArray());
    }

    @Test
    public void fixedWidthFieldsArePaddedAndJustified() throws Exception {
        // code is ab padded with three spaces to 5 characters and qty is 42 zero-padded to 4
        // digits. The padding is removed on parse and restored on write.
        String text = "ab   0042\n";
        ComplexDataObject fixed = C24.<ComplexDataObject>parse(TextTestModel.FIXED).as(Format.TEXT).from(text);

        assertEquals("ab", fixed.getElement("code"));
        assertEquals(Integer.valueOf(42), fixed.getElement("qty"));
        assertEquals(text, C24.write(fixed).as(Format.TEXT).toStr());
    }

    @Test(timeout = 10000)
    public void swiftTaggedFieldsAfterCleaning() throws Exception {
        // A Reader at its end still reports ready: the preprocessed Reader is read until read gives -1
        ComplexDataObject message = C24.<ComplexDataObject>parse(TextTestModel.SWIFT).as(Format.TEXT).preprocess(PreProcessor.SwiftCleaner)
                .from(new StringReader(":20:REF1\n\n:72:two\n-}.."));

        assertEquals("REF1", message.getElement("f20"));
        assertEquals(0, message.getElementCount("f32"));
        assertEquals("two", message.getElement("f72"));
        StringWriter out = new StringWriter();
        C24.write(message).to(new SwiftSink(out));
        // SwiftSink ends each field with CRLF and stops at -}, so the trailing dots are not part
        // of the written message.
        assertEquals(":20:REF1\r\n:72:two\r\n-}", out.toString());
    }

    @Test
    public void ignoredFieldEndsAtNearestTerminator() throws Exception {
        // The first terminator reached is |, after abc, so the skipped field takes abc and keep
        // takes the rest up to the newline, including the ;.
        ComplexDataObject skip = C24.<ComplexDataObject>parse(TextTestModel.SKIP).as(Format.TEXT).from("abc|def;ghi\n");

        // The ignored field leaves no element on the parsed object.
        assertEquals(0, skip.getElementCount("skip"));
        assertEquals("def;ghi", skip.getElement("keep"));
    }

    @Test
    public void ignoredFieldWithoutItsTerminatorIsAParseError() throws Exception {
        try {
            // Neither ; nor | appears in the input, so the skipped field never ends, and the error
            // names skip.
            C24.parse(TextTestModel.SKIP).as(Format.TEXT).from("abc\n");
            fail("a ParserException was expected");
        } catch (ParserException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("skip"));
        }
    }

    @Test
    public void identifierThatFailsValidationIsAParseError() throws Exception {
        DoubleDataType number = new DoubleDataType();
        number.setTerminator(new String[] {"\n"});
        Element id = new Element("id", 1, 1, number, TextTestModel.MODEL);
        // As an identifier, id is checked for validity during the parse. 1E400 is above the
        // largest double, so the check fails and the error names the path Ided/id.
        id.setIdentifier(true);
        ComplexDataType type = new ComplexDataType();
        type.setName("Ided");
        type.setModel(TextTestModel.MODEL);
        type.addElementDecl(id);
        try {
            // out of the double range
            C24.parse(new Element("Ided", 1, 1, type, TextTestModel.MODEL)).as(Format.TEXT).from("1E400\n");
            fail("a ParserException was expected");
        } catch (ParserException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Ided/id"));
            assertTrue(e.getMessage(), e.getMessage().contains("failed validation"));
        }
    }

    @Test
    public void streamingParseReturnsRowsThenNull() throws Exception {
        StringReader reader = new StringReader("a,1\nb,2\nc,3\n");
        for (String name : new String[] {"a", "b", "c"}) {
            // Each call reads one Row from the same reader and leaves the reader at the start of
            // the next row.
            assertEquals(name, C24.parse(Row.class, reader).getElement("name"));
        }
        // Once the reader is exhausted, the parse returns null instead of throwing.
        assertNull(C24.parse(Row.class, reader));
    }

    @Test
    public void smallLookAheadAndLookBehindStillParseEveryRow() throws Exception {
        StringBuilder text = new StringBuilder();
        // Rows run from name0,0 to name199,199: 10 rows of 8 characters, 90 of 10 and 100 of 12,
        // which is 2180 characters, far more than the 16 set for look-ahead and look-behind.
        for (int i = 0; i < 200; i++) {
            text.append("name").append(i).append(',').append(i).append('\n');
        }
        TextualSource source = new TextualSource();
        source.setLookAhead(16);
        source.setLookBehind(16);
        source.setReader(new StringReader(text.toString()));

        // No format is named, so the parse uses the given source with its small buffers and its
        // reader already set.
        Rows rows = C24.parse(Rows.class).from(source);

        assertEquals(200, rows.getElementCount("row"));
        // The last row, at index 199, must still parse whole, with qty 199.
        assertEquals(Integer.valueOf(199), ((Row) rows.getElement("row", 199)).getElement("qty"));
    }

    @Test
    public void parseListenerDropsABatchEntry() throws Exception {
        DefaultParseListener dropB = new DefaultParseListener() {
            public Object onBatchEntryParsed(Object entry) {
                // Returning null drops the entry and returning it keeps it, so only a and c
                // remain.
                return "b".equals(((Row) entry).getElement("name")) ? null : entry;
            }
        };
        Rows rows = C24.parse(Rows.class).as(Format.TEXT).with(dropB).from("a,1\nb,2\nc,3\n");

        assertEquals(2, rows.getElementCount("row"));
        // With b dropped, c moves up to index 1.
        assertEquals("c", ((Row) rows.getElement("row", 1)).getElement("name"));
    }

    @Test
    public void malformedRowNamesWhereItFailed() throws Exception {
        try {
            C24.parse(Rows.class).as(Format.TEXT).from("a,1\nb,x\n");
            fail("a ParserException was expected");
        } catch (ParserException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Rows/row/qty"));
            assertTrue(e.getMessage(), e.getMessage().contains("line 2, column 3"));
        }
    }
}
