package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;

import org.apache.log4j.Level;
import org.xml.sax.SAXException;

/**
 * Loader for element groups: declarations whose type is a group of elements that are written
 * inline in the enclosing element, with no tag of their own.
 * <p>
 * When a tag is not declared directly by the current object, {@link #onStartElement(TagName)}
 * opens a context for a group that declares it (directly or through nested groups), with a new
 * group object as target; the caller then matches the tag again in that context. When the tag
 * cannot be found in an open group either, the group is closed so that the caller retries in the
 * enclosing object. A group object is added to its parent when its context is closed.
 */
class GroupLoader extends AbstractComplexObjectLoader {

    private final boolean strictNamespaces;

    /**
     * Creates the loader.
     *
     * @param elementOrderValidationEnabled
     *                Whether the order of elements inside a group is validated
     * @param strictNamespaces
     *                Whether tags are matched by namespace as well as by local name
     */
    public GroupLoader(boolean elementOrderValidationEnabled, boolean strictNamespaces) {
        super(elementOrderValidationEnabled);
        this.strictNamespaces = strictNamespaces;
    }

    /**
     * Opens a group of the current object that can hold the tag, or else closes the current
     * group. Does nothing when neither is possible.
     */
    @Override
    public void onStartElement(TagName name) throws SAXException {
        DefaultContext context = DefaultContext.getContext();
        ComplexDataObject parent = context.getTarget();
        if (parent == null) {
            return;
        }
        int count = parent.getElementDeclCount();
        for (int i = 0; i < count; i++) {
            Element group = parent.getElementDecl(i);
            if (!group.isGroup() || !LoaderUtils.isComplexObject(group) || !isAllowedElement(parent, group.getName())) {
                continue;
            }
            ComplexDataObject object = (ComplexDataObject) group.createObject();
            if (declares(object, name)) {
                DefaultContext groupContext = context.push();
                groupContext.setGroup(true);
                groupContext.setExpectedType(group);
                groupContext.setName(new TagName(group.getOriginalName(), name.getUri()));
                groupContext.setTarget(object);
                groupContext.setLoader(this);
                if (groupContext.getLog().isEnabledFor(Level.DEBUG)) {
                    debug("Opened group '" + group.getName() + "' for '" + name + "'");
                }
                return;
            }
        }
        if (context.isGroup()) {
            close(context);
        }
    }

    /**
     * Closes every group context on top of the stack, adding each group object to its parent.
     */
    @Override
    public void onEndElement(TagName name) throws SAXException {
        DefaultContext context = DefaultContext.getContext();
        while (context.isGroup()) {
            close(context);
            context = DefaultContext.getContext();
        }
    }

    private void close(DefaultContext context) throws SAXException {
        if (context.getLog().isEnabledFor(Level.DEBUG)) {
            debug("Closed group '" + context.getExpectedType().getName() + "'");
        }
        context.pop();
        DefaultContext parentContext = DefaultContext.getContext();
        if (parentContext.getLoader() != null) {
            parentContext.getLoader().receive(context.getName(), context.getTarget());
        }
    }

    /**
     * @return true if the object, or a group nested in it, declares the tag.
     */
    private boolean declares(ComplexDataObject object, TagName name) {
        if (ExpectedTypeLoader.findIn(object, name, strictNamespaces) != null) {
            return true;
        }
        int count = object.getElementDeclCount();
        for (int i = 0; i < count; i++) {
            Element group = object.getElementDecl(i);
            if (group.isGroup() && LoaderUtils.isComplexObject(group)
                    && declares((ComplexDataObject) group.createObject(), name)) {
                return true;
            }
        }
        return false;
    }
}
