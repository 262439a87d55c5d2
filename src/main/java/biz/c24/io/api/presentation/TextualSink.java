package biz.c24.io.api.presentation;

import biz.c24.io.api.data.AlignToBorder;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DelimiterLocationEnum;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.VirtualElement;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Iterator;

/**
 * The TextualSink class provides functionality for exposing ComplexDataObjects to a full and complete
 * textual form.
 * <p>
 * Each TextualSink instance can be configured to output to a specific encoding, or to default to the
 * system default encoding.
 * <p>
 * This class is suitable for generating formats such as Comma Separated Variables (CSV) and similar
 * tabular data formats.
 */
public class TextualSink extends Sink implements StreamingSink {
    /** Tracks the number of characters that have been written to the output, used for aligning to
     * border */
    private int count;

    /**
     * When null, every object is marshalled directly. The listener is only consulted for types
     * that process as a batch.
     */
    private MarshalListener listener = null;
    /**
     * Construct a TextualSink
     */
    public TextualSink() {
    }

    /**
     * Copy constructor for a new TextualSink
     */
    public TextualSink(TextualSink clone) {
    }

    /**
     * Construct a Sink with the specified output stream.
     * <p>
     * The sink will encode using the system default encoding.
     * @param stream The stream to output to.
     */
    public TextualSink(OutputStream stream) {
        super(stream);
    }

    /**
     * Construct a Sink with the specified Writer.
     * <p>
     * @param writer The Writer to send content to.
     */
    public TextualSink(Writer writer) {
        super(writer);
    }

    /**
     * Turns the ComplexDataObject into String output.
     * <p>
     * @param obj    The object you wish to print to String format.
     * @throws IOException Thrown when the object cannot be written to the sink.
     */
    public void writeObject(ComplexDataObject obj) throws IOException {
        checkInit();
        if(obj==null) return;
        boolean processed = false;
        try {
            // A true result means the listener wrote the object itself. Any exception it throws is
            // rethrown wrapped in an IOException.
            processed = listener != null && obj.getType().isProcessAsBatch() && listener.marshal(obj, this);
        } catch (Exception ex) {
            throw new IOException(ex);
        }
        if (!processed) {
            marshal(obj);
        }
    }
    
    /**
     * Writes the object's initiator, attributes, elements, delimiters, terminator and border
     * padding, then flushes the writer even when writing fails.
     */
    public void marshal(ComplexDataObject obj) throws IOException {
        Writer w = writer();
        try {
            //if the object is a document root, unwrap it
            if (obj instanceof DocumentRoot) {
                Object root = ((DocumentRoot)obj).getRootElement();
                // A root holding a simple value is written bare, with no complex type and so no
                // field wrapper. Without a root element declaration nothing is written.
                if (!(root instanceof ComplexDataObject)){
                    Element e = ((DocumentRoot)obj).getRootElementDecl();
                    if( null != e ){
                        write(null, (SimpleDataType)e.getType(), e.formatObject(root) );
                    }
                    return;
                } else {
                    //the document root wraps a complex object
                    obj = (ComplexDataObject)root;
                }
            }
                ComplexDataObject o = obj;
                boolean first = true;                             //used to track if it's the first element
                ComplexDataType type = o.getType();
                //Print Initiator
                if (type.getInitiator() != null) {
                    // Only the first initiator is used. Delimiters and the terminator below
                    // likewise use only their first entry.
                    w.write(type.getInitiator()[0]);
                }
                //Look for associated attributes
                int aDeclCount = o.getAttrDeclCount();
                for (int i = 0; i < aDeclCount; i++) {
                    Attribute a = o.getAttrDecl(i);
                    //Only print out the attribute if it exists
                    if (o.isAttrPresent(a.getName())) {
                        Object aObj = o.getAttr(a.getName());
                        // The first value written gets a leading delimiter only for PREFIX
                        // location. Every later value is preceded by one.
                        if (type.getDelimiter() != null) {
                            if (first) {
                                if (type.getDelimiterLocation() == DelimiterLocationEnum.PREFIX) {
                                    w.write(type.getDelimiter()[0]);
                                }
                            } else {
                                w.write(type.getDelimiter()[0]);
                            }
                        }
                        if (a.getType() instanceof SimpleDataType) {
                            write(type, a.getSimpleType(), a.formatObject(aObj));
                        } else {
                            //Recurse on complex attribute
                            writeObject((ComplexDataObject)aObj);
                        }
                        first = false;
                    } else if (type.getDelimiter() != null
                               && type.isDelimiterPlaceholder()) {
                        // An absent attribute still emits a delimiter when placeholders are
                        // enabled, so later columns keep their position.
                        w.write(type.getDelimiter()[0]);
                    }
                }
                //Look for associated elements
                int eDeclCount = o.getElementDeclCount();
                for (int i = 0; i < eDeclCount; i++) {
                    Element e = o.getElementDecl(i);
                    // Virtual elements are skipped entirely.
                    if(!(e instanceof VirtualElement)){
                        int eCount = o.getElementCount(e.getName());
                        Iterator it = locateIterator(e);
                        // Stored occurrences are written first, then whatever the batch iterator
                        // for this element still yields.
                        for (int j = 0; j < eCount || it.hasNext(); j++) {
                            // Retrieve the inner object
                            Object eObj = j < eCount ? o.getElement(e.getName(), j) : it.next();
                            if (type.getDelimiter() != null) {
                                if (first) {
                                    if (type.getDelimiterLocation() == DelimiterLocationEnum.PREFIX) {
                                        w.write(type.getDelimiter()[0]);
                                    }
                                } else {
                                    // If this isn't the first element, make sure we put a delimiter char
                                    w.write(type.getDelimiter()[0]);
                                }
                            }
                            if(eObj instanceof ComplexDataObject){
                                writeObject((ComplexDataObject)eObj);
                            } else {
                                write(type, (SimpleDataType)e.getType(), e.formatObject(eObj));
                            }
                            first = false;
                        }
                        if (type.getDelimiter() != null && type.isDelimiterPlaceholder()
                                && eCount == 0) {
                            // This only runs when eCount is 0, so it equals max(1, min
                            // cardinality). A minimum of 3 gives three delimiters; a minimum of 0
                            // gives one.
                            int placeholders = Math.max(1, e.getMinCardinality() - eCount);
                            for (int j = 0; j < placeholders; j++) {
                                w.write(type.getDelimiter()[0]);
                            }
                        }
                    }
                }
                if (type.getDelimiter() != null
                        && type.getDelimiterLocation() == DelimiterLocationEnum.POSTFIX) {
                    w.write(type.getDelimiter()[0]);
                }
                if (type.getTerminator() != null) {
                    w.write(type.getTerminator()[0]);
                }
                
                AlignToBorder atb = type.getAlignToBorder();
                if (null != atb) {
                    // Pads up to the next multiple of the border, counting every character written
                    // through this sink. With a border of 80 after 130 characters, 130 % 80 = 50,
                    // so 30 pad characters are written. At exactly 160 a full 80 are written,
                    // never 0. A border of 0 throws ArithmeticException.
                    int amount = atb.getBorder() - (this.count % atb.getBorder());
                    for (int i = amount; i-- > 0;) {
                        w.write(atb.getCharacter());
                    }
                }
            
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            if (w!=null) {
                w.flush();
            }
        }
    }

    @Override protected Writer writer() throws UnsupportedEncodingException {
       Writer result = super.writer();
        //if the current writer doesnt have a CountingWriter - create a counting writer. 
       if(result.getClass() == CountingWriter.class)
           return result;
       // Each call may return a new wrapper, but all wrappers add to the single count field of
       // this sink, so alignment holds across calls.
       return new CountingWriter(result);
    }

    /**
     * The field wrapper surrounds the value only when it contains one of the complex type's
     * delimiters. With delimiter "," and wrapper "\"", the value a,b is written as "a,b". A null
     * complex type means no wrapper.
     */
    private void write(ComplexDataType ct, SimpleDataType st,
                                String str) throws IOException {
        String fieldWrapper = "";
        if (ct != null && ct.getDelimiter() != null
                && ct.getDelimiterFieldWrapper() != null) {
            for (int i = 0; i < ct.getDelimiter().length
                    && fieldWrapper.length() == 0; i++) {
                if (str.indexOf(ct.getDelimiter()[i]) != -1) {
                    fieldWrapper = ct.getDelimiterFieldWrapper()[0];
                }
            }
        }
        // The simple type's initiator and terminator are written outside the field wrapper.
        if (st != null && st.getInitiator() != null) {
            writer().write(st.getInitiator()[0]);
        }
        writer().write(fieldWrapper);
        writer().write(str);
        writer().write(fieldWrapper);
        if (st != null && st.getTerminator() != null) {
            writer().write(st.getTerminator()[0]);
        }
    }

    public Object clone() {
      return new TextualSink(this);
    }

    public void setMarshalListener(MarshalListener listener) {
        this.listener = listener;
    }

    /**
     * The escape flag is ignored. The text is written as given and flushed at once.
     */
    public void writeText(String text, boolean escape) throws Exception {
        Writer writer = writer();
        writer.write(text);
        writer.flush();
    }

    public void writeText(char[] text, boolean escape) throws Exception {
        Writer writer = writer();
        writer.write(text);
        writer.flush();
    }

    /**
     * FilterWriter forwards each overload straight to the wrapped writer rather than to the other
     * overloads, so every character is counted exactly once.
     */
    private class CountingWriter extends FilterWriter {

        public CountingWriter(Writer writer) {
            super(writer);
        }

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            super.write(cbuf, off, len);
            count += len;
        }

        @Override
        public void write(int c) throws IOException {
            super.write(c);
            count++;
        }

        @Override
        public void write(String str, int off, int len) throws IOException {
            super.write(str, off, len);
            count += len;
        }
    }
}
