package biz.c24.io.api.presentation;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.AnyElement;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.NamespaceMapping;
import biz.c24.io.api.data.VirtualElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.xml.sax.SAXException;

/**
 * Abstract loader for complex objects.
 */
class AbstractComplexObjectLoader extends ChainedLoader {

    protected boolean elementOrderValidationEnabled;

    public AbstractComplexObjectLoader(boolean elementOrderValidationEnabled) {
        this.elementOrderValidationEnabled = elementOrderValidationEnabled;
    }

    @Override
    public void receive(TagName name, Object data) throws SAXException {
        DefaultContext context = DefaultContext.getContext();
        ComplexDataObject object = context.getTarget();

        // With no current target, the received data is dropped without an error.
        if (null == object) {
            return;
        }

        String n;
        Element e;
        Object d;

        if (data instanceof SimpleDataObject) {
            //simple type
            SimpleDataObject wrapper = (SimpleDataObject) data;
            if (context.getLog().isEnabledFor(Level.DEBUG)) {
                debug("Adding simple object '" + name + "' to '" + context.getName() + "'");
            }

            n = name.getName();
            e = wrapper.getElement();
            d = wrapper.getData();
            // A null value is recorded as nil, so the order check does not report this element as
            // missing.
            if (null == d) {
                context.addNilOf(e);
            }
        } else if (data instanceof ComplexDataObject) {
            //complex type
            ComplexDataObject cdo = (ComplexDataObject) data;

            if (context.getLog().isEnabledFor(Level.DEBUG)) {
                debug("Adding complex object '" + name + "' to '" + context.getName() + "'");
            }

            n = cdo.getName();
            e = cdo.getDefiningElementDecl();
            d = cdo;
        } else {
            //unknown
            onError("Unexpected data '" + Utils.escape(String.valueOf(data)) + "' found on '" + context.getName() + "'");
            addWrongElement(context.getName(), null, data);
            return;
        }

        // The order is checked before the element is added, so the counts used there exclude the
        // element just received.
        if (elementOrderValidationEnabled) {
            verifyElementOrder(object, object.getType(), e);
        }

        try {
            object.addElement(n, d);
            updateNamespaceMappings(object, context);

        } catch (Exception e1) {
            if (data instanceof SimpleDataObject) {
                onError(e1.getMessage() + ": unexpected data '" + Utils.escape(String.valueOf(d)) + "' found on '" + e.getOriginalName() + "'");
                addWrongSimpleElement(name, e, d);
            } else {
                onError(e1.getMessage() + ": unexpected '" + n + "' found on '" + object.getName() + "'");
                addWrongElement(name, e, d);
            }
        }
    }

    private void updateNamespaceMappings(ComplexDataObject object, DefaultContext context) {
        Map namespaceMappings = context.namespaceMappings;
        if (null != namespaceMappings) {
            int i = 0;
            for (Iterator it = namespaceMappings.values().iterator(); it.hasNext(); ) {
                NamespaceMapping ns = (NamespaceMapping) it.next();
                // Prefixes a0, a1, and so on follow the map's iteration order, and all mappings
                // are added again after every successful element.
                object.addNamespaceMapping(new NamespaceMapping(ns.getUri(), "a" + i++));
            }
        }
    }

    /**
     * Verify that the element order is correct.
     */
    private boolean verifyElementOrder(ComplexDataObject object, ComplexDataType type, Element element) {
        // The result is not used by receive. Problems are reported only through onError.
        int i = 0;
        int elementDeclCount = type.getElementDeclCount();
        if (type.getContentModel() == ContentModelEnum.SEQUENCE) {
            //if there's something other than the element we've just received in the
            //rest of the elements, then something has gone wrong
            Element e;
            List<Element> missing = new ArrayList<Element>();

            while (i < elementDeclCount) {
                e = type.getElementDecl(i);
                if (e.equals(element) || null != e.getSubstitution(element.getOriginalName())
                        || e instanceof AnyElement) {
                    //verify that the remaining elements are all optional
                    //that is to say, the element is still in the correct position
                    //i+1 == the next element declaration after the one that has just been received
                    i++;
                    // Walks the declarations after the match while the one before is optional. A
                    // later non-virtual declaration that is already present means the new element
                    // came out of order.
                    for (; i < elementDeclCount; i++)
                        if (e.isOptional()) {
                            e = type.getElementDecl(i);

                            //virtual elements are skipped here, so they never cause an ordering error
                            if (!(e instanceof VirtualElement) &&
                                    0 < object.getElementCount(e.getOriginalName())) {
                                onError("'" + e.getOriginalName() + "' expected after '" + element.getOriginalName() + "', but found before");
                                return false;
                            }
                        } else {
                            break;
                        }

                    if (0 < missing.size()) {
                        //report all the missing elements, just in case they spot a pattern,
                        //potential for confusion here
                        for (Iterator it = missing.iterator(); it.hasNext(); ) {
                            onError("Expected '" + ((Element) it.next()).getOriginalName() + "' before '" + element.getOriginalName() + "'");
                        }
                    }

                    return true;
                } else {
                    int n = object.getElementCount(e.getOriginalName());
                    if (0 < n) {
                        //not interested in this one, it's already occurred and has proved itself to be the right one..
                        missing.clear();
                    }
                    // Collects required declarations still below their minimum, but not choice
                    // groups that may be absent or declarations recorded as nil.
                    if (!e.isOptional() && n < e.getMinCardinality() && !isValidAbsentGroup(e)
                            && !DefaultContext.getContext().hasNilOf(e)) {
                        //a group can be absent as long as it contains some optional content
                        missing.add(e);
                    }
                    i++;
                }
            }

            //the only time it should get to here is if it reaches the end before it occurs
            //that means that it is missing
            if (0 < missing.size() && !type.containsElementDecl(element.getOriginalName())) {
                onError("Expected '" + missing.get(0).getOriginalName() + "' before '" + element.getOriginalName() + "'");
                return false;
            }
        } else if (type.getContentModel() == ContentModelEnum.CHOICE && object.getType() != type) {
            for (; i < elementDeclCount; i++) {
                Element e = type.getElementDecl(i);
                if (e.equals(element) || null != e.getSubstitution(element.getOriginalName())
                        || e instanceof AnyElement
                        || 0 < object.getElementCount(e.getOriginalName())) {
                    //the element at this position doesn't matter with in a choice, so ignore it
                    return true;
                }
            }

            //some change from the base object type occurred before this element, warn the user
            if (0 < i) {
                onError("Unexpected '" + element.getOriginalName() + "' occurred before elements defined in '" + type.getOriginalName() + "' base type");
                return true;
            }
        }

        return false;
    }

    /**
     * Checks whether it's allowable for the attached element
     * that is a choice group to be absent from the complexDataObject
     */
    private boolean isValidAbsentGroup(Element e) {
        if (!e.isGroup()) {
            return false;
        }

        ComplexDataType t = (ComplexDataType) e.getType();

        if (t.getContentModel() != ContentModelEnum.CHOICE) {
            return false;
        }

        int eCount = t.getElementDeclCount();
        for (int i = 0; i < eCount; i++) {
            e = t.getElementDecl(i);
            if (e.isOptional() || isValidAbsentGroup(e)) {
                return true;
            }
        }

        return false;
    }
}
