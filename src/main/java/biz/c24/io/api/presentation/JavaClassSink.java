package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DocumentRoot;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * <code>JavaClassSink</code> maps a {@link ComplexDataObject} to an instance
 * of the root class set with <code>setRootClass(Class clazz)</code>.
 * Elements and attributes are assigned through setter methods or, where no
 * setter exists, through fields of the same name. Array, <code>Set</code> and
 * <code>List</code> targets receive all occurrences of an element. The
 * converted object is written to the stream with an
 * <code>ObjectOutputStream</code>.
 *
 * @see Sink 
 */
public class JavaClassSink extends Sink {
    private Class rootClazz; // root class
    /**
     * Reflection results are cached per class, keyed by identity. A clone starts with empty
     * caches.
     */
    private IdentityHashMap classInfoMap = new IdentityHashMap();
    private IdentityHashMap enumClassInfoMap = new IdentityHashMap();

    /**
     * Constructs a <code>JavaClassSink</code>
     * @see Sink
     */
    public JavaClassSink() {
    }

    /**
     * Constructs a <code>JavaClassSink</code> which clones a 
     * <code>JavaClassSink</code> with the exception the output is not set.
     * @param clone the <code>JavaClassSink</code> to clone.
     */
    public JavaClassSink(JavaClassSink clone) {
    	// Only the root class is copied. The clone has no output set, and its class-info caches
    	// start empty.
    	rootClazz=clone.rootClazz;
	}
    
	/**
     * Constructs a <code>JavaClassSink</code> which uses the given stream
     * @param stream the <code>OutputStream</code> to use.
     * @see Sink
     */
    public JavaClassSink(OutputStream stream) {
        super(stream);
    }

    /**
     * Gets the root class for this sink
     * @return The root class
     */
    public Class getRootClass() {
        return rootClazz;
    }

    /**
     * Sets the root class for this sink
     * @param rootClazz The root class
     */
    public void setRootClass(Class rootClazz) {
        this.rootClazz = rootClazz;
    }

    /**
     * Writer cannot be set on <code>JavaClassSink</code> it works only
     * with stream used internally by <code>ObjectOutputStream</code>
     * @param writer the <code>Writer</code> to use.
     */
    public void setWriter(Writer writer) {
        // Always throws, because ObjectOutputStream writes bytes and needs a stream rather than a
        // character writer.
        throw new UnsupportedOperationException("unsupported method, use setOutputStream(OutputStream) instead");
    }

    /**
     * Uses <code>stream()</code> to write out the object converted to
     * java class instance as defined by this sink
     * @param obj the <code>ComplexDataObject</code> whose content you 
     * want to parse as an object.
     * @throws IOException if the conversion or writing fails
     */
    public void writeObject(ComplexDataObject obj) throws IOException {
        checkInit();
        Object outObj = convertObject(obj);

        // A new ObjectOutputStream is created on each call, so each written object is preceded by
        // its own stream header. The converted object must be Serializable.
        ObjectOutputStream oos = new ObjectOutputStream(stream());
        oos.writeObject(outObj);
        oos.flush();
    }

    /**
     * Convenience method for converting a particular {@link ComplexDataObject ComplexDataObject}
     * into an instance of the root class of this sink.
     * @param cdo the object to convert.
     * @return the converted object according to the Java class set
     * 		   to this JavaClassSink instance 
     * @throws IOException if the conversion fails
     */
    public Object convertObject(ComplexDataObject cdo) throws IOException {
        // A missing root class is reported even when cdo is null.
        if(rootClazz == null) throw new IllegalStateException("No root class set");

        if(cdo == null) return null;

        try {
            // A DocumentRoot is unwrapped. A root element that is not complex is returned as it
            // is, without conversion.
            if(cdo instanceof DocumentRoot) {
                Object root = ((DocumentRoot)cdo).getRootElement();
                if(root instanceof ComplexDataObject) {
                    return convertObjectImpl((ComplexDataObject) root, rootClazz, new IdentityHashMap());
                } else {
                    return root;
                }
            } else {
                return convertObjectImpl(cdo, rootClazz, new IdentityHashMap());
            }
        } catch(Exception ex) {
            // Every failure is reported as an IOException, including the IllegalState and
            // IllegalArgument exceptions thrown during conversion.
            throw new IOException(ex.getMessage(), ex);
        }
    }

    // Used internally only:
    private Object convertObjectImpl(ComplexDataObject cdo, Class clazz, IdentityHashMap objects) throws IOException {

        // The map is keyed by identity. A data object reached twice becomes a single instance, and
        // a cycle ends at the instance already mapped.
        Object obj = objects.get(cdo);
        if(obj==null) {
            if(clazz.isArray()) throw new IllegalArgumentException("Cannot convert array class: '" + clazz.getName() + "'");

            try {
                ClassInfo classInfo = getClassInfo(clazz);
                // The target class must have a no-argument constructor. The new instance is mapped
                // before its children are converted, so a back-reference resolves to this partly
                // filled object.
                obj = classInfo.getDefaultConstructor().newInstance(null);

                // map the object
                objects.put(cdo, obj);

                // scan all elements in the complex data object
                int elementDeclCount = cdo.getElementDeclCount();

                for(int i=0; i<elementDeclCount; i++) {
                    String name = cdo.getElementDecl(i).getName();
                    int count = cdo.getElementCount(name);
                    // Elements with no occurrences are not set, so the target keeps its default
                    // value.
                    if(count > 0) {  // set value
                        // A setter takes precedence over a field of the same name. When a setter
                        // is used, its first parameter type decides the conversion.
                        Method method = classInfo.getSetterMethod(name);
                        Field field = null;
                        Class type = null;
                        if(method == null) {
                            field = classInfo.getField(name);
                            if(field != null) {
                                type = field.getType();
                            }
                        } else {
                            type = method.getParameterTypes()[0];
                        }
                        if(type==null) throw new IllegalStateException("Cannot find setter method or field for element: '" + name + "' in class: '" + clazz.getName() + "'");

                        Object childObj;
                        // Arrays get one slot per occurrence; for example, 3 occurrences give an
                        // array of length 3.
                        if(type.isArray()) {
                            type = type.getComponentType();
                            childObj = Array.newInstance(type, count);
                            for(int j=0; j<count; j++) {
                                Object childCdo = cdo.getElement(name, j);
                                Object childObjValue;
                                if(childCdo instanceof ComplexDataObject) {
                                    childObjValue = convertObjectImpl((ComplexDataObject) childCdo, type, objects);
                                } else {
                                    childObjValue = convertValue(childCdo, type);
                                }
                                Array.set(childObj, j, childObjValue);
                            }
                        } else if(Set.class.isAssignableFrom(type) || List.class.isAssignableFrom(type)) {
                            // process collection
                            Collection collection;
                            // check if the class is an interface or abstract class - we must select
                            // appropriate concrete class
                            int modifiers = type.getModifiers();
                            // For an abstract or interface type, a HashSet is created for Set
                            // types and an ArrayList otherwise. A concrete collection class must
                            // have a no-argument constructor.
                            if(Modifier.isAbstract(modifiers) || Modifier.isInterface(modifiers)) {
                                // we have to select the appropriate concretion
                                if(Set.class.isAssignableFrom(type)) {
                                    collection = new HashSet(count);
                                } else {
                                    collection = new ArrayList(count);
                                }
                            } else {
                                collection = (Collection) type.newInstance();
                            }

                            // Get the generic type of the collection (if present)
                            Class childType = null;
                            Class[] genericTypes = classInfo.getGenericTypes(name);
                            // The element type is known only when the generic declaration has
                            // exactly one type argument. Without it, simple values are added
                            // unchanged.
                            if((genericTypes != null) && (genericTypes.length == 1)) {
                                // one generic argument to collection, it should turn out to be the type we need to add to the
                                // collection
                                childType = genericTypes[0];
                            }

                            for(int j=0; j<count; j++) {
                                Object childCdo = cdo.getElement(name, j);
                                Object childObjValue;
                                if(childCdo instanceof ComplexDataObject) {

                                    if(childType != null) {
                                        childObjValue = convertObjectImpl((ComplexDataObject) childCdo, childType,
                                                objects);
                                    } else {
                                        // complex children need a single known generic element type
                                        throw new IllegalArgumentException("Generic collection of complex types " + name + " in type " + clazz.getName() +
                                                " is unsupported - JavaSink requires the collection to parameterized with exactly one type");
                                    }
                                } else {
                                    childObjValue = convertValue(childCdo, childType);
                                }
                                collection.add(childObjValue);
                            }
                            childObj = collection;
                        } else {
                            // A single-valued target receives only the first occurrence; any
                            // further occurrences are not copied.
                            Object childCdo = cdo.getElement(name, 0);
                            if(childCdo instanceof ComplexDataObject) {
                                childObj = convertObjectImpl((ComplexDataObject) childCdo, type, objects);
                            } else {
                                childObj = convertValue(childCdo, type);
                            }
                        }
                        if(method != null) {
                            method.invoke(obj, new Object[] {childObj});
                        } else {
                            field.set(obj, childObj);
                        }
                    }
                }

                // scan all attributes in the complex data object
                int attrDeclCount = cdo.getAttrDeclCount();
                for(int i=0; i<attrDeclCount; i++) {
                    String name = cdo.getAttrDecl(i).getName();
                    // Absent attributes are not set. Attribute values are always converted as
                    // simple values, never as complex objects.
                    if(cdo.isAttrPresent(name)) {
                        Method method = classInfo.getSetterMethod(name);

                        Field field = null;
                        Class type = null;
                        if(method == null) {
                            // No method, lets check fields.
                            field = classInfo.getField(name);
                            if(field != null) {
                                type = field.getType();
                            }
                        } else {
                            type = method.getParameterTypes()[0];
                        }
                        if(type==null) throw new IllegalStateException("Cannot find setter method or field for element: '" + name + "' in class: '" + clazz.getName() + "'");


                        Object childCdo = cdo.getAttr(name);
                        Object childObj = convertValue(childCdo, type);
                        if(method != null) {
                            method.invoke(obj, new Object[] {childObj});
                        } else {
                            field.set(obj, childObj);
                        }
                    }
                }            

            } catch(ClassNotFoundException ex) {
                // Only these checked exceptions are translated here; anything else reaches
                // convertObject, which wraps it.
                throw new IOException("Class not found: " + ex.getMessage());
            } catch(InvocationTargetException ex) {
                throw new IOException("Cannot invoke method or constructor: " + ex.getMessage());
            } catch(IllegalAccessException ex) {
                throw new IOException("Illegal access detected: " + ex.getMessage());
            } catch(NoSuchMethodException ex) {
                throw new IOException("Method not found: " + ex.getMessage());
            } catch(InstantiationException ex) {
                throw new IOException("Class cannot be instantiated: " + ex.getMessage());
            }
        }

        return obj;
    }

    private ClassInfo getClassInfo(Class clazz) throws ClassNotFoundException {
        ClassInfo classInfo = (ClassInfo) classInfoMap.get(clazz);
        if(classInfo == null) {
            // create the class info for this class
            classInfo = new ClassInfo(clazz);
            classInfoMap.put(clazz, classInfo);
        }

        return classInfo;
    }

    private EnumClassInfo getEnumClassInfo(Class clazz) {
        EnumClassInfo enumClassInfo = (EnumClassInfo) enumClassInfoMap.get(clazz);
        if(enumClassInfo == null) {
            // create the class info for this class
            enumClassInfo = new EnumClassInfo(clazz);
            enumClassInfoMap.put(clazz, enumClassInfo);
        }

        return enumClassInfo;
    }

    private Object convertValue(Object value, Class desiredType) 
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        // without a known target type the value is passed through unchanged
        if(value instanceof String && desiredType != null && desiredType != String.class) {
            if(desiredType == StringBuffer.class) {
                value = new StringBuffer((String) value);
            } else if(desiredType.getName().equals("java.lang.StringBuilder")) {
                value = desiredType.getConstructor(new Class[] { String.class }).newInstance(new Object[] { value });
            } else if(EnumClassInfo.isEnum(desiredType)) {
                // Enum constants are looked up by exact name; an unknown name is an error rather
                // than null.
                Object newValue = getEnumClassInfo(desiredType).getNameToValueMap().get(value);
                if(newValue == null) throw new IllegalStateException("Cannot find constant value with name: '" + value + "' in enum: '" + desiredType.getName() + "'");
                value = newValue;
            }
        }

        return value;
    }

    public Object clone() {
		// The copy shares the root class and starts with no output set.
		return new JavaClassSink(this);
	}
}
