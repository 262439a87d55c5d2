package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.AnyElement;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.FormEnum;
import biz.c24.io.api.data.IDDataType;
import biz.c24.io.api.data.IDRefsDataType;
import biz.c24.io.api.data.NMTokensDataType;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.StringDataType;
import biz.c24.io.api.presentation.lazy.LazyXMLSink;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Helpers shared by the sources and sinks: fake declarations that hold data no model declares,
 * and the XML Schema lexical forms of simple values.
 * <p>
 * A fake complex declaration has an "any" type: mixed, with no declarations of its own, so that
 * whatever is found inside it is declared on the object as it is read. A fake simple declaration
 * or attribute holds its value as a string. Fake declarations live in a model of their own per
 * namespace URI, qualified when the URI is not empty, whose default sink writes XML.
 */
public final class LoaderUtils {

    /**
     * The fake models by namespace URI ("" for no namespace).
     */
    private static final Map<String, DataModel> FAKE_MODELS = new ConcurrentHashMap<String, DataModel>();

    /**
     * The type of every fake complex declaration and of any-content elements.
     */
    private static final ComplexDataType ANY_TYPE = new ComplexDataType();

    /**
     * The type of every fake simple declaration and fake attribute.
     */
    private static final StringDataType STRING_TYPE = new StringDataType();

    static {
        ANY_TYPE.setName("anyType");
        ANY_TYPE.setMixed(true);
        ANY_TYPE.setUrType(true);
        ANY_TYPE.setModel(getFakeModel(""));
    }

    private LoaderUtils() {
    }

    /**
     * Returns the model that holds the fake declarations of a namespace.
     *
     * @param uri The namespace URI, or null or "" for none.
     * @return The model, created on first use.
     */
    private static DataModel getFakeModel(String uri) {
        final String key = uri == null ? "" : uri;
        DataModel model = FAKE_MODELS.get(key);
        if (model == null) {
            model = new DataModel();
            model.setName("Unknown components" + (key.length() == 0 ? "" : " of " + key));
            if (key.length() != 0) {
                model.setTargetNamespace(key);
                model.setElementFormDefault(FormEnum.QUALIFIED);
                model.setAttributeFormDefault(FormEnum.QUALIFIED);
            }
            model.setSink(LazyXMLSink.INSTANCE);
            DataModel existing = FAKE_MODELS.putIfAbsent(key, model);
            if (existing != null) {
                model = existing;
            }
        }
        return model;
    }

    /**
     * Creates a declaration for a simple element that no model declares. Its values are strings,
     * and it may repeat without limit.
     *
     * @param name The name of the element.
     * @return The new declaration.
     */
    public static Element createFakeSimpleElement(TagName name) {
        return new Element(name.getName(), 0, -1, STRING_TYPE, getFakeModel(name.getUri()));
    }

    /**
     * Creates a declaration for a complex element that no model declares. Its objects accept any
     * attributes, elements and mixed text, and it may repeat without limit.
     *
     * @param name The name of the element.
     * @return The new declaration.
     */
    public static Element createFakeElement(TagName name) {
        return new Element(name.getName(), 0, -1, ANY_TYPE, getFakeModel(name.getUri()));
    }

    /**
     * Creates the declaration expected for an element whose content may be anything, such as the
     * root of a document read with no element, or an element kept although no model declares it.
     *
     * @param name The name of the element.
     * @return The new declaration; {@link #isAnyObject(Element)} is true for it.
     */
    public static Element createAnyElement(TagName name) {
        return createFakeElement(name);
    }

    /**
     * Creates a declaration for an attribute that no model declares. Its value is a string.
     *
     * @param name The name of the attribute.
     * @return The new declaration.
     */
    public static Attribute createFakeAttribute(TagName name) {
        return new Attribute(name.getName(), 0, 1, STRING_TYPE, getFakeModel(name.getUri()));
    }

    /**
     * @param element A declaration, or null.
     * @return true if the element has a complex type with declared content, false for simple,
     *         any-content and null declarations.
     */
    public static boolean isComplexObject(Element element) {
        return element != null && element.getType() != null && element.getType().isComplex()
                && !isAnyObject(element);
    }

    /**
     * @param element A declaration, or null.
     * @return true if the element is a wildcard, or a fake declaration whose content may be
     *         anything.
     */
    public static boolean isAnyObject(Element element) {
        return element instanceof AnyElement || (element != null && element.getType() == ANY_TYPE);
    }

    /**
     * Checks whether a declaration describes a tag. The local name must equal the declaration's
     * original (XML) name. When a URI is given it must equal the declaration's namespace: the
     * target namespace of its model for a reference or a qualified declaration, else none.
     *
     * @param element The declaration.
     * @param localName The local name of the tag.
     * @param uri The namespace URI of the tag, or null to ignore namespaces.
     * @return true if the declaration describes the tag.
     */
    public static boolean isInstanceOf(Element element, String localName, String uri) {
        if (element == null || element instanceof AnyElement || !localName.equals(element.getOriginalName())) {
            return false;
        }
        if (uri == null) {
            return true;
        }
        return uri.equals(getNamespace(element));
    }

    /**
     * @return The namespace URI a component is written in: its model's target namespace when it
     *         is qualified or a reference, otherwise "".
     */
    private static String getNamespace(DataComponent component) {
        if (FormEnum.QUALIFIED != component.getForm(true) && null == component.getRef()) {
            return "";
        }
        String tns = component.getModel() == null ? null : component.getModel().getTargetNamespace();
        return tns == null ? "" : tns;
    }

    /**
     * Formats a value in its XML form. A complex object is written as XML text, without an XML
     * declaration; a simple value as described in {@link #formatObjectAsXML(SimpleDataType, Object)}.
     *
     * @param type The type of the value.
     * @param value The value; null gives null.
     * @return The XML form of the value.
     * @throws IllegalArgumentException if the value cannot be formatted.
     */
    public static String formatObjectAsXML(DataType type, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof ComplexDataObject) {
            StringWriter writer = new StringWriter();
            XMLSink sink = new XMLSink(writer);
            sink.setWriteXMLHeader(false);
            sink.setHumanReadable(false);
            try {
                sink.writeObject((ComplexDataObject) value);
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot write '" + ((ComplexDataObject) value).getName() + "' as XML: "
                        + e.getMessage(), e);
            }
            return writer.toString();
        }
        if (type instanceof SimpleDataType) {
            return formatObjectAsXML((SimpleDataType) type, value);
        }
        return String.valueOf(value);
    }

    /**
     * Formats a simple value in its XML Schema lexical form. Booleans give "true" or "false",
     * numbers their plain decimal form ("INF", "-INF" and "NaN" for infinite and undefined
     * floating point values); other values are formatted by the type.
     *
     * @param type The type of the value.
     * @param value The value; null gives null.
     * @return The lexical form.
     */
    public static String formatObjectAsXML(SimpleDataType type, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d)) {
                return "NaN";
            }
            if (Double.isInfinite(d)) {
                return d > 0 ? "INF" : "-INF";
            }
            return value.toString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        return type == null ? String.valueOf(value) : type.formatObject(value);
    }

    /**
     * Parses a simple value from its XML Schema lexical form, the reverse of
     * {@link #formatObjectAsXML(SimpleDataType, Object)}. Booleans and numbers are read by the
     * class of value the type holds, with surrounding whitespace removed; other values are parsed
     * by the type.
     *
     * @param type The type of the value.
     * @param text The lexical form.
     * @return The value.
     * @throws ParserException if the text is not a valid form of the type.
     */
    public static Object parseObjectAsXML(SimpleDataType type, String text) throws ParserException {
        Class valueClass = type.getValidObjectClass();
        try {
            if (valueClass == Boolean.class) {
                String s = text.trim();
                if ("true".equals(s) || "1".equals(s)) {
                    return Boolean.TRUE;
                } else if ("false".equals(s) || "0".equals(s)) {
                    return Boolean.FALSE;
                }
                throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, type.getName(),
                        "Invalid boolean '" + text + "'");
            } else if (valueClass == Integer.class) {
                return Integer.valueOf(text.trim());
            } else if (valueClass == Long.class) {
                return Long.valueOf(text.trim());
            } else if (valueClass == Short.class) {
                return Short.valueOf(text.trim());
            } else if (valueClass == Byte.class) {
                return Byte.valueOf(text.trim());
            } else if (valueClass == BigInteger.class) {
                return new BigInteger(text.trim());
            } else if (valueClass == BigDecimal.class) {
                return new BigDecimal(text.trim());
            } else if (valueClass == Double.class) {
                return Double.valueOf(parseFloatingPoint(text.trim()));
            } else if (valueClass == Float.class) {
                return Float.valueOf((float) parseFloatingPoint(text.trim()));
            }
        } catch (NumberFormatException e) {
            throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, type.getName(),
                    "Invalid number '" + text + "'");
        }
        return type.parseObject(text);
    }

    /**
     * Parses the text of an element or attribute: in its XML Schema lexical form when
     * forceXsdCompliantFormats is set, otherwise by the declaration (or by the type when it is not
     * the declared one, as for an xsi:type).
     */
    static Object parseValue(DataComponent component, SimpleDataType type, String text, boolean forceXsdCompliantFormats)
            throws ParserException {
        if (forceXsdCompliantFormats) {
            return parseObjectAsXML(type, text);
        }
        return type == component.getType() ? component.parseObject(text) : type.parseObject(text);
    }

    private static double parseFloatingPoint(String text) {
        if ("INF".equals(text)) {
            return Double.POSITIVE_INFINITY;
        } else if ("-INF".equals(text)) {
            return Double.NEGATIVE_INFINITY;
        }
        return Double.parseDouble(text);
    }

    /**
     * Returns the SAX attribute type of an attribute of the given type: "ID", "IDREFS" or
     * "NMTOKENS" for those types, otherwise "CDATA".
     *
     * @param type The type of the attribute.
     * @return The attribute type.
     */
    public static String toXMLAttributeType(DataType type) {
        if (type instanceof IDDataType) {
            return "ID";
        } else if (type instanceof IDRefsDataType) {
            return "IDREFS";
        } else if (type instanceof NMTokensDataType) {
            return "NMTOKENS";
        }
        return "CDATA";
    }
}
