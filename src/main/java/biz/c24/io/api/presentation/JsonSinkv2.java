package biz.c24.io.api.presentation;

import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.StringDataType;
import biz.c24.io.api.data.VirtualElement;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Comparator;

/**
 *  A Sink that outputs a ComplexDataObject as json through a {@link JsonWriter}.
 *  <p>
 *  Attribute names are prefixed with {@code @}, element content is written under {@code #content},
 *  repeating elements are written as arrays grouped by name and virtual types are written without
 *  their wrapping name. Unset mandatory fields can be written as null via
 *  {@link #setAlwaysOutputMandatoryFields(boolean)}.
 */
public class JsonSinkv2 extends JsonSink
{
    /**
     * Assigned in setWriter, or on the first writeObject after setOutputStream. All output of
     * writeObject goes through this field.
     */
    private JsonWriter writer;
    private boolean alwaysOutputMandatoryFields = false;
    private boolean forceJsonSchemaCompliantFormats = true;
	/**
	 * This hides JsonSink.CONTENT, so content is keyed "#content" here rather than "#text".
	 */
	static final Element CONTENT = new Element("#content", 0, 1, StringDataType.class, null);

	public JsonSinkv2(){
		super(); 
	}

	/**
	 * The argument is not read; the new sink starts with default flags and no output.
	 */
	public JsonSinkv2(final JsonSink clone) {
		super();
	}

	/**
	 * Constructor for specifying a Java OutputStream to which to send the json representation.
	 * @param out The OutputStream to which to send the json representation.
	 */
	public JsonSinkv2(final OutputStream out){
		super(out);
	}
	
	/**
	 * Constructor for specifying the Java Writer to which to send the json representation.
	 * @param writer The Writer to which to send the json representation.
	 */
	public JsonSinkv2(final Writer writer){
		super(writer);
	}

    public void setAlwaysOutputMandatoryFields(boolean alwaysOutputMandatoryFields)
    {
        this.alwaysOutputMandatoryFields = alwaysOutputMandatoryFields;
    }
    
    @Override
    public void setOutputStream(OutputStream out)
    {
        super.setOutputStream(out);
        // Made on the first write, so it encodes with the encoding of this sink then.
        this.writer = null;
    }

    @Override
    public void setWriter(Writer writer)
    {
        super.setWriter(writer);
        this.writer = new JsonWriter(writer);
    }
    
    @Override
    public void writeObject(ComplexDataObject cdo) throws IOException
    {
        // schema compliant formats are forced unless the default sink of the model of the cdo
        // is JsonSink or JsonSinkv2.
        forceJsonSchemaCompliantFormats = !cdo.getModel().defaultSinkIs(JsonSinkv2.class)
                && !cdo.getModel().defaultSinkIs(JsonSink.class);
        // The flag stays set after this call, and clone copies it.
        if (writer == null) writer = new JsonWriter(writer());
        write(cdo);
        // The output is flushed after each top-level object.
        writer.flush();
    }

    public Object clone() {
        // The clone copies both flags but no output. setWriter or setOutputStream must be called
        // on it before writing.
        JsonSinkv2 clone = new JsonSinkv2();
        clone.alwaysOutputMandatoryFields = alwaysOutputMandatoryFields;
        clone.forceJsonSchemaCompliantFormats = forceJsonSchemaCompliantFormats;
        return clone;
    }

    private void writeAttributes(final ComplexDataObject cdo) throws IOException
    {
        Attribute attribute;
        for(int index = 0; index<cdo.getAttrDeclCount(); index++)
        {
            attribute = cdo.getAttrDecl(index);
            if (cdo.getAttr(attribute.getName()) != null && cdo.isAttrPresent(attribute.getName()))
            {
                if (attribute.isGroup())
                {
                    // An attribute group writes its attributes into the current object, with no
                    // key for the group.
                    writeAttributes((ComplexDataObject)cdo.getAttr(attribute.getName()));
                }
                else
                {
                    // output all set attributes:
                    writer.key("@"+attribute.getName());
                    writeSimpleType(cdo.getAttr(attribute.getName()),attribute.getSimpleType());
                }
            }
            else if (alwaysOutputMandatoryFields) {
                // output unset attributes if they are mandatory:
                ContentModelEnum cm = cdo.getType().getContentModel();
                // Under ALL every unset attribute counts as mandatory. Under SEQUENCE only
                // non-optional ones do, and other content models never output unset attributes.
                if (cm == ContentModelEnum.ALL || (!attribute.isOptional() && cm == ContentModelEnum.SEQUENCE)) {
                    // mandatory, output as null
                    writer.key("@"+attribute.getName());
                    writer.value();
                }
            }
        }
    }
    
    private String getName(Element e, Object val) {
        if (val instanceof ComplexDataObject) {
            // Complex values are named after their own defining declaration, preferring its
            // original name. Instances of one repeating element can therefore land under different
            // keys.
            return ((ComplexDataObject)val).getDefiningDecl().getOriginalName() !=null ?
                    ((ComplexDataObject)val).getDefiningDecl().getOriginalName() : ((ComplexDataObject)val).getDefiningDecl().getName();
        } else {
            return e.getOriginalName() != null ? e.getOriginalName() : e.getName();
        }
    }
    
    private void writeElements(final ComplexDataObject obj) throws IOException
    {
        Object val;
        for(int idx=0; idx<obj.getElementDeclCount(); idx++)
        {
            final Element e = obj.getElementDecl(idx);

            boolean isVirtualType = false;
            // This is tested before the VirtualElement skip. A virtual type writes its value
            // without a key.
            if(e.getType().isComplex() && ((ComplexDataType)e.getType()).isVirtualType())
            {
                isVirtualType = true;
            }
            
            if(e instanceof VirtualElement)
            {
                continue;
            }
            
            int occurences = obj.getChildCount(e);

            if (occurences > 0)
            {
                // A group writes each occurrence's elements straight into the current object, with
                // no key.
                if(e.isGroup())
                {
                    for(int i=0;i<occurences;i++)
                    {
                        writeElements((ComplexDataObject)obj.getElement(e.getName(), i));
                    }
                }
                else if (e.isRepeating())
                {
                    final Object[] objs = new Object[occurences];
                    for(int i=0;i<objs.length;i++)
                    {
                        objs[i] = obj.getElement(e.getName(), i);
                    }

                    // group the instances by name so that each name gets one array
                    Arrays.sort(objs, new Comparator<Object>() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            // Arrays.sort on objects is stable, so instances sharing a name keep
                            // their document order. Names come out in String order: instances
                            // named B, A, B give "A":[a] then "B":[b1,b2].
                            return getName(e, o1).compareTo(getName(e, o2));
                        }
                    });
                    String lastName = null;
                    for(int i=0;i<objs.length;i++)
                    {
                        String name = getName(e, objs[i]);
                        // Each new name closes the previous array, if any, and opens a new one.
                        // Every name is therefore written once.
                        if(!name.equals(lastName)) {
                            lastName=name;
                            if(i>0)
                            {
                                writer.endArray();
                            }
                            if(!isVirtualType)
                            {
                                writer.key(name);
                            }
                            if(e.isRepeating()) {
                                writer.startArray();
                            }
                        }

                        val = objs[i];
                        // TODO why do we use the element type and not the cdo type for comlex nodes?
                        if (val instanceof ComplexDataObject)
                        {
                            write((ComplexDataObject)val);
                        } 
                        else 
                        {
                            writeSimpleType(val,(SimpleDataType)e.getType());
                        }
                    }
                    if(e.isRepeating()) {
                        writer.endArray();
                    }
                }
                else
                {
                    val = obj.getElement(e.getName());
                    if(!isVirtualType)
                    {
                        writer.key(getName(e, val));
                    }

                    // TODO why do we use the element type and not the cdo type for comlex nodes?
                    if (val instanceof ComplexDataObject)
                    {
                        if(isVirtualType)
                        {
                            writer.startBlock(); // for virtual types the object name is omitted as is the wrapping block
                        }
                        write((ComplexDataObject)val);
                        if(isVirtualType)
                        {
                            writer.endBlock();
                        }
                    } 
                    else 
                    {
                        writeSimpleType(val,(SimpleDataType)e.getType());
                    }
                }
            }
            else if (alwaysOutputMandatoryFields) {
                ContentModelEnum cm = obj.getType().getContentModel();
                // output unset elements if they are mandatory:
                if (cm == ContentModelEnum.ALL || (!e.isOptional() && cm == ContentModelEnum.SEQUENCE)) {
                    // Passing null makes getName use the element's own original name or name.
                    writer.key(getName(e, null));
                    writer.value();
                    // TODO handle complex type not needing to be emitted explicitly
                }
            }
        }
    }
    
    private void write(ComplexDataObject obj) throws IOException 
    {
        // An object whose type has virtual type elements writes no braces of its own. Its members
        // join the block opened by the caller.
        boolean isVirtualType = obj.getType().hasVirtualTypeElements();
        if(!isVirtualType)
        {
            writer.startBlock();
        }
        writeAttributes(obj);
        writeElements(obj);
        if (obj.isContentAllowed() && obj.getContent() != null) 
        { 
            writer.key(CONTENT.getName());
            writeSimpleType(obj.getContent(),obj.getType().getContentType());
        }
        if(!isVirtualType)
        {
            writer.endBlock();
        }
    }
    
    private void writeSimpleType(Object scalar, SimpleDataType type) throws IOException 
    {
        if (scalar == null) 
        { 
            // A null scalar is written as a JSON null in every mode.
            writer.value();
        } 
        else if (!forceJsonSchemaCompliantFormats)
        { 
            // Without forced formats, formatObject output is written together with its type,
            // whatever the runtime class.
            writer.value(type.formatObject(scalar, true), type); 
        } 
        else if (scalar.getClass().isAssignableFrom(String.class))
        {
            writer.value((String)scalar);
        } 
        else if (scalar.getClass().isAssignableFrom(Boolean.class))
        {
            writer.value(((Boolean)scalar).booleanValue());
        } 
        else if (scalar.getClass().isAssignableFrom(Double.class) || scalar.getClass().isAssignableFrom(Float.class))
        {
            // A Float widens to double, so 0.1f is written as 0.10000000149011612.
            writer.value(((Number)scalar).doubleValue());
        } 
        else if (scalar.getClass().isAssignableFrom(Integer.class)
            || scalar.getClass().isAssignableFrom(Long.class)
            || scalar.getClass().isAssignableFrom(Short.class)
            || scalar.getClass().isAssignableFrom(Byte.class))
        {
            writer.value(((Number)scalar).longValue());
        } 
        else if (scalar instanceof BigInteger)
        {
            // Written whole, as its decimal digits.
            writer.value(scalar.toString(), type);
        } 
        else if (scalar instanceof BigDecimal) 
        {
            // Written with all its digits and no exponent.
            writer.value(((BigDecimal)scalar).toPlainString(), type);
        } 
        else 
        { 
            // Every remaining type, dates included, is written as its XML formatted string.
            writer.value(LoaderUtils.formatObjectAsXML(type, scalar));
        }
    }
}
