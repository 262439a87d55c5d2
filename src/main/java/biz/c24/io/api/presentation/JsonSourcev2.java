package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.ValidationManager;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Provides the functionality to create Data Objects from JSON documents.
 */
public final class JsonSourcev2 extends Source
{
    private static final Logger LOG = Utils.DEFAULT_LOG;

    private static final long serialVersionUID = 7790665978787864161L;
    private boolean parseUsingJsonSchemaTypes = false;
    ValidationManager validationManager = new ValidationManager();

    /**
     * Constructs a new instance of a JSON Source.
     */
    public JsonSourcev2()
    {
        super();
    }

    /**
     * Constructs a new instance of a JSON Source.
     *
     * @param input the input stream to parse
     */
    public JsonSourcev2(final InputStream input)
    {
        super(input);
    }

    /**
     * Constructs a new instance of a JSON Source.
     *
     * @param input the reader to parse
     */
    public JsonSourcev2(final Reader input)
    {
        super(input);
    }

    /**
     * Constructs a copy of the provided JsonSource
     *
     * @param jsonSource
     *          The JsonSource to copy.
     */
    public JsonSourcev2(final JsonSourcev2 jsonSource)
    {
    }

    @Override
    public Object clone()
    {
        final JsonSourcev2 clone = new JsonSourcev2(this);
        clone.parseUsingJsonSchemaTypes = parseUsingJsonSchemaTypes;
        return clone;
    }

    private JsonParser getJsonParser()
    {
        try
        {
            final JsonFactory jsonFactory = new JsonFactory();

            JsonParser jsonParser;

            // When both an input stream and a reader are set, the stream wins.
            if (getInputStream() != null)
                jsonParser = jsonFactory.createParser(getInputStream());
            else
                jsonParser = jsonFactory.createParser(getReader());

            // Options are applied before the first token is read, so they govern the whole
            // document.
            setParserOptions(jsonParser);

            // Every parse method reads the current token rather than advancing first, so the
            // parser is primed onto the first token before it is handed out.
            if (jsonParser.getCurrentToken() == null)
                jsonParser.nextToken();

            return jsonParser;
        }
        catch (final IOException ioe)
        {
            throw new IllegalStateException("Parser setup failed:" + ioe.getMessage());
        }
    }

    private JsonParser setParserOptions(final JsonParser jsonParser)
    {
        assert jsonParser != null;

        // Lenient reading: NaN and Infinity, single quotes, leading zeros and comments are
        // accepted, while unquoted names, raw control characters and escapes of arbitrary
        // characters are rejected.
        jsonParser.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);
        // Jackson leaves the underlying stream or reader open when the parser is done, so the
        // caller keeps ownership of it.
        jsonParser.disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
        jsonParser.disable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
        jsonParser.enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES);
        jsonParser.enable(JsonParser.Feature.ALLOW_NUMERIC_LEADING_ZEROS);
        jsonParser.enable(JsonParser.Feature.ALLOW_COMMENTS);
        jsonParser.disable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);
        jsonParser.disable(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES);

        return jsonParser;
    }

    private ComplexDataObject createInstance(final ComplexDataType type) throws IOException
    {
        try
        {
            // Requires the valid object class to have an accessible no-argument constructor; both
            // reflective failures are reported as IOException.
            return (ComplexDataObject) type.getValidObjectClass().newInstance();
        }
        catch (final InstantiationException e)
        {
            throw new IOException("Failed to instantiate object", e);
        }
        catch (final IllegalAccessException e)
        {
            throw new IOException("Failed to instantiate object", e);
        }
    }

    /**
     * Looks for the attribute on the type itself, then inside attribute groups depth first. Group
     * objects are created only once a match is found, so a miss creates nothing, leaves the parser
     * where it was and returns null.
     */
    private ComplexDataObject setAttribute(final ComplexDataObject parent, final ComplexDataType type, final String fieldName,
                                           final JsonParser parser) throws IOException
    {
        if (type.containsAttrDecl(fieldName))
        {
            final Attribute attr = type.getAttrDecl(fieldName);
            final ComplexDataObject cdo = parent == null ? createInstance(type) : parent;
            cdo.setAttr(fieldName, parse(attr.getType(), parser));
            return cdo;
        }
        else
        {
            for (int i = 0; i < type.getAttrDeclCount(); i++)
            {
                final Attribute attr = type.getAttrDecl(i);
                if (attr.isGroup())
                {
                    // An existing group object is reused; with no parent, null is passed so the
                    // group is built only on a match.
                    final ComplexDataObject child = setAttribute(parent == null ? null : (ComplexDataObject) parent.getAttr(attr.getName()), (ComplexDataType) attr.getType(),
                                                                fieldName, parser);

                    if (child != null)
                    {
                        final ComplexDataObject cdo = parent == null ? createInstance(type) : parent;
                        cdo.setAttr(attr.getName(), child);
                        return cdo;
                    }
                }
            }
        }

        return null;
    }

    private boolean setAttribute(final ComplexDataObject obj, final String fieldName, final JsonParser parser) throws IOException
    {
        return setAttribute(obj, obj.getType(), fieldName, parser) != null;
    }

    /**
     * The element supplies the stored name and the repeat rule, while the defining element
     * supplies the type; they differ when a substitution member matched.
     */
    private ComplexDataObject setElement(final ComplexDataObject parent, final ComplexDataType parentType,
                                         final Element element, final Element definingElement, final JsonParser parser) throws JsonParseException, IOException
    {
        final String fieldName = element.getName();
        final ComplexDataObject cdo = parent == null ? createInstance(parentType) : parent;

        final JsonToken token = parser.getCurrentToken();

        if (JsonToken.VALUE_NULL == token)
        {
            // A JSON null is still recorded: as the text "null" when the type's pattern match is
            // exactly "null", otherwise as a null value.
            cdo.addElement(fieldName, definingElement.getType().getPatternMatch() != null &&definingElement.getType().getPatternMatch().equals("null") ? "null":  null);
            parser.nextToken();//go to the next token.
        }
        else if (element.isRepeating())
        {
            // A repeating element must arrive as a JSON array. Each parse call leaves the parser
            // on the token after the item, so the loop only has to test for the array end.
            if (JsonToken.START_ARRAY == token)
            {
                parser.nextToken(); // Move past the array start
                while (JsonToken.END_ARRAY != parser.getCurrentToken())
                    cdo.addElement(fieldName, parse(definingElement, parser));
                parser.nextToken(); // Move past the array end
            }
            else
                throw new IOException(element.getName() + " is a repeating field however the JSON document did not contain an array");
        }
        else
            cdo.addElement(fieldName, parse(definingElement, parser));

        return cdo;
    }

    /**
     * A method for recursively navigating the document tree structure.
     *
     * @param parent    The ComplexDataObject to add this element to.  Can be null if we do not yet know that
     *                  we will be able to construct an element at this level (this is for a nested recursive call).
     * @param type      The ComplexDataType Object which defines the structure of this element.
     * @param fieldName The name of this element.
     * @param parser    The JsonParser.
     *
     * @return The ComplexDataObject to set this into (may be null)
     *
     * @throws IOException
     *
     */
    private ComplexDataObject setElement(final ComplexDataObject parent, final ComplexDataType type,
                                         final String fieldName, final JsonParser parser) throws IOException
    {
        // Lookup order is the declared name, then the original name, then groups, then
        // substitution members. The first match wins and null means no match.
        if (type.containsElementDecl(fieldName))
        {
            final Element element = type.getElementDecl(fieldName);
            return setElement(parent, type, element, element, parser);

        }
        else if (type.containsElementDeclWithOriginalName(fieldName))
        {
            final Element element = type.getElementDeclbyOriginalName(fieldName);
            return setElement(parent, type, element, element, parser);
        }
        else
        {
            // When dealing with a CHOICE that already holds content, only descend into
            // groups that already exist on the parent.
            boolean onlyUseExistingElements = false;
            // A CHOICE that already holds content may only be extended through groups it already
            // contains, so a later field cannot open a second branch.
            if (parent != null && type.getContentModel().equals(ContentModelEnum.CHOICE) && parent.getTotalElementCount() > 0)
                onlyUseExistingElements = true;

            for (int i = 0; i < type.getElementDeclCount(); i++)
            {
                final Element element = type.getElementDecl(i);
                final String elementName = element.getName();

                if (element.isGroup())
                {
                    // A group that is not yet present leaves existingChild null, and the recursive
                    // call then creates it only if the field matches inside.
                    Object existingChild = null;
                    if (parent != null)
                    {
                        try
                        {
                            existingChild = parent.getElement(element.getName());
                        }
                        catch (ArrayIndexOutOfBoundsException aioobe) {}    // expected catch
                    }

                    if (!onlyUseExistingElements || existingChild != null)
                    {
                        parser.getCurrentLocation();
                        final ComplexDataObject child = setElement((ComplexDataObject) existingChild,
                                                                   (ComplexDataType) element.getType(), fieldName, parser);

                        if (child != null)
                        {
                            final ComplexDataObject cdo = parent == null ? createInstance(type) : parent;
                            cdo.addElement(elementName, child);
                            return cdo;
                        }
                    }
                }
                else
                {
                    // Substitutions are declared on the referenced element when this element is a
                    // ref.
                    final Element underlying = (Element) (element.getRef() == null ? element : element.getRef());

                    final int subsitutionCount = underlying.getSubstitutionCount();

                    for (int j = 0; j < subsitutionCount; j++)
                    {
                        final Element sub = underlying.getSubstitution(j);

                        if (sub.getName().equals(fieldName))
                            return setElement(parent, type, element, sub, parser);
                    }
                }
            }
        }

        return null;
    }

    private boolean setElement(final ComplexDataObject obj, final String fieldName, final JsonParser parser) throws IOException
    {
        return setElement(obj, obj.getType(), fieldName, parser) != null;
    }

    private Object parse(final Element element, final JsonParser parser) throws JsonParseException, IOException
    {
        final Object result = parse(element.getType(), parser);

        // Records which declaration, possibly a substitute, produced the object.
        if (result instanceof ComplexDataObject)
            ((ComplexDataObject) result).setDefiningElementDecl(element);

        return result;
    }

    private Object parse(final DataType type, final JsonParser parser) throws JsonParseException, IOException
    {
        if (type instanceof ComplexDataType)
            return parse(null, (ComplexDataType) type, parser);
        else if (type instanceof SimpleDataType)
            return parse((SimpleDataType) type, parser);
        else
            throw new IOException("Unsupported data type " + type.getName());
    }

    private Object parse(final SimpleDataType type, final JsonParser parser) throws JsonParseException, IOException
    {
        if (JsonToken.VALUE_NULL == parser.getCurrentToken())
        {
            parser.nextToken(); // Move past the null
            return null;
        }
        // The text is captured before parsing so that a failure can report it. The parser advances
        // only on success.
        final String value = parser.getText();
        try
        {
            // With JSON schema types the text is read by its XML lexical form rather than by the
            // type's own parser.
            final Object result = parseUsingJsonSchemaTypes ? LoaderUtils.parseObjectAsXML(type, value) : type.parseObject(value);
            parser.nextToken(); // Move past the current field value
            return result;
        }
        catch (final ParserException me)
        {
            throw new IOException("Failed to parse type " + type.getName() + " from text [" + value + "]", me);
        }
    }

    /**
     * Dispatches on the current token. Null yields null, an array fills the items of the first
     * declared element of obj (a new instance of type when obj is null), and an object is read
     * field by field.
     */
    private ComplexDataObject parse(ComplexDataObject obj, final ComplexDataType type, final JsonParser parser) throws IOException
    {
        final JsonToken token = parser.getCurrentToken();

        if (JsonToken.VALUE_NULL == token)
        {
            parser.nextToken(); // Move past the null
            return null;
        }
        else if (JsonToken.START_ARRAY == token)
        {
            // it's nicer if people use wrapping
            // objects around their lists of things,
            // but it's quite common for people not to
            // do so & so we need to handle both
            // (as the JSON spec doesn't mandate how
            // people go about building their
            // structures)

            obj = obj != null ? obj : createInstance(type);
            final Element childElement = obj.getElementDecl(0);

            parser.nextToken(); // Move past the array start
            while (JsonToken.END_ARRAY != parser.getCurrentToken())
            {
                // Row types with virtual elements take their columns as consecutive array items
                // without nesting. With 2 columns, [a,b,c,d] gives rows (a,b) and (c,d).
                if (childElement.getType().isComplex() && ((ComplexDataType) childElement.getType()).hasVirtualTypeElements())
                {
                    final ComplexDataType rowType = (ComplexDataType) childElement.getType();
                    final ComplexDataObject row = createInstance(rowType);

                    for (int i = 0; i < rowType.getElementDeclCount(); i++)
                    {
                        final Element columnElement = rowType.getElementDecl(i);
                        final Object column = parse(columnElement, parser);
                        row.addElement(columnElement.getName(), column);
                    }

                    obj.addElement(childElement.getName(), row);
                }
                else
                {
                    final Object row = parse(childElement.getType(), parser);
                    obj.addElement(childElement.getName(), row);
                }
            }
            parser.nextToken(); // Move past the array end
            return obj;
        }
        else if (JsonToken.START_OBJECT == token)
        {
            final ComplexDataObject result = parseObject(obj, type, parser);
            // parseObject stops on the object end; stepping past it leaves the next token current,
            // as the simple-type parse does.
            parser.nextToken(); // Move past the object end
            return result;
        }
        else
        {
            throw new IOException("Failed to parse type " + type.getName()
                                  + ". Value was neither null nor object start.");
        }
    }

    private ComplexDataObject parseObject(final ComplexDataObject obj, final ComplexDataType type, final JsonParser parser) throws IOException
    {
        final ComplexDataObject result = obj != null ? obj : createInstance(type);
        String fieldName;

        // Steps from the object start to the first field name. An empty object yields an instance
        // with no content.
        parser.nextToken();
        while (JsonToken.END_OBJECT != parser.getCurrentToken())
        {
            // If the field is named after the type itself, treat it as a wrapping
            // root element and step into its object.
            fieldName = parser.getCurrentName();
            // A field named after the type is treated as a wrapper: the parser skips to its inner
            // object and uses that object's first field instead.
            if (fieldName.equals(type.getName()))
            {
                while (JsonToken.START_OBJECT != parser.getCurrentToken())
                {
                    parser.nextToken();
                }
                parser.nextToken();
                fieldName = parser.getCurrentName();
            }

            // From here the parser sits on the field's value.
            parser.nextToken(); // Move past the element name

            boolean attributeOnly = false;
            // A leading '@' restricts the field to attributes, so no element lookup is attempted
            // for it.
            if (fieldName.charAt(0) == '@')
            {
                fieldName = fieldName.substring(1);
                attributeOnly = true;
            }

            // If the element is content, set it.
            if (fieldName.equals(JsonSinkv2.CONTENT.getName()))
                result.setContent(parse(type.getContentType(), parser));

            // We check if there's an attribute, if there isn't, it might be there in
            // element form, (this can be skipped if we've explicitly specified that
            // it's an attribute, as we call on by @fieldName).
            else if (!(setAttribute(result, fieldName, parser)) && (attributeOnly ||
                                                                    !setElement(result, fieldName, parser)))
            {
                setAdditionalElement(parser, result, fieldName);

                if (LOG.isEnabledFor(Level.WARN))
                    LOG.warn("Unknown fieldName " + fieldName + " on type " + type.getName());
            }
        }

        return result;
    }

    private void setAdditionalElement(final JsonParser parser, final ComplexDataObject cdo, final String fieldName) throws IOException
    {
        final String initalValue = new String();
        cdo.setAdditionalElement(fieldName, parseAdditionalElement(parser, initalValue));
    }

    /**
     * Flattens a value into text by walking its tokens to the end of the value. {"a":1} becomes
     * "{a,1}", a lone scalar is returned as its text and a null as empty text.
     */
    private Object parseAdditionalElement(final JsonParser parser, final String initalValue) throws IOException
    {
        final StringBuilder value = new StringBuilder(initalValue);
        final JsonToken token = parser.getCurrentToken();

        if (JsonToken.VALUE_NULL == token)
        {
            // A null adds no text. Inside an array or object the rest of it follows.
            parser.nextToken();
            return value.length() != 0 ? parseAdditionalElement(parser, value.toString()) : value.toString();
        }
        else if (JsonToken.START_ARRAY == token || JsonToken.START_OBJECT == token)
        {
            value.append(token.asString());
            parser.nextToken();
            final Object container = parseAdditionalElement(parser, value.toString());
            // A nested array or object ends at its own end, and the rest of its parent follows.
            return initalValue.length() != 0 ? parseAdditionalElement(parser, (String) container) : container;
        }
        else if (JsonToken.END_ARRAY == token || JsonToken.END_OBJECT == token)
        {
            value.append(parser.getText());
            parser.nextToken();
            return value.toString();
        }
        else if (JsonToken.FIELD_NAME == token)
        {
            value.append(parser.getCurrentName()).append(",");
            parser.nextToken();
            return parseAdditionalElement(parser, value.toString());
        }
        else
        {
            if (value.length() != 0)
            {
                value.append(parser.getText());
                parser.nextToken();
                return parseAdditionalElement(parser, value.toString());
            }
            else
            {
                value.append(parser.getText());
                parser.nextToken();
                return value.toString();
            }
        }
    }

    /**
     * Recomputed on every readObject, so the mode follows the model of the object being read.
     */
    private void setParsingMode(final ComplexDataObject cdo)
    {
        /*
         * Parse values using the JSON schema types unless the model's
         * default source is one of the JSON sources.
         */
        parseUsingJsonSchemaTypes = !cdo.getModel().defaultSourceIs(JsonSource.class) &&
                                    !cdo.getModel().defaultSourceIs(JsonSourcev2.class);
    }

    /**
     * Parses and checks the JSON document from the text stream
     */
    @Override
    public void readObject(final ComplexDataObject cdo) throws IOException
    {
        assert (cdo != null);
        setParsingMode(cdo);
        // A new parser is built over the configured input on each call.
        parse(cdo, cdo.getType(), getJsonParser());
    }

    @Override
    public ComplexDataObject readObject(final Element element) throws IOException
    {
        assert (element != null);
        // The element's object is expected to be complex.
        final ComplexDataObject cdo = (ComplexDataObject) element.createObject();
        setParsingMode(cdo);
        parse(cdo, cdo.getType(), getJsonParser());
        return cdo;
    }

    @Override
    public boolean ready()
    {
        try
        {
            // For a stream this reports only bytes available without blocking; for a reader it
            // defers to Reader.ready.
            if (getInputStream() != null)
                return getInputStream().available() > 0;
            else
                return getReader().ready();
        }
        catch (final IOException ioe)
        {
            return false;
        }
    }
}
