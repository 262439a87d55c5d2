package biz.c24.io.api.presentation;

import biz.c24.io.api.C24Logger;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.RewindableInputStream;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Reads XML documents into ComplexDataObjects.
 * <p>
 * The document is parsed by an XML reader (Xerces unless another reader class is named)
 * configured from the settings of this source, and its events are handled by the
 * {@link SAXSource} returned by {@link #getWrappedSource()}, which holds the settings about how
 * tags are matched to the model. Byte input is read through a {@link RewindableInputStream}, so
 * that a discriminator can look at the document again while it is parsed; the encoding of byte
 * input is the one set on this source, or else the one the document declares.
 * <p>
 * {@link #readObject(Element)} with a null element reads any XML into a tree of generic objects:
 * each element gives an object named after it, whose attributes are strings named after them,
 * whose children are declared as they are met, and whose text is mixed content.
 */
public class XMLSource extends Source {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = C24Logger.getLogger("biz.c24.io.api.presentation.xml");

    private SAXSource wrappedSource = new SAXSource();

    private String xmlReaderClassName;

    private boolean validationEnabled = false;

    private boolean schemaValidationEnabled = false;

    private boolean schemaFullCheckingEnabled = false;

    private boolean dynamicValidationEnabled = false;

    private boolean externalGeneralEntities = true;

    private boolean externalParameterEntities = true;

    private boolean warnOnDuplicateAttDef = false;

    private boolean warnOnUndeclaredElemDef = true;

    private boolean continueAfterFatalError = false;

    private boolean loadDTDGrammer = true;

    private boolean loadExternalDTD = true;

    /**
     * True once the current input has been parsed; it is parsed as one document.
     */
    private boolean consumed;

    /**
     * Creates a source with no input.
     */
    public XMLSource() {
        super();
    }

    /**
     * Creates a source reading from a Reader.
     *
     * @param reader The reader to parse.
     */
    public XMLSource(Reader reader) {
        super(reader);
    }

    /**
     * @return The SAX handler of this source, which holds the settings about how tags are matched
     *         to the model.
     */
    public SAXSource getWrappedSource() {
        return wrappedSource;
    }

    /**
     * Reads the document as an element.
     *
     * @param element The declaration of the document element, or null to read any XML into
     *            generic objects (as does a declaration whose content may be anything, such as
     *            one made by {@link LoaderUtils#createFakeElement(TagName)}, whose name the
     *            document element must have).
     * @return The object of the document element (a DocumentRoot holding it when the element
     *         creates one).
     * @throws IOException if the document cannot be read, or does not match the element.
     */
    public ComplexDataObject readObject(Element element) throws IOException {
        if (element == null || LoaderUtils.isAnyObject(element)) {
            return parse(element, null);
        }
        Object object = element.createObject();
        if (!(object instanceof ComplexDataObject)) {
            throw new ParserException("Element '" + element.getName() + "' is not complex", element.getName());
        }
        readObject((ComplexDataObject) object);
        return (ComplexDataObject) object;
    }

    /**
     * Reads the document into an object: a DocumentRoot receives the document element as a
     * child, any other object is filled by the document element.
     *
     * @param object The object to fill.
     * @throws IOException if the document cannot be read, or does not match the object.
     */
    public void readObject(ComplexDataObject object) throws IOException {
        parse(null, object);
    }

    private ComplexDataObject parse(Element element, ComplexDataObject object) throws IOException {
        InputSource input = createInputSource();
        XMLReader reader = createXMLReader();
        ChainedLoader chain = ChainedLoader.buildChainForSAX(wrappedSource.isStrictNamespaces(),
                wrappedSource.isUnknownComponentsAllowed(), getParseListener(),
                wrappedSource.isElementOrderValidationEnabled(), false, false, false, true, input);
        consumed = true;
        return wrappedSource.parse(reader, input, chain, LOG, element, object, getParseListener());
    }

    private InputSource createInputSource() throws IOException {
        InputSource input;
        InputStream stream = getInputStream();
        if (stream != null) {
            input = new InputSource(new RewindableInputStream(stream));
            if (getEncoding() != null) {
                input.setEncoding(getEncoding());
            }
        } else if (getReader() != null) {
            input = new InputSource(getReader());
        } else {
            throw new IOException("No input to read XML from");
        }
        if (getSystemId() != null) {
            input.setSystemId(getSystemId().toString());
        }
        return input;
    }

    private XMLReader createXMLReader() throws IOException {
        XMLReader reader;
        if (xmlReaderClassName == null) {
            reader = new SAXParser();
        } else {
            try {
                reader = (XMLReader) Class.forName(xmlReaderClassName, true, Thread.currentThread().getContextClassLoader())
                        .getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IOException("Cannot create XML reader '" + xmlReaderClassName + "'", e);
            }
        }
        setFeature(reader, "http://xml.org/sax/features/namespaces", true);
        setFeature(reader, "http://xml.org/sax/features/namespace-prefixes", false);
        setFeature(reader, "http://xml.org/sax/features/validation", validationEnabled);
        setFeature(reader, "http://apache.org/xml/features/validation/schema", schemaValidationEnabled);
        setFeature(reader, "http://apache.org/xml/features/validation/schema-full-checking", schemaFullCheckingEnabled);
        setFeature(reader, "http://apache.org/xml/features/validation/dynamic", dynamicValidationEnabled);
        setFeature(reader, "http://xml.org/sax/features/external-general-entities", externalGeneralEntities);
        setFeature(reader, "http://xml.org/sax/features/external-parameter-entities", externalParameterEntities);
        setFeature(reader, "http://apache.org/xml/features/validation/warn-on-duplicate-attdef", warnOnDuplicateAttDef);
        setFeature(reader, "http://apache.org/xml/features/validation/warn-on-undeclared-elemdef", warnOnUndeclaredElemDef);
        setFeature(reader, "http://apache.org/xml/features/continue-after-fatal-error", continueAfterFatalError);
        setFeature(reader, "http://apache.org/xml/features/nonvalidating/load-dtd-grammar", loadDTDGrammer);
        setFeature(reader, "http://apache.org/xml/features/nonvalidating/load-external-dtd", loadExternalDTD);
        return reader;
    }

    private static void setFeature(XMLReader reader, String name, boolean value) {
        try {
            reader.setFeature(name, value);
        } catch (SAXNotRecognizedException e) {
            LOG.warn("XML reader does not recognise " + name);
        } catch (SAXNotSupportedException e) {
            LOG.warn("XML reader does not support " + name + " = " + value);
        }
    }

    /**
     * @return true while the input set has not been parsed.
     */
    public boolean ready() {
        return !consumed && (getInputStream() != null || getReader() != null);
    }

    /**
     * Sets the input stream to parse next.
     */
    public void setInputStream(InputStream stream, URI systemId) {
        consumed = false;
        super.setInputStream(stream, systemId);
    }

    /**
     * Sets the reader to parse next.
     */
    public void setReader(Reader reader, URI systemId) {
        consumed = false;
        super.setReader(reader, systemId);
    }

    /**
     * @return A source with the same settings and input, and its own SAX handler.
     */
    public Object clone() {
        XMLSource copy = (XMLSource) super.clone();
        copy.wrappedSource = (SAXSource) wrappedSource.clone();
        return copy;
    }

    /**
     * @param xmlReaderClassName The class of XMLReader to parse with, or null for Xerces.
     */
    public void setXmlReaderClassName(String xmlReaderClassName) {
        this.xmlReaderClassName = xmlReaderClassName;
    }

    /**
     * @return The class of XMLReader to parse with, or null for Xerces.
     */
    public String getXmlReaderClassName() {
        return xmlReaderClassName;
    }

    /**
     * @param validationEnabled Whether the parser validates the document (against its DTD).
     */
    public void setValidationEnabled(boolean validationEnabled) {
        this.validationEnabled = validationEnabled;
    }

    /**
     * @return Whether the parser validates the document.
     */
    public boolean isValidationEnabled() {
        return validationEnabled;
    }

    /**
     * @param schemaValidationEnabled Whether the parser validates the document against XML Schema.
     */
    public void setSchemaValidationEnabled(boolean schemaValidationEnabled) {
        this.schemaValidationEnabled = schemaValidationEnabled;
    }

    /**
     * @return Whether the parser validates against XML Schema.
     */
    public boolean isSchemaValidationEnabled() {
        return schemaValidationEnabled;
    }

    /**
     * @param schemaFullCheckingEnabled Whether the parser fully checks the schema grammar.
     */
    public void setSchemaFullCheckingEnabled(boolean schemaFullCheckingEnabled) {
        this.schemaFullCheckingEnabled = schemaFullCheckingEnabled;
    }

    /**
     * @return Whether the parser fully checks the schema grammar.
     */
    public boolean isSchemaFullCheckingEnabled() {
        return schemaFullCheckingEnabled;
    }

    /**
     * @param dynamicValidationEnabled Whether the parser validates only documents that declare a
     *            grammar.
     */
    public void setDynamicValidationEnabled(boolean dynamicValidationEnabled) {
        this.dynamicValidationEnabled = dynamicValidationEnabled;
    }

    /**
     * @return Whether validation is dynamic.
     */
    public boolean isDynamicValidationEnabled() {
        return dynamicValidationEnabled;
    }

    /**
     * @param externalGeneralEntities Whether external general entities are included.
     */
    public void setExternalGeneralEntities(boolean externalGeneralEntities) {
        this.externalGeneralEntities = externalGeneralEntities;
    }

    /**
     * @return Whether external general entities are included.
     */
    public boolean isExternalGeneralEntities() {
        return externalGeneralEntities;
    }

    /**
     * @param externalParameterEntities Whether external parameter entities are included.
     */
    public void setExternalParameterEntities(boolean externalParameterEntities) {
        this.externalParameterEntities = externalParameterEntities;
    }

    /**
     * @return Whether external parameter entities are included.
     */
    public boolean isExternalParameterEntities() {
        return externalParameterEntities;
    }

    /**
     * @param warnOnDuplicateAttDef Whether the parser warns of an attribute defined twice in the
     *            DTD.
     */
    public void setWarnOnDuplicateAttDef(boolean warnOnDuplicateAttDef) {
        this.warnOnDuplicateAttDef = warnOnDuplicateAttDef;
    }

    /**
     * @return Whether the parser warns of duplicate attribute definitions.
     */
    public boolean isWarnOnDuplicateAttDef() {
        return warnOnDuplicateAttDef;
    }

    /**
     * @param warnOnUndeclaredElemDef Whether the parser warns of an attribute list declared for an
     *            undeclared element.
     */
    public void setWarnOnUndeclaredElemDef(boolean warnOnUndeclaredElemDef) {
        this.warnOnUndeclaredElemDef = warnOnUndeclaredElemDef;
    }

    /**
     * @return Whether the parser warns of undeclared element definitions.
     */
    public boolean isWarnOnUndeclaredElemDef() {
        return warnOnUndeclaredElemDef;
    }

    /**
     * @param continueAfterFatalError Whether the parser goes on after a fatal error; the errors
     *            are reported when the parse ends.
     */
    public void setContinueAfterFatalError(boolean continueAfterFatalError) {
        this.continueAfterFatalError = continueAfterFatalError;
    }

    /**
     * @return Whether the parser goes on after a fatal error.
     */
    public boolean isContinueAfterFatalError() {
        return continueAfterFatalError;
    }

    /**
     * @param loadDTDGrammer Whether a non-validating parser still uses the DTD for default
     *            attributes and attribute types.
     */
    public void setLoadDTDGrammer(boolean loadDTDGrammer) {
        this.loadDTDGrammer = loadDTDGrammer;
    }

    /**
     * @return Whether a non-validating parser uses the DTD grammar.
     */
    public boolean isLoadDTDGrammer() {
        return loadDTDGrammer;
    }

    /**
     * @param loadExternalDTD Whether a non-validating parser loads an external DTD.
     */
    public void setLoadExternalDTD(boolean loadExternalDTD) {
        this.loadExternalDTD = loadExternalDTD;
    }

    /**
     * @return Whether a non-validating parser loads an external DTD.
     */
    public boolean isLoadExternalDTD() {
        return loadExternalDTD;
    }
}
