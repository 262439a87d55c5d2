package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.xerces.util.XMLChar;
import org.apache.xml.serialize.ElementState;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.SAXException;

/**
 * This API exposes methods to make document root elements representing data structures available
 * in an XML form.
 * <p>
 * Each XMLSink instance can be configured to output to a specific encoding, line
 * width etc.  Pretty Printing etc can also be configured via this class.
 */
public class XMLSink extends Sink implements StreamingSink
{
    /**
     * Performs the traversal and emits SAX events; this class only supplies the serializer that
     * receives them. It is serialized by the default mechanism, unlike format.
     */
    private SAXSink wrappedSink;

    /**
     * Transient because OutputFormat is written and read field by field in
     * writeObject(ObjectOutputStream) and readObject.
     */
    private transient OutputFormat format;

    private boolean preserveNamespacePrefix=false;

    /**
     * Created on the first write and reused afterwards. After deserialization it is null until the
     * next write creates it again.
     */
    private transient C24XMLSerializer serializer;

    /**
     * Construct a Sink
     */
    public XMLSink()
    {
        init();
    }

    /**
     * Clone constructor for XMLSink.
     */
    public XMLSink(XMLSink clone)
    {
        // Basic fields
        this.wrappedSink = (SAXSink)clone.wrappedSink.clone();

        // Ensure the Format is made up to be a new format which is the same.
        format = new OutputFormat();
        // These copies must cover the same OutputFormat settings as
        // writeObject(ObjectOutputStream). A setting added to one list belongs in the other as
        // well.
        format.setCDataElements(clone.format.getCDataElements());
        format.setDoctype(clone.format.getDoctypePublic(), clone.format.getDoctypeSystem());
        format.setEncoding(clone.format.getEncoding());
        format.setIndent(clone.format.getIndent());
        format.setIndenting(clone.format.getIndenting());
        format.setLineSeparator(clone.format.getLineSeparator());
        format.setLineWidth(clone.format.getLineWidth());
        format.setMediaType(clone.format.getMediaType());
        format.setMethod(clone.format.getMethod());
        format.setNonEscapingElements(clone.format.getNonEscapingElements());
        format.setOmitComments(clone.format.getOmitComments());
        format.setOmitDocumentType(clone.format.getOmitDocumentType());
        format.setOmitXMLDeclaration(clone.format.getOmitXMLDeclaration());
        format.setPreserveEmptyAttributes(clone.format.getPreserveEmptyAttributes());
        format.setPreserveSpace(clone.format.getPreserveSpace());
        format.setStandalone(clone.format.getStandalone());
        format.setVersion(clone.format.getVersion());

        // Store the settings we need to keep in the sink fields
        this.setPreserveNamespacePrefix(clone.getPreserveNamespacePrefix());
    }

    /**
     * Construct a Sink with the specified output stream.
     * <p>
     * The sink will encode using the system default encoding.
     * @param out The stream to output to.
     */
    public XMLSink(OutputStream out)
    {
        super(out);
        init();
    }

    /**
     * Construct a Sink with the specified Writer.
     * <p>
     * The sink will encode using the system default encoding (any encoding you
     * set on your Writer will be used whilst encoding however!)
     * @param out The Writer to send content to.
     */
    public XMLSink(Writer out)
    {
        super(out);
        init();
    }

    /**
     * Initialise the XMLSink
     */
    private void init()
    {
        // Defaults are indented output using the xml method.
        wrappedSink = new SAXSink();
        format = new OutputFormat();
        format.setIndenting(true);
        format.setMethod("xml");
    }

    public SAXSink getWrappedSink() {
        return wrappedSink;
    }

    public OutputFormat getFormat() {
        return format;
    }

    /**
     * sets the {@link OutputFormat}, replacing the internal reference.
     * <p>
     * Please note that not all OutputFormat settings can be preserved when
     * serializing this {@link XMLSink} instance.
     * </p>
     * 
     * @param format
     *            the new format
     * @throws NullPointerException
     *             if the format argument is null
     */
    public void setFormat(OutputFormat format) {
        if (format == null)
            throw new NullPointerException();

        // The caller's instance is kept rather than copied, so later changes to it affect this
        // sink.
        this.format = format;
    }

    /**
     * Turns the supplied ComplexDataObject document root into XML output.
     *
     * @param obj    The object you wish to print to XML format.
     *
     * @throws IOException Thrown when the object cannot be written to the sink.
     */
    public void writeObject(ComplexDataObject obj) throws IOException
    {
        checkInit();
        if(obj==null) return;

        // Created lazily and then reused for every write.
        if(serializer==null) serializer = new C24XMLSerializer();
        // The format is handed over on every call, so a format replaced by setFormat between
        // writes is used on the next one.
        serializer.setOutputFormat(this.format);

        //The format holds the encoding last set on this sink (see setEncoding) or on the
        //format itself; the writer made on an output stream uses it too
        if (format.getEncoding()!=null) this.setEncoding(format.getEncoding());

        // Ensure the serializer has a writer to use
        serializer.setOutputCharStream(writer());
        // ... and that the wrappedSink is using the new writer and has the serializer as it's content handler
        wrappedSink.setContentHandler(serializer);
        wrappedSink.setLexicalHandler(serializer);
        // Make sure namespace prefix settings are the same (may have changed if object was deserialized from disk)
        wrappedSink.setPreserveNamespacePrefix(preserveNamespacePrefix);

        // write the object as a stream of SAX events to the serializer's writer.
        wrappedSink.writeObject(obj);
    }

    /**
     * Sets the encoding of the output stream and of the format, whose encoding the XML declaration
     * names; null means UTF-8.
     */
    public void setEncoding(String encoding) {
        super.setEncoding(encoding);
        format.setEncoding(encoding == null ? "UTF-8" : encoding);
    }

    public boolean isWriteOptionalDefaultValues() {
        return wrappedSink.isWriteOptionalDefaultValues();
    }

    public void setWriteOptionalDefaultValues(
            final boolean writeOptionalDefaultValues) {
        wrappedSink.setWriteOptionalDefaultValues(writeOptionalDefaultValues);
    }

    public boolean isWriteOptionalFixedValues() {
        return wrappedSink.isWriteOptionalFixedValues();
    }

    public void setWriteOptionalFixedValues(
            final boolean writeOptionalFixedValues) {
        wrappedSink.setWriteOptionalFixedValues(writeOptionalFixedValues);
    }

    public boolean isHumanReadable()
    {
        // Human-readable means indented output.
        return format.getIndenting();
    }

    public void setHumanReadable(boolean humanReadable)
    {
        format.setIndenting(humanReadable);
    }

    public boolean isWriteXMLHeader()
    {
        // The XML header is the XML declaration, so this flag is the inverse of the
        // omit-declaration setting.
        return !format.getOmitXMLDeclaration();
    }

    public void setWriteXMLHeader(boolean writeXMLHeader)
    {
        format.setOmitXMLDeclaration(!writeXMLHeader);
    }



    /**
    * Register a batch iterator with the supplied batch entry class; required for serialising parsed
    * batches using SAX.
    *
    * Iterator will be asked for objects that are assignable from the batchEntry class.
    */
    public void registerBatchIterator(Class batchEntry, Iterator batchIterator)
    {
      wrappedSink.registerBatchIterator(batchEntry, batchIterator);
    }

    /**
     * De-register an iterator from the XMLSink.
     *
     * Parameters as per the registerBatchIterator method call.
     */
    public void unregisterBatchIterator(Class batchEntry)
    {
      wrappedSink.unregisterBatchIterator(batchEntry);
    }

    /** Empty the Iterator map of specified batch collection entries. */
    public void clearBatchIterators()
    {
      wrappedSink.clearBatchIterators();
    }

    /**
     * Internal method to retrieve the iterator associated with a given element.
     * @param e The element we want the iterator for the batch collection of.
     * @return The retrieved iterator.
     */
    Iterator locateIterator(Element e) {
        // The batch iterators are held by the wrapped sink; this only delegates.
        return wrappedSink.locateIterator(e);
    }

    public boolean getPreserveNamespacePrefix() {
        return preserveNamespacePrefix;
    }

    /**
     *  Preserve the namespace prefixes defined by the <code>xmlns:foo="http://bar.example"</code> XML Namespace attributes in the input. 
     *  <p>
     *  When <code>preserveNamespacePrefix</code> is <code>true</code> an input such as 
     *  <code>&lt;foo:a xmlns:foo="http://bar.example"&gt;b&lt;/foo:a&gt;</code>
     *  will preserve the <code>foo</code> namespace prefix on output.
     *  <p> 
     *  When <code>preserveNamespacePrefix</code> is <code>false</code> (the default), the namespace prefix
     *  used on output is determined by the model objects rather than by the input.
     */
    public void setPreserveNamespacePrefix( boolean preserveNamespacePrefix ) {
        this.preserveNamespacePrefix = preserveNamespacePrefix;
    }

    public Object clone()
    {
      return new XMLSink(this);
    }

    /**
     * The order and types written here define the stream layout. readObject must read the same
     * values in the same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Write serialized fields
        out.defaultWriteObject();
        // Write non-serializable fields
        out.writeObject(format.getCDataElements());
        out.writeObject(format.getDoctypePublic());
        out.writeObject(format.getDoctypeSystem());
        out.writeObject(format.getEncoding());
        out.writeInt(format.getIndent());
        out.writeBoolean(format.getIndenting());
        out.writeObject(format.getLineSeparator());
        out.writeInt(format.getLineWidth());
        out.writeObject(format.getMediaType());
        out.writeObject(format.getMethod());
        out.writeObject(format.getNonEscapingElements());
        out.writeBoolean(format.getOmitComments());
        out.writeBoolean(format.getOmitDocumentType());
        out.writeBoolean(format.getOmitXMLDeclaration());
        out.writeBoolean(format.getPreserveEmptyAttributes());
        out.writeBoolean(format.getPreserveSpace());
        out.writeBoolean(format.getStandalone());
        out.writeObject(format.getVersion());
    }

    /**
     * Default fields are restored first, then the format is rebuilt. The serializer stays null
     * until the next write.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Read serializable fields
        in.defaultReadObject();
        // Read writable fields
        format = new OutputFormat();
        format.setCDataElements((String[])in.readObject());
        // Java evaluates arguments left to right, so the public id is read before the system id,
        // matching the write order.
        format.setDoctype((String)in.readObject(), (String)in.readObject());
        format.setEncoding((String)in.readObject());
        format.setIndent(in.readInt());
        format.setIndenting(in.readBoolean());
        format.setLineSeparator((String)in.readObject());
        format.setLineWidth(in.readInt());
        format.setMediaType((String)in.readObject());
        format.setMethod((String)in.readObject());
        format.setNonEscapingElements((String[])in.readObject());
        format.setOmitComments(in.readBoolean());
        format.setOmitDocumentType(in.readBoolean());
        format.setOmitXMLDeclaration(in.readBoolean());
        format.setPreserveEmptyAttributes(in.readBoolean());
        format.setPreserveSpace(in.readBoolean());
        format.setStandalone(in.readBoolean());
        format.setVersion((String)in.readObject());
    }

    /**
     * We wrap the xerces serializer to allow us to do little bits of fiddling with output.
     *
     * Generally the methods are overriden purely to get access to the super - with the exception
     * of the characters(....) method.
     */
    public class C24XMLSerializer extends XMLSerializer
    {
        /**
         *  Called when processing elements/documents to find characters.  AttributeDataObjects, PCData - any text node,
         * that sort of thing...
         */
        public void characters(char[] chars, int start, int length) throws SAXException
        {
          // Text inside CDATA is written character by character so that "]]>" sequences and characters
          // that cannot be printed in the output encoding are split out of the CDATA section.
          // Other text is printed either as-is, or with entity references when the wrapped sink asks for them.
          {
            try
            {
              ElementState state = content();
              // Once a CDATA section is opened, inCData stays true, so text from later calls
              // continues in the same section.
              if (state.inCData || state.doCData)
              {
                if (!state.inCData)
                {
                  _printer.printText("<![CDATA[");
                  state.inCData=true;
                }
                // Prevent the printer from indenting while writing the CDATA content
                int save = _printer.getNextIndent();
                _printer.setNextIndent(0);
                int oneBeyond = start + length;
                char ch;
                for (int i=start; i<oneBeyond; i++)
                {
                  ch = chars[i];
                  // Check for ]]> as a character sequence... we need to split it up so that it's parsable...
                  if (ch==']' && (i+2) < oneBeyond && chars[i+1]==']' && chars[i+2]=='>')
                  {
                    // Closes the section after "]]" and reopens it for ">", so ]]> is printed as
                    // ]]]]><![CDATA[>. Together with the loop increment, all three characters are
                    // consumed.
                    _printer.printText("]]]]><![CDATA[>");
                    i = i + 2;
                  }
                  else if (!XMLChar.isValid(ch))
                  {
                    // A character XMLChar rejects is passed with the following character to
                    // surrogates(). If it is the last character of this chunk, fatalError is
                    // raised instead.
                    i++;
                    if (i < oneBeyond)
                    {
                      surrogates(ch, chars[i], true);
                    }
                    else
                    {
                      fatalError("The character '" + ch + "' is an invalid XML character");
                    }
                  }
                  else if ((ch >= ' ' && _encodingInfo.isPrintable(ch) && ch != 0xF7)
                      || ch == '\n' || ch == '\r' || ch == '\t')
                  {
                    _printer.printText(ch);
                  }
                  else
                  {
                    // Any other character, including 0xF7 and characters the encoding cannot
                    // print, leaves the section for a hexadecimal character reference and then
                    // reopens it. For example, 0xF7 becomes ]]>&#xf7;<![CDATA[.
                    _printer.printText("]]>&#x");
                    _printer.printText(Integer.toHexString(ch));
                    _printer.printText(";<![CDATA[");
                  }
                }
                // Restores the indent saved before the loop.
                _printer.setNextIndent(save);
              }
              else
              {
                if (state.preserveSpace)
                {
                  // Preserve spaces: disable indentation in the printer while printing the text,
                  // then restore it.
                  int saveIndent = _printer.getNextIndent();
                  _printer.setNextIndent(0);
                  printText(chars, start, length, true, state.unescaped);
                  _printer.setNextIndent(saveIndent);
                }
                else
                {
                  String string = new String(chars);
                  // Entity references are used only when the wrapped sink asks for them; otherwise
                  // the printer's own text handling applies.
                  if (!wrappedSink.isWriteEntityReferences())
                    printText(chars, start, length, false, state.unescaped);
                  else
                    {
                      // escape &, ', ", < and > to their entity references
                      printEscapedString(Arrays.copyOfRange(chars, start, start + length));
                    }
                }
              }
            }
            catch (IOException except)
            {
              throw new SAXException(except);
            }
          }
        }

        /**
         * & is replaced first so the ampersands added by the later replacements are not escaped
         * again. None of the patterns contains a regular-expression metacharacter, so replaceAll
         * matches them literally.
         */
        public void printEscapedString(char[] source) throws IOException
        {
          try
          {
              String str = new String(source);
              str = str.replaceAll("&","&amp;");
              str = str.replaceAll("'","&apos;");
              str = str.replaceAll("\"","&quot;");
              str = str.replaceAll("<","&lt;");
              str = str.replaceAll(">","&gt;");
            _printer.printText(str);
          }
          catch (IOException e)
          {
            // Fall back to the serializer's own escaping. If this fallback also fails, its
            // IOException is passed on.
              printEscaped(new String(source));
          }
        }

        /**
         * Prints the text with whitespace preserved, escaping it only when requested.
         */
        public void printString(String text, boolean escape) throws IOException {
          // content() ends an open start tag before the text is printed. The text keeps its
          // whitespace, and the printer is flushed so it reaches the writer at once.
          content();
          printText(text, true, !escape);
          _printer.flush();
        }

        public void printString(char[] text, boolean escape) throws IOException {
            content();
            printText(text, 0, text.length, true, !escape);
            _printer.flush();
        }

    }


    /**
     * The serializer is attached to the wrapped sink only inside writeObject(ComplexDataObject),
     * so these delegates reach it only after at least one such call.
     */
    public void marshal(ComplexDataObject object) throws Exception {
        wrappedSink.marshal(object);
    }

    public void writeText(String text, boolean escape) throws Exception {
        wrappedSink.writeText(text, escape);
    }

    public void writeText(char[] text, boolean escape) throws Exception {
        wrappedSink.writeText(text, escape);
    }
    /**
     * The listener is held by the wrapped sink, not by this class.
     */
    public void setMarshalListener(MarshalListener listener) {
        wrappedSink.setMarshalListener(listener);
    }


} // End of class XMLSink
