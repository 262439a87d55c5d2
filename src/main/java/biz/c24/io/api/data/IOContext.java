package biz.c24.io.api.data;

/**
 * A position in an object tree: a parent object, one of its declarations and the value found
 * there. The object iterators of Utils return these.
 */
public class IOContext {
    private ComplexDataObject parent;

    private Object instance;

    private DataComponent component;

    /**
     * Creates an empty context.
     */
    public IOContext() {
    }

    /**
     * @param parent the object holding the value
     * @param instance the value
     * @param component the declaration of the value
     */
    public IOContext(ComplexDataObject parent, Object instance, DataComponent component) {
        this.parent = parent;
        this.instance = instance;
        this.component = component;
    }

    /**
     * @return the object holding the value
     */
    public ComplexDataObject getParent() {
        return parent;
    }

    /**
     * @param parent the object holding the value
     */
    public void setParent(ComplexDataObject parent) {
        this.parent = parent;
    }

    /**
     * @return the value
     */
    public Object getInstance() {
        return instance;
    }

    /**
     * @param instance the value
     */
    public void setInstance(Object instance) {
        this.instance = instance;
    }

    /**
     * @return the declaration of the value
     */
    public DataComponent getComponent() {
        return component;
    }

    /**
     * @param component the declaration of the value
     */
    public void setComponent(DataComponent component) {
        this.component = component;
    }
}
