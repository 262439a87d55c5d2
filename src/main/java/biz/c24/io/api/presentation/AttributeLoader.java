package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.AnyAttribute;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.SimpleDataType;

import org.apache.log4j.Level;
import org.xml.sax.Attributes;

/**
 * Loader for the attributes of an element. {@link #receive(TagName, Object)} (its arguments are
 * not used) sets the attributes of the tag being started on the current target.
 * <p>
 * A declared attribute is parsed by its type. An attribute the type does not declare is kept as a
 * string under a new declaration when the type has an attribute wildcard, when the target may hold
 * anything, or when unknown components are allowed; otherwise it is reported and kept under the
 * "error" name. xsi:schemaLocation and xsi:noNamespaceSchemaLocation become client properties of
 * the target; other attributes of the XML Schema instance namespace are left to their loaders.
 * Absent optional attributes may then take their default or fixed value.
 */
class AttributeLoader extends ChainedLoader {

    private static final String XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";

    private final boolean unknownComponentsAllowed;

    private final boolean populateOptionalDefaultValues;

    private final boolean populateOptionalFixedValues;

    private final boolean forceXsdCompliantFormats;

    /**
     * Creates the loader.
     *
     * @param unknownComponentsAllowed
     *                Whether undeclared attributes are kept without an error
     * @param elementOrderValidationEnabled
     *                Whether element order is validated; not used for attributes
     * @param populateOptionalDefaultValues
     *                Whether absent optional attributes take their default value
     * @param populateOptionalFixedValues
     *                Whether absent optional attributes take their fixed value
     * @param forceXsdCompliantFormats
     *                Whether values are read in their XML Schema lexical form rather than by the
     *                declaration
     */
    public AttributeLoader(boolean unknownComponentsAllowed, boolean elementOrderValidationEnabled,
            boolean populateOptionalDefaultValues, boolean populateOptionalFixedValues,
            boolean forceXsdCompliantFormats) {
        this.unknownComponentsAllowed = unknownComponentsAllowed;
        this.populateOptionalDefaultValues = populateOptionalDefaultValues;
        this.populateOptionalFixedValues = populateOptionalFixedValues;
        this.forceXsdCompliantFormats = forceXsdCompliantFormats;
    }

    /**
     * Sets the attributes of the tag being started on the current target.
     *
     * @param name
     *                Not used
     * @param data
     *                Not used
     */
    @Override
    public void receive(TagName name, Object data) {
        DefaultContext context = DefaultContext.getContext();
        ComplexDataObject object = context.getTarget();
        if (object == null) {
            return;
        }
        Attributes attributes = context.getAttributes();
        int count = attributes == null ? 0 : attributes.getLength();
        for (int i = 0; i < count; i++) {
            String uri = attributes.getURI(i);
            String localName = attributes.getLocalName(i);
            if (Utils.empty(localName)) {
                localName = attributes.getQName(i);
            }
            String value = attributes.getValue(i);
            if (XsiNilLoader.XSI_NAMESPACE.equals(uri)) {
                if ("schemaLocation".equals(localName) || "noNamespaceSchemaLocation".equals(localName)) {
                    object.putClientProperty(localName, value);
                }
                continue;
            }
            if (XMLNS_NAMESPACE.equals(uri) || attributes.getQName(i).startsWith("xmlns")) {
                continue;
            }
            loadAttribute(context, object, new TagName(localName, uri), i, value);
        }
        if (populateOptionalDefaultValues || populateOptionalFixedValues) {
            populateDefaults(object);
        }
    }

    private void loadAttribute(DefaultContext context, ComplexDataObject object, TagName name, int pos, String value) {
        Attribute decl = findAttrDecl(object, name.getName());
        if (decl != null && decl.getType() instanceof SimpleDataType) {
            try {
                object.setAttr(decl.getName(), LoaderUtils.parseValue(decl, (SimpleDataType) decl.getType(), value,
                        forceXsdCompliantFormats));
                if (context.getLog().isEnabledFor(Level.DEBUG)) {
                    debug("Set attribute '" + name + "' to '" + Utils.escape(value) + "'");
                }
            } catch (ParserException e) {
                onError("Invalid value '" + Utils.escape(value) + "' for attribute '" + name + "' on '" + context.getName()
                        + "': " + e.getMessage());
                addWrongAttribute(name, pos, value);
            }
        } else if (decl == null && (unknownComponentsAllowed || hasAnyAttribute(object)
                || LoaderUtils.isAnyObject(context.getExpectedType()))) {
            if (!object.containsAttrDecl(name.getName())) {
                object.addAttrDecl(LoaderUtils.createFakeAttribute(name));
            }
            object.setAttr(name.getName(), value);
        } else {
            onError("Unexpected attribute '" + name + "' found on '" + context.getName() + "'");
            addWrongAttribute(name, pos, value);
        }
    }

    /**
     * @return The attribute declaration of the object with the given XML name, or null.
     */
    private static Attribute findAttrDecl(ComplexDataObject object, String name) {
        int count = object.getAttrDeclCount();
        for (int i = 0; i < count; i++) {
            Attribute decl = object.getAttrDecl(i);
            if (!(decl instanceof AnyAttribute) && name.equals(decl.getOriginalName())) {
                return decl;
            }
        }
        return null;
    }

    private static boolean hasAnyAttribute(ComplexDataObject object) {
        int count = object.getAttrDeclCount();
        for (int i = 0; i < count; i++) {
            if (object.getAttrDecl(i) instanceof AnyAttribute) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives absent optional attributes their default or fixed value, marking them as defaulted.
     */
    private void populateDefaults(ComplexDataObject object) {
        int count = object.getAttrDeclCount();
        for (int i = 0; i < count; i++) {
            Attribute decl = object.getAttrDecl(i);
            if (decl instanceof AnyAttribute || !(decl.getType() instanceof SimpleDataType)
                    || object.isAttrPresent(decl.getName())) {
                continue;
            }
            String value = resolveDefault(decl, populateOptionalDefaultValues, populateOptionalFixedValues);
            if (value != null) {
                try {
                    object.setAttr(decl.getName(), LoaderUtils.parseValue(decl, (SimpleDataType) decl.getType(), value,
                            forceXsdCompliantFormats));
                    object.addDefaultedAttribute(decl.getName());
                } catch (ParserException e) {
                    onError("Invalid default value '" + Utils.escape(value) + "' for attribute '" + decl.getOriginalName()
                            + "': " + e.getMessage());
                }
            }
        }
    }
}
