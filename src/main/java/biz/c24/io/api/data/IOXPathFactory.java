package biz.c24.io.api.data;

import biz.c24.io.api.presentation.LoaderUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jaxen.BaseXPath;
import org.jaxen.Context;
import org.jaxen.ContextSupport;
import org.jaxen.DefaultNavigator;
import org.jaxen.JaxenException;
import org.jaxen.NamespaceContext;
import org.jaxen.SimpleVariableContext;
import org.jaxen.XPath;
import org.jaxen.XPathFunctionContext;
import org.jaxen.function.StringFunction;
import org.jaxen.saxpath.SAXPathException;

/**
 * Creates {@link IOXPath} instances that evaluate XPath 1.0 expressions (with Jaxen) over a
 * ComplexDataObject tree. The tree is seen as an XML document: each element value is an element
 * node named after its declaration, each present attribute is an attribute node, simple values and
 * simple or mixed content are text. Element groups add no node of their own: their children appear
 * in the enclosing element, as they do in XML.
 */
public class IOXPathFactory {
    /**
     * Compiles an XPath statement with its options.
     *
     * @param statement the statement
     * @return the compiled expression
     * @throws IOXPathException if the expression is not valid XPath
     */
    public static IOXPath getInstance(XPathStatement statement) throws IOXPathException {
        return new JaxenXPath(statement.getXPath(), statement.isIgnoreDocumentNode(), statement.isNamespaceAware());
    }

    /**
     * Compiles an XPath expression that is not namespace aware and in which the root object acts as
     * the document node.
     *
     * @param xpath the expression
     * @return the compiled expression
     * @throws IOXPathException if the expression is not valid XPath
     */
    public static IOXPath getInstance(String xpath) throws IOXPathException {
        return new JaxenXPath(xpath, true, false);
    }

    /**
     * The IOXPath implementation: a Jaxen expression bound to a {@link ObjectNavigator}.
     */
    private static final class JaxenXPath implements IOXPath {
        private final ObjectNavigator navigator;
        private final BaseXPath xpath;

        JaxenXPath(String expression, boolean ignoreDocumentNode, boolean namespaceAware) throws IOXPathException {
            navigator = new ObjectNavigator(ignoreDocumentNode, namespaceAware);
            try {
                xpath = new BaseXPath(expression, navigator);
            } catch (JaxenException e) {
                throw new IOXPathException("Invalid XPath '" + expression + "': " + e.getMessage(), e);
            }
        }

        public Number getNumber(ComplexDataObject context) throws IOXPathException {
            try {
                return xpath.numberValueOf(createContext(context));
            } catch (JaxenException e) {
                throw failure(e);
            }
        }

        public boolean getBoolean(ComplexDataObject context) throws IOXPathException {
            try {
                return xpath.booleanValueOf(createContext(context));
            } catch (JaxenException e) {
                throw failure(e);
            }
        }

        public Object getObject(ComplexDataObject context) throws IOXPathException {
            try {
                Object result = xpath.evaluate(createContext(context));
                if (result instanceof List) {
                    List nodes = (List) result;
                    return nodes.isEmpty() ? null : ((Node) nodes.get(0)).getValue();
                }
                return result;
            } catch (JaxenException e) {
                throw failure(e);
            }
        }

        public List<String> getStringValues(ComplexDataObject context) throws IOXPathException {
            try {
                Object result = xpath.evaluate(createContext(context));
                List<String> values = new ArrayList<String>();
                if (result instanceof List) {
                    for (Iterator it = ((List) result).iterator(); it.hasNext();) {
                        values.add(StringFunction.evaluate(it.next(), navigator));
                    }
                } else {
                    values.add(StringFunction.evaluate(result, navigator));
                }
                return values;
            } catch (JaxenException e) {
                throw failure(e);
            }
        }

        /**
         * A fresh node tree and context per evaluation, so an expression may be shared between
         * threads and always sees the object's current state.
         */
        private Context createContext(final ComplexDataObject object) {
            NamespaceContext namespaces = null;
            if (navigator.namespaceAware) {
                namespaces = new NamespaceContext() {
                    public String translateNamespacePrefixToUri(String prefix) {
                        NamespaceMapping mapping = object.getNamespaceMappingForPrefix(prefix, true);
                        return mapping == null ? null : mapping.getUri();
                    }
                };
            }
            ContextSupport support = new ContextSupport(namespaces, XPathFunctionContext.getInstance(),
                    new SimpleVariableContext(), navigator);
            Context context = new Context(support);
            context.setNodeSet(Collections.singletonList(navigator.nodeFor(object)));
            return context;
        }

        private IOXPathException failure(JaxenException e) {
            return new IOXPathException("Error evaluating XPath '" + xpath + "': " + e.getMessage(), e);
        }
    }

    /**
     * A node of the XML view of an object tree. Children and attributes are built once per node,
     * so a node reached twice is the same instance, as Jaxen's node-set handling needs.
     */
    private abstract static class Node {
        final Node parent;

        Node(Node parent) {
            this.parent = parent;
        }

        /**
         * @return the object this node stands for
         */
        abstract Object getValue();

        List<Node> getChildren() {
            return Collections.emptyList();
        }

        List<Node> getAttributes() {
            return Collections.emptyList();
        }
    }

    /**
     * The document node: a DocumentRoot, whose elements are its children, or a node holding the
     * root object as its only element.
     */
    private static final class DocumentNode extends Node {
        private final ComplexDataObject root;
        private List<Node> children;

        DocumentNode(ComplexDataObject root) {
            super(null);
            this.root = root;
        }

        Object getValue() {
            return root;
        }

        List<Node> getChildren() {
            if (children == null) {
                children = new ArrayList<Node>();
                if (root instanceof DocumentRoot) {
                    addContent(this, root, children);
                } else {
                    children.add(new ElementNode(this, root.getName(), root.getDefiningElementDecl(), root));
                }
            }
            return children;
        }
    }

    private static final class ElementNode extends Node {
        final String name;
        final DataComponent decl;
        final Object value;
        private List<Node> children;
        private List<Node> attributes;

        ElementNode(Node parent, String name, DataComponent decl, Object value) {
            super(parent);
            this.name = name;
            this.decl = decl;
            this.value = value;
        }

        Object getValue() {
            return value;
        }

        List<Node> getChildren() {
            if (children == null) {
                children = new ArrayList<Node>();
                if (value instanceof ComplexDataObject) {
                    addContent(this, (ComplexDataObject) value, children);
                } else {
                    String text = format(decl.getType(), value);
                    if (text.length() > 0) {
                        children.add(new TextNode(this, text));
                    }
                }
            }
            return children;
        }

        List<Node> getAttributes() {
            if (attributes == null) {
                attributes = new ArrayList<Node>();
                if (value instanceof ComplexDataObject) {
                    addAttributes(this, (ComplexDataObject) value, attributes);
                }
            }
            return attributes;
        }
    }

    private static final class AttributeNode extends Node {
        final Attribute decl;
        final Object value;

        AttributeNode(Node parent, Attribute decl, Object value) {
            super(parent);
            this.decl = decl;
            this.value = value;
        }

        Object getValue() {
            return value;
        }
    }

    private static final class TextNode extends Node {
        final String text;

        TextNode(Node parent, String text) {
            super(parent);
            this.text = text;
        }

        Object getValue() {
            return text;
        }
    }

    private static String format(DataType type, Object value) {
        String text = LoaderUtils.formatObjectAsXML(type, value);
        return text == null ? "" : text;
    }

    /**
     * Adds the text and element children of an object in document order: simple content first,
     * each mixed content chunk before the element at its position and the rest at the end. Null
     * element values are left out and element groups are flattened.
     */
    private static void addContent(Node owner, ComplexDataObject object, List<Node> out) {
        if (object.isContentAllowed() && object.getContent() != null) {
            String text = format(object.getType().getContentType(), object.getContent());
            if (text.length() > 0) {
                out.add(new TextNode(owner, text));
            }
        }
        boolean mixed = object.isMixedContentAllowed();
        int position = 0;
        for (int i = 0, declCount = object.getElementDeclCount(); i < declCount; i++) {
            String name = object.getElementDecl(i).getName();
            for (int j = 0, count = object.getElementCount(name); j < count; j++) {
                if (mixed) {
                    addMixedContent(owner, object, position, out);
                }
                position++;
                Object value = object.getElement(name, j);
                Element decl = object.getElementDecl(name, j);
                if (value == null) {
                    continue;
                }
                if (decl.isGroup() && value instanceof ComplexDataObject) {
                    addContent(owner, (ComplexDataObject) value, out);
                } else {
                    out.add(new ElementNode(owner, decl.getName(), decl, value));
                }
            }
        }
        if (mixed) {
            for (int i = position; i < object.getMixedContentCount(); i++) {
                addMixedContent(owner, object, i, out);
            }
        }
    }

    private static void addMixedContent(Node owner, ComplexDataObject object, int index, List<Node> out) {
        if (index < object.getMixedContentCount()) {
            String text = object.getMixedContent(index);
            if (text != null && text.length() > 0) {
                out.add(new TextNode(owner, text));
            }
        }
    }

    /**
     * Adds the present attributes of an object, flattening attribute groups.
     */
    private static void addAttributes(Node owner, ComplexDataObject object, List<Node> out) {
        for (int i = 0, declCount = object.getAttrDeclCount(); i < declCount; i++) {
            Attribute decl = object.getAttrDecl(i);
            if (!object.isAttrPresent(decl.getName())) {
                continue;
            }
            Object value = object.getAttr(decl.getName());
            if (decl.isGroup() && value instanceof ComplexDataObject) {
                addAttributes(owner, (ComplexDataObject) value, out);
            } else if (value != null) {
                out.add(new AttributeNode(owner, decl, value));
            }
        }
    }

    /**
     * The Jaxen navigator over {@link Node}s.
     */
    private static final class ObjectNavigator extends DefaultNavigator {
        private static final long serialVersionUID = 1L;

        final boolean ignoreDocumentNode;
        final boolean namespaceAware;

        ObjectNavigator(boolean ignoreDocumentNode, boolean namespaceAware) {
            this.ignoreDocumentNode = ignoreDocumentNode;
            this.namespaceAware = namespaceAware;
        }

        /**
         * Builds the node tree of the document holding the object and returns the object's node.
         * When the document node is ignored, the root object's element has no parent and acts as
         * the document node (a DocumentRoot above it is left out); otherwise a document node holds
         * it (a DocumentRoot is that document node). Element group objects on the way are
         * skipped, as they have no node of their own.
         */
        Node nodeFor(ComplexDataObject object) {
            List<ComplexDataObject> path = new ArrayList<ComplexDataObject>();
            ComplexDataObject top = object;
            while (top.getParent() != null && !(ignoreDocumentNode && top.getParent() instanceof DocumentRoot)) {
                path.add(0, top);
                top = top.getParent();
            }
            Node node;
            if (top instanceof DocumentRoot) {
                node = new DocumentNode(top);
            } else if (ignoreDocumentNode) {
                node = new ElementNode(null, top.getName(), top.getDefiningElementDecl(), top);
            } else {
                node = new DocumentNode(top).getChildren().get(0);
            }
            for (ComplexDataObject step : path) {
                if (step.getType().isElementGroup()) {
                    continue;
                }
                Node child = null;
                for (Node candidate : node.getChildren()) {
                    if (candidate instanceof ElementNode && ((ElementNode) candidate).value == step) {
                        child = candidate;
                        break;
                    }
                }
                if (child == null) {
                    break;
                }
                node = child;
            }
            return node;
        }

        public Iterator getChildAxisIterator(Object contextNode) {
            return ((Node) contextNode).getChildren().iterator();
        }

        public Iterator getAttributeAxisIterator(Object contextNode) {
            return ((Node) contextNode).getAttributes().iterator();
        }

        public Iterator getParentAxisIterator(Object contextNode) {
            Node parent = ((Node) contextNode).parent;
            return parent == null ? Collections.emptyIterator() : Collections.singletonList(parent).iterator();
        }

        public Object getParentNode(Object contextNode) {
            return ((Node) contextNode).parent;
        }

        public Object getDocumentNode(Object contextNode) {
            Node node = (Node) contextNode;
            while (node.parent != null) {
                node = node.parent;
            }
            return node;
        }

        public String getElementNamespaceUri(Object element) {
            DataComponent decl = ((ElementNode) element).decl;
            if (!namespaceAware || decl == null
                    || (FormEnum.QUALIFIED != decl.getForm(true) && decl.getRef() == null)) {
                return "";
            }
            String namespace = decl.getModel().getTargetNamespace();
            return namespace == null ? "" : namespace;
        }

        public String getElementName(Object element) {
            return ((ElementNode) element).name;
        }

        public String getElementQName(Object element) {
            return ((ElementNode) element).name;
        }

        public String getAttributeNamespaceUri(Object attr) {
            Attribute decl = ((AttributeNode) attr).decl;
            if (!namespaceAware || FormEnum.QUALIFIED != decl.getForm()) {
                return "";
            }
            String namespace = decl.getModel().getTargetNamespace();
            return namespace == null ? "" : namespace;
        }

        public String getAttributeName(Object attr) {
            return ((AttributeNode) attr).decl.getName();
        }

        public String getAttributeQName(Object attr) {
            return ((AttributeNode) attr).decl.getName();
        }

        public boolean isDocument(Object object) {
            return object instanceof DocumentNode;
        }

        public boolean isElement(Object object) {
            return object instanceof ElementNode;
        }

        public boolean isAttribute(Object object) {
            return object instanceof AttributeNode;
        }

        public boolean isNamespace(Object object) {
            return false;
        }

        public boolean isComment(Object object) {
            return false;
        }

        public boolean isText(Object object) {
            return object instanceof TextNode;
        }

        public boolean isProcessingInstruction(Object object) {
            return false;
        }

        public String getCommentStringValue(Object comment) {
            return "";
        }

        public String getElementStringValue(Object element) {
            StringBuilder text = new StringBuilder();
            appendText((Node) element, text);
            return text.toString();
        }

        private void appendText(Node node, StringBuilder text) {
            for (Node child : node.getChildren()) {
                if (child instanceof TextNode) {
                    text.append(((TextNode) child).text);
                } else {
                    appendText(child, text);
                }
            }
        }

        public String getAttributeStringValue(Object attr) {
            AttributeNode node = (AttributeNode) attr;
            return format(node.decl.getType(), node.value);
        }

        public String getNamespaceStringValue(Object ns) {
            return "";
        }

        public String getTextStringValue(Object text) {
            return ((TextNode) text).text;
        }

        public String getNamespacePrefix(Object ns) {
            return null;
        }

        public XPath parseXPath(String xpath) throws SAXPathException {
            return new BaseXPath(xpath, this);
        }
    }
}
