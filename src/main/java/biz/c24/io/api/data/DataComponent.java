package biz.c24.io.api.data;

import biz.c24.io.api.C24Logger;
import biz.c24.io.api.ParserException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.log4j.Logger;

/**
 * A declaration in a model: an {@link Element} or an {@link Attribute}. It has a name, a
 * cardinality, a type, the model it belongs to, and optional default and fixed values.
 * <p>
 * The type may be given as an instance or as a class. A class is resolved on first use, through
 * its own static no-argument <code>getInstance()</code> method if it declares one, otherwise
 * through its public no-argument constructor. This lets generated models refer to types that are
 * not built yet.
 */
public abstract class DataComponent implements ModelComponent {
    private String name;

    private String originalName;

    private int minCardinality;

    private int maxCardinality;

    private DataType type;

    /** The class of the type, resolved into type on first use. */
    private Class typeClass;

    private DataModel model;

    private String defaultValue;

    private String fixedValue;

    private FormEnum form;

    private DataComponent ref;

    private String[] commonValues;

    private boolean preonMutable;

    /** The cached log (computed on demand). */
    private transient Logger log;

    /**
     * @param name the name of the declaration
     * @param minCardinality the minimum number of occurrences
     * @param maxCardinality the maximum number of occurrences, -1 for unbounded
     * @param type the type of the declaration
     * @param model the model the declaration belongs to (may be null)
     */
    protected DataComponent(String name, int minCardinality, int maxCardinality, DataType type, DataModel model) {
        this.name = name;
        this.minCardinality = minCardinality;
        this.maxCardinality = maxCardinality;
        this.type = type;
        this.model = model;
    }

    /**
     * @param name the name of the declaration
     * @param minCardinality the minimum number of occurrences
     * @param maxCardinality the maximum number of occurrences, -1 for unbounded
     * @param typeClass the class of the type, resolved on first use
     * @param model the model the declaration belongs to (may be null)
     */
    protected DataComponent(String name, int minCardinality, int maxCardinality, Class typeClass, DataModel model) {
        this(name, minCardinality, maxCardinality, (DataType) null, model);
        this.typeClass = typeClass;
    }

    /**
     * @return the name of the declaration
     */
    public String getName() {
        return name;
    }

    /**
     * @return the name of the declaration, as messages and JSON keys show it
     */
    public String toString() {
        return name;
    }

    /**
     * @param name the name of the declaration
     */
    public void setName(String name) {
        this.name = name;
        log = null;
    }

    /**
     * @return the name in the original schema or message format, or the name if none was set
     */
    public String getOriginalName() {
        return originalName != null ? originalName : name;
    }

    /**
     * @param originalName the name in the original schema or message format
     */
    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    /**
     * @return the minimum number of occurrences
     */
    public int getMinCardinality() {
        return minCardinality;
    }

    /**
     * @param minCardinality the minimum number of occurrences
     */
    public void setMinCardinality(int minCardinality) {
        this.minCardinality = minCardinality;
    }

    /**
     * @return the maximum number of occurrences, -1 for unbounded
     */
    public int getMaxCardinality() {
        return maxCardinality;
    }

    /**
     * @param maxCardinality the maximum number of occurrences, -1 for unbounded
     */
    public void setMaxCardinality(int maxCardinality) {
        this.maxCardinality = maxCardinality;
    }

    /**
     * @return true if the declaration may occur more than once
     */
    public boolean isRepeating() {
        return maxCardinality == -1 || maxCardinality > 1;
    }

    /**
     * @return true if the declaration may be absent
     */
    public boolean isOptional() {
        return minCardinality == 0;
    }

    /**
     * Returns the type, resolving a type class on first use. A declaration without a type of its
     * own takes the type of the declaration it refers to.
     *
     * @return the type, or null if none is known
     */
    public DataType getType() {
        if (type == null) {
            if (typeClass != null) {
                type = instantiate(typeClass);
            } else if (ref != null) {
                return ref.getType();
            }
        }
        return type;
    }

    /**
     * @param type the type of the declaration
     */
    public void setType(DataType type) {
        this.type = type;
        this.typeClass = null;
    }

    /**
     * @return the model the declaration belongs to, or null
     */
    public DataModel getModel() {
        return model;
    }

    /**
     * @return the default value as text, or null
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * @param defaultValue the default value as text, or null
     */
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * @return the fixed value as text, or null
     */
    public String getFixedValue() {
        return fixedValue;
    }

    /**
     * @param fixedValue the fixed value as text, or null
     */
    public void setFixedValue(String fixedValue) {
        this.fixedValue = fixedValue;
    }

    /**
     * @return the namespace form, falling back to the model's default
     */
    public FormEnum getForm() {
        return getForm(true);
    }

    /**
     * @param useDefault whether to fall back to the model's element or attribute form default
     * when no form is set on the declaration (UNQUALIFIED without a model)
     * @return the namespace form, or null if none is set and useDefault is false
     */
    public FormEnum getForm(boolean useDefault) {
        if (form != null || !useDefault) {
            return form;
        }
        if (model == null) {
            return FormEnum.UNQUALIFIED;
        }
        return this instanceof Attribute ? model.getAttributeFormDefault() : model.getElementFormDefault();
    }

    /**
     * @param form the namespace form, or null to use the model's default
     */
    public void setForm(FormEnum form) {
        this.form = form;
    }

    /**
     * @return the global declaration this one refers to, or null
     */
    public DataComponent getRef() {
        return ref;
    }

    /**
     * @param ref the global declaration this one refers to, or null
     */
    public void setRef(DataComponent ref) {
        this.ref = ref;
    }

    /**
     * @return true if the type is an element group or attribute group, whose members are written
     * as members of the enclosing object
     */
    public boolean isGroup() {
        DataType t = getType();
        return t instanceof ComplexDataType
                && (((ComplexDataType) t).isElementGroup() || ((ComplexDataType) t).isAttributeGroup());
    }

    /**
     * @return the values that binary (Preon) formats encode as an index for this declaration, or
     * null to use the type's
     */
    public String[] getCommonValues() {
        return commonValues;
    }

    /**
     * @param commonValues the values that binary (Preon) formats encode as an index, or null
     */
    public void setCommonValues(String[] commonValues) {
        this.commonValues = commonValues;
    }

    /**
     * @return true if binary (Preon) formats write values of this declaration in their mutable
     * encoding
     */
    public boolean isPreonMutable() {
        return preonMutable;
    }

    /**
     * @param preonMutable true if binary (Preon) formats write values of this declaration in
     * their mutable encoding
     */
    public void setPreonMutable(boolean preonMutable) {
        this.preonMutable = preonMutable;
    }

    /**
     * @return the log of this declaration, named after its class and name
     */
    public Logger getLog() {
        if (log == null) {
            log = C24Logger.getLogger(getClass().getName() + "." + name);
        }
        return log;
    }

    /**
     * Creates a new object for this declaration: a ComplexDataObject of the type's object class
     * for a complex type, the type's initial value for a simple type.
     *
     * @return the new object
     */
    public Object createObject() {
        return getType().createObject(this);
    }

    /**
     * Parses text into a value of this declaration. For a complex type with simple content the
     * result is a new object whose content is the parsed text.
     *
     * @param text the text to parse
     * @return the value
     * @throws ParserException if the text is not a valid value of the type
     */
    public Object parseObject(String text) throws ParserException {
        DataType t = getType();
        if (t instanceof SimpleDataType) {
            return ((SimpleDataType) t).parseObject(text);
        }
        SimpleDataType contentType = ((ComplexDataType) t).getContentType();
        if (contentType == null) {
            throw new ParserException("Type of '" + name + "' has no simple content", name);
        }
        ComplexDataObject obj = (ComplexDataObject) createObject();
        obj.setContent(contentType.parseObject(text));
        return obj;
    }

    /**
     * Formats a value of this declaration as text. For a complex object the content is formatted.
     *
     * @param value the value to format
     * @return the text
     */
    public String formatObject(Object value) {
        DataType t = getType();
        if (t instanceof SimpleDataType) {
            return ((SimpleDataType) t).formatObject(value);
        }
        if (value instanceof ComplexDataObject && ((ComplexDataObject) value).isContentAllowed()) {
            ComplexDataObject obj = (ComplexDataObject) value;
            return obj.getContent() == null ? "" : obj.getType().getContentType().formatObject(obj.getContent());
        }
        return String.valueOf(value);
    }

    /**
     * Resolves a type class through its own static getInstance method, or its no-argument
     * constructor when it declares none (an inherited getInstance would give the superclass's
     * shared instance).
     */
    private static DataType instantiate(Class typeClass) {
        try {
            try {
                Method m = typeClass.getDeclaredMethod("getInstance");
                if (Modifier.isStatic(m.getModifiers())) {
                    m.setAccessible(true);
                    Object obj = m.invoke(null);
                    if (typeClass.isInstance(obj)) {
                        return (DataType) obj;
                    }
                }
            } catch (NoSuchMethodException nsme) {
                // no shared instance, so build one below
            }
            return (DataType) typeClass.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException ite) {
            throw new IllegalStateException("Cannot create type " + typeClass.getName(), ite.getCause());
        } catch (ReflectiveOperationException roe) {
            throw new IllegalStateException("Cannot create type " + typeClass.getName(), roe);
        }
    }
}
