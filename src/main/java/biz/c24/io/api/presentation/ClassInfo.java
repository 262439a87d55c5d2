package biz.c24.io.api.presentation;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * The reflective view of a Java bean class that {@link JavaClassSink} and {@link JavaClassSource}
 * map data objects onto: its no-argument constructor and, per property name, its setter, getter
 * and field.
 * <p>
 * A property name is a data component name, matched as written and with its first letter in lower
 * case, so the element {@code FirstName} maps to {@code setFirstName}, {@code getFirstName} and a
 * field {@code FirstName} or {@code firstName}.
 */
public class ClassInfo {
    private final Class clazz;
    private final Constructor defaultConstructor;
    private final Map<String, Method> setters = new HashMap<String, Method>();
    private final Map<String, Method> getters = new HashMap<String, Method>();

    /**
     * Collects the constructor and the public single-argument setters and no-argument getters of
     * the class.
     *
     * @param clazz the bean class
     */
    public ClassInfo(final Class clazz) {
        this.clazz = clazz;
        Constructor constructor = null;
        try {
            constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
        } catch (final NoSuchMethodException e) {
            // reported by getDefaultConstructor
        }
        this.defaultConstructor = constructor;

        final Method[] methods = clazz.getMethods();
        for (int i = 0; i < methods.length; i++) {
            final Method method = methods[i];
            final String name = method.getName();
            if (Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            if (name.length() > 3 && name.startsWith("set") && method.getParameterTypes().length == 1) {
                setters.put(name.substring(3), method);
            } else if (method.getParameterTypes().length == 0 && method.getReturnType() != void.class) {
                if (name.length() > 3 && name.startsWith("get") && !name.equals("getClass")) {
                    getters.put(name.substring(3), method);
                } else if (name.length() > 2 && name.startsWith("is") && method.getReturnType() == boolean.class) {
                    getters.put(name.substring(2), method);
                }
            }
        }
    }

    /**
     * Returns the no-argument constructor of the class, made accessible.
     *
     * @return the constructor
     * @throws IllegalStateException if the class has no no-argument constructor
     */
    public Constructor getDefaultConstructor() {
        if (defaultConstructor == null) {
            throw new IllegalStateException("Class " + clazz.getName() + " has no no-argument constructor");
        }
        return defaultConstructor;
    }

    /**
     * Returns the setter of the property, or null if there is none.
     *
     * @param name the property name
     * @return the single-argument setter
     */
    public Method getSetterMethod(final String name) {
        return setters.get(capitalise(name));
    }

    /**
     * Returns the getter of the property ({@code getX}, or {@code isX} for a boolean), or null if
     * there is none.
     *
     * @param name the property name
     * @return the no-argument getter
     */
    public Method getGetterMethod(final String name) {
        return getters.get(capitalise(name));
    }

    /**
     * Returns the non-static field of the property in the class or its superclasses, made
     * accessible, or null if there is none.
     *
     * @param name the property name
     * @return the field
     */
    public Field getField(final String name) {
        final String decapitalised = Character.toLowerCase(name.charAt(0)) + name.substring(1);
        for (Class c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            final Field[] fields = c.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                final Field field = fields[i];
                if (!Modifier.isStatic(field.getModifiers())
                    && (field.getName().equals(name) || field.getName().equals(decapitalised))) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Returns the type arguments of the property's declared type, from its setter or else its
     * field; for {@code List<Item>} this is {@code [Item.class]}. A parameterized argument gives
     * its raw class.
     *
     * @param name the property name
     * @return the type argument classes, or null if the type is not parameterized or an argument
     *         is not a class
     */
    public Class[] getGenericTypes(final String name) {
        Type type = null;
        final Method setter = getSetterMethod(name);
        if (setter != null) {
            type = setter.getGenericParameterTypes()[0];
        } else {
            final Field field = getField(name);
            if (field != null) {
                type = field.getGenericType();
            }
        }
        if (!(type instanceof ParameterizedType)) {
            return null;
        }
        final Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
        final Class[] classes = new Class[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i] instanceof Class) {
                classes[i] = (Class) arguments[i];
            } else if (arguments[i] instanceof ParameterizedType) {
                classes[i] = (Class) ((ParameterizedType) arguments[i]).getRawType();
            } else {
                return null;
            }
        }
        return classes;
    }

    private static String capitalise(final String name) {
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
