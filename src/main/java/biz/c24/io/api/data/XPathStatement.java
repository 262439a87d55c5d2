package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * An XPath expression together with the options used to evaluate it against a
 * ComplexDataObject tree (see {@link IOXPathFactory}).
 */
public class XPathStatement implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String xpath;
    private final boolean ignoreDocumentNode;
    private final boolean namespaceAware;

    /**
     * Creates an XPath statement.
     *
     * @param xpath the XPath expression
     * @param ignoreDocumentNode true if the root object of the tree acts as the document node, so that
     *        "/a" selects the child "a" of the root object; false if a document node sits above the root
     *        object, so that "/root/a" is needed
     * @param namespaceAware true if element names carry the target namespace of their model and
     *        prefixes are resolved through the namespace mappings of the object evaluated; false if
     *        names are matched without namespaces
     */
    public XPathStatement(String xpath, boolean ignoreDocumentNode, boolean namespaceAware) {
        this.xpath = xpath;
        this.ignoreDocumentNode = ignoreDocumentNode;
        this.namespaceAware = namespaceAware;
    }

    /**
     * @return the XPath expression
     */
    public String getXPath() {
        return xpath;
    }

    /**
     * @return true if the root object acts as the document node
     */
    public boolean isIgnoreDocumentNode() {
        return ignoreDocumentNode;
    }

    /**
     * @return true if names are matched with their namespaces
     */
    public boolean isNamespaceAware() {
        return namespaceAware;
    }
}
