/*
 * Loads elements whose expected declaration is a wildcard "any" element. onStartElement builds a
 * fake element named after the context's name and declares it on the parent if it is missing. It
 * then creates the target object, makes this loader current, and lets the attribute loader run
 * with a null name and null data. receive declares each child's element on the target before
 * passing the child to the superclass, which adds it and checks order. Text goes to mixed or
 * simple content. onEndElement returns early for wildcard objects and skips the superclass's end
 * handling.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;

import org.apache.log4j.Level;
import org.xml.sax.SAXException;

/**
 * The loader for complex type with any namespace.
 */
class AnyObjectLoader extends AbstractComplexObjectLoader {

    /**
     * Built with this loader's order-validation, unknown-component and format flags. It is used
     * only once per wildcard object, right after the target is set.
     */
    private AttributeLoader attributeLoader;

    public AnyObjectLoader(boolean elementOrderValidationEnabled, boolean unknownComponentsAllowed, boolean forceXsdCompliantFormats) {
        super(elementOrderValidationEnabled);
        attributeLoader = new AttributeLoader(unknownComponentsAllowed, elementOrderValidationEnabled, false, false, forceXsdCompliantFormats);
    }

    /**
     * A start element event.
     * @throws SAXException if the start element was not successful.
     */
    @Override
    public void onStartElement(TagName name) throws SAXException {
        DefaultContext context = DefaultContext.getContext();
        Element element = context.getExpectedType();

        if (LoaderUtils.isAnyObject(element)) {
            if (context.getLog().isEnabledFor(Level.DEBUG)) {
                debug("Found any object '" + name + "'");
            }

            Element realElement = LoaderUtils.createFakeElement(context.getName());
            // Copying the wildcard's max cardinality lets the fake element repeat as often as the
            // wildcard allows.
            realElement.setMaxCardinality(element.getMaxCardinality());

            ComplexDataObject parent = context.getParentTarget();
            if (null != parent) {
                // The lookup is by original name, so repeated siblings with the same tag add the
                // declaration to the parent only once.
                if (!parent.containsElementDecl(realElement.getOriginalName())) {
                    parent.addElementDecl(realElement);
                }
            }

            ComplexDataObject object;
            // When the tag equals the context name, the element's own name is used. Otherwise the
            // object takes the tag's local name and namespace URI.
            if (name.equals(context.getName())) {
                object = (ComplexDataObject) realElement.createObject();
            } else {
                object = (ComplexDataObject) realElement.createObject(name.getName(), name.getUri());
            }

            // Setting the target first matters, because receive reads it back from the context for
            // every child and every piece of text.
            context.setTarget(object);
            context.setLoader(this);
            attributeLoader.receive(null, null);
        } else {
            super.onStartElement(name);
        }
    }

    @Override
    public void receive(TagName name, Object data) throws SAXException {
        ComplexDataObject object = DefaultContext.getContext().getTarget();

        if (null != name) {
            // add new element
            Element element = null;

            if (data instanceof ComplexDataObject) {
                element = ((ComplexDataObject) data).getDefiningElementDecl();
            } else if (data instanceof SimpleDataObject) {
                element = ((SimpleDataObject) data).getElement();
            }

            if (null != element) {
                // The declaration is added at most once per original name, so the target gains a
                // declaration for every child it receives. Data that is neither simple nor complex
                // leaves element null and goes straight to the superclass, which reports it as
                // unexpected.
                if (!object.containsElementDecl(element.getOriginalName())) {
                    object.addElementDecl(element);
                }
            }

            // try to add element
            super.receive(name, data);
        } else {
            // set content
            if (data instanceof String && Utils.isNotEmptyContent((String) data)) {
                if (object.getType().isMixed()) {
                    // Text is indexed by the number of elements received so far. For example, text
                    // that follows two children is stored at index 2.
                    int idx = object.getTotalElementCount();
                    object.setMixedContent((String) data, idx);
                } else {
                    // On a non-mixed object, text is kept only if content is allowed; otherwise it
                    // is dropped without an error.
                    if (object.isContentAllowed()) {
                        object.setContent(data);
                    }
                }
            }
        }
    }

    /**
     * An end element event.
     * @throws SAXException if the end element event was not successful.
     */
    @Override
    public void onEndElement(TagName name) throws SAXException {
        DefaultContext context = DefaultContext.getContext();

        // Wildcard objects return here without calling super.onEndElement.
        if (LoaderUtils.isAnyObject(context.getExpectedType())) {
            if (context.getLog().isEnabledFor(Level.DEBUG)) {
                debug("Closed any object '" + name + "'");
            }

            return;
        }

        super.onEndElement(name);
    }
}
