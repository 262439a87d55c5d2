package biz.c24.io.api.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.c24.io.api.C24;
import biz.c24.io.api.C24.Format;
import biz.c24.io.api.data.ComplexDataObject;

import java.io.StringWriter;

import org.junit.Test;

public class XMLSourceTest {

    private static String write(ComplexDataObject obj) throws Exception {
        StringWriter writer = new StringWriter();
        C24.write(obj).as(Format.XML).to(writer);
        return writer.toString();
    }

    @Test
    public void writtenObjectReadsBackEqualAndWritesTheSameText() throws Exception {
        XmlTestModel.Doc doc = XmlTestModel.newDoc();
        String xml = write(doc);
        System.out.println(xml);
        ComplexDataObject read = C24.<ComplexDataObject>parse(XmlTestModel.DOC).as(Format.XML).from(xml);
        System.out.println(write(read));
        assertTrue(doc.equalContents(read, true, true, true, true));
        assertEquals(xml, write(read));
    }
}
