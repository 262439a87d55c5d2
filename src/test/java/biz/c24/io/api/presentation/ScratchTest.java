package biz.c24.io.api.presentation;

import biz.c24.io.api.C24;
import biz.c24.io.api.C24.Format;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class ScratchTest {

    private static String write(ComplexDataObject obj) throws Exception {
        StringWriter writer = new StringWriter();
        C24.write(obj).as(Format.XML).to(writer);
        return writer.toString();
    }

    private static void tryRead(String xml, boolean unknown, boolean order) {
        try {
            XMLSource src = new XMLSource(new StringReader(xml));
            src.getWrappedSource().setUnknownComponentsAllowed(unknown);
            src.getWrappedSource().setElementOrderValidationEnabled(order);
            ComplexDataObject o = src.readObject(XmlTestModel.DOC);
            System.out.println("OK:\n" + write(o));
        } catch (Exception e) {
            System.out.println("EXC: " + e);
        }
    }

    @Test
    public void scratch() throws Exception {
        tryRead("<Doc xmlns='urn:xml-test' id='1'><title>t</title><pick>junk<a>1</a></pick><nothing/></Doc>", true, true);
    }
}
