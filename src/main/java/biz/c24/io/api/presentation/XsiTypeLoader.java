package biz.c24.io.api.presentation;

import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.Element;

import org.apache.log4j.Level;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Loader for the xsi:type attribute. When it names a type derived from the type of the expected
 * declaration, that type is recorded in the context and the element is read with it. A name that
 * is not a derived type is logged and the declared type is used.
 */
class XsiTypeLoader extends ChainedLoader {

    @Override
    public void onStartElement(TagName name) throws SAXException {
        DefaultContext context = DefaultContext.getContext();
        Attributes attributes = context.getAttributes();
        String qName = attributes == null ? null : attributes.getValue(XsiNilLoader.XSI_NAMESPACE, "type");
        Element element = context.getExpectedType();
        if (qName != null && element != null && !LoaderUtils.isAnyObject(element)) {
            qName = qName.trim();
            int colon = qName.indexOf(':');
            String localName = colon < 0 ? qName : qName.substring(colon + 1);
            DataType declared = element.getType();
            DataType type = declared.hasDerivedTypes() ? declared.getDerivedType(localName) : null;
            if (type != null && type != declared) {
                if (context.getLog().isEnabledFor(Level.DEBUG)) {
                    debug("'" + name + "' has type '" + qName + "'");
                }
                context.setActualType(type);
            } else if (type == null && !localName.equals(declared.getOriginalName())) {
                warning("Type '" + qName + "' of '" + name + "' is not derived from '" + declared.getOriginalName()
                        + "'; the declared type is used");
            }
        }
        super.onStartElement(name);
    }
}
