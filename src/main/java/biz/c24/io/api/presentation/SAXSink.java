/*
 * Turns a ComplexDataObject tree into SAX2 events for a caller-supplied ContentHandler, and sends
 * DTD, comment, CDATA and entity boundaries to an optional LexicalHandler. writeObject is the
 * entry point: it opens the document, emits the DTD and, for a DocumentRoot, its comments and
 * processing instructions, then hands the root to writeComplex or writeSimple. writeComplex lets a
 * MarshalListener take over batch types and otherwise calls marshal. marshal walks the child
 * element declarations and sends each value to writeComplex, writeSimple or writeNill. All element
 * writers share one AttributesImpl and the same formatting and text-encoding helpers, and the
 * content handler must be set before writeObject is called.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.CharDataType;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.FormEnum;
import biz.c24.io.api.data.NamespaceMapping;
import biz.c24.io.api.data.NumberDataType;
import biz.c24.io.api.data.VirtualElement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A Sink designed to output XML data from a C24 ComplexDataObject tree as SAX2
 * events.
 * 
 * The SAXSink defaults to using the LoaderUtils to format the datavalues into
 * their lexical representations.
 * 
 * The SAXSink can be configured to write numbers in a user-defined format by
 * setting the numberFormat value. It is applied to number types only.
 * 
 * The SAXSink can be configured to output XSD defaulated values through the use
 * of the <code>writeOptionalDefaultValues</code> property.
 * 
 * The created SAX events can be passed to the user through an
 * <code>org.xml.sax.ContentHandler</code> implementation provided by the user.
 * User defined <code>LexicalHandler</code> implementation can also be passed in
 * the normal manner for a SAX2 writer.
 */
public class SAXSink extends Sink implements StreamingSink {
    /**
     * When false, an optional attribute whose formatted value equals its declared default and that
     * the object marks as defaulted is left out, and an optional element whose value is null and
     * equals its default is skipped.
     */
    private boolean writeOptionalDefaultValues;
    /**
     * When false, optional attributes equal to their declared fixed value, and null optional
     * elements equal to it, are left out.
     */
    private boolean writeOptionalFixedValues;
    /**
     * When true and CDATA wrapping is off, text containing any of & < > ' " is sent between
     * startEntity and endEntity calls named "entityReference".
     */
    private boolean writeEntityReferences;
    /**
     * If set, it replaces LoaderUtils for values of NumberDataType types that are not also
     * CharDataType.
     */
    private DecimalFormat numberFormat;
    /**
     * The handlers are not serialized: they are set again after deserialization (XMLSink does on
     * every write).
     */
    private transient ContentHandler contentHandler;
    /**
     * Optional; with it absent, the DTD, comments and the CDATA boundaries of the CDATA client
     * property are not reported.
     */
    private transient LexicalHandler lexicalHandler;
    /**
     * Passed to Utils.getPrefix when marshal computes the qualified name of each complex element.
     */
    private boolean preserveNamespacePrefix;
    /**
     * Consulted only for types marked process-as-batch; a true return means the listener wrote the
     * object and marshal is not called.
     */
    private MarshalListener marshalListener = null;
    /**
     * Reused for every start tag. Each writer clears it before filling it. Not serializable, so
     * readObject creates it again after deserialization.
     */
    private transient AttributesImpl atts = new AttributesImpl();
    /**
     * When true, text containing & or < is written inside a CDATA section instead of being sent as
     * plain characters.
     */
    private boolean isEnableCdataWrapping = false;
    /**
     * Names that generateVariableName checks against so generated prefixes differ; created on
     * first use and not copied by the copy constructor.
     */
    private Set variableNames;
    /**
     * Prefix for the namespace declaration text that marshal builds for xsi:type.
     */
    private static final String XMLNS = "xmlns";

    /**
     * Construct a SAXSink.
     */
    public SAXSink() {
        super();
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Without this line atts would be null after deserialization, and the first atts.clear()
        // in a writer would fail.
        atts = new AttributesImpl();
    }

    /**
     * Copies an existing SAXSink.
     * 
     * @param clone
     *            The sink to copy.
     */
    public SAXSink(final SAXSink clone) {
        super();
        writeOptionalDefaultValues = clone.writeOptionalDefaultValues;
        writeOptionalFixedValues = clone.writeOptionalFixedValues;
        writeEntityReferences = clone.writeEntityReferences;
        // The format is cloned so that changing the pattern on one sink leaves the other
        // unchanged; the handlers and listener below are shared references.
        if (clone.numberFormat != null) {
            this.numberFormat = (DecimalFormat)clone.numberFormat.clone(); // safe
                                                                           // as
                                                                           // DecimalFormat
                                                                           // implements
                                                                           // Cloneable
        }
        contentHandler = clone.contentHandler;
        lexicalHandler = clone.lexicalHandler;
        preserveNamespacePrefix = clone.preserveNamespacePrefix;
        isEnableCdataWrapping = clone.isEnableCdataWrapping;
        marshalListener = clone.marshalListener;
    }

    /**
     * Set the ContentHandler to write SAX events to.
     * 
     * @param contentHandler
     *            a <code>ContentHandler</code> implementation.
     */
    public void setContentHandler(final ContentHandler contentHandler) {
        this.contentHandler = contentHandler;
    }

    /**
     * Set the LexicalHandler to write SAX events to.
     * 
     * @param lexicalHandler
     *            a <code>LexicalHandler</code> implementation.
     */
    public void setLexicalHandler(final LexicalHandler lexicalHandler) {
        this.lexicalHandler = lexicalHandler;
    }

    /**
     * @return Returns the writeOptionalDefaultValues.
     */
    public boolean isWriteOptionalDefaultValues() {
        return writeOptionalDefaultValues;
    }

    /**
     * Set to <code>true</code> to access default attribute values stored in the
     * declaration, to use when writing optional elements and attributes not
     * specified in the DataObject.
     * 
     * @param writeOptionalDefaultValues
     *            the writeOptionalDefaultValues to set
     */
    public void setWriteOptionalDefaultValues(final boolean writeOptionalDefaultValues) {
        this.writeOptionalDefaultValues = writeOptionalDefaultValues;
    }

    /**
     * @return Returns writeEntityReferences.
     */
    public boolean isWriteEntityReferences() {
        return writeEntityReferences;
    }

    /**
     * @param writeEntityReferences
     *            The writeEntityReferences to set.
     */
    public void setWriteEntityReferences(final boolean writeEntityReferences) {
        this.writeEntityReferences = writeEntityReferences;
    }

    /**
     * @return the writeOptionalFixedValues
     */
    public boolean isWriteOptionalFixedValues() {
        return this.writeOptionalFixedValues;
    }

    /**
     * Set to <code>true</code> to access fixed attribute values stored in the
     * declaration, to use when writing optional elements and attributes not
     * specified in the DataObject.
     * 
     * @param writeOptionalFixedValues
     *            the writeOptionalFixedValues to set
     */
    public void setWriteOptionalFixedValues(final boolean writeOptionalFixedValues) {
        this.writeOptionalFixedValues = writeOptionalFixedValues;
    }

    /**
     * @return Returns the numberFormat.
     */
    public DecimalFormat getNumberFormat() {
        return numberFormat;
    }

    /**
     * Set if namespace prefix is preserved or not. Default is false.
     * 
     * @param preserveNamespacePrefix
     *            if namespace prefix is preserved or not.
     */
    public void setPreserveNamespacePrefix(final boolean preserveNamespacePrefix) {
        this.preserveNamespacePrefix = preserveNamespacePrefix;
    }

    /**
     * @param numberFormat
     *            The numberFormat to set.
     */
    public void setNumberFormat(final DecimalFormat numberFormat) {
        this.numberFormat = numberFormat;
    }

    /**
     * Write the data from a ComplexDataObject tree as SAX2 events.
     */
    @Override
    @SuppressWarnings("hiding")
    public void writeObject(final ComplexDataObject obj) throws IOException {
        // The handler check comes first, so a missing handler fails even when obj is null.
        if (contentHandler == null) {
            throw new IllegalArgumentException("contentHandler not set");
        }
        if (obj == null) {
            return;
        }
        try {
            contentHandler.startDocument();
            // A DOCTYPE is reported only when a lexical handler is present and the "DOCTYPE.name"
            // client property is set; publicId and systemId are passed as found and may be null.
            if (lexicalHandler != null && obj.getClientProperty("DOCTYPE.name") != null) {
                lexicalHandler.startDTD((String)obj.getClientProperty("DOCTYPE.name"), (String)obj
                        .getClientProperty("DOCTYPE.publicId"), (String)obj.getClientProperty("DOCTYPE.systemId"));
                lexicalHandler.endDTD();
            }
            // A DocumentRoot wraps the real root: its own comments and processing instructions
            // come before the root element, and a simple root is written as an element with the
            // DocumentRoot as its parent.
            if (obj instanceof DocumentRoot) {
                writeComments(obj);
                writeProcessingInstructions(obj);
                Object root = ((DocumentRoot)obj).getRootElement();
                if (root instanceof ComplexDataObject) {
                    writeComplex((ComplexDataObject)root);
                } else if (root != null) {
                    writeSimple(root, ((DocumentRoot)obj).getRootElementDecl(), obj);
                }
            } else {
                // Any other object is treated as the root element itself.
                writeComplex(obj);
            }
            contentHandler.endDocument();
        } catch (SAXException se) {
            // SAX failures reach callers as IOException, carrying the message and the cause.
            IOException ioe = new IOException(se.getMessage());
            ioe.initCause(se);
            throw ioe;
        }
    }

    /**
     * Fills the shared atts with the attributes of obj, so the caller must clear atts first.
     * Attribute groups are held as nested ComplexDataObjects and are flattened by recursion into
     * the same atts. A null obj, as for an absent group, adds nothing.
     */
    private void writeAttribute(final ComplexDataObject obj) {
        if (obj != null) {
            int aDeclCount = obj.getAttrDeclCount();
            for (int i = 0; i < aDeclCount; i++) {
                Attribute aDecl = obj.getAttrDecl(i);
                if (aDecl.isGroup()) {
                    this.writeAttribute((ComplexDataObject)obj.getAttr(aDecl.getName()));
                } else if (obj.isAttrPresent(aDecl.getName())) {
                    Object attr = obj.getAttr(aDecl.getName());
                    String attrString = formatObjectAsXML(aDecl.getType(), attr);
                    // An attribute is skipped in two cases: it is optional, equals its declared
                    // default and is marked defaulted while writeOptionalDefaultValues is off; or
                    // it is optional and equals its fixed value while writeOptionalFixedValues is
                    // off. For example, an optional attribute with fixed value "1" whose formatted
                    // value is "1" is dropped unless the fixed flag is set.
                    if ((isWriteOptionalDefaultValues()
                            || !aDecl.isOptional()
                            || aDecl.getDefaultValue() == null
                            || !aDecl.getDefaultValue().equals(attrString) || !obj
                            .isDefaultedAttribute(aDecl.getName()))
                            && (isWriteOptionalFixedValues()
                                    || !aDecl.isOptional()
                                    || aDecl.getFixedValue() == null || !aDecl
                                    .getFixedValue().equals(attrString))) {
                        String locaName = aDecl.getOriginalName();
                        // Qualified attributes and attribute references get a prefix from
                        // Utils.getPrefix, while others use the bare local name. The URI passed is
                        // always the model's target namespace, or "" when it is null.
                        boolean isQNameRequired = FormEnum.QUALIFIED == aDecl.getForm()
                                || null != aDecl.getRef();
                        atts
                                .addAttribute(
                                        notNullString(aDecl.getModel().getTargetNamespace()),
                                        locaName,
                                        isQNameRequired ? prefix(Utils.getPrefix(attr, aDecl, obj,
                                                null, true), locaName) : locaName,
                                        LoaderUtils.toXMLAttributeType(aDecl.getType()), attrString);
                    }
                }
            }
        }
    }

    /**
     * Exceptions from the listener are wrapped in SAXException, so writeObject reports them as
     * IOException.
     */
    private void writeComplex(final ComplexDataObject obj) throws SAXException {
        if (obj != null) {
            boolean processed = false;
            try {
                // special processing of batch elements
                // if marshalListener was set
                if (marshalListener != null && obj.getType().isProcessAsBatch()) {
                    processed = marshalListener.marshal(obj, this);
                }
            } catch (Exception ex) {
                throw new SAXException(ex);
            }
            // if there was no marshalListener (processed is false)
            // or marshalListener
            // has done nothing (processed is false) marshal as usual
            if (!processed) {
                marshal(obj);
            }
        }
    }

    /**
     * Writes one simple-valued child element as a start tag, its text and an end tag, with no
     * attributes. A VirtualElement produces nothing.
     */
    private void writeSimple(final Object obj, final Element eLocal,
            final ComplexDataObject parent) throws SAXException {

        if (eLocal instanceof VirtualElement) {
            return;
        }
        // The value is formatted first, so the default and fixed comparisons below use the lexical
        // form.
        String elString = formatObjectAsXML(eLocal.getType(), obj);
        boolean isDefaultValue = eLocal.getDefaultValue() != null
                && eLocal.getDefaultValue().equals(elString);
        // Only a null value can be skipped here; a present value equal to the default is still
        // written.
        if (obj == null && !isWriteOptionalDefaultValues() && eLocal.isOptional() && isDefaultValue) {
            return;
        }
        boolean isFixedValue = eLocal.getFixedValue() != null
                && eLocal.getFixedValue().equals(elString);
        if (obj == null && !isWriteOptionalFixedValues() && eLocal.isOptional() && isFixedValue) {
            return;
        }
        atts.clear();
        String originalName = eLocal.getOriginalName();
        // Unqualified local elements go in no namespace (""), while qualified or referenced ones
        // use the model's target namespace.
        String uri = FormEnum.QUALIFIED != eLocal.getForm(true) && null == eLocal.getRef() ? ""
                : notNullString(eLocal.getModel().getTargetNamespace());
        ComplexDataObject parentObject = parent;
        // use the first parent that is not an element group to determine
        // the prefix
        // as an element group doesn't actually encode the namespace in xml
        while (parentObject.getType().isElementGroup() && parentObject.getParent() != null) {
            parentObject = parentObject.getParent();
        }
        String qName = prefix(Utils.getPrefix(elString, eLocal, parentObject, uri, false),
                originalName);
        // When the child is namespaced but the parent's own element is unqualified, the parent's
        // namespace mappings are opened just around this child and closed after it, so its prefix
        // is bound for the consumer.
        if (!"".equals(uri)
                && FormEnum.QUALIFIED != parent.getDefiningElementDecl().getForm(true)) {
            writeNamespaces(parent, true);
        }
        contentHandler.startElement(uri, originalName, qName, atts);
        // The CDATA client property of the parent, not of the value, decides whether the text goes
        // out as one CDATA section.
        encodeCharacters(parent, elString);
        contentHandler.endElement(uri, originalName, qName);
        if (!"".equals(uri)
                && FormEnum.QUALIFIED != parent.getDefiningElementDecl().getForm(true)) {
            writeNamespaces(parent, false);
        }
    }

    /**
     * Writes an empty element carrying xsi:nil="true" for a nillable declaration that has a null
     * value or no value at all. The namespace handling matches writeSimple.
     */
    private void writeNill(final ComplexDataObject parent, final Element element)
            throws SAXException {
        String originalName = element.getOriginalName();
        String uri = FormEnum.QUALIFIED != element.getForm(true) && null == element.getRef() ? ""
                : notNullString(element.getModel().getTargetNamespace());
        String qName = prefix(Utils.getPrefix(null, element, parent,
                uri, false), originalName);
        if (!"".equals(uri)
                && FormEnum.QUALIFIED != parent.getDefiningElementDecl().getForm(true)) {
            writeNamespaces(parent, true);
        }
        String xsiPrefix = Utils.getXsiPrefix(parent);
        atts.clear();
        // prefix() gives "nil" unprefixed when the xsi prefix is empty, and for example "xsi:nil"
        // when it is "xsi".
        atts.addAttribute("http://www.w3.org/2001/XMLSchema-instance", "nil", prefix(xsiPrefix, "nil"), "CDATA", "true");
        contentHandler.startElement(uri, originalName, qName, atts);
        contentHandler.endElement(uri, originalName, qName);
        if (!"".equals(uri)
                && FormEnum.QUALIFIED != parent.getDefiningElementDecl().getForm(true)) {
            writeNamespaces(parent, false);
        }
    }

    /**
     * Sends one startPrefixMapping or endPrefixMapping for each namespace mapping of obj, in the
     * same order in both passes. A null prefix becomes "", the default namespace.
     */
    private void writeNamespaces(final ComplexDataObject obj, final boolean start)
            throws SAXException {
        int namespaceMappingCount = obj.getNamespaceMappingCount();
        for (int i = 0; i < namespaceMappingCount; i++) {
            NamespaceMapping nm = obj.getNamespaceMapping(i);
            // The xml prefix is bound by XML itself, so it is never announced.
            if (Utils.equals(nm.getPrefix(), "xml")) {
                continue;
            }
            if (start) {
                contentHandler.startPrefixMapping(notNullString(nm.getPrefix()), nm.getUri());
            } else {
                contentHandler.endPrefixMapping(notNullString(nm.getPrefix()));
            }
        }
    }

    /**
     * Does nothing without a lexical handler, since SAX reports comments only through
     * LexicalHandler.
     */
    private void writeComments(final ComplexDataObject obj) throws SAXException {
        if (lexicalHandler == null) {
            return;
        }
        // write the comments held by the object
        int commentCount = obj.getCommentCount();
        for (int i = 0; i < commentCount; i++) {
            String comment = obj.getComment(i);
            lexicalHandler.comment(comment.toCharArray(), 0, comment.length());
        }
    }

    /**
     * Sends one processing instruction per target, in the iterator's order, to the content
     * handler.
     */
    private void writeProcessingInstructions(final ComplexDataObject obj) throws SAXException {
        Iterator it = obj.processingInstructionTargetsIterator();
        while (it.hasNext()) {
            String target = (String)it.next();
            contentHandler.processingInstruction(target, obj.getProcessingInstruction(target));
        }
    }

    /**
     * The custom number format applies only to NumberDataType types that are not CharDataType;
     * everything else goes through LoaderUtils. An IllegalArgumentException from either formatter,
     * for example DecimalFormat given a non-number, yields the text "[error]" instead of stopping
     * the write.
     */
    private String formatObjectAsXML(final DataType t, final Object obj) {
        try {
            if (numberFormat == null || !(t instanceof NumberDataType) || t instanceof CharDataType) {
                return LoaderUtils.formatObjectAsXML(t, obj);
            } else {
                return numberFormat.format(obj);
            }
        } catch (IllegalArgumentException e) {
            return "[error]";
        }
    }

    /**
     * Chooses one of five ways to emit text: the whole text as CDATA, split around embedded CDATA
     * markers, inside an entity boundary, wrapped in CDATA, or as plain characters. Text that
     * Utils.empty accepts emits nothing.
     */
    private void encodeCharacters(final ComplexDataObject obj, final String str)
            throws SAXException {
        if (Utils.empty(str)) {
            return;
        }
        // With the CDATA client property set to TRUE, the whole text is one CDATA section, and the
        // markers inside it are not examined.
        if (Utils.equals(obj.getClientProperty("CDATA"), Boolean.TRUE)) {
            if (lexicalHandler != null) {
                lexicalHandler.startCDATA();
            }
            contentHandler.characters(str.toCharArray(), 0, str.length());
            if (lexicalHandler != null) {
                lexicalHandler.endCDATA();
            }
        } else {
            // Firstly check for any embedded cdata
            if (str.indexOf("<![CDATA[") != -1) {
                // Break up the string into CDATA and non-CDATA blocks
                char[] cArr = str.toCharArray();
                int from = 0;
                // Text is split into plain runs and CDATA runs. Every "]]>" search starts after the
                // opening marker of the current block.
                int startIndex = str.indexOf("<![CDATA[", from);
                // Trace for "a<![CDATA[b]]>c": the marker starts at 1, so "a" goes out plain;
                // "]]>" is found at 11, so "b" (offset 10, length 1) goes out as CDATA; from
                // becomes 14, no further marker is found, and the trailing "c" is sent plain.
                while (startIndex != -1) {
                    if ((startIndex - from) > 0) {
                        contentHandler.characters(cArr, from, startIndex - from);
                    }
                    int endIndex = str.indexOf("]]>", startIndex + "<![CDATA[".length());
                    // For an unterminated section, from becomes length plus 3, which is past the
                    // end, so the loop stops and no trailing text is sent.
                    if (endIndex == -1) {
                        // If there is no end tag, turn the rest of the string
                        // into CDATA
                        endIndex = str.length();
                    }

                    if (lexicalHandler != null) {
                        lexicalHandler.startCDATA();
                    }
                    contentHandler.characters(cArr, startIndex + "<![CDATA[".length(), endIndex
                            - (startIndex + "<![CDATA[".length()));
                    if (lexicalHandler != null) {
                        lexicalHandler.endCDATA();
                    }

                    from = endIndex + "]]>".length();
                    if (from <= str.length()) {
                        startIndex = str.indexOf("<![CDATA[", from);
                    } else {
                        startIndex = -1;
                    }
                }
                if (from < str.length()) {
                    contentHandler.characters(cArr, from, cArr.length - from);
                }
            } else if (isWriteEntityReferences()
                    && !isEnableCdataWrapping
                    && (str.indexOf("&") != -1 || str.indexOf("<") != -1 || str.indexOf(">") != -1
                            || str.indexOf("'") != -1 || str.indexOf("\"") != -1)) {
                lexicalHandler.startEntity("entityReference");
                contentHandler.characters(str.toCharArray(), 0, str.length());
                lexicalHandler.endEntity("entityReference");
            } else if (isEnableCdataWrapping && (str.indexOf("&") != -1 || str.indexOf("<") != -1)) {
                lexicalHandler.startCDATA();
                contentHandler.characters(str.toCharArray(), 0, str.length());
                lexicalHandler.endCDATA();
            } else {
                contentHandler.characters(str.toCharArray(), 0, str.length());
            }
        }
    }

    /**
     * Falls back to "xsi" when Utils.getXsiPrefix gives "". Used for the schema location
     * attributes and the generated declarations in marshal.
     */
    private static String xsiPrefix(final ComplexDataObject object) {
        String xsiPrefix = Utils.getXsiPrefix(object);
        return xsiPrefix.length() == 0 ? "xsi" : xsiPrefix;
    }

    /**
     * Maps null to "" so SAX receives an empty namespace URI or prefix instead of null.
     */
    private static String notNullString(final String str) {
        return str == null ? "" : str;
    }

    /**
     * For example, prefix("ns", "a") gives "ns:a", and a null or "" prefix gives plain "a".
     */
    private static String prefix(final String str, final String name) {
        return str == null || str.length() == 0 ? name : (str + ':') + name;
    }

    /**
     * Creates and returns a copy of this object.
     * 
     * @return a clone of this instance.
     */
    @Override
    public Object clone() {
        // Goes through the copy constructor, so the clone starts with no generated prefix names.
        return new SAXSink(this);
    }

    private String generateVariableName(ComplexDataObject object) {
        if (variableNames == null) {
            variableNames = new HashSet();
        }
        String typeTargetNamespace = object.getType().getModel().getTargetNamespace();
        if (typeTargetNamespace != null) {
            if (typeTargetNamespace.indexOf("www.") != -1) {
                typeTargetNamespace = typeTargetNamespace.substring(typeTargetNamespace
                        .indexOf("www.") + "www.".length());
                int found = typeTargetNamespace.indexOf(".");
                if (found != -1) {
                    typeTargetNamespace = typeTargetNamespace.substring(0, found);
                }
            } else if (typeTargetNamespace.indexOf("http://") != -1) {
                typeTargetNamespace = typeTargetNamespace.substring(typeTargetNamespace
                        .indexOf("http://") + "http://".length());
                int found = typeTargetNamespace.indexOf(".");
                if (found != -1) {
                    typeTargetNamespace = typeTargetNamespace.substring(0, found);
                }
            }
        }

        String suffix = "";
        int index = 1;
        // An empty base also forces a suffix, so "" becomes "_1"; "example" already present
        // becomes "example_1", then "example_2".
        while (variableNames.contains(typeTargetNamespace + suffix) || (typeTargetNamespace + suffix).equals("")) {
            suffix = "_" + index++;
        }
        return (typeTargetNamespace + suffix);
    }

    /**
     * Builds attribute text; for example, assign("xmlns:x", "urn:y") gives xmlns:x="urn:y". The
     * value is inserted without escaping.
     */
    private String assign(String str1, String str2) {
        return str1 + "=\"" + str2 + "\"";
    }

    /**
     * Writes obj as an element with its attributes, simple or mixed content and children, without
     * consulting a MarshalListener for obj itself. Its children still pass through writeComplex,
     * so nested batch types can be handed to the listener.
     */
    public void marshal(final ComplexDataObject obj) throws SAXException {
        writeProcessingInstructions(obj);

        String uri = null;
        String localName = null;
        String qName = null;

        DataComponent dataComponentDecl = obj.getDefiningDecl();
        boolean isNotAttrGroup = !obj.getType().isAttributeGroup();
        boolean isNotElementGroup = !obj.getType().isElementGroup();
        // Element groups have no tag of their own, so only their content and children are written,
        // with no namespace mappings, attributes or comments.
        if (isNotElementGroup) {
            String tns = dataComponentDecl.getModel().getTargetNamespace();
            uri = FormEnum.QUALIFIED != dataComponentDecl.getForm(true)
                    && null == dataComponentDecl.getRef() ? "" : notNullString(tns);
            localName = dataComponentDecl.getOriginalName();
            qName = prefix(Utils.getPrefix(obj, dataComponentDecl, obj.getParent(), null, false,
                    preserveNamespacePrefix), localName);

            // Prefix mappings are started before startElement, as SAX requires, so the consumer
            // sees them bound on this element.
            writeNamespaces(obj, true);
            atts.clear();
            writeAttribute(obj);
            // The instance type differs from the declared one, so an xsi:type attribute naming the
            // actual type is added.
            if (dataComponentDecl.getType() != obj.getType()) {
                String localPrefix = Utils.getPrefix(obj, dataComponentDecl, obj.getParent(),
                        obj.getModel().getTargetNamespace(), true);

                String xsiPrefix = Utils.getXsiPrefix(obj);

                String objTNS = obj.getType().getModel().getTargetNamespace();

                // When the type lives in another namespace and neither a prefix nor an xsi prefix
                // is bound, localPrefix gets a generated name. xsiPrefix becomes text holding both
                // namespace declarations followed by the xsi prefix, and that text is used in the
                // xsi:type qualified name.
                if (objTNS != null && tns != null
                        && !objTNS.equals(dataComponentDecl.getModel().getTargetNamespace())
                        && localPrefix.equals("") && xsiPrefix.equals("")) {
                    localPrefix = generateVariableName(obj);
                    xsiPrefix = assign(prefix(XMLNS, xsiPrefix(obj)), "http://www.w3.org/2001/XMLSchema-instance") + " "
                            + assign(prefix(XMLNS, localPrefix), objTNS) + " " + xsiPrefix(obj);
                }

                atts.addAttribute("http://www.w3.org/2001/XMLSchema-instance", "type",
                        prefix(xsiPrefix, "type"), "CDATA", prefix(localPrefix, obj.getType()
                                .getOriginalName()));
            }
            // The schema location client properties are copied as xsi attributes when set.
            if (obj.getClientProperty("noNamespaceSchemaLocation") != null) {
                atts.addAttribute("http://www.w3.org/2001/XMLSchema-instance", "noNamespaceSchemaLocation",
                        prefix(xsiPrefix(obj), "noNamespaceSchemaLocation"), "CDATA",
                        (String)obj.getClientProperty("noNamespaceSchemaLocation"));
            }
            if (obj.getClientProperty("schemaLocation") != null) {
                atts.addAttribute("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation", prefix(xsiPrefix(obj),
                        "schemaLocation"), "CDATA", (String)obj.getClientProperty("schemaLocation"));
            }
            contentHandler.startElement(uri, localName, qName, atts);
            // Comments are written inside the element, after its start tag.
            writeComments(obj);
        }
        // Simple content is left out when it equals the declared default or fixed value.
        if (obj.isContentAllowed() && obj.getContent() != null) {
            String value = formatObjectAsXML(obj.getType().getContentType(), obj.getContent());
            if ((dataComponentDecl.getDefaultValue() == null || !dataComponentDecl
                    .getDefaultValue().equals(value))
                    && (dataComponentDecl.getFixedValue() == null || !dataComponentDecl
                            .getFixedValue().equals(value))) {
                encodeCharacters(obj, value);
            }
        }
        // totalElementPos counts every child written, including nils, and indexes the
        // mixed-content text segments; loopedElements counts only children from the value loop.
        int totalElementPos = 0;
        int loopedElements = 0;
        Element e;
        String name;
        int eDeclCount = obj.getElementDeclCount();
        for (int i = 0; i < eDeclCount; i++) {

            e = obj.getElementDecl(i);

            name = e.getName();
            int eCount = obj.getElementCount(name);
            Iterator it = locateIterator(e);

            // The loop runs over the stored values first, then continues with whatever
            // locateIterator(e) still yields.
            for (int j = 0; j < eCount || it.hasNext(); j++) {
                Element eLocal = obj.getElementDecl(name, j);
                // In mixed content, text segment i is written just before the i-th child, so text
                // and elements interleave in order.
                if (obj.isMixedContentAllowed()) {
                    if (totalElementPos < obj.getMixedContentCount()
                            && obj.getMixedContent(totalElementPos) != null) {
                        encodeCharacters(obj, obj.getMixedContent(totalElementPos));
                    }
                }

                Object element = j < eCount ? obj.getElement(eLocal.getName(), j) : it.next();
                // A null value for a nillable declaration becomes an xsi:nil element. Other nulls
                // go to writeSimple, which may skip them when they are optional.
                if (null == element && e.isNillable()) {
                    writeNill(obj, e);
                } else if (element instanceof ComplexDataObject) {
                    writeComplex((ComplexDataObject)element);
                } else {
                    writeSimple(element, eLocal, obj);
                }
                totalElementPos++;
                loopedElements++;
            }
            // A required nillable element with no values in a sequence still gets one nil element,
            // so the sequence keeps its position.
            if (0 == eCount && e.isNillable() && !e.isOptional()
                    && ContentModelEnum.SEQUENCE == obj.getType().getContentModel()) {
                writeNill(obj, e);
                totalElementPos++;
            }
        }// end of eDecl count
        // For choice or all content where nothing was written, the first required nillable
        // declaration gets a nil element.
        if (0 == totalElementPos && ContentModelEnum.SEQUENCE != obj.getType().getContentModel()) {
            for (int i = 0; i < eDeclCount; i++) {
                e = obj.getElementDecl(i);
                if (e.isNillable() && !e.isOptional()) {
                    writeNill(obj, e);
                    totalElementPos++;
                    break;
                }
            }
        }
        // A single text segment with no children is treated as the element's text and is dropped
        // if it equals the default or fixed value. Otherwise the segments not yet written, from
        // totalElementPos on, are appended after the last child.
        if (obj.isMixedContentAllowed()) {
            int contentCount = obj.getMixedContentCount();
            if (1 == contentCount && 0 == loopedElements) {
                String value = obj.getMixedContent(0);
                if ((dataComponentDecl.getDefaultValue() == null || !dataComponentDecl
                        .getDefaultValue().equals(value))
                        && (dataComponentDecl.getFixedValue() == null || !dataComponentDecl
                                .getFixedValue().equals(value))) {
                    encodeCharacters(obj, value);
                }
            } else {
                for (int i = totalElementPos; i < contentCount; i++) {
                    String mixedContent = obj.getMixedContent(i);
                    if (mixedContent != null) {
                        encodeCharacters(obj, mixedContent);
                    }
                }
            }
        }
        if (isNotElementGroup) {
            contentHandler.endElement(uri, localName, qName);
            // Prefix mappings end after endElement, mirroring the start at the opening tag.
            writeNamespaces(obj, false);
        }
    }

    /**
     * The listener is consulted in writeComplex for every later object whose type is
     * process-as-batch.
     */
    public void setMarshalListener(MarshalListener listener) {
        marshalListener = listener;
    }

    /*
     * (non-Javadoc)
     * 
     * @see biz.c24.io.api.presentation.StreamingSink#writeText(java.lang.String, boolean)
     */
    public void writeText(final String text, final boolean escape) throws SAXException, IOException {
        // Raw text can be written only when the content handler is XMLSink's serializer, which
        // prints it directly. Any other handler gets UnsupportedOperationException.
        if (contentHandler instanceof XMLSink.C24XMLSerializer) {
            ((XMLSink.C24XMLSerializer)contentHandler).printString(text, escape);
        } else {
            throw new UnsupportedOperationException(
                    "This sink's serializer does not support injecting pre-formatted text");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see biz.c24.io.api.presentation.StreamingSink#writeText(char[], boolean)
     */
    public void writeText(final char[] text, final boolean escape) throws SAXException, IOException {
        // Same rule as the String form: the text is printed by XMLSink's serializer, and any other
        // handler gets UnsupportedOperationException.
        if (contentHandler instanceof XMLSink.C24XMLSerializer) {
            ((XMLSink.C24XMLSerializer)contentHandler).printString(text, escape);
        } else {
            throw new UnsupportedOperationException(
                    "This sink's serializer does not support injecting pre-formatted text");
        }
    }

    /**
     * When set, encodeCharacters wraps text containing & or < in CDATA and stops using the
     * entity-reference mode.
     */
    public void setEnableCdataWrapping(boolean cdataSections) {
        this.isEnableCdataWrapping = cdataSections;
    }
}
