package biz.c24.io.api.presentation;

import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;

/**
 * <code>JavaClassSource</code> is the reverse of {@link JavaClassSink}: it reads a Java bean
 * written by <code>JavaClassSink.writeObject</code> from its stream with an
 * <code>ObjectInputStream</code> and builds the {@link ComplexDataObject} again.
 * <p>
 * Each element and attribute is read through the getter of the same name or, where no getter
 * exists, through the field of that name (see {@link ClassInfo}). Arrays and collections give one
 * occurrence per item, a null value or a missing property gives none, a bean for a complex element gives a nested
 * object, and an enum constant gives its name.
 */
public class JavaClassSource extends Source {
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a <code>JavaClassSource</code> with no input set.
     */
    public JavaClassSource() {
        super();
    }

    /**
     * Constructs a <code>JavaClassSource</code> reading the given stream.
     *
     * @param stream the stream holding the serialized bean
     */
    public JavaClassSource(final InputStream stream) {
        super(stream);
    }

    /**
     * Reads the next bean and sets its properties on the given object.
     *
     * @param cdo the object to fill
     * @throws IOException if the bean cannot be read or does not match the object's type
     */
    @Override
    public void readObject(final ComplexDataObject cdo) throws IOException {
        final Object bean;
        try {
            bean = new ObjectInputStream(getInputStream()).readObject();
        } catch (final ClassNotFoundException e) {
            throw new IOException("Class not found: " + e.getMessage(), e);
        }
        try {
            fill(cdo, bean);
        } catch (final InvocationTargetException e) {
            throw new IOException("Cannot invoke getter: " + e.getMessage(), e);
        } catch (final IllegalAccessException e) {
            throw new IOException("Illegal access detected: " + e.getMessage(), e);
        }
    }

    private void fill(final ComplexDataObject cdo, final Object bean)
        throws InvocationTargetException, IllegalAccessException {
        final ClassInfo classInfo = new ClassInfo(bean.getClass());

        for (int i = 0; i < cdo.getElementDeclCount(); i++) {
            final Element decl = cdo.getElementDecl(i);
            final Object value = getProperty(classInfo, bean, decl.getName());
            if (value == null) {
                continue;
            }
            if (value.getClass().isArray()) {
                for (int j = 0; j < Array.getLength(value); j++) {
                    cdo.addElement(decl.getName(), toData(decl, Array.get(value, j)));
                }
            } else if (value instanceof Collection) {
                for (final Iterator it = ((Collection) value).iterator(); it.hasNext();) {
                    cdo.addElement(decl.getName(), toData(decl, it.next()));
                }
            } else {
                cdo.addElement(decl.getName(), toData(decl, value));
            }
        }

        for (int i = 0; i < cdo.getAttrDeclCount(); i++) {
            final Attribute decl = cdo.getAttrDecl(i);
            final Object value = getProperty(classInfo, bean, decl.getName());
            if (value != null) {
                cdo.setAttr(decl.getName(), toSimpleValue(value));
            }
        }
    }

    private Object toData(final Element decl, final Object value)
        throws InvocationTargetException, IllegalAccessException {
        if (value != null && decl.getType() instanceof ComplexDataType) {
            final ComplexDataObject child = (ComplexDataObject) decl.createObject();
            fill(child, value);
            return child;
        }
        return toSimpleValue(value);
    }

    /**
     * Enum constants become their names and string buffers their text, as JavaClassSink maps
     * strings onto them; other values are kept.
     */
    private Object toSimpleValue(final Object value) {
        if (value instanceof Enum) {
            return ((Enum) value).name();
        } else if (value instanceof CharSequence && !(value instanceof String)) {
            return value.toString();
        }
        return value;
    }

    /**
     * Returns the value of the property, or null when the bean has no getter or field for it, as
     * JavaClassSink needs one only for components that hold a value.
     */
    private Object getProperty(final ClassInfo classInfo, final Object bean, final String name)
        throws InvocationTargetException, IllegalAccessException {
        final Method getter = classInfo.getGetterMethod(name);
        if (getter != null) {
            return getter.invoke(bean);
        }
        final Field field = classInfo.getField(name);
        if (field != null) {
            return field.get(bean);
        }
        return null;
    }
}
