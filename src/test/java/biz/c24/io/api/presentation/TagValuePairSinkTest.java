/*
 * Checks TagValuePairSink output for the nested person built by PersonTestModel. It is written
 * once unindented through the fluent TAG_VALUE format, and once with indenting on through a sink
 * that is passed in directly. Two more tests build a one-field object whose DataModel carries a
 * sink, and check what ComplexDataObject.toString returns for an XMLSink and for a BinarySink.
 */
package biz.c24.io.api.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.c24.io.api.C24;
import biz.c24.io.api.C24.Format;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.StringDataType;

import java.io.IOException;
import java.io.StringWriter;

import org.junit.Test;

/**
 * Tag/value output of nested objects, and ComplexDataObject.toString through the model's sink.
 */
public class TagValuePairSinkTest {

    @Test
    public void nestedObjectIsWrittenAsTagValuePairs() throws IOException {
        ComplexDataObject person = PersonTestModel.createPerson();
        // The repeated Nick element gives one line per value. The three %s placeholders mark the
        // only lines that indenting shifts: the two nested Address fields and the lang attribute
        // of Note.
        String expected = "id=7\nlang=en\nName=Ann \"Nan\" Lee\nAge=42\nActive=true\nBalance=12.5\n"
            + "Nick=Annie\nNick=Nan\nAddress\n%sStreet=1 High St\n%sTown=Leeds\nNote=bonjour\n%slang=fr\n";
        // Formatting with empty strings gives the plain output, where nested lines carry no
        // indentation.
        assertEquals(String.format(expected, "", "", ""), C24.write(person).as(Format.TAG_VALUE).toStr());

        StringWriter out = new StringWriter();
        TagValuePairSink sink = new TagValuePairSink(out);
        sink.setIndenting(true);
        C24.write(person).to(sink);
        // With setIndenting(true), each nested line gains four spaces, while top-level lines such
        // as Address and Note stay flush left.
        assertEquals(String.format(expected, "    ", "    ", "    "), out.toString());
    }

    /**
     * Builds an Item object with a single required Name field set to pen, whose model carries the
     * given sink for toString to consult.
     */
    private static ComplexDataObject objectOfModelWithSink(Sink sink) {
        DataModel model = new DataModel();
        model.setSink(sink);
        ComplexDataType type = new ComplexDataType();
        type.setName("ItemType");
        type.setModel(model);
        type.addElementDecl(new Element("Name", 1, 1, StringDataType.getInstance(), model));
        ComplexDataObject item = (ComplexDataObject) new Element("Item", 1, 1, type, model).createObject();
        item.addElement("Name", "pen");
        return item;
    }

    @Test
    public void toStringUsesTheModelsXmlSink() {
        String xml = objectOfModelWithSink(new XMLSink()).toString();
        assertTrue(xml, xml.contains("<Item>") && xml.contains("<Name>pen</Name>"));
    }

    @Test
    public void toStringFallsBackToTagValuePairsForABinarySink() {
        // The expected text is the single Name field written as one tag/value line, not binary
        // output.
        assertEquals("Name=pen\n", objectOfModelWithSink(new BinarySink()).toString());
    }
}
