/*
 * Parses comma separated text through C24 in CSV format, either into the Rows class or against the
 * TextTestModel.CSV element. The tests cover quoted fields with embedded commas, decoding a byte
 * stream with the charset passed to using, and lines that have fewer fields or end with a
 * delimiter. They also check the error messages for a line that matches no declaration and for an
 * unclosed quote.
 */
package biz.c24.io.api.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.C24;
import biz.c24.io.api.C24.Format;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.presentation.TextTestModel.Row;
import biz.c24.io.api.presentation.TextTestModel.Rows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Parses comma separated lines through C24 with {@link CSVSource}.
 */
public class CSVSourceTest {

    @Test
    public void quotedAndUnquotedFields() throws Exception {
        // The quoted "a,b" stays one field with its comma, and the text 22 of the second row is
        // converted to an Integer for qty.
        Rows rows = C24.parse(Rows.class).as(Format.CSV).from("\"a,b\",1\nc,22\n");

        assertEquals(2, rows.getElementCount("row"));
        assertEquals("a,b", ((Row) rows.getElement("row", 0)).getElement("name"));
        assertEquals(Integer.valueOf(22), ((Row) rows.getElement("row", 1)).getElement("qty"));
    }

    @Test
    public void streamIsDecodedWithTheEncodingOfTheSource() throws Exception {
        // The bytes are encoded in ISO-8859-1, where the e with diaeresis is a single byte, and
        // they decode back only if the source uses that same charset.
        Rows rows = C24.parse(Rows.class).as(Format.CSV).using("ISO-8859-1")
                .from(new ByteArrayInputStream("Zo\u00eb,1\n".getBytes(StandardCharsets.ISO_8859_1)));

        assertEquals("Zo\u00eb", ((Row) rows.getElement("row", 0)).getElement("name"));
    }

    @Test
    public void oneCharacterLastFieldAndTrailingDelimiter() throws Exception {
        // "p,q" has too few fields for a full row, so it is a part row; "r,s," ends at its delimiter
        ComplexDataObject csv = C24.<ComplexDataObject>parse(TextTestModel.CSV).as(Format.CSV).from("x,y,z\np,q\nr,s,\n");

        // From the three lines: x,y,z gives one full row with c = "z", and p,q and r,s, give two
        // part rows whose b values are q and s.
        ComplexDataObject full = (ComplexDataObject) csv.getElement("full");
        assertEquals(1, csv.getElementCount("full"));
        assertEquals("z", full.getElement("c"));
        assertEquals(2, csv.getElementCount("part"));
        assertEquals("q", ((ComplexDataObject) csv.getElement("part", 0)).getElement("b"));
        assertEquals("s", ((ComplexDataObject) csv.getElement("part", 1)).getElement("b"));
    }

    @Test
    public void lineEndingWithADelimiterHasAnEmptyLastField() throws Exception {
        // The trailing comma gives an empty third field, and the line is still read as a full row.
        ComplexDataObject csv = C24.<ComplexDataObject>parse(TextTestModel.CSV).as(Format.CSV).from("x,y,\n");
        assertEquals(1, csv.getElementCount("full"));
        assertEquals("y", ((ComplexDataObject) csv.getElement("full")).getElement("b"));

        Rows rows = C24.parse(Rows.class).as(Format.CSV).from("\"a,b\",\n");
        assertEquals("a,b", ((Row) rows.getElement("row", 0)).getElement("name"));
    }

    @Test
    public void lineMatchingNoDeclarationFails() throws Exception {
        try {
            C24.parse(TextTestModel.CSV).as(Format.CSV).from("x,y,z\nonly\n");
            fail("a ParserException was expected");
        } catch (ParserException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("'only' at line 1"));
        }
    }

    @Test
    public void unclosedFieldWrapperFails() throws Exception {
        try {
            // The opening quote has no closing quote before the end of the input.
            C24.parse(Rows.class).as(Format.CSV).from("\"a,1\n");
            fail("a ParserException was expected");
        } catch (ParserException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Unterminated field wrapper"));
        }
    }
}
