package biz.c24.io.api.presentation;

import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.StringDataType;
import biz.c24.io.api.data.VirtualElement;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A simple Sink that outputs a ComplexDataObject as json. <p>
 * 
 * Attributes are written inside an {@code "@attributes"} object, elements occurring more than once
 * are written as arrays, element content is written under {@code "#text"} and null values are
 * written as {@code null}. Virtual elements are skipped.
 */
public class JsonSink extends Sink
{
	private static final long serialVersionUID = 1L;
	private static final char BEGIN_OBJECT = '{';
	private static final char END_OBJECT = '}';
	private static final char BEGIN_ARRAY = '[';
	private static final char END_ARRAY = ']';
	private static final char NAME_SEPARATOR = ':';
	private static final char VALUE_SEPARATOR = ',';
	private static final char QUOTE = '"';

	/** Placeholder element for content for use in simple complex types */
	static final Element CONTENT = new Element("#text", 0, 1, StringDataType.class, null);

	public JsonSink(){
		super(); 
	}

	public JsonSink(final JsonSink clone) {
		super();
	}

	/**
	 * Constructor for specifying a Java OutputStream to which to send the json representation.
	 * @param out The OutputStream to which to send the json representation.
	 */
	public JsonSink(final OutputStream out){
		super(out);
	}
	
	/**
	 * Constructor for specifying the Java Writer to which to send the json representation.
	 * @param writer The Writer to which to send the json representation.
	 */
	public JsonSink(final Writer writer){
		super(writer);
	}

	/** {@inheritDoc} */
	public void writeObject(ComplexDataObject cdo) throws IOException{
		assert(cdo != null);
		checkInit(); 
		this.writeComplexDataObject(cdo);
	}

    public Object clone() {
        return new JsonSink();
    }

    /**
	 * Writes the complexDataObject cdo to the basic json output stream.
	 * 
	 * @param cdo The complexDataObject to write.
	 * @throws IOException If problems writing the contents of cdo to the output stream. 
	 */
    private void writeComplexDataObject(ComplexDataObject cdo) throws IOException
    {
        assert cdo != null;
        // The outer braces wrap the whole document, so the root object's name becomes a key. A
        // root "Person" comes out as {, then "Person":{ on a tab-indented line, its members, a
        // closing brace at one tab, and the final } at column zero.
        this.write(this.tabulate(0, BEGIN_OBJECT, true));
        this.writeObject(cdo, 0);
        this.write("\n" + tabulate(0, END_OBJECT, true));
        this.flush();

    } //end of writeComplexDataObject(ComplexDataObject) method 

    /**
	 * Writes a complex data object document e.g. <PRE>"Person":{"Surname":"Smith"},{"Forename":"Dave"}</PRE>
	 *
	 * @param parent The parent complexDataObject.
	 * @param currentIndent The current number of tab indentations
	 * 
	 * @throws IOException If problems writing the contents of cdo to the output stream.
	 */
    private void writeObject(final ComplexDataObject parent, int currentIndent) throws IOException
    {
        assert(parent != null);

        // A root named "DocumentRoot" writes neither its name nor its own braces. Its children
        // become members of the outer object opened by writeComplexDataObject.
        boolean isDocumentRoot = parent.getName().equals("DocumentRoot");

        // if there is only one instance of this type then add the definitition, else don't
        // account for document roots
        if ((parent.getParent() != null && parent.getParent().getElementCount(parent.getName()) < 2)
            || (parent.getParent() == null && !isDocumentRoot))
        {
            // The name is written here only when the parent holds fewer than two elements of this
            // name, or at top level for a non-DocumentRoot object. For two or more, writeArray has
            // already written the name once for the whole array. The increment also sets the
            // indent of this object's closing brace.
            this.write("\n" + tabulate(++currentIndent, this.addQuotes(parent.getName()) + NAME_SEPARATOR, true));
        }


        if (!isDocumentRoot)
        {
            this.write(BEGIN_OBJECT);
        }

        // Attributes always come before elements. writeAttributes writes its own trailing comma.
        if (parent.getAttrDeclCount() > 0)
        {
            this.writeAttributes(parent, currentIndent);
        }

        // Counts instances written so far. Comparing it with getTotalElementCount keeps a comma
        // off the last member, so with three children only the first two are followed by a comma.
        int childCount = 0;
        for(int idx=0; idx<parent.getElementDeclCount(); idx++)
        {
            // virtual elements are not written
            if(parent.getElementDecl(idx) instanceof VirtualElement)
            {
                continue;
            }

            if (parent.getChildCount(parent.getElementDecl(idx)) > 0)
            {
                final Object child = parent.getElement(parent.getElementDecl(idx).getName());

                if (parent.getChildCount(parent.getElementDecl(idx)) == 1)
                {
                    if (child instanceof ComplexDataObject)
                    {
                        this.writeObject((ComplexDataObject)child, currentIndent);
                    }
                    else
                    {
                        // The increment and the decrement that follows leave currentIndent
                        // unchanged. The scalar's line sits one tab deeper than this object's
                        // name.
                        this.writeSimpleType(parent.getElementDecl(idx), child, false, ++currentIndent);
                        currentIndent--;
                    }
                    childCount++;
                    if (childCount < parent.getTotalElementCount())
                    {
                        this.write(VALUE_SEPARATOR);
                    }
                }
                else if (parent.getChildCount(parent.getElementDecl(idx)) > 1)
                {
                    // The array gets one extra tab. childCount then advances by every instance in
                    // the array, not by one, so the comma test below still matches
                    // getTotalElementCount.
                    this.writeArray(parent, parent.getElementDecl(idx), parent.getChildCount(parent.getElementDecl(idx)), ++currentIndent);
                    childCount += parent.getChildCount(parent.getElementDecl(idx));
                    currentIndent--;

                    if (parent.getTotalElementCount() > 1)
                    {
                        if (childCount < parent.getTotalElementCount())
                        {
                            this.write(VALUE_SEPARATOR);
                        }
                    }
                }
            }
        }

        // Content is written after all elements, under the "#text" key of CONTENT.
        if (parent.isContentAllowed() && parent.getContent() != null)
        {
            // stick a comma where it should be if content is last in the element
            if(childCount > 0)
            {
            	this.write(VALUE_SEPARATOR);
            }
                                
            this.writeSimpleType(CONTENT, parent.getContent(), false, currentIndent + 1);
        }

        if (!isDocumentRoot)
        {
            // The closing brace goes on its own line at the indent raised when the name was
            // written.
            this.write('\n');
            this.write(tabulate(currentIndent, END_OBJECT, true));
        }
    
    } //end of writeObject(ComplexDataObject, int) method 

    /**
     * Writes an array of objects to the basic json output stream in the form "Person":[{"Surname":"Smith"},{"Forename":"Dave"}]
     * @param parent The complexDataObject holding the instances.
     * @param childDefinition The element definition of the instances to write.
     * @param instanceCount The number of entries of childDefinition in parent
     * @throws IOException If problems writing the contents of cdo to the output stream.
     */
    private void writeArray(final ComplexDataObject parent, final Element childDefinition, final int instanceCount, int currentIndent) throws IOException
    {
        assert(instanceCount > 0);

        //add the array structure to the JSON Stream
        this.write('\n');
        // The key is String.valueOf of the element declaration itself, quoted and escaped.
        this.write(this.tabulate(currentIndent, this.addQuotes(childDefinition) + NAME_SEPARATOR, true));
        this.write(BEGIN_ARRAY);
        if (instanceCount > 0)
        {
            // Scalars are written one tab deeper than the array key. Complex items undo this shift
            // for the call, and the shift is reversed after the loop.
            ++currentIndent; // need to wrap the objects in json objects
        }

        for(int idx=0; idx<instanceCount; idx++)
        {
            final Object arrayElement = parent.getChild(childDefinition, idx);

            if (arrayElement instanceof ComplexDataObject)
            {
                // The parent holds at least two of this name, so writeObject writes no key and no
                // extra indent. The item's { follows [ or the comma directly, and its } lands at
                // the array's own indent.
                this.writeObject((ComplexDataObject)arrayElement, --currentIndent);
                ++currentIndent; // need to wrap the objects in json objects
            }
            else
            {
                this.writeSimpleType(childDefinition, arrayElement, true, currentIndent);
            }

            if (idx < instanceCount - 1)
            {
                this.write(VALUE_SEPARATOR);
            }
        }

        if(instanceCount > 0)
        {
            --currentIndent;

        }

        //end the array structure if not last nested
        if (!(parent.getChild(childDefinition, instanceCount-1) instanceof ComplexDataObject))
        {
            this.write("\n" + this.tabulate(currentIndent, END_ARRAY, true));
        }
        else
        {
            this.write(END_ARRAY);
        }
    
    } //end of writeArray(ComplexDataObject, Element, int, int) method 

    /**
     * Writes the {@code scalar} object with the name of {@code type} onto the basic json output stream. e.g. for an element "Forename" and "Jimmy", writes "Forename":"Jimmy".
     * 
     * @param type The element definition of the scalar.
     * @param scalar The scalar object to write.
     * @param inArray true if this method was called from writeArray()
     * @throws IOException If problems writing the contents of cdo to the output stream.
     */
    private void writeSimpleType(final Element type, final Object scalar, final boolean inArray, final int currentIndent) throws IOException
    {
        assert(type != null);

        // Every scalar starts on its own line at the given indent.
        this.write('\n');
        this.write(tabulate(currentIndent));

        // check for a null value
        if(scalar == null)
        {
            if (inArray)
            {
                this.write("null");
            }
            else
            {
                this.writeNullValue(type);
            }
        }
        else if(scalar.getClass().isAssignableFrom(String.class))
        {
            // string.
            this.writeJsonValue(type, (String)scalar, inArray);
        }
        else if(scalar.getClass().isAssignableFrom(Boolean.class))
        {
            // Boolean - true|false (no quotes).
            this.writeJsonValue(type, scalar, false, inArray);
        }
        else if (this.isNumeric(scalar))
        {
            // Number - no quotes.
            this.writeJsonValue(type, scalar, false, inArray);
        }
        else
        {
            // Default - everything else write as string (including date/times)
            this.writeJsonValue(type, scalar, true, inArray);
        }
    
    } //end of writeSimpleType(Element, Object, boolean, int) method 

    /**
     * Helper method to determine if the passed {@code scalar} type is a numeric value.
     * @param scalar The object to check, cannot be null.
     * @return true if scalar is a numeric type (eg Integer, Double), false if not.
     */
    private boolean isNumeric(final Object scalar)
    {
        assert(scalar != null);

        if(scalar == null) return false;

        // These checks use the exact runtime class, so subclasses of BigInteger or BigDecimal fail
        // them. Byte and unlisted Number types also fail and are written quoted by
        // writeSimpleType.
        if (scalar.getClass().isAssignableFrom(Integer.class)
            || scalar.getClass().isAssignableFrom(Long.class)
            || scalar.getClass().isAssignableFrom(Double.class)
            || scalar.getClass().isAssignableFrom(BigInteger.class)
            || scalar.getClass().isAssignableFrom(BigDecimal.class)
            || scalar.getClass().isAssignableFrom(Float.class)
            || scalar.getClass().isAssignableFrom(Short.class))
        {
            return true;
        }

        return false;

    } //end of isNumeric(Object) method 

    /**
	 * Wraps quotes around the scalar name, escaping it as a json string. e.g. addQuotes("Forename"), returns "Forename".
	 *
	 * @param quoted The object to quotes
	 * @return The formatted string, quotes around name.
	 */
    private String addQuotes(final Object quoted)
    {
        assert(quoted != null);

        final String text = String.valueOf(quoted);
        // The capacity covers the text plus two quotes. Escapes can grow the builder beyond it.
        final StringBuilder builder = new StringBuilder(text.length() + 2).append(QUOTE);
        for (int i = 0; i < text.length(); i++)
        {
            final char c = text.charAt(i);
            switch (c)
            {
                case '"': builder.append("\\\""); break;
                case '\\': builder.append("\\\\"); break;
                case '\n': builder.append("\\n"); break;
                case '\r': builder.append("\\r"); break;
                case '\t': builder.append("\\t"); break;
                case '\b': builder.append("\\b"); break;
                case '\f': builder.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029')
                    {
                        builder.append(String.format("\\u%04x", (int) c));
                    }
                    else
                    {
                        builder.append(c);
                    }
            }
        }
        return builder.append(QUOTE).toString();

    } //end of addQuotes(Object) method 

    /**
	 * Writes the element name with a null value.
	 */
    private void writeNullValue(final Element name) throws IOException
    {
        assert(name != null);

        // A null is written with a space after the colon, as "Name": null.
        this.write(this.addQuotes(name.getName()) + NAME_SEPARATOR + " null");
    }

    /**
	 * Writes a formatted value, quoted if {@code isText}, preceded by the element name unless in an array.
	 */
    private void writeJsonValue(final Element type, final Object value, final boolean isText, final boolean inArray) throws IOException
    {
        // if parent node is an array of simple types then omit the name field
        if (inArray)
        {
            if (isText)
            {
                this.write(this.addQuotes(type.formatObject(value)));
            }
            else
            {
                // Non-text values are written exactly as formatObject returns them, with no
                // quoting or escaping.
                this.write(type.formatObject(value));
            }
        }
        else
        {
            // determine if we add quotes around format.
            if (isText)
            {
                this.write(this.addQuotes(type.getName()) + NAME_SEPARATOR + this.addQuotes(type.formatObject(value)));
            }
            else
            {
                this.write(this.addQuotes(type.getName()) + NAME_SEPARATOR + type.formatObject(value));
            }
        }
    }

	/**
	 * Writes a quoted string value, preceded by the element name unless in an array; an empty value outside an array is written as null.
	 */
    private void writeJsonValue(final Element type, final String value, final boolean inArray) throws IOException
    {
        // if parent node is an array of simple types then omit the name field
        if (inArray)
        {
            // Inside an array, a null or empty string is written as a bare null.
            if (value != null && value.length() > 0)
            {
                this.write(this.addQuotes(value));
            }
            else
            {
                this.write("null");
            }
        }
        else
        {
            // determine if we add quotes around format.
            if (value != null && value.length() > 0)
            {
                this.write(this.addQuotes(type.getName()) + NAME_SEPARATOR + this.addQuotes(value));
            }
            else
            {
                // Outside an array, an empty string is written as null, not as "".
                this.write(this.addQuotes(type.getName()) + NAME_SEPARATOR + " null");
            }
        }
    }

    /**
	 * Writes the present attributes of cdo inside an "@attributes" object.
	 */
    private void writeAttributes(ComplexDataObject cdo, int currentIndent) throws IOException
    {
        assert(cdo != null);
        assert(cdo.getAttrDeclCount() > 0);

        // When no attribute is set, the whole "@attributes" object is left out.
        if (cdo.getTotalAttrCount() > 0)
        {
            this.write('\n');
            this.write(tabulate(currentIndent + 1, "\"@attributes\":{", true));
            int attributeInstanceCount = 0;
            Attribute attribute;
            for(int index = 0; index<cdo.getAttrDeclCount(); index++)
            {
                attribute = cdo.getAttrDecl(index);

                // An attribute counts only when it is both non-null and present. The comma test
                // compares against getTotalAttrCount.
                if (cdo.getAttr(attribute.getName()) != null && cdo.isAttrPresent(attribute.getName()))
                {
                    this.writeAttribute(attribute, cdo.getAttr(attribute.getName()));
                    attributeInstanceCount++;
                    if (attributeInstanceCount < cdo.getTotalAttrCount())
                    {
                        this.write(",");
                    }
                }
            }
            this.write("}");
            // The comma after the attributes object is written only when an element or content
            // follows it.
            if (cdo.getTotalElementCount() > 0 || (cdo.isContentAllowed() && cdo.getContent() != null))
            {
                this.write(",");
            }
        }
    }

    /**
	 * Writes a single attribute; complex attribute types are written as their nested attributes.
	 */
    private void writeAttribute(Attribute attribute, Object object) throws IOException
    {
        assert(attribute != null);

        // A complex attribute writes no key of its own. Its nested attributes become siblings of
        // the other attributes, each written even when null.
        if ((attribute.getType() instanceof ComplexDataType) && (object != null))
        {
            final ComplexDataType type = (ComplexDataType)attribute.getType();
            final int attrCount = type.getAttrDeclCount();
            Attribute attrDecl;
            for(int i=0; i<attrCount; i++)
            {
                if(i != 0)
                {
                    this.write(VALUE_SEPARATOR);
                }
                attrDecl = type.getAttrDecl(i);
                this.writeAttribute(attrDecl, ((ComplexDataObject)object).getAttr(attrDecl.getName()));
            }
        }
        else
        {
            this.write(this.addQuotes(attribute.getName())+":");
            if (object == null)
            {
                this.write("null");
            }
            else if (object.getClass().isAssignableFrom(Boolean.class))
            {
                // Only Boolean, Integer and Long are written unquoted here. Double and BigDecimal
                // attribute values are quoted, unlike element values.
                this.write(object.toString());
            }
            else if (object.getClass().isAssignableFrom(Integer.class))
            {
                this.write(object.toString());
            }
            else if (object.getClass().isAssignableFrom(Long.class))
            {
                this.write(object.toString());
            }
            else
            {
                this.write(this.addQuotes(object.toString()));
            }
        }
    }

    /**
     * Implement tabulation of output
     */
    private String tabulate(final int tabulations)
    {
        final StringBuilder builder = new StringBuilder();

        for(int index=0; index < tabulations; index++)
        {
            builder.append("\t");
        }

        return builder.toString();
    
    } //end of tabulate(int) method 

    /**
     * Implement tabulation of output
     */
    private String tabulate(final int tabulations, final String text, final boolean prefixTabulate)
    {
        // With prefixTabulate the tabs come first, so tabulate(2, '}', true) gives two tabs then
        // }. Without it the text comes first and the tabs follow.
        final StringBuilder builder = new StringBuilder();
        if (!prefixTabulate)
        {
            builder.append(text);
        }

        for(int index = 0; index<tabulations; index++)
        {
            builder.append("\t");
        }

        if(prefixTabulate)
        {
            builder.append(text);
        }

        return builder.toString();

    } //end of tabulate(int, String, boolean) method 

    /**
     * Implement tabulation of output
     */
    private String tabulate(final int tabulations, final char text, final boolean prefixTabulate)
    {
        return this.tabulate(tabulations, String.valueOf(text), prefixTabulate);
    
    } //end of tabulate(int, char, boolean) method 

    /**
     * Flush the output stream to write out any pending bytes. 
     */
    private void flush() throws IOException
    {
        // The writer if one is set, else the writer encoding onto the stream, matching
        // write(String).
        this.writer().flush();

    } //end of flush() method 

    /**
     * Writes the token to the writer, or to the output stream if no writer is set.
     */
    private void write(final char token) throws IOException
    {
        this.write(String.valueOf(token));
    
    } //end of write(char) method 

    /**
     * Writes the token to the writer, or to the output stream if no writer is set.
     */
    private void write(final String token) throws IOException
    {
        // A stream gets the text in the encoding of this sink, UTF-8 unless one is set.
        this.writer().write(token);

    } //end of write(String) method 
}
