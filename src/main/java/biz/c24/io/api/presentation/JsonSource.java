package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.SimpleDataType;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reads the JSON documents that {@link JsonSink} writes back into ComplexDataObjects.
 * <p>
 * The document is one object holding a single member named after the root object, or, for a root
 * named {@code DocumentRoot}, the root's own members. Attributes are read from an
 * {@code "@attributes"} object, simple content from {@code "#text"}, and an element may hold a
 * single value or an array of values. Simple values are parsed from their text by the declaring
 * element or attribute.
 */
public class JsonSource extends Source {
    private static final long serialVersionUID = 1L;

    /** Name of the member holding the attributes of an object. */
    private static final String ATTRIBUTES = "@attributes";

    /** Name of the root object that JsonSink writes without its own name. */
    private static final String DOCUMENT_ROOT = "DocumentRoot";

    /**
     * Constructs a new JSON source with no input set.
     */
    public JsonSource() {
        super();
    }

    /**
     * Constructs a new JSON source reading from the given stream.
     *
     * @param input the input stream to parse
     */
    public JsonSource(final InputStream input) {
        super(input);
    }

    /**
     * Constructs a new JSON source reading from the given reader.
     *
     * @param input the reader to parse
     */
    public JsonSource(final Reader input) {
        super(input);
    }

    /**
     * Parses the JSON document into the given object.
     *
     * @param cdo the object to fill; its name selects the root member of the document
     * @throws IOException if the document is malformed or does not match the object's type
     */
    @Override
    public void readObject(final ComplexDataObject cdo) throws IOException {
        final JsonParser parser = createParser();
        try {
            expect(parser, parser.nextToken(), JsonToken.START_OBJECT, cdo.getName());
            if (DOCUMENT_ROOT.equals(cdo.getName())) {
                readMembers(cdo, parser);
            } else {
                final JsonToken token = parser.nextToken();
                if (token != JsonToken.FIELD_NAME || !cdo.getName().equals(parser.getCurrentName())) {
                    throw failure(parser, "Expected the root member \"" + cdo.getName() + "\"");
                }
                expect(parser, parser.nextToken(), JsonToken.START_OBJECT, cdo.getName());
                readMembers(cdo, parser);
                expect(parser, parser.nextToken(), JsonToken.END_OBJECT, cdo.getName());
            }
        } catch (final JsonProcessingException e) {
            final JsonLocation location = e.getLocation();
            throw new IOException("Malformed JSON at line " + (location == null ? -1 : location.getLineNr())
                                  + ", column " + (location == null ? -1 : location.getColumnNr()) + ": "
                                  + e.getOriginalMessage(), e);
        } finally {
            parser.close();
        }
    }

    private JsonParser createParser() throws IOException {
        final JsonParser parser = new JsonFactory().createParser(reader());
        parser.disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
        return parser;
    }

    /**
     * Reads the members of the object the parser stands on (at its start) up to its end.
     */
    private void readMembers(final ComplexDataObject cdo, final JsonParser parser) throws IOException {
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            final String name = parser.getCurrentName();
            final JsonToken value = parser.nextToken();

            if (ATTRIBUTES.equals(name)) {
                expect(parser, value, JsonToken.START_OBJECT, ATTRIBUTES);
                while (parser.nextToken() == JsonToken.FIELD_NAME) {
                    final String attrName = parser.getCurrentName();
                    parser.nextToken();
                    readAttribute(cdo, cdo.getType(), attrName, parser);
                }
            } else if (JsonSink.CONTENT.getName().equals(name)) {
                if (value != JsonToken.VALUE_NULL) {
                    cdo.setContent(parseSimple(cdo.getType().getContentType(), name, parser));
                }
            } else {
                if (!cdo.containsElementDecl(name)) {
                    throw failure(parser, "Unknown element \"" + name + "\" in " + cdo.getName());
                }
                final Element decl = cdo.getElementDecl(name);
                if (value == JsonToken.START_ARRAY) {
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        cdo.addElement(name, readValue(decl, parser));
                    }
                } else {
                    cdo.addElement(name, readValue(decl, parser));
                }
            }
        }
        expect(parser, parser.getCurrentToken(), JsonToken.END_OBJECT, cdo.getName());
    }

    /**
     * Reads the value the parser stands on as an occurrence of the element.
     */
    private Object readValue(final Element decl, final JsonParser parser) throws IOException {
        if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            return null;
        }
        if (decl.getType() instanceof ComplexDataType) {
            expect(parser, parser.getCurrentToken(), JsonToken.START_OBJECT, decl.getName());
            final ComplexDataObject child = (ComplexDataObject) decl.createObject();
            readMembers(child, parser);
            return child;
        }
        return parseSimple(decl.getType(), decl.getName(), parser);
    }

    /**
     * Sets the attribute, looking in complex attributes when the type does not declare it itself,
     * as JsonSink writes the attributes of a complex attribute beside the others.
     */
    private void readAttribute(final ComplexDataObject cdo, final ComplexDataType type, final String name,
                               final JsonParser parser) throws IOException {
        if (type.containsAttrDecl(name)) {
            if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                cdo.setAttr(name, parseSimple(type.getAttrDecl(name).getType(), name, parser));
            }
            return;
        }
        for (int i = 0; i < type.getAttrDeclCount(); i++) {
            final Attribute attr = type.getAttrDecl(i);
            if (attr.getType() instanceof ComplexDataType
                && ((ComplexDataType) attr.getType()).containsAttrDecl(name)) {
                ComplexDataObject holder = (ComplexDataObject) cdo.getAttr(attr.getName());
                if (holder == null) {
                    holder = (ComplexDataObject) attr.createObject();
                    cdo.setAttr(attr.getName(), holder);
                }
                readAttribute(holder, holder.getType(), name, parser);
                return;
            }
        }
        throw failure(parser, "Unknown attribute \"" + name + "\" in " + cdo.getName());
    }

    /**
     * Parses the text of the current scalar token with the simple type of the named element,
     * attribute or content.
     */
    private Object parseSimple(final DataType type, final String name, final JsonParser parser) throws IOException {
        final String text = parser.getText();
        try {
            return ((SimpleDataType) type).parseObject(text);
        } catch (final ParserException e) {
            throw failure(parser, "Invalid value [" + text + "] for " + name + ": " + e.getMessage());
        }
    }

    private void expect(final JsonParser parser, final JsonToken actual, final JsonToken expected, final String what)
        throws IOException {
        if (actual != expected) {
            throw failure(parser, "Expected " + expected + " for " + what + " but found " + actual);
        }
    }

    /**
     * Builds an IOException naming the line and column the parser stands on.
     */
    private IOException failure(final JsonParser parser, final String message) {
        final JsonLocation location = parser.getCurrentLocation();
        return new IOException(message + " at line " + location.getLineNr() + ", column " + location.getColumnNr());
    }
}
