package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.NamespaceMapping;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

/**
 * The SAX handler behind an {@link XMLSource}: it receives the events of an XML parser and drives
 * the chain of loaders (see {@link ChainedLoader#buildChainForSAX}) that builds the objects.
 * <p>
 * For each parse it starts a stack of {@link DefaultContext}s. Before a start tag reaches the
 * loaders, its attributes are parked in the context and text read so far is given to the loader
 * of the current element. When an element ends, the value it gave (its object, or a
 * {@link SimpleDataObject}) is given to the loader of the enclosing element; the object of the
 * document element is the result of the parse. Failures recorded by the loaders end the parse with
 * a {@link ParserException}.
 * <p>
 * It also keeps what {@link SAXSink} writes back: namespace mappings declared on an element, the
 * processing instructions before it and the comments inside it are set on the element's object
 * (the mappings of an element without one, such as a simple or nil element, on the enclosing
 * object); comments before the document element and the DOCTYPE (client properties
 * "DOCTYPE.name", "DOCTYPE.publicId" and "DOCTYPE.systemId") go to the DocumentRoot read into, or
 * else to the document element's object; text read in a CDATA section sets the client property
 * "CDATA" of the object it belongs to (the element's own object, or the enclosing one for a simple
 * element).
 * <p>
 * Its settings: whether unknown components are allowed (default false), whether element order is
 * validated (default true), whether tags are matched by namespace as well as by local name
 * (default false), the remote components that may stand for wildcards, and a root directory
 * against which relative system identifiers are resolved when the document has none.
 */
public class SAXSource extends DefaultHandler2 implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private File rootDir;

    private boolean unknownComponentsAllowed = false;

    private boolean elementOrderValidationEnabled = true;

    private boolean strictNamespaces = false;

    private ArrayList<Element> remoteComponents = new ArrayList<Element>();

    /** The head of the loader chain of the current parse. */
    private transient ChainedLoader chain;

    /** The bottom of the context stack of the current parse. */
    private transient DefaultContext bottom;

    /** The object of the document element. */
    private transient ComplexDataObject root;

    private transient List<NamespaceMapping> pendingMappings;

    private transient Map<String, String> pendingInstructions;

    private transient List<String> pendingComments;

    private transient String[] doctype;

    private transient boolean inDTD;

    private transient boolean inCDATA;

    /**
     * Creates a handler with the default settings.
     */
    public SAXSource() {
        super();
    }

    /**
     * @param unknownComponentsAllowed Whether elements and attributes that the model does not
     *            declare are kept without an error where a wildcard (or the parse of any XML)
     *            allows them.
     */
    public void setUnknownComponentsAllowed(boolean unknownComponentsAllowed) {
        this.unknownComponentsAllowed = unknownComponentsAllowed;
    }

    /**
     * @return Whether unknown components are allowed.
     */
    public boolean isUnknownComponentsAllowed() {
        return unknownComponentsAllowed;
    }

    /**
     * @param rootDir The directory against which relative system identifiers (of a DTD or an
     *            external entity) are resolved when the document has no system identifier; null
     *            for none.
     */
    public void setRootDir(File rootDir) {
        this.rootDir = rootDir;
    }

    /**
     * @return The root directory, or null.
     */
    public File getRootDir() {
        return rootDir;
    }

    /**
     * @param elementOrderValidationEnabled Whether elements out of their declared order are
     *            reported.
     */
    public void setElementOrderValidationEnabled(boolean elementOrderValidationEnabled) {
        this.elementOrderValidationEnabled = elementOrderValidationEnabled;
    }

    /**
     * @return Whether element order is validated.
     */
    public boolean isElementOrderValidationEnabled() {
        return elementOrderValidationEnabled;
    }

    /**
     * @param strictNamespaces Whether tags are matched to declarations by namespace URI as well as
     *            by local name.
     */
    public void setStrictNamespaces(boolean strictNamespaces) {
        this.strictNamespaces = strictNamespaces;
    }

    /**
     * @return Whether namespaces are matched strictly.
     */
    public boolean isStrictNamespaces() {
        return strictNamespaces;
    }

    /**
     * Registers an element, typically of another model, that may be read where the model has a
     * wildcard and a tag of its name occurs.
     *
     * @param element The element.
     */
    public void registerRemoteComponent(Element element) {
        remoteComponents.add(element);
    }

    /**
     * Parses a document.
     *
     * @param reader The configured XML reader.
     * @param input The document.
     * @param loaders The head of the loader chain.
     * @param log The log of the parse.
     * @param element The declaration expected for the document element, or null for any XML.
     * @param object The object to fill, or null to create one: a DocumentRoot receives the
     *            document element as a child, any other object is filled by the document element.
     * @param listener The listener of the parse, or null.
     * @return The object of the document element, or the given DocumentRoot.
     * @throws IOException if the document cannot be read, or is not valid for the element.
     */
    ComplexDataObject parse(XMLReader reader, InputSource input, ChainedLoader loaders, Logger log, Element element,
            ComplexDataObject object, ParseListener listener) throws IOException {
        chain = loaders;
        root = null;
        pendingMappings = new ArrayList<NamespaceMapping>();
        pendingInstructions = new LinkedHashMap<String, String>();
        pendingComments = new ArrayList<String>();
        doctype = null;
        inDTD = false;
        inCDATA = false;
        bottom = DefaultContext.begin(log);
        try {
            bottom.setRemoteComponents(remoteComponents);
            if (object instanceof DocumentRoot) {
                bottom.setTarget(object);
                bottom.setExpectedType(object.getDefiningElementDecl());
                ChainedLoader documentLoader = new ComplexObjectLoader(elementOrderValidationEnabled,
                        unknownComponentsAllowed, false, false, true);
                documentLoader.setListener(listener);
                bottom.setLoader(documentLoader);
            } else if (object != null) {
                bottom.setExpectedType(object.getDefiningElementDecl());
                bottom.setRootObject(object);
            } else {
                bottom.setExpectedType(element);
            }
            reader.setContentHandler(this);
            reader.setErrorHandler(this);
            reader.setEntityResolver(this);
            setProperty(reader, "http://xml.org/sax/properties/lexical-handler", this, log);
            reader.parse(input);
            String name = element != null ? element.getName()
                    : object != null ? object.getName() : root != null ? root.getName() : "";
            if (bottom.getFailureCount() > 0) {
                throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, name, bottom.takeFailures(0));
            }
            if (object instanceof DocumentRoot) {
                return object;
            }
            if (root != null) {
                return root;
            }
            throw new ParserException("No element read from the document", name);
        } catch (SAXException e) {
            Exception cause = e.getException();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new ParserException(e, element != null ? element.getName() : "");
        } finally {
            bottom.end();
            chain = null;
            bottom = null;
            root = null;
        }
    }

    /**
     * Sets a property of the reader, logging a reader that does not know it.
     */
    private static void setProperty(XMLReader reader, String name, Object value, Logger log) {
        try {
            reader.setProperty(name, value);
        } catch (SAXNotRecognizedException e) {
            log.warn("XML reader does not recognise " + name);
        } catch (SAXNotSupportedException e) {
            log.warn("XML reader does not support " + name);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setDocumentLocator(Locator locator) {
        bottom.setLocator(locator);
    }

    /**
     * Keeps the mapping for the object of the element that follows.
     */
    public void startPrefixMapping(String prefix, String uri) {
        pendingMappings.add(new NamespaceMapping(uri, prefix));
    }

    /**
     * Gives the pending text to the current element, parks the attributes and passes the tag to
     * the loaders; then sets the pending namespace mappings, processing instructions and, for the
     * document element, the DOCTYPE and the comments before it on the element's object (the
     * mappings of an element without one on the enclosing object).
     */
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        DefaultContext context = DefaultContext.getContext();
        flushText(context);
        TagName name = tagName(uri, localName, qName);
        context.setAttributes(atts);
        try {
            chain.onStartElement(name);
        } finally {
            context.setAttributes(null);
        }
        DefaultContext started = DefaultContext.getContext();
        ComplexDataObject object = started != context && !started.isGroup() ? started.getTarget() : null;
        ComplexDataObject mapped = started.getNearestTarget();
        if (mapped != null) {
            for (NamespaceMapping mapping : pendingMappings) {
                mapped.addNamespaceMapping(mapping);
            }
        }
        if (object != null) {
            for (Map.Entry<String, String> instruction : pendingInstructions.entrySet()) {
                object.putProcessingInstruction(instruction.getKey(), instruction.getValue());
            }
            pendingInstructions.clear();
            if (root == null) {
                root = object;
                ComplexDataObject document = bottom.getTarget() != null ? bottom.getTarget() : object;
                if (doctype != null) {
                    putClientProperty(document, "DOCTYPE.name", doctype[0]);
                    putClientProperty(document, "DOCTYPE.publicId", doctype[1]);
                    putClientProperty(document, "DOCTYPE.systemId", doctype[2]);
                }
                for (String comment : pendingComments) {
                    document.addComment(comment);
                }
                pendingComments.clear();
            }
        }
        pendingMappings.clear();
    }

    private static void putClientProperty(ComplexDataObject object, String key, String value) {
        if (value != null) {
            object.putClientProperty(key, value);
        }
    }

    private static TagName tagName(String uri, String localName, String qName) {
        return new TagName(Utils.empty(localName) ? qName : localName, uri);
    }

    /**
     * Gives the pending text to the current element and passes the tag to the loaders; then gives
     * the value of the element to the enclosing one.
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        DefaultContext context = DefaultContext.getContext();
        DefaultContext element = context;
        while (element.isGroup()) {
            element = element.getParent();
        }
        flushText(context);
        TagName name = tagName(uri, localName, qName);
        chain.onEndElement(name);
        DefaultContext enclosing = DefaultContext.getContext();
        Object value = element.getValue();
        if (enclosing == element.getParent() && value != null && enclosing.getLoader() != null) {
            enclosing.getLoader().receive(name, value);
        }
    }

    /**
     * Gives the text read in an element that has an object to the loader of that object. The text
     * of a simple element is left for its loader.
     */
    private void flushText(DefaultContext context) throws SAXException {
        if (context.getLoader() != null && context != bottom) {
            String text = context.takeText();
            if (text != null && Utils.isNotEmptyContent(text)) {
                context.getLoader().receive(null, text);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (inDTD) {
            return;
        }
        if (inCDATA) {
            ComplexDataObject object = DefaultContext.getContext().getNearestTarget();
            if (object != null) {
                object.putClientProperty("CDATA", Boolean.TRUE);
            }
        }
        chain.receive(ch, start, length);
    }

    /**
     * Keeps the instruction for the object of the element that follows.
     */
    public void processingInstruction(String target, String data) {
        pendingInstructions.put(target, data == null ? "" : data);
    }

    /**
     * Sets processing instructions found after the document element on its object.
     */
    public void endDocument() {
        if (root != null) {
            for (Map.Entry<String, String> instruction : pendingInstructions.entrySet()) {
                root.putProcessingInstruction(instruction.getKey(), instruction.getValue());
            }
        }
        pendingInstructions.clear();
    }

    /**
     * {@inheritDoc}
     */
    public void startDTD(String name, String publicId, String systemId) {
        doctype = new String[] {name, publicId, systemId};
        inDTD = true;
    }

    /**
     * {@inheritDoc}
     */
    public void endDTD() {
        inDTD = false;
    }

    /**
     * {@inheritDoc}
     */
    public void startCDATA() {
        inCDATA = true;
    }

    /**
     * {@inheritDoc}
     */
    public void endCDATA() {
        inCDATA = false;
    }

    /**
     * Adds the comment to the object of the current element, or keeps it for the document
     * element when it comes before it.
     */
    public void comment(char[] ch, int start, int length) {
        if (inDTD) {
            return;
        }
        String comment = new String(ch, start, length);
        ComplexDataObject object = root == null ? null : DefaultContext.getContext().getNearestTarget();
        if (object == null) {
            pendingComments.add(comment);
        } else {
            object.addComment(comment);
        }
    }

    /**
     * Resolves a relative system identifier against the root directory when the document has no
     * system identifier. Other identifiers are left to the parser.
     */
    public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) {
        if (rootDir != null && baseURI == null && systemId != null) {
            try {
                if (!new URI(systemId).isAbsolute()) {
                    return new InputSource(new File(rootDir, systemId).toURI().toString());
                }
            } catch (URISyntaxException e) {
                return new InputSource(new File(rootDir, systemId).toURI().toString());
            }
        }
        return null;
    }

    /**
     * Logs a warning of the parser.
     */
    public void warning(SAXParseException e) {
        bottom.getLog().warn(e.getMessage());
    }

    /**
     * Records an error of the parser, such as a validation error, as a failure.
     */
    public void error(SAXParseException e) {
        DefaultContext.getContext().addFailure(e.getMessage());
    }

    /**
     * Records a fatal error of the parser as a failure. The parser stops unless it is set to
     * continue after fatal errors.
     */
    public void fatalError(SAXParseException e) {
        DefaultContext.getContext().addFailure(e.getMessage());
    }

    /**
     * @return A copy of the settings of this handler.
     */
    public Object clone() {
        try {
            SAXSource copy = (SAXSource) super.clone();
            copy.remoteComponents = new ArrayList<Element>(remoteComponents);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
