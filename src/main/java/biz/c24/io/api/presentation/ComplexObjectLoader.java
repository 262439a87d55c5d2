package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.Element;

import org.apache.log4j.Level;
import org.xml.sax.SAXException;

/**
 * Loader for elements of a complex type declared by the model.
 * <p>
 * When such an element starts, the object of its declaration is created (by the type given by
 * xsi:type, if any; the document element may fill an object given to the source instead), it
 * becomes the target of the context and its attributes are set. The object then receives its
 * children (see {@link AbstractComplexObjectLoader#receive(TagName, Object)}) and its text: simple
 * content parsed by the content type, mixed text at its position among the children. Text in an
 * element that allows none is kept under the "error" name beside the object when unknown
 * components are allowed and the object has a parent, and reported otherwise. Children of a
 * batch are handed to the next loader.
 */
class ComplexObjectLoader extends AbstractComplexObjectLoader {

    private final boolean unknownComponentsAllowed;

    private final boolean populateOptionalDefaultValues;

    private final boolean populateOptionalFixedValues;

    private final boolean forceXsdCompliantFormats;

    private final AttributeLoader attributeLoader;

    /**
     * Creates the loader.
     *
     * @param elementOrderValidationEnabled
     *                Whether the order of the children is validated
     * @param unknownComponentsAllowed
     *                Whether unexpected attributes and text are kept without an error
     * @param populateOptionalDefaultValues
     *                Whether absent optional attributes and empty content take their default value
     * @param populateOptionalFixedValues
     *                Whether absent optional attributes and empty content take their fixed value
     * @param forceXsdCompliantFormats
     *                Whether values are read in their XML Schema lexical form rather than by the
     *                declaration
     */
    public ComplexObjectLoader(boolean elementOrderValidationEnabled, boolean unknownComponentsAllowed,
            boolean populateOptionalDefaultValues, boolean populateOptionalFixedValues, boolean forceXsdCompliantFormats) {
        super(elementOrderValidationEnabled);
        this.unknownComponentsAllowed = unknownComponentsAllowed;
        this.populateOptionalDefaultValues = populateOptionalDefaultValues;
        this.populateOptionalFixedValues = populateOptionalFixedValues;
        this.forceXsdCompliantFormats = forceXsdCompliantFormats;
        attributeLoader = new AttributeLoader(unknownComponentsAllowed, elementOrderValidationEnabled,
                populateOptionalDefaultValues, populateOptionalFixedValues, forceXsdCompliantFormats);
    }

    @Override
    public void setListener(ParseListener listener) {
        super.setListener(listener);
        attributeLoader.setListener(listener);
    }

    @Override
    public void onStartElement(TagName name) throws SAXException {
        DefaultContext context = DefaultContext.getContext();
        Element element = context.getExpectedType();
        if (LoaderUtils.isComplexObject(element)) {
            ComplexDataObject object = context.getParentTarget() == null ? context.takeRootObject() : null;
            DataType actualType = context.getActualType();
            if (object == null) {
                // The type named by xsi:type makes the object, as its object class may not be the
                // declared type's; an abstract one is refused below.
                boolean byActualType = actualType instanceof ComplexDataType
                        && !((ComplexDataType) actualType).isAbstract();
                object = (ComplexDataObject) (byActualType ? ((ComplexDataType) actualType).createObject(element)
                        : element.createObject());
            }
            if (actualType instanceof ComplexDataType && actualType != object.getType()) {
                try {
                    object.setDefiningElementDecl(element, (ComplexDataType) actualType);
                } catch (IllegalArgumentException e) {
                    onError("Type '" + actualType.getOriginalName() + "' cannot be used for '" + name + "': "
                            + e.getMessage());
                }
            }
            if (context.getLog().isEnabledFor(Level.DEBUG)) {
                debug("Created complex object '" + name + "'");
            }
            context.setTarget(object);
            context.setLoader(this);
            attributeLoader.receive(null, null);
        }
        super.onStartElement(name);
    }

    /**
     * Receives a child of the target, or with a null name the target's text.
     */
    @Override
    public void receive(TagName name, Object data) throws SAXException {
        DefaultContext context = DefaultContext.getContext();
        ComplexDataObject object = context.getTarget();
        if (object == null) {
            return;
        }
        if (name == null) {
            receiveText(context, object, String.valueOf(data));
        } else if (null != next && BatchLoader.isBatch(object, listener)) {
            next.receive(name, data);
        } else {
            super.receive(name, data);
        }
    }

    private void receiveText(DefaultContext context, ComplexDataObject object, String text) {
        if (object.isMixedContentAllowed()) {
            int index = object.getTotalElementCount();
            String previous = index < object.getMixedContentCount() ? object.getMixedContent(index) : null;
            object.setMixedContent(previous == null ? text : previous + text, index);
        } else if (object.isContentAllowed()) {
            setContent(context, object, text);
        } else if (unknownComponentsAllowed && context.getParentTarget() != null) {
            addWrongContent(context.getName(), text);
        } else {
            onError("Unexpected text '" + Utils.escape(text) + "' found on '" + context.getName() + "'");
        }
    }

    private void setContent(DefaultContext context, ComplexDataObject object, String text) {
        try {
            object.setContent(LoaderUtils.parseValue(object.getDefiningElementDecl(), object.getType().getContentType(),
                    text, forceXsdCompliantFormats));
        } catch (ParserException e) {
            onError("Invalid content '" + Utils.escape(text) + "' for '" + context.getName() + "': " + e.getMessage());
        }
    }

    /**
     * Gives empty simple content its default or fixed value before the element ends.
     */
    @Override
    public void onEndElement(TagName name) throws SAXException {
        DefaultContext context = DefaultContext.getContext();
        ComplexDataObject object = context.getTarget();
        if (object != null && LoaderUtils.isComplexObject(context.getExpectedType()) && object.isContentAllowed()
                && object.getContent() == null) {
            String defaultValue = resolveDefault(context.getExpectedType(), populateOptionalDefaultValues,
                    populateOptionalFixedValues);
            if (defaultValue != null) {
                setContent(context, object, defaultValue);
            }
        }
        super.onEndElement(name);
    }
}
