/*
 * Tests XMLSource reading XML against the XmlTestModel declarations, against no declaration at
 * all, and against small models built inside the tests. Most tests make a source from a string
 * with source(), read it, and then check either the object tree or the ParserException text that
 * failure() returns. The lenient variants change one setting on getWrappedSource() before reading
 * the same input again. Round-trip tests write with C24 or an XMLSink and compare the text. The
 * logging test starts a second JVM that runs NoLoggingRun and judges it by its exit code.
 */
package biz.c24.io.api.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.C24;
import biz.c24.io.api.C24.Format;
import biz.c24.io.api.C24Logger;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.StringDataType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import org.junit.Test;

public class XMLSourceTest {

    /**
     * Opens a Doc with its required id attribute and title element; callers append the rest and
     * the closing tag, and must add the required nothing element when the read should get past it.
     */
    private static final String DOC_START = "<Doc xmlns='urn:xml-test' id='1'><title>t</title>";

    private static String write(ComplexDataObject obj) throws IOException {
        StringWriter writer = new StringWriter();
        // Writes compact XML into the StringWriter; the round-trip test compares this text before
        // and after a read.
        C24.write(obj).as(Format.XML).to(writer);
        return writer.toString();
    }

    private static XMLSource source(String xml) {
        return new XMLSource(new StringReader(xml));
    }

    /**
     * Returns the message of the ParserException thrown while reading the source as a Doc; fail()
     * throws when the read succeeds, so the return null only satisfies the compiler.
     */
    private static String failure(XMLSource source) throws IOException {
        try {
            source.readObject(XmlTestModel.DOC);
        } catch (ParserException e) {
            return e.getMessage();
        }
        fail("no ParserException");
        return null;
    }

    @Test
    public void writtenObjectReadsBackEqualAndWritesTheSameText() throws IOException {
        XmlTestModel.Doc doc = XmlTestModel.newDoc();
        String xml = write(doc);

        // Parses the written text back against the Doc declaration, the reverse of write().
        ComplexDataObject read = C24.<ComplexDataObject>parse(XmlTestModel.DOC).as(Format.XML).from(xml);

        assertTrue(doc.equalContents(read, true, true, true, true));
        // The trailing space of "Some " must survive, so mixed text is kept as written rather than
        // trimmed.
        assertEquals("Some ", ((ComplexDataObject) read.getElement("para")).getMixedContent(0));
        // The object read back must write exactly the same text as the original, escaped title and
        // namespace mapping included.
        assertEquals(xml, write(read));
    }

    @Test
    public void anyXmlReadsIntoATreeOfNamesAttributesAndText() throws IOException {
        // Input with an XML declaration, a DOCTYPE naming a file that does not exist, a processing
        // instruction, a comment and a CDATA section.
        XMLSource source = source("<?xml version='1.0'?><!DOCTYPE project SYSTEM 'missing.dtd'><?app go?>"
                + "<project version='2'><!-- note --><configuration name='a'><target><dataModel>m.M</dataModel>"
                + "</target></configuration><configuration name='b'><trim><![CDATA[<true>]]></trim></configuration>"
                + "</project>");
        // Keeps the reader from loading missing.dtd; its system id is still recorded and checked
        // below.
        source.setLoadExternalDTD(false);

        // With a null element there is no declaration, so the object tree is built only from the
        // names, attributes and text in the input.
        ComplexDataObject project = source.readObject((Element) null);

        assertEquals("project", project.getName());
        assertEquals("2", project.getAttr("version"));
        assertEquals(2, project.getElements("configuration").length);
        ComplexDataObject first = (ComplexDataObject) project.getElement("configuration", 0);
        assertEquals("a", first.getAttr("name"));
        ComplexDataObject target = (ComplexDataObject) first.getElement("target");
        // Without declarations even a text-only element is given a complex type, and its text sits
        // at mixed-content index 0.
        assertTrue(target.getElementDecl("dataModel").getType().isComplex());
        assertEquals("m.M", ((ComplexDataObject) target.getElement("dataModel")).getMixedContent(0));
        ComplexDataObject second = (ComplexDataObject) project.getElement("configuration", 1);
        ComplexDataObject trim = (ComplexDataObject) second.getElement("trim");
        // The CDATA text "<true>" is kept literally, and the CDATA client property marks where it
        // came from.
        assertEquals("<true>", trim.getMixedContent(0));
        assertEquals(Boolean.TRUE, trim.getClientProperty("CDATA"));
        // The comment keeps its surrounding spaces; the processing instruction is looked up by its
        // target and the DOCTYPE system id by a client property.
        assertEquals(" note ", project.getComment(0));
        assertEquals("go", project.getProcessingInstruction("app"));
        assertEquals("missing.dtd", project.getClientProperty("DOCTYPE.systemId"));

        // A fake element named foo with an empty namespace gives the same free-form reading as a
        // null element.
        Element any = LoaderUtils.createFakeElement(new TagName("foo", ""));
        ComplexDataObject foo = source("<foo a='1'>x</foo>").readObject(any);
        assertEquals("1", foo.getAttr("a"));
        assertEquals("x", foo.getMixedContent(0));
    }

    @Test
    public void undeclaredElementFailsNamingItUnlessUnknownComponentsAreAllowed() throws IOException {
        // foo is not declared anywhere, so placing it in ext's wildcard fails, and the message
        // names both foo and ext.
        String xml = DOC_START + "<nothing/><ext><foo x='1'>bar</foo></ext></Doc>";
        assertTrue(failure(source(xml)).contains("Unexpected element 'foo' on 'ext'"));

        XMLSource lenient = source(xml);
        // Allowing unknown components keeps foo as a free-form object that still holds its
        // attribute and its text.
        lenient.getWrappedSource().setUnknownComponentsAllowed(true);
        ComplexDataObject ext = (ComplexDataObject) lenient.readObject(XmlTestModel.DOC).getElement("ext");
        ComplexDataObject foo = (ComplexDataObject) ext.getElement("foo");
        assertEquals("1", foo.getAttr("x"));
        assertEquals("bar", foo.getMixedContent(0));
    }

    @Test
    public void elementsOutOfOrderFailNamingThemWhenOrderIsValidated() throws IOException {
        // note comes before nothing, which Doc declares earlier, so order validation rejects the
        // document.
        String xml = DOC_START + "<note>n</note><nothing/></Doc>";
        assertTrue(failure(source(xml)).contains("Expected 'nothing' before 'note'"));

        XMLSource lenient = source(xml);
        // With order checking off, the same input reads, and note holds the plain string "n".
        lenient.getWrappedSource().setElementOrderValidationEnabled(false);
        assertEquals("n", lenient.readObject(XmlTestModel.DOC).getElement("note"));
    }

    @Test
    public void badValuesAndSecondChoiceAreReported() throws IOException {
        // One document with four faults: id is not an int, zz is undeclared, item's text is not
        // decimal, and pick holds both choices. One message must report all four.
        String message = failure(source("<Doc xmlns='urn:xml-test' id='x' zz='1'><title>t</title><item>abc</item>"
                + "<pick><a>1</a><b>b</b></pick><nothing/></Doc>"));
        assertTrue(message, message.contains("Invalid value 'x' for attribute 'id' on 'Doc'"));
        assertTrue(message, message.contains("Unexpected attribute 'zz' found on 'Doc'"));
        assertTrue(message, message.contains("Invalid content 'abc' for 'item'"));
        assertTrue(message, message.contains("Unexpected element 'b' on 'pick'"));
        // A root element with a different name fails before any content is checked.
        assertTrue(failure(source("<Other/>")).contains("expected root: 'Doc' is not equal to actual: 'Other'"));
    }

    @Test
    public void textInElementOnlyContentIsKeptBesideItWhenUnknownComponentsAreAllowed() throws IOException {
        // pick has element-only content, so the text "junk" before a is rejected by default.
        String xml = DOC_START + "<pick>junk<a>1</a></pick><nothing/></Doc>";
        assertTrue(failure(source(xml)).contains("Unexpected text 'junk' found on 'pick'"));

        XMLSource lenient = source(xml);
        lenient.getWrappedSource().setUnknownComponentsAllowed(true);
        ComplexDataObject doc = lenient.readObject(XmlTestModel.DOC);
        // When unknown components are allowed, the stray text is kept in an "error" element on
        // Doc, and pick still gets a parsed as the Integer 1.
        assertEquals("junk", ((ComplexDataObject) doc.getElement("error")).getMixedContent(0));
        assertEquals(Integer.valueOf(1), ((ComplexDataObject) doc.getElement("pick")).getElement("a"));
    }

    @Test
    public void elementsOfAGroupFillGroupObjectsWrittenInline() throws IOException {
        // G is an element group (x 1..1, y 0..1) used by R as g 0..n, followed by z.
        DataModel model = new DataModel();
        ComplexDataType group = new ComplexDataType();
        group.setName("G");
        group.setModel(model);
        group.setElementGroup(true);
        group.addElementDecl(new Element("x", 1, 1, StringDataType.getInstance(), model));
        group.addElementDecl(new Element("y", 0, 1, StringDataType.getInstance(), model));
        ComplexDataType type = new ComplexDataType();
        type.setName("R");
        type.setModel(model);
        type.addElementDecl(new Element("g", 0, -1, group, model));
        type.addElementDecl(new Element("z", 0, 1, StringDataType.getInstance(), model));
        // The sequence x y x becomes two group objects: {x=1, y=2} and then {x=3}. z closes R.
        String xml = "<R><x>1</x><y>2</y><x>3</x><z>9</z></R>";

        ComplexDataObject read = source(xml).readObject(new Element("R", 1, 1, type, model));

        assertEquals(2, read.getElementCount("g"));
        assertEquals("3", ((ComplexDataObject) read.getElement("g", 1)).getElement("x"));
        assertEquals("9", read.getElement("z"));
        XMLSink sink = new XMLSink();
        // No indentation and no header, so the text can match the input exactly; the group objects
        // are written inline, with no g tag.
        sink.setHumanReadable(false);
        sink.setWriteXMLHeader(false);
        StringWriter writer = new StringWriter();
        sink.setWriter(writer);
        sink.writeObject(read);
        assertEquals(xml, writer.toString());
    }

    @Test
    public void registeredRemoteComponentFillsAWildcard() throws IOException {
        // A separate model in urn:other, so o:remote belongs to no declaration in XmlTestModel.
        DataModel other = new DataModel();
        other.setTargetNamespace("urn:other");
        XMLSource source = source(DOC_START + "<nothing/><ext><o:remote xmlns:o='urn:other'>5</o:remote></ext></Doc>");
        // The registered declaration lets ext's wildcard match o:remote and parse its text as an
        // int, not as free-form content.
        source.getWrappedSource().registerRemoteComponent(new Element("remote", 1, 1, IntDataType.getInstance(), other));

        ComplexDataObject ext = (ComplexDataObject) source.readObject(XmlTestModel.DOC).getElement("ext");

        assertEquals(Integer.valueOf(5), ext.getElement("remote"));
    }

    /**
     * A document root type that picks its element by reading the input from its start.
     */
    private static final class DiscriminatingType extends ComplexDataType {
        /**
         * Holds the bytes that lookupExpectedElement saw, for the test to compare.
         */
        private String seen;

        /**
         * Reads up to four bytes from the start of the input, keeps as many as read() returned,
         * and then picks DOC whatever they were.
         */
        public Element lookupExpectedElement(InputStream input, Element element, ComplexDataType type) {
            try {
                byte[] start = new byte[4];
                seen = new String(start, 0, input.read(start), StandardCharsets.US_ASCII);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return XmlTestModel.DOC;
        }
    }

    @Test
    public void documentRootPicksItsElementFromTheRewoundInput() throws IOException {
        // A root type named DocumentRoot whose objects are DocumentRoot instances and whose one
        // declaration is DOC.
        DiscriminatingType type = new DiscriminatingType();
        type.setName("DocumentRoot");
        type.setModel(XmlTestModel.MODEL);
        type.setValidObjectClass(DocumentRoot.class);
        type.addElementDecl(XmlTestModel.DOC);
        Element element = new Element("DocumentRoot", 1, 1, type, XmlTestModel.MODEL);
        XMLSource source = new XMLSource();
        String xml = DOC_START + "<nothing/><note>n</note></Doc>";
        // A byte stream rather than a reader, since lookupExpectedElement reads raw bytes.
        source.setInputStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        ComplexDataObject root = source.readObject(element);

        assertTrue(root instanceof DocumentRoot);
        // "<Doc" shows the lookup saw the input from its first byte.
        assertEquals("<Doc", type.seen);
        ComplexDataObject doc = (ComplexDataObject) ((DocumentRoot) root).getRootElement();
        assertNotNull(doc);
        // The whole document still parsed after the peek, so the reader received the bytes that
        // the lookup had already consumed.
        assertEquals("n", doc.getElement("note"));
    }

    @Test
    public void xsiTypeMakesAnObjectOfTheNamedTypesOwnClass() throws IOException {
        // party is declared as Party, and xsi:type names Company, which adds regNo; PARTY_MODEL
        // has no namespace, so no xmlns is needed.
        ComplexDataObject doc = source("<Doc xmlns:xsi='" + XmlTestModel.XSI + "'><party xsi:type='Company'>"
                + "<pname>Acme</pname><regNo>R1</regNo></party></Doc>").readObject(XmlTestModel.PARTY_DOC);

        ComplexDataObject party = (ComplexDataObject) doc.getElement("party");
        // The object class comes from the type named by xsi:type, not from the declared type.
        assertTrue(party instanceof XmlTestModel.Company);
        assertEquals("R1", party.getElement("regNo"));
    }

    /**
     * Run in a JVM of its own, with logging enabled as C24Logger reads it once: turns logging off,
     * reads a bad document and exits with the number of events logged (-1 if logging is not on).
     */
    public static final class NoLoggingRun {
        /**
         * Exit code: the number of log events if logging was on, otherwise -1.
         */
        public static void main(String[] args) throws IOException {
            // A one-slot array so the anonymous appender can increment the count.
            final int[] events = new int[1];
            // Counts every event that reaches the log4j root logger.
            Logger.getRootLogger().addAppender(new AppenderSkeleton() {
                protected void append(LoggingEvent event) {
                    events[0]++;
                }

                public void close() {
                }

                public boolean requiresLayout() {
                    return false;
                }
            });
            // Logging is turned off before the bad read; id='x' makes the read fail, which would
            // otherwise log.
            C24.init().noLogging();
            try {
                source("<Doc xmlns='urn:xml-test' id='x'/>").readObject(XmlTestModel.DOC);
            } catch (ParserException expected) {
            }
            // Exit code -1 means logging was not on at startup, so the run would prove nothing.
            System.exit(C24Logger.isEnabled() ? events[0] : -1);
        }
    }

    @Test
    public void noLoggingSilencesXmlReading() throws Exception {
        // Runs java from the same java.home, with the same classpath and -Dc24.logging.enabled
        // set; inheritIO passes the child's output through.
        Process run = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dc24.logging.enabled", "-cp", System.getProperty("java.class.path"), NoLoggingRun.class.getName())
                .inheritIO().start();

        // Exit code 0 means logging was on and no event was counted after noLogging.
        assertEquals(0, run.waitFor());
    }
}
