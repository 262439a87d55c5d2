package biz.c24.io.api.data;

/**
 * The document node above a message's root object. Its type declares the global elements a
 * document may start with; it holds one of them, the root element. Sinks write the root element
 * in its place, and the root element's object reports itself as root.
 */
public class DocumentRoot extends ComplexDataObject {
    /**
     * Creates a document root whose defining declaration is set afterwards.
     */
    public DocumentRoot() {
    }

    /**
     * @param definingElementDecl the declaration of the document root, whose type declares the
     * global elements
     */
    public DocumentRoot(Element definingElementDecl) {
        super(definingElementDecl);
    }

    /**
     * @return the declaration of the first element present, or null if there is none
     */
    public Element getRootElementDecl() {
        int count = getElementDeclCount();
        for (int i = 0; i < count; ++i) {
            Element element = getElementDecl(i);
            if (getElementCount(element.getName()) > 0) {
                return element;
            }
        }
        return null;
    }

    /**
     * @return the value of the first element present, or null if there is none
     */
    public Object getRootElement() {
        Element element = getRootElementDecl();
        return element == null ? null : getElement(element.getName(), 0);
    }
}
