/*
 * Writes objects of XmlTestModel through XMLSink and SAXSink, and checks the exact output text or
 * SAX events. The write helper points a sink at a fresh StringWriter and returns what writeObject
 * put there. compactSink turns off indenting and the XML header, so the output fits on one line,
 * and smallDoc builds a Doc with attribute id 7 and title T. The cases cover namespace
 * declarations, prefixes read from input, optional default and fixed attributes, and escaping
 * beside CDATA. Sink serialization and cloning, mixed content, writer failures, encodings and
 * xsi:type on an unqualified element are also covered.
 */
package biz.c24.io.api.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.C24;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.NamespaceMapping;
import biz.c24.io.api.data.StringDataType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XMLSinkTest {

    /**
     * Each call gives the sink a new StringWriter before writeObject, so one sink can be written
     * several times and each result holds only that write.
     */
    private static String write(XMLSink sink, ComplexDataObject obj) throws IOException {
        StringWriter writer = new StringWriter();
        sink.setWriter(writer);
        sink.writeObject(obj);
        return writer.toString();
    }

    private static XMLSink compactSink() {
        XMLSink sink = new XMLSink();
        sink.setHumanReadable(false);
        sink.setWriteXMLHeader(false);
        return sink;
    }

    private static XmlTestModel.Doc smallDoc() {
        XmlTestModel.Doc doc = new XmlTestModel.Doc();
        doc.setAttr("id", Integer.valueOf(7));
        doc.addElement("title", "T");
        return doc;
    }

    @Test
    public void saxSinkSendsTheEventsOfTheObject() throws IOException {
        final List<String> events = new ArrayList<String>();
        SAXSink sink = new SAXSink();
        // Each handler method records one event as a string. Prefix mappings become
        // xmlns:prefix=uri, start tags and their attributes become {uri}localName, text is kept as
        // it is and end tags keep the local name.
        sink.setContentHandler(new DefaultHandler() {
            public void startPrefixMapping(String prefix, String uri) {
                events.add("xmlns:" + prefix + "=" + uri);
            }

            public void startElement(String uri, String localName, String qName, Attributes atts) {
                StringBuilder event = new StringBuilder("<{" + uri + "}" + localName);
                for (int i = 0; i < atts.getLength(); i++) {
                    event.append(" {").append(atts.getURI(i)).append('}').append(atts.getLocalName(i)).append('=')
                            .append(atts.getValue(i));
                }
                events.add(event.toString());
            }

            public void characters(char[] ch, int start, int length) {
                events.add(new String(ch, start, length));
            }

            public void endElement(String uri, String localName, String qName) {
                events.add("</" + localName);
            }
        });

        // The expected events declare the default namespace with an empty prefix. They include a
        // nothing element with xsi:nil=true, which smallDoc never adds.
        sink.writeObject(smallDoc());

        assertEquals("[xmlns:=urn:xml-test, <{urn:xml-test}Doc {urn:xml-test}id=7, <{urn:xml-test}title, T, </title, "
                + "<{urn:xml-test}nothing {" + XmlTestModel.XSI + "}nil=true, </nothing, </Doc]", events.toString());
    }

    @Test
    public void optionsSetIndentingHeaderAndOptionalDefaultAndFixedValues() throws IOException {
        XmlTestModel.Doc doc = smallDoc();
        // Mapping XSI to the prefix xsi makes the sink declare it on Doc and use it for the nil
        // attribute.
        doc.addNamespaceMapping(new biz.c24.io.api.data.NamespaceMapping(XmlTestModel.XSI, "xsi"));
        doc.setAttr("lang", "en");
        // lang is marked as defaulted and ver is set to 1. The default sink writes neither of
        // them, and the compact sink below writes both once both options are on.
        doc.addDefaultedAttribute("lang");
        doc.setAttr("ver", "1");

        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Doc id=\"7\" xmlns=\"urn:xml-test\" xmlns:xsi=\"" + XmlTestModel.XSI + "\">\n"
                + "    <title>T</title>\n"
                + "    <nothing xsi:nil=\"true\"/>\n"
                + "</Doc>\n", write(new XMLSink(), doc).replace("\r\n", "\n"));

        XMLSink sink = compactSink();
        sink.setWriteOptionalDefaultValues(true);
        sink.setWriteOptionalFixedValues(true);
        assertEquals("<Doc id=\"7\" lang=\"en\" ver=\"1\" xmlns=\"urn:xml-test\" xmlns:xsi=\"" + XmlTestModel.XSI + "\">"
                + "<title>T</title><nothing xsi:nil=\"true\"/></Doc>", write(sink, doc));
    }

    @Test
    public void namespacePrefixesReadAreWrittenBack() throws IOException {
        // In the input, the prefix i is declared on the nothing element, yet the output declares
        // it on Doc alongside t.
        ComplexDataObject doc = new XMLSource(new StringReader("<t:Doc xmlns:t='urn:xml-test' id='1'><t:title>x</t:title>"
                + "<t:nothing xmlns:i='" + XmlTestModel.XSI + "' i:nil='true'/></t:Doc>")).readObject(XmlTestModel.DOC);

        assertEquals("<t:Doc id=\"1\" xmlns:t=\"urn:xml-test\" xmlns:i=\"" + XmlTestModel.XSI + "\"><t:title>x</t:title>"
                + "<t:nothing i:nil=\"true\"/></t:Doc>", write(compactSink(), doc));
    }

    @Test
    public void serializedSinkStillWrites() throws IOException, ClassNotFoundException {
        XMLSink sink = compactSink();
        sink.setWriteOptionalFixedValues(true);
        XmlTestModel.Doc doc = smallDoc();
        doc.setAttr("ver", "1");
        String written = write(sink, doc);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The sink is serialized after it has already written once. The copy and the original must
        // both give the same text as before.
        new ObjectOutputStream(bytes).writeObject(sink);
        XMLSink copy = (XMLSink) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(written, write(copy, doc));
        assertEquals(written, write(sink, doc));
    }

    @Test
    public void entityReferencesEscapeEachPlainRunBesideCdata() throws IOException {
        XmlTestModel.Doc doc = smallDoc();
        // The note mixes plain text with an embedded CDATA section. With entity references on, &
        // and > in the plain runs become &amp; and &gt;, while the CDATA content stays as it is.
        doc.addElement("note", "a&b<![CDATA[<x>]]>c>d");
        XMLSink sink = compactSink();
        sink.getWrappedSink().setWriteEntityReferences(true);

        String xml = write(sink, doc);

        // The substring from <note> to </Doc> isolates the note, which the expected text shows is
        // written last.
        assertEquals("<note>a&amp;b<![CDATA[<x>]]>c&gt;d</note>",
                xml.substring(xml.indexOf("<note>"), xml.indexOf("</Doc>")));
    }

    @Test
    public void embeddedCdataAfterAnEscapedTerminatorIsWrittenOnce() throws IOException {
        XmlTestModel.Doc doc = smallDoc();
        // x]]>y has a CDATA terminator outside any section, which is written as ]]&gt;, and the
        // CDATA section after it must be written once and unchanged.
        doc.addElement("note", "x]]>y<![CDATA[z]]>w");

        String xml = write(compactSink(), doc);

        assertEquals("<note>x]]&gt;y<![CDATA[z]]>w</note>",
                xml.substring(xml.indexOf("<note>"), xml.indexOf("</Doc>")));
    }

    @Test
    public void cloneWrapsTextInCdataAsTheOriginalDoes() throws IOException {
        XmlTestModel.Doc doc = smallDoc();
        doc.addElement("note", "a<b");
        XMLSink sink = compactSink();
        // CDATA wrapping is switched on in the original's wrapped sink before cloning, and the
        // clone must wrap a<b in the same way.
        sink.getWrappedSink().setEnableCdataWrapping(true);

        String xml = write((XMLSink) sink.clone(), doc);

        assertEquals("<note><![CDATA[a<b]]></note>",
                xml.substring(xml.indexOf("<note>"), xml.indexOf("</Doc>")));
    }

    @Test
    public void singleMixedTextIsWrittenOnce() throws IOException {
        ComplexDataObject para = (ComplexDataObject) XmlTestModel.DOC_TYPE.getElementDecl("para").createObject();
        // Text at mixed-content index 0 comes before the children. The em elements come from the
        // batch iterator registered for String, one for each value.
        para.setMixedContent("hi", 0);
        XMLSink sink = compactSink();
        sink.registerBatchIterator(String.class, Arrays.asList("x", "y").iterator());
        assertEquals("<para xmlns=\"urn:xml-test\">hi<em>x</em><em>y</em></para>", write(sink, para));

        // An absent required nillable child is written as nil, and the text still follows it.
        ComplexDataType greetingType = new ComplexDataType();
        greetingType.setName("Greeting");
        greetingType.setModel(XmlTestModel.MODEL);
        // setMixed(true) lets Greeting hold text beside its to element.
        greetingType.setMixed(true);
        Element to = new Element("to", 1, 1, StringDataType.getInstance(), XmlTestModel.MODEL);
        // to is required and nillable but never set, so the sink writes it as nil, using the xsi
        // prefix mapped on greeting.
        to.setNillable(true);
        greetingType.addElementDecl(to);
        ComplexDataObject greeting = (ComplexDataObject) new Element("greeting", 1, 1, greetingType, XmlTestModel.MODEL)
                .createObject();
        greeting.addNamespaceMapping(new NamespaceMapping(XmlTestModel.XSI, "xsi"));
        greeting.setMixedContent("hello", 0);
        assertEquals("<greeting xmlns=\"urn:xml-test\" xmlns:xsi=\"" + XmlTestModel.XSI + "\">"
                + "<to xsi:nil=\"true\"/>hello</greeting>", write(compactSink(), greeting));
    }

    @Test
    public void writerFailureWhileWritingEntityReferencesIsThrown() {
        XmlTestModel.Doc doc = smallDoc();
        // A 5000-character note gives the writer a long text run to write with entity references
        // on.
        doc.addElement("note", "x".repeat(5000));
        XMLSink sink = compactSink();
        sink.getWrappedSink().setWriteEntityReferences(true);
        // A one-element array lets the anonymous Writer count its calls, because a captured local
        // variable must be effectively final.
        final int[] writes = {0};
        sink.setWriter(new Writer() {
            public void write(char[] chars, int offset, int length) throws IOException {
                // The first two calls, counts 0 and 1, throw; later calls succeed and discard
                // their text, so the test requires the early failure to reach the caller.
                if (writes[0]++ < 2) {
                    throw new IOException("disk full");
                }
            }

            public void flush() {
            }

            public void close() {
            }
        });

        try {
            sink.writeObject(doc);
            fail("an IOException was expected");
        } catch (IOException expected) {
            // Checking the message ties the caught exception to this writer's failure rather than
            // to some other IOException.
            assertTrue(expected.getMessage(), expected.getMessage().contains("disk full"));
        }
    }

    @Test
    public void encodingGivenToTheSinkIsDeclaredAndWritesTheBytes() throws IOException {
        XmlTestModel.Doc doc = smallDoc();
        doc.addElement("note", "\u00e9");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        // The encoding given to the fluent writer must appear in the XML header and must also be
        // used to encode the bytes.
        C24.write(doc).as(C24.Format.XML).using("ISO-8859-1").to(bytes);

        // Decoding as ISO-8859-1 yields é as one character only if the sink wrote it as its single
        // latin1 byte.
        String xml = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"));
        assertTrue(xml, xml.contains("<note>\u00e9</note>"));
    }

    @Test
    public void xsiTypeOfAnUnqualifiedElementTakesTheRootsXsiPrefix() throws IOException {
        // PARTY_DOC's Doc is written with no default namespace, and party holds a Company. The
        // expected output marks party with xsi:type, using the xsi prefix mapped on the root.
        ComplexDataObject doc = (ComplexDataObject) XmlTestModel.PARTY_DOC.createObject();
        doc.addNamespaceMapping(new NamespaceMapping(XmlTestModel.XSI, "xsi"));
        XmlTestModel.Company company = new XmlTestModel.Company();
        company.addElement("pname", "Acme");
        company.addElement("regNo", "R1");
        doc.addElement("party", company);

        assertEquals("<Doc xmlns:xsi=\"" + XmlTestModel.XSI + "\"><party xsi:type=\"Company\"><pname>Acme</pname>"
                + "<regNo>R1</regNo></party></Doc>", write(compactSink(), doc));
    }
}
