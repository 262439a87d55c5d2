package biz.c24.io.api.presentation;

import biz.c24.io.api.data.Element;

import org.apache.log4j.Level;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Loader for nil elements: an element with the attribute xsi:nil="true" gives a null value, and
 * the loaders after this one do not see it. xsi:nil on an element that is not nillable is
 * reported, and the element is read as usual.
 */
class XsiNilLoader extends ChainedLoader {

    /**
     * The XML Schema instance namespace.
     */
    static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

    @Override
    public void onStartElement(TagName name) throws SAXException {
        DefaultContext context = DefaultContext.getContext();
        Attributes attributes = context.getAttributes();
        String nil = attributes == null ? null : attributes.getValue(XSI_NAMESPACE, "nil");
        if (nil != null && ("true".equals(nil.trim()) || "1".equals(nil.trim()))) {
            Element element = context.getExpectedType();
            if (element != null && element.isNillable()) {
                if (context.getLog().isEnabledFor(Level.DEBUG)) {
                    debug("Found nil '" + name + "'");
                }
                context.setValue(new SimpleDataObject(element, null));
                return;
            }
            onError("'" + name + "' is not nillable but is marked as nil");
        }
        super.onStartElement(name);
    }

    @Override
    public void onEndElement(TagName name) throws SAXException {
        DefaultContext context = DefaultContext.getContext();
        if (context.getValue() instanceof SimpleDataObject) {
            // The element was found nil when it started. Any text inside it is dropped.
            context.takeText();
            return;
        }
        super.onEndElement(name);
    }
}
