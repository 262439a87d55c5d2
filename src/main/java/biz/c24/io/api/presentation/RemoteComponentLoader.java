package biz.c24.io.api.presentation;

import biz.c24.io.api.data.Element;

import java.util.List;

/**
 * Loader that knows the remote components of the parse: elements registered with the SAX source
 * (see {@link SAXSource#registerRemoteComponent(Element)}) that may stand for a wildcard of the
 * model, and whether a wildcard may hold elements that are not known at all.
 */
class RemoteComponentLoader extends ChainedLoader {

    private final boolean unknownComponentsAllowed;

    /**
     * Creates the loader.
     *
     * @param unknownComponentsAllowed
     *                Whether a wildcard may hold elements that no model declares
     * @param elementOrderValidationEnabled
     *                Whether element order is validated; not used by this loader
     */
    public RemoteComponentLoader(boolean unknownComponentsAllowed, boolean elementOrderValidationEnabled) {
        this.unknownComponentsAllowed = unknownComponentsAllowed;
    }

    /**
     * @return true if any remote component is registered for this parse.
     */
    public boolean hasRemoteComponent() {
        return !DefaultContext.getContext().getRemoteComponents().isEmpty();
    }

    /**
     * Looks up a registered remote component by the name of a tag.
     *
     * @param uri
     *                The namespace URI of the tag
     * @param name
     *                The local name of the tag
     * @param strictNamespaces
     *                Whether the namespace must match as well as the name
     * @return The first registered element that matches, or null.
     */
    public Element getRemoteElement(String uri, String name, boolean strictNamespaces) {
        List<Element> components = DefaultContext.getContext().getRemoteComponents();
        for (Element element : components) {
            if (LoaderUtils.isInstanceOf(element, name, strictNamespaces ? uri : null)) {
                return element;
            }
        }
        return null;
    }

    /**
     * @return true if a wildcard may hold elements that no model declares.
     */
    public boolean allowedAny() {
        return unknownComponentsAllowed;
    }
}
