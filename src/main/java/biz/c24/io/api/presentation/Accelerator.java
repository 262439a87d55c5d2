package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.IOXPathException;
import biz.c24.io.api.data.IOXPathFactory;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.ValidationManager;
import biz.c24.io.api.data.VirtualElement;
import biz.c24.io.api.data.XPathStatement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Computes from the model what {@link TextualSource} needs to know about the fields it parses:
 * their sizes, how often they may repeat, the order in which they come and the initiators that
 * may follow them.
 */
public class Accelerator implements Serializable {

    /**
     * Computes the number of characters of a simple field of fixed size: the value of its length
     * constraint evaluated on its parent, or the size of its type when its minimum and maximum
     * sizes are equal.
     *
     * @param parent the object the field belongs to
     * @param element the declaration of the field
     * @param source the source parsing the field
     * @param definingElement the element being parsed (the field declaration)
     * @param context the object being filled (the parent)
     * @param manager the validation manager of the source
     * @return the size, or a negative number when the field is not of fixed size
     */
    public int computeFixedSize(ComplexDataObject parent, Element element, TextualSource source, Element definingElement, ComplexDataObject context, ValidationManager manager) {
        XPathStatement lengthConstraint = element.getLengthConstraint();
        if (lengthConstraint != null) {
            try {
                Number length = IOXPathFactory.getInstance(lengthConstraint).getNumber(parent);
                return length == null ? -1 : length.intValue();
            } catch (IOXPathException e) {
                // the fields the length is computed from are not there: the size is not known
                return -1;
            }
        }
        DataType type = element.getType();
        if (type instanceof SimpleDataType) {
            SimpleDataType simpleType = (SimpleDataType) type;
            if (simpleType.getMaxSize() >= 0 && simpleType.getMinSize() == simpleType.getMaxSize()) {
                return simpleType.getMaxSize();
            }
        }
        return -1;
    }

    /**
     * Computes the least number of characters a simple field may hold: the minimum size of its
     * type. Complex fields have no minimum.
     *
     * @param parent the object the field belongs to
     * @param element the declaration of the field
     * @param source the source parsing the field
     * @param definingElement the element being parsed (the field declaration)
     * @param context the object being filled (the parent)
     * @param manager the validation manager of the source
     * @return the minimum size, 0 or more
     */
    public int computeMinSize(ComplexDataObject parent, Element element, TextualSource source, Element definingElement, ComplexDataObject context, ValidationManager manager) {
        DataType type = element.getType();
        if (type instanceof SimpleDataType) {
            return Math.max(0, ((SimpleDataType) type).getMinSize());
        }
        return 0;
    }

    /**
     * Computes how many times an element may occur in the object being filled.
     *
     * @param node the object being filled
     * @param element the declaration of the element
     * @param source the source parsing the element
     * @param nodeElement the element defining the node
     * @param context the parent of the node
     * @param manager the validation manager of the source
     * @return the maximum number of occurrences, or -1 when unbounded
     */
    public long computeMaxCardinality(ComplexDataObject node, Element element, TextualSource source, Element nodeElement, ComplexDataObject context, ValidationManager manager) {
        return element.getMaxCardinality();
    }

    /**
     * Lists the element declarations of an object in the order in which their data comes.
     * Virtual elements hold no data and are left out.
     *
     * @param object the object being filled
     * @return the element declarations
     */
    public List getList(ComplexDataObject object) {
        List list = new ArrayList();
        for (int i = 0, count = object.getElementDeclCount(); i < count; i++) {
            Element element = object.getElementDecl(i);
            if (!(element instanceof VirtualElement)) {
                list.add(element);
            }
        }
        return list;
    }

    /**
     * Finds the initiators the data may go on with after an element of an object: the initiator of
     * a further occurrence of the element, then those of the following declarations up to and
     * including the first mandatory one (in an 'all' group, those of every other declaration; in
     * a 'choice', none). A declaration whose type has no initiator of its own contributes those
     * its own content may start with.
     *
     * @param parent the object the element belongs to
     * @param element the declaration of the element
     * @param manager the validation manager of the source
     * @return the initiators, or null when none may follow
     */
    public String[] findNextInitiator(ComplexDataObject parent, Element element, ValidationManager manager) {
        ComplexDataType type = parent.getType();
        if (type.getContentModel() == ContentModelEnum.CHOICE) {
            return null;
        }
        Set initiators = new LinkedHashSet();
        List list = getList(parent);
        int index = list.indexOf(element);
        if (index < 0) {
            return null;
        }
        if (element.getMaxCardinality() == -1 || element.getMaxCardinality() > 1) {
            addStartInitiators(element, initiators, new HashSet());
        }
        boolean all = type.getContentModel() == ContentModelEnum.ALL;
        for (int i = all ? 0 : index + 1; i < list.size(); i++) {
            Element next = (Element) list.get(i);
            if (next == element) {
                continue;
            }
            addStartInitiators(next, initiators, new HashSet());
            if (!all && next.getMinCardinality() > 0) {
                break;
            }
        }
        return initiators.isEmpty() ? null : (String[]) initiators.toArray(new String[initiators.size()]);
    }

    /**
     * Adds the initiators the data of an element may start with; types already visited are not
     * looked into again.
     */
    private void addStartInitiators(Element element, Set initiators, Set visited) {
        DataType type = element.getType();
        if (type.getInitiator() != null) {
            initiators.addAll(Arrays.asList(type.getInitiator()));
        } else if (type instanceof ComplexDataType && visited.add(type)) {
            ComplexDataType complexType = (ComplexDataType) type;
            for (int i = 0, count = complexType.getElementDeclCount(); i < count; i++) {
                Element child = complexType.getElementDecl(i);
                addStartInitiators(child, initiators, visited);
                if (complexType.getContentModel() == ContentModelEnum.SEQUENCE && child.getMinCardinality() > 0) {
                    break;
                }
            }
        }
    }
}
