package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.preon.AnyUnknownPreonDataObject;
import biz.c24.io.api.data.preon.PreonDataObject;
import biz.c24.io.api.data.preon.format.PreonSpecRegistryV2;
import biz.c24.io.api.data.preon.typeHandler.PreonTypeHandler;
import biz.c24.io.api.data.preon.util.PreonContext;
import biz.c24.io.api.data.preon.util.PreonConvertible;
import biz.c24.io.api.presentation.LoaderUtils;
import biz.c24.io.api.presentation.Sink;
import biz.c24.io.api.presentation.TagName;
import biz.c24.io.api.presentation.TagValuePairSink;
import biz.c24.io.api.presentation.XMLSink;
import biz.c24.io.api.presentation.XMLSource;
import biz.c24.io.api.presentation.stream.FastByteArrayOutputStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Class ComplexDataObject implements a complex data object within a "meta-model".
 * A complex data object contains elements and attributes.
 * The contents of a ComplexDataObject are described via a ComplexDataType object,
 * elements are described by Element objects and attributes are described by Attribute objects.
 */
public class ComplexDataObject implements Serializable, Cloneable {

    /** A reference to the defining data component.
     * If the ComplexDataObject was defined as an element, the defining component is an Element.
     * If the ComplexDataObject was defined as an attribute, the defining component is an Attribute. */
    private DataComponent definingDecl;

    /** A reference to the complex type. */
    private ComplexDataType type;

    /** A reference to the data model. */
    private DataModel model;

    /** A map of elements. */
    private Map<String, Object> elementMap;

    /** A map of attributes. */
    private Map<String, Object> attrMap;

    /** A map of declarations for adding and removing declarations. */
    private Map<String, Element> elementDeclMap;

    /** A map of declarations for adding and removing declarations. */
    private Map<String, Attribute> attrDeclMap;

    /** A list of the element names defined in the extended type for efficient
     * decl ordering. */
    private List<String> elementDeclNames;

    /** A list of the attribute names defined in the extended type for efficient
     * decl ordering. */
    private List<String> attrDeclNames;

    /** a list of all the element names for which elements have been added that were not ordinarily
     * allowed in this complex type. */
    private List<String> additionalElementNames;

    /** A map of the substituted element names. */
    private Map<String, String> substituteNameMap;

    /** A map of substituted components. */
    private Map<String, Map<Integer, Element>> substituteComponentMap;

    /** The ordering ComplexDataObject; used for elements defined as sequence within an "ALL" ordered group */
    private ComplexDataObject orderingObject;

    /** An array which maps the order of sequence elements within an "ALL" ordered parent. */
    private int[] orderingMap;

    /** The text content that occurred within a mixed content. */
    private List<String> mixedContents;

    /** The content of the ComplexDataObject. */
    private Object content;

    /** The parent ComplexDataObject. */
    private ComplexDataObject parent;

    /** A map of client properties. */
    private Map<Object, Object> clientPropertiesMap;

    /** The namespace mappings in scope at this Node */
    private List<NamespaceMapping> namespaces;

    /** The comments before this element. */
    private List<String> comments;

    /** The processing instructions before this element. */
    private Map<String, String> processingInstructions;

    /** The cached qualified name (computed on demand) */
    private transient String qualifiedName;

    /** The cached log (computed on demand) */
    private transient Logger log;

    /** Local cache of the namespace mappings by URI */
    private transient Map<String, NamespaceMapping> namespacesByUri;

    /** Local cache of the namespace mappings by prefix */
    private transient Map<String, NamespaceMapping> namespacesByPrefix;

    /** an id cached by an InstanceFactory enabling other classes
     * to recognise it. */
    private int idKey;

    /** The object manager managing this object's validation. */
    private ValidationManager validationManager;

    /**
     * False by default, meaning validation failures are thrown; set through
     * setValidationMechanism.
     */
    private boolean validationEventBased;

    /**
     * The attributes that have been added to this node due to their default value as defined in the Model.
     * Consuming applications can use this to determine if the attribute data came from the source data or 
     * the fact that an attribute is defined for this type in the model schema but not represented in the 
     * actual source data being parsed.
     */
    private List<String> defaultedAttributes;

    /** Constant for flag value */
    private static final int FLAG_ROOT = 1;

    /** Constant for flag value */
    private static final int FLAG_GLOBAL_ELEMENT = 1 << 1;

    /** Constant for flag value */
    private static final int FLAG_TYPE_SUBSTITUTE_PRESENT = 1 << 2;

    /** Constant for flag value */
    private static final int FLAG_CLIENT_PROPERTIES_PRESENT = 1 << 3;

    /** Constant for flag value */
    private static final int FLAG_NAMESPACES_PRESENT = 1 << 4;

    /** Constant for flag value */
    private static final int FLAG_COMMENTS_PRESENT = 1 << 5;

    /** Constant for flag value */
    private static final int FLAG_PROCESSING_INSTRUCTIONS_PRESENT = 1 << 6;

    /** Constant for flag value */
    private static final int FLAG_ELEMENT_COMPONENTS_PRESENT = 1 << 7;

    /** Constant for flag value */
    private static final int FLAG_ATTR_COMPONENTS_PRESENT = 1 << 8;

    /** Constant for flag value */
    private static final int FLAG_ELEMENTS_PRESENT = 1 << 9;

    /** Constant for flag value */
    private static final int FLAG_ATTRS_PRESENT = 1 << 10;

    /** Constant for flag value */
    private static final int FLAG_ELEMENT_SUBSTITUTES_PRESENT = 1 << 11;

    /** Constant for flag value */
    private static final int FLAG_MIXED_CONTENT_PRESENT = 1 << 12;

    /** Constant for flag value */
    private static final int FLAG_CONTENT_PRESENT = 1 << 13;

    /** Constant for flag value */
    private static final int FLAG_DEFAULTED_ATTRIBUTES_IS_PRESENT = 1 << 14;

    /**
     * Constructor for ComplexDataObject.
     */
    public ComplexDataObject() {
        super();
    }

    /**
     * Constructor for ComplexDataObject.
     * @param definingElementDecl the defining element declaration.
     */
    public ComplexDataObject(Element definingElementDecl) {
        this();
        setDefiningElementDecl(definingElementDecl);
    }

    /**
     * Constructor for ComplexDataObject.
     * @param definingElementDecl the defining element declaration.
     * @param type the custom type for this element, will derive from the element decl's type
     */
    public ComplexDataObject(Element definingElementDecl, ComplexDataType type) {
        this();
        setDefiningElementDecl(definingElementDecl, type);
    }

    /**
     * Constructor for ComplexDataObject.
     * @param definingAttrDecl the defining attribute declaration.
     * @param type the custom type for this attribute, will derive from the element decl's type
     */
    public ComplexDataObject(Attribute definingAttrDecl, ComplexDataType type) {
        this();
        setDefiningAttrDecl(definingAttrDecl, type);
    }

    /**
     * Constructor for a Attribute defined ComplexDataObject
     * (i.e. ComplexDataObject which will actually be declared as an attribute).
     * @param definingAttrDecl the defining attribute declaration.
     */
    public ComplexDataObject(Attribute definingAttrDecl) {
        this();
        setDefiningAttrDecl(definingAttrDecl);
    }

    /**
     * Copy constructor for ComplexDataObject.
     * @param clone the data object to clone
     */
    public ComplexDataObject(ComplexDataObject clone) {
        // Shallow copy. Declaration, type, model and ordering object are shared and the
        // collections are copied. Element and attribute values are not cloned, and addElement
        // re-parents complex element values to this copy.
        this();

        // set the decl and type and model - no validation needed as return from clone()
        definingDecl = clone.definingDecl;
        type = clone.type;
        model = clone.model;

        // copy validation manager and client properties
        if (clone.validationManager != null)
            validationManager = new ValidationManager(clone.validationManager);
        if (clone.clientPropertiesMap != null)
            clientPropertiesMap = new HashMap<Object, Object>(clone.clientPropertiesMap);

        // copy namespaces in order
        int count = clone.getNamespaceMappingCount();
        // Starts at 1 when the source needs a default namespace, because index 0 is synthesised
        // from the model's default mapping rather than stored.
        for (int i = clone.isDefaultNamespaceRequired() ? 1 : 0; i < count; ++i)
            addNamespaceMapping(clone.getNamespaceMapping(i));

        // copy XML comments in order
        if (clone.comments != null)
            comments = new ArrayList<String>(clone.comments);

        // copy processing instructions
        if (clone.processingInstructions != null)
            processingInstructions = new HashMap<String, String>(clone.processingInstructions);

        // copy elements declarations (without values, but record imported ones)
        if (clone.elementDeclMap != null)
            elementDeclMap = new HashMap<String, Element>(clone.elementDeclMap);
        if (clone.elementDeclNames != null)
            elementDeclNames = new ArrayList<String>(clone.elementDeclNames);
        // getAdditionalElementNames creates an empty list on the source if it had none.
        this.additionalElementNames = new ArrayList<String>(clone.getAdditionalElementNames());
        // copy attribute declarations in order (without values, but record imported ones)
        if (clone.attrDeclMap != null)
            attrDeclMap = new HashMap<String, Attribute>(clone.attrDeclMap);
        if (clone.attrDeclNames != null)
            attrDeclNames = new ArrayList<String>(clone.attrDeclNames);

        // copy substitution information (to refresh imported component data)
        if (clone.substituteNameMap != null)
            substituteNameMap = new HashMap<String, String>(clone.substituteNameMap);
        // Inner maps are copied per head name so later substitutions on either object stay
        // separate; the member declarations themselves are shared.
        if (clone.substituteComponentMap != null) {
            substituteComponentMap = new HashMap<String, Map<Integer, Element>>(clone.substituteComponentMap.size());
            for (Iterator it = clone.substituteComponentMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry me = (Map.Entry) it.next();
                substituteComponentMap.put((String) me.getKey(),
                        new HashMap<Integer, Element>((Map<Integer, Element>) me.getValue()));
            }
        }

        // copy ordering information
        orderingObject = clone.orderingObject;
        if (clone.orderingMap != null) {
            orderingMap = new int[clone.orderingMap.length];
            for (int i = 0; i < orderingMap.length; ++i)
                orderingMap[i] = clone.orderingMap[i];
        }

        // populate content
        if (clone.isMixedContentAllowed()) {
            count = clone.getMixedContentCount();
            for (int i = 0; i < count; ++i)
                setMixedContent(clone.getMixedContent(i), i);
        }
        if (clone.isContentAllowed())
            setContent(clone.getContent());

        // populate element values (will refresh substitution and ordering data)
        int eDeclCount = clone.getElementDeclCount();
        for (int i = 0; i < eDeclCount; ++i) {
            Element e = clone.getElementDecl(i);
            int eCount = clone.getElementCount(e.getName());
            for (int j = 0; j < eCount; ++j)
                addElement(e.getName(), clone.getElement(e.getName(), j));
        }

        // populate attribute values (will refresh ordering data)
        int aDeclCount = clone.getAttrDeclCount();
        for (int i = 0; i < aDeclCount; ++i) {
            Attribute a = clone.getAttrDecl(i);
            if (clone.isAttrPresent(a.getName()))
                setAttr(a.getName(), clone.getAttr(a.getName()));
        }

        // populate defaultedAttributes
        if (clone.defaultedAttributes != null) {
            this.defaultedAttributes = new ArrayList<String>(clone.defaultedAttributes);
        }
    }

    /**
     * Only an ALL content model gets a map, the identity over the type's declaration count; 3
     * declarations give [0, 1, 2]. Declarations added locally later are not covered by it. Other
     * content models leave the field as it was.
     */
    private void initOrderMap() {
        if (type.getContentModel() == ContentModelEnum.ALL) {
            int count = type.getElementDeclCount();
            int[] orderingMap = new int[count];
            for (int i = 0; i < count; ++i)
                orderingMap[i] = i;
            this.orderingMap = orderingMap;
        }
    }

    /**
     * Populate the ComplexDataObject with default objects for every required element
     * and attribute below it, down to the level where there are no more complex data
     * objects to populate. This method should only be called after the setParent method
     * has been called.
     */
    public void initToMinCardinality() {
        // For CHOICE, an existing value in any branch ends the whole method, attributes included.
        int eDeclCount = getElementDeclCount();
        if (type.getContentModel() == ContentModelEnum.CHOICE) {
            for (int i = 0; i < eDeclCount; i++) {
                Element e = getElementDecl(i);
                if (getElementCount(e.getName()) > 0)
                    return; // As if there is a choice, once one is found we don't care.
            }
        }
        for (int i = 0; i < eDeclCount; i++) {
            Element e = getElementDecl(i);
            DataType dataType = e.getType();
            if (!(e.isAbstract() || (dataType instanceof ComplexDataType && ((ComplexDataType) dataType).isAbstract())
                    )) {
                if (dataType instanceof ComplexDataType) {
                    boolean ok = true;
                    // Compares types by identity along this object and its ancestors. A complex
                    // declaration whose type repeats one of them is skipped and stays below its
                    // minimum cardinality.
                    for (ComplexDataObject obj = this; obj != null && ok; obj = obj.parent) {
                        if (obj.type == dataType)
                            ok = false;
                    }
                    if (!ok)
                        continue; // Prevent infinite recursion
                }

                // Value priority: fixed value, default value, first enumeration value, then
                // createObject. A parse failure silently falls through to the next source.
                while (getElementCount(e.getName()) < e.getMinCardinality()) {
                    boolean set = false;

                    try {
                        if (e.getFixedValue() != null) {
                            addElement(e.getName(), e.parseObject(e.getFixedValue()));
                            set = true;
                        } else if (e.getDefaultValue() != null) {
                            addElement(e.getName(), e.parseObject(e.getDefaultValue()));
                            set = true;
                        }
                    } catch (ParserException e1) {
                        // Just means that we don't set the default value.
                    }

                    if (!set) {
                        Enumeration enumeration = dataType.getEnumeration();
                        if (enumeration != null) {
                            if (enumeration.getCount() > 0) {
                                try {
                                    addElement(e.getName(), e.parseObject(enumeration.getValue(0)));
                                    set = true;
                                } catch (ParserException e1) {
                                    // Just means that we don't set the default value.
                                }
                            }
                        }
                    }

                    if (!set) {
                        addElement(e.getName(), e.createObject());
                    }
                }
                // Recursion happens after the children are added, so setParent has already run for
                // them as this method requires.
                if (dataType instanceof ComplexDataType) {
                    int eCount = getElementCount(e.getName());
                    for (int j = 0; j < eCount; ++j)
                        ((ComplexDataObject) getElement(e.getName(), j)).initToMinCardinality();
                }
                // In a CHOICE only the first non-abstract, non-recursive declaration is populated,
                // even when its minimum cardinality is 0.
                if (type.getContentModel() == ContentModelEnum.CHOICE)
                    break;
            }
        }
        int aDeclCount = getAttrDeclCount();
        for (int i = 0; i < aDeclCount; i++) {
            Attribute a = getAttrDecl(i);
            // Only absent, non-optional attributes are filled, with the same value priority as
            // elements.
            if (!isAttrPresent(a.getName()) && !a.isOptional()) {
                boolean set = false;
                try {
                    if (a.getFixedValue() != null) {
                        setAttr(a.getName(), a.parseObject(a.getFixedValue()));
                        set = true;
                    } else if (a.getDefaultValue() != null) {
                        setAttr(a.getName(), a.parseObject(a.getDefaultValue()));
                        set = true;
                    }
                } catch (ParserException e1) {
                    // Just means that we don't set the default value.
                }

                if (!set) {
                    Enumeration enumeration = a.getType().getEnumeration();
                    if (enumeration != null) {
                        if (enumeration.getCount() > 0) {
                            try {
                                setAttr(a.getName(), a.parseObject(enumeration.getValue(0)));
                                set = true;
                            } catch (ParserException e1) {
                                // Just means that we don't set the default value.
                            }
                        }
                    }
                }

                if (!set) {
                    setAttr(a.getName(), a.createObject());
                }
            }
        }
    }

    /**
     *
     * @return the DataModel that defines this ComplexDataObject (or null).
     */
    public DataModel getModel() {
        // The model field is set only by deserialisation of a substituted type; otherwise the
        // model comes from the declaration, then from the type.
        if (model != null)
            return model;
        else if (null != definingDecl)
            return definingDecl.getModel();
        else
            return type.getModel();
    }

    /**
     * @return the ComplexDataType that defines this ComplexDataObject.
     */
    public final ComplexDataType getType() {
        return type;
    }

    /**
     * @return the defining DataComponent for this ComplexDataObject.
     */
    public DataComponent getDefiningDecl() {
        return definingDecl;
    }

    /**
     * Set the type of this ComplexDataObject to a specific type.
     * Derived types must be more derived (not less) than the originally specified type.
     * @param type the type to use.
     */
    public void setType(ComplexDataType type) {
        // The new type's class must be the current type's class or a subclass of it. Null restores
        // the declaration's type. The current type must already be set.
        if (type != null) {
            if (!this.type.getClass().isAssignableFrom(type.getClass()))
                throw new IllegalStateException("The new type for " + getName() + " is derived from the old type");
        }

        this.type = type != null ? type : (ComplexDataType) definingDecl.getType();
    }

    /**
     * Get the defining element declaration of this ComplexDataObject.
     * @throw IllegalArgumentException if there is no defining element declaration.
     */
    public Element getDefiningElementDecl() {
        if (definingDecl instanceof Element)
            return (Element) definingDecl;

        throw new IllegalArgumentException("Defining declaration is not an element");
    }

    /**
     * Set the defining element declaration.
     * @param definingElementDecl the defining element declaration.
     * @throw IllegalArgumentException if the declaration fails validation.
     */
    public void setDefiningElementDecl(Element definingElementDecl) {
        // Passes the current type, which is still null when called from a constructor, so the
        // declaration's own type is used then.
        setDefiningElementDecl(definingElementDecl, type);
    }

    /**
     * Set the defining element declaration with a specific type.
     * @param definingElementDecl the defining element declaration.
     * @param type the type to use, or null to use the declaration's type.
     * @throw IllegalArgumentException if the declaration fails validation.
     */
    public void setDefiningElementDecl(Element definingElementDecl, ComplexDataType type) {
        // A null type means the declaration's type, which must be complex. The abstract and
        // object-class checks apply to whichever type results. The order map is rebuilt last
        // because it is sized from that type.
        if (definingElementDecl.isAbstract())
            throw new IllegalArgumentException("Element '" + definingElementDecl.getName() + "' is abstract");
        DataType definingElementDeclType = definingElementDecl.getType();
        if (type == null) {
            if (!definingElementDeclType.isComplex())
                throw new IllegalArgumentException("Type of element '" + definingElementDecl.getName()
                        + "' is not complex");
            type = (ComplexDataType) definingElementDeclType;
        }
        if (type.isAbstract())
            throw new IllegalArgumentException("Type '" + type.getName() + "' is abstract");
        if (!type.isValidObjectClass(this.getClass()))
            throw new IllegalArgumentException("Type '" + type.getName() + "' is invalid");

        // element definitions are allowed to contain nested anon declarations or derived type declarations -
        // in either case use the specified type.

        if (type != definingElementDeclType)
            this.type = type;
        else
            this.type = (ComplexDataType) definingElementDeclType;

        definingDecl = definingElementDecl;
        initOrderMap();
    }

    /**
     * Get the defining attribute declaration of this ComplexDataObject.
     * @throw IllegalArgumentException if there is no defining attribute declaration.
     */
    public Attribute getDefiningAttributeDecl() {
        if (definingDecl instanceof Attribute)
            return (Attribute) definingDecl;

        throw new IllegalArgumentException("Defining declaration is not an Attribute");
    }

    /**
     * Set the defining attribute declaration.
     * @param definingAttrDecl the defining attribute declaration.
     * @throw IllegalArgumentException if the declaration fails validation.
     */
    public void setDefiningAttrDecl(Attribute definingAttrDecl) {
        setDefiningAttrDecl(definingAttrDecl, type);
    }

    /**
     * Set the defining attribute declaration.
     * @param definingAttrDecl the defining attribute declaration.
     * @throw IllegalArgumentException if the declaration fails validation.
     */
    public void setDefiningAttrDecl(Attribute definingAttrDecl, ComplexDataType type) {
        // Resolves the type the same way as for elements: a null type falls back to the
        // declaration's complex type.
        DataType definingDeclType = definingAttrDecl.getType();

        if (type == null) {
            if (!definingDeclType.isComplex())
                throw new IllegalArgumentException("Type of attribute '" + definingAttrDecl.getName()
                        + "' is not complex");
            type = (ComplexDataType) definingDeclType;
        }
        if (type.isAbstract())
            throw new IllegalArgumentException("Type '" + type.getName() + "' is abstract");
        if (type != definingDeclType)
            this.type = type;
        else
            this.type = (ComplexDataType) definingDeclType;

        definingDecl = definingAttrDecl;
        initOrderMap();
    }

    /**
     * @return true if mixed content is allowed.
     */
    public boolean isMixedContentAllowed() {
        return type.isMixed();
    }

    /**
     * The mixed content list is padded to one more entry than the total number
     * of elements in this ComplexDataObject.
     * This method will return whole content storage list. To get the
     * number of entries call getMixedContentCount method. The content can be
     * amended and set back using setMixedContent (List) or setMixedContent (String, int).
     * @return the content from the ComplexDataObject as a List.
     */
    public List<String> getMixedContent() {
        // Returns the live, padded list, so edits write through to this object.
        if (!isMixedContentAllowed())
            throw new IllegalArgumentException("no mixed content allowed");
        synchMixedContent();
        return mixedContents;
    }


    public String getMixedContent(int index) {
        if (!isMixedContentAllowed())
            throw new IllegalArgumentException("no mixed content allowed");
        synchMixedContent();
        return  mixedContents.get(index);
    }

    public int getMixedContentCount() {
        if (!isMixedContentAllowed())
            throw new IllegalArgumentException("no mixed content allowed");
        synchMixedContent();
        return mixedContents.size();
    }

    /**
     * Stored as given; padding happens on the next read.
     */
    public void setMixedContent(List<String> mixedContent) {
        if (!isMixedContentAllowed())
            throw new IllegalArgumentException("no mixed content allowed");
        this.mixedContents = mixedContent;
    }

    public void setMixedContent(String mixedContent, int index) {
        if (!isMixedContentAllowed())
            throw new IllegalArgumentException("no mixed content allowed");
        synchMixedContent();
        // An index equal to the size appends; anything larger throws from List.set.
        if (index == mixedContents.size()) {
            mixedContents.add (mixedContent);
        } else {
            mixedContents.set (index,mixedContent);
        }
    }

    private void synchMixedContent() {
        if (!isMixedContentAllowed())
            throw new RuntimeException("Mixed content is not allowed");
        // One slot before, between and after the elements: 2 elements give 3 slots. New slots are
        // null. The list is never shrunk when elements are removed.
        int count = getTotalElementCount() + 1;
        if (mixedContents == null) {
            mixedContents = new ArrayList<String>(count);
        } else if (mixedContents instanceof ArrayList) {
            ((ArrayList) mixedContents).ensureCapacity(count);
        }
        for (int i = mixedContents.size(); i < count; ++i)
            mixedContents.add(null);
    }

    /**
     * @return true if the type of this ComplexDataObject allows the inclusion of content text, false otherwise.
     */
    public boolean isContentAllowed() {
        return type.getContentType() != null;
    }

    /**
     * @return the value of the content within the complex type or NULL if no content has been set.
     */
    public Object getContent() {
        if (!isContentAllowed())
            throw new IllegalArgumentException("no content allowed");
        return content;
    }

    /**
     * Set the content for the complex type.
     * @param content the content
     */
    public void setContent(Object content) {
        if(!isContentAllowed())
            throw new IllegalArgumentException("no content allowed");
        this.content = content;
    }

    /**
     * Create a content object for the complex type
     * @return value of the new content object, as set into this ComplexDataObject
     */
    public Object createContentObject() {
        if (!isContentAllowed())
            throw new IllegalArgumentException("no content allowed");
        // The created object replaces the current content and is returned.
        return content = type.getContentType().createObject(definingDecl);
    }

    /**
     * Swap the order of two elements in the ComplexDataObject.
     * Only has an effect for "all" valued types.
     * @param originalIndex existing location of element
     * @param newIndex existing location of element
     */
    public void setOrder(int originalIndex, int newIndex) {
        // Swaps two entries of the map, changing which declaration an index reaches. Example: [0,
        // 1, 2] after setOrder(0, 2) becomes [2, 1, 0], so getElementDecl(0) returns the type's
        // third declaration. Out-of-range indexes throw from the array access.
        if (orderingMap != null) {
            int temp = orderingMap[originalIndex];
            orderingMap[originalIndex] = orderingMap[newIndex];
            orderingMap[newIndex] = temp;
        }
    }

    // used only in accessor methods in this class
    private int order(int index) {
        if (orderingMap == null)
            return index;
        return orderingMap[index];
    }

    // used only in accessor methods in this class
    private int unorder(int index) {
        // Linear search for the inverse of order. An index not in the map, such as -1, is returned
        // unchanged.
        if (orderingMap == null)
            return index;
        for (int i = 0; i < orderingMap.length; ++i)
            if (orderingMap[i] == index)
                return i;
        return index;
    }

    /**
     * Get the substituted element name for substituted element named parameter,
     * or the substituted element name if this element has been substituted (or is a ref),
     * or the name provided if it has not been substituted or is not substitutable.
     * @param name the name of the substituted element to be found
     * @return the name of the elemens
     */
    public String getSubstitute(String name) {
        String substituteName;
        // Lookup order: a recorded substitution, then a declared name returned as is, then a
        // referencing declaration whose referenced element accepts the name (that declaration's
        // name is returned). Otherwise the name comes back unchanged.
        if ((substituteNameMap != null) && ((substituteName = substituteNameMap.get(name)) != null))
            return substituteName;
        if (((elementDeclMap != null) && elementDeclMap.containsKey(name)) || type.containsElementDecl(name))
            return name;
        int count = getElementDeclCount();
        for (int i = 0; i < count; ++i) {
            Element e = getElementDecl(i);
            Element eRef = e.getElementRef();
            if (eRef != null) {
                if (eRef.getSubstitution(name, null) != null)
                    return e.getName();
            }
        }
        return name;
    }

    /**
     * Record a substitution of an element reference name, as this cannot be found from the element name.
     * @param name the substituted name to create the reference for
     */
    protected String makeSubstitution(String name, int index) {
        // A declared name, or one already mapped to a head, returns its head name without
        // recording anything. Otherwise the first declaration, in index order, that accepts the
        // name as a substitution is used, and an unknown name throws. The method records the
        // name-to-head mapping and the member declaration for the index. An index of -1 takes its
        // position from getElementCount(name).
        if (containsElementDecl(name)) {
            String substituteName;
            if ((substituteNameMap != null) && ((substituteName = substituteNameMap.get(name)) != null))
                name = substituteName;
            return name;
        }
        Element sub = null;
        int count = getElementDeclCount();
        for (int i = 0; i < count && sub == null; ++i)
            sub = getElementDecl(i).getSubstitution(name);
        if (sub == null)
            throw new IllegalArgumentException(name + " is not a valid substitution for any element of "
                    + getName());
            if (substituteNameMap == null) {
            substituteNameMap = new HashMap<String, String>(1);
        }
            if (substituteComponentMap == null) {
            substituteComponentMap = new HashMap<String, Map<Integer, Element>>(1);
        }
            String substituteName = sub.getSubstitutionGroup().getName();
            substituteNameMap.put(sub.getName(), substituteName);
            Map<Integer, Element> m = substituteComponentMap.get(substituteName);
        if (m == null) {
            substituteComponentMap.put(substituteName, m = new HashMap<Integer, Element>(1));
        }
            m.put(new Integer(index == -1 ? getElementCount(name) : index), sub);
            return substituteName;
    }

    /**
     * Remove a substitution from this object.
     * @param name the substituted name to create the reference for.
     */
    protected String unmakeSubstitution(String name, int index) {
        // Removes the member recorded for this index. When the head's index map empties, the head
        // is dropped, the whole map is nulled if that leaves it empty, and the name mapping is
        // removed. Returns the head name, or the name itself when it is not substituted.
        String substitute = getSubstitute(name);
        if (!substitute.equals(name) && substituteComponentMap != null) {
                Map<Integer, Element> m = substituteComponentMap.get(substitute);
            if (m != null) {
                m.remove (new Integer(index));
                if (m.isEmpty()) {
                    substituteComponentMap.remove (substitute);
                    if (substituteComponentMap.isEmpty())
                        substituteComponentMap = null;
                        substituteNameMap.remove (name);
                    }
                }
            }
        return substitute;
    }

    /**
     * Initialise all the element declarations of the ComplexDataObject.
     * Does nothing in this implementation.
     * @param clear clear the existing element declarations (if any).
     */
    public void initElementsFromType(boolean clear) {
    }

    /**
     * Add a element declaration to this ComplexDataObject.
     * @param element the element declaration to add.
     */
    public void addElementDecl(Element element) {
        addElementDecl(element, getElementDeclCount());
    }

    /**
     * Add a element declaration to this ComplexDataObject.
     * @param element the element declaration to add.
     */
    public void addElementDecl(Element element, int index) {
        // Duplicate names throw. The first local addition snapshots every current declaration
        // name, in index order, so later indexes cover type declarations too. The index is a
        // position in that list.
        String elementName = element.getName();
        if (containsElementDecl(elementName))
            throw new IllegalArgumentException("Element declaration " + elementName + " already present");
        if (elementDeclNames == null) {
            int eCount = type.getElementDeclCount();
            List<String> l = new ArrayList<String>(eCount + 1);
            for (int i = 0; i < eCount; ++i)
                l.add(getElementDecl(i).getName());
            elementDeclNames = l;
        }
        if (elementDeclMap == null) {
            elementDeclMap = new HashMap<String, Element>(1);
        }
        elementDeclNames.add(index, elementName);
        elementDeclMap.put(elementName, element);
    }

    /**
     * @return the number of element declarations defined within the ComplexDataObject.
     */
    public final int getElementDeclCount() {
        if (elementDeclNames != null)
            return elementDeclNames.size();
        else
            return type.getElementDeclCount();
    }

    /**
     * Get an element declaration at a given index.
     * @param index the index of the element declaration in this ComplexDataObject
     * @return the element declaration or NULL if none.
     */
    public Element getElementDecl(int index) {
        // The index is first mapped through an ordering. An ordering object found on an ancestor
        // takes precedence over this object's own ALL map.
        if (orderingObject != null)
            index = orderingObject.order(index);
        else if (type.getContentModel() == ContentModelEnum.ALL)
            index = order(index);
        // When declarations have been added locally, the name list mixes local names and the
        // type's names. A local name resolves through elementDeclMap. A type name's index in the
        // type is its list position minus the local names before it. Example: names [a, x, b] with
        // x local; index 2 ("b") becomes type index 1.
        if (elementDeclNames != null) {
            Element e = elementDeclMap.get(elementDeclNames.get(index));
            if (e != null)
                return e;
            int oldIndex = index;
            for (int i = 0; i < oldIndex; ++i)
                if (elementDeclMap.get(elementDeclNames.get(i)) != null)
                    --index;
        }
        return type.getElementDecl(index);
    }

    /**
     * @return the element declaration that came from the substituted declaration.
     */
    public Element getElementDecl(String name, int index) {
        // Prefers the member declaration recorded for this exact index of a substituted head, then
        // falls back to lookup by name.
        if ((substituteComponentMap != null) && substituteComponentMap.containsKey(name)) {
            Map<Integer, Element> m = substituteComponentMap.get(name);
            Integer i = new Integer(index);
            if (m.containsKey(i))
                return m.get(i);
        }
        return getElementDecl(name);
    }

    /**
     * Find the element declaration for the given name in the given ComplexDataObject.
     * @param name the name of the element to find.
     * @return the element declaration.
     */
    public Element getElementDecl(String name) {
        // Locally added declarations shadow the type's declarations of the same name. The lookup
        // is then retried under the substitute name, and throws with the list of accepted names if
        // nothing matches.
        Element element;
        if (elementDeclMap != null && (element = elementDeclMap.get(name)) != null)
            return element;
        else if ((element = type.getElementDeclImpl(name)) != null)
            return element;
        else {
            String newName = getSubstitute(name);
            if (elementDeclMap != null && (element = elementDeclMap.get(newName)) != null)
                return element;
            else if ((element = type.getElementDeclImpl(newName)) != null)
                    return element;
        }
        throw new IllegalArgumentException("\"" + name + "\" not recognised, expecting one of " + toElementNamesString());
    }

    /**
     * @return the index of the element declaration within the ComplexDataObject, or -1 if not present.
     */
    public int getElementDeclIndex(Element element) {
        // Inverse of getElementDecl(int): the raw index is translated back through the same
        // ordering so the two round-trip.
        int index = elementDeclNames != null ? elementDeclNames.indexOf(element.getName()) : type.getElementDeclIndex(element);
        if (orderingObject != null)
            index = orderingObject.unorder(index);
        else if (type.getContentModel() == ContentModelEnum.ALL)
            index = unorder(index);
        return index;
    }

    /**
     * @return true if the item is present false otherwise.
     */
    public boolean containsElementDecl(String name) {
        // A substituted name counts as declared when its head is declared.
        String substituteName;
        if ((substituteNameMap != null) && ((substituteName = substituteNameMap.get(name)) != null))
            name = substituteName;
        return (((elementDeclMap != null) && elementDeclMap.containsKey(name)) || type.containsElementDecl(name));
    }

    /**
     * @return the number of elements for an element declaraction with the given name.
     */
    public int getElementCount(String name) {
        // An unknown name throws instead of returning 0.
        if (containsElementDecl(name)) {
            if (elementMap == null)
                return 0;
            Object obj = elementMap.get(name);
            if (obj == null)
                return 0;
            if (obj instanceof List)
                return ((List) obj).size();
            else
                return 1;
        }
        throw new IllegalArgumentException("\"" + name + "\" not recognised, expecting one of " + toElementNamesString());
    }

    /**
     * Retrieve an element for a given element declaraction name and index.
     * @param name the name of the element
     * @param index the index of the element within the element declaraction
     * @return the element value.
     */
    public Object getElement(String name, int index) {
        if (containsElementDecl(name)) {
            if (elementMap == null)
                return null;
            Object obj = elementMap.get(name);
            if (obj instanceof List)
                return ((List) obj).get(index);
            if (index != 0)
                throw new ArrayIndexOutOfBoundsException();
            return obj;
        }
        throw new IllegalArgumentException("\"" + name + "\" not recognised, expecting one of " + toElementNamesString());
    }

    /**
     * Retrieve the raw value of an element.
     * @param name the name of the element
     * @param index the index of the element within the element declaraction
     * @return null in this implementation.
     */
    public Object getRawElement(String name, int index) {
        return null;
    }

    /**
     * @return the element values of an element declaration with the given name.
     */
    public Object[] getElements(String name) {
        if (containsElementDecl(name)) {
            if (elementMap == null)
                return null;
            // The array is typed by the declaration's valid object class. The method returns null
            // when no element of any name has ever been added, and an empty array when just this
            // name has none.
            Object[] arr = (Object[]) Array.newInstance(getElementDecl(name).getType().getValidObjectClass(), getElementCount(name));
            for (int i = 0; i < arr.length; ++i)
                arr[i] = getElement(name, i);
            return arr;
        }
        throw new IllegalArgumentException("\"" + name + "\" not recognised, expecting one of " + toElementNamesString());
    }

    /**
     * Get the element index of a specified element for an element declaration.
     * @param name the name of the element
     * @param value the value of the element.
     */
    public int getElementIndex(String name, Object value) {
        if (containsElementDecl(name)) {
            if (elementMap == null)
                return -1;
            Object el = elementMap.get(name);
            // A list is searched with equals through indexOf, while a single value is compared by
            // identity.
            if (el instanceof List)
                return ((List) el).indexOf(value);
            else
                return value == el ? 0 : -1;
        }
        throw new IllegalArgumentException("\"" + name + "\" not recognised, expecting one of " + toElementNamesString());
    }

    /**
     * Add an element of a given name.
     * @param name The name of the element, will not be converted according to XML Schema conventions
     * @param value the value of the element to add
     */
    public void addElement(String name, Object value) {
        if (containsElementDecl(name)) {
            if (elementMap == null)
                elementMap = new HashMap<String, Object>(1);
            // setParent runs before the value is stored and may replace the child's declaration
            // and type to match this object's declaration. The first value is stored bare; the
            // second turns the entry into an ArrayList of two.
            if (value instanceof ComplexDataObject)
                ((ComplexDataObject) value).setParent(this, name);
            Object obj = elementMap.get(name);
            if (obj == null)
                elementMap.put(name, value);
            else if (obj instanceof List)
                ((List) obj).add(value);
            else {
                List l = new ArrayList<Object>(2);
                l.add(obj);
                l.add(value);
                elementMap.put(name, l);
            }
        } else
            throw new IllegalArgumentException("\"" + name + "\" not recognised, expecting one of " + toElementNamesString());
    }

    /**
     * Set the value of an element at the given index.
     * @param name The name of the element, will not be converted according to XML Schema conventions
     * @param value the value of the element to set
     */
    public void setElement(String name, int index, Object value) {
        if (containsElementDecl(name)) {
            // Only replaces an existing index; appending goes through addElement.
            if ((index < 0) || (index >= getElementCount(name)))
                throw new ArrayIndexOutOfBoundsException();
            if (value instanceof ComplexDataObject)
                ((ComplexDataObject) value).setParent(this, name);
            if (elementMap == null)
                elementMap = new HashMap<String, Object>(1);
            Object obj = elementMap.get(name);
            if (obj == null)
                elementMap.put(name, value);
            else if (obj instanceof List)
                ((List) obj).set(index, value);
            else
                elementMap.put(name, value);
        } else
            throw new IllegalArgumentException("\"" + name + "\" not recognised, expecting one of " + toElementNamesString());
    }

    /**
     * Set the element values
     * @param name The name of the element, will not be converted according to XML Schema conventions
     * @param values the values of the element to add
     */
    public void setElements(String name, Object[] values) {
        removeElements(name);
        if (values != null) {
            for (int i = 0; i < values.length; ++i)
                addElement(name, values[i]);
        }
    }

    /**
     * Remove the element for a given element declaraction at the given index.
     * @param name the name of the element
     * @param index the index of the element to remove.
     */
    public void removeElement(String name, int index) {
        if (containsElementDecl(name)) {
            if (elementMap != null) {
                Object value;
                Object obj = elementMap.get(name);
                if (obj instanceof List) {
                    List l = (List) obj;
                    // A list that drops to one value collapses back to a bare value. Removing a
                    // bare value leaves null under the name, which counts as zero. The removed
                    // child is detached with setParent(null, name).
                    value = l.remove(index);
                    if (l.size() == 1)
                        elementMap.put(name, l.get(0));
                } else {
                    if (index != 0)
                        throw new ArrayIndexOutOfBoundsException();
                    value = elementMap.put(name, null);
                }
                if (value instanceof ComplexDataObject)
                    ((ComplexDataObject) value).setParent(null, name);
            }
        } else
            throw new IllegalArgumentException("\"" + name + "\" not recognised, expecting one of " + toElementNamesString());
    }

    /**
     * Remove all elements of a given element declaraction.
     * @param name the name of the element
     */
    public void removeElements(String name) {
        // Removes from the end so the remaining indexes stay valid while the list collapses.
        int i = getElementCount(name);
        while (i-- > 0)
            removeElement(name, i);
    }

    /**
     * Retrieve the first element for an element declaration with the given name.
     * @return the element.
     */
    public Object getElement(String name) {
        return getElement(name, 0);
    }

    /**
     * The total count of elements in this table.
     * @return the number of elements.
     */
    public int getTotalElementCount() {
        // Counts values over all names, skipping null entries. This total sizes the mixed content
        // padding.
        int totalCount = 0;
        if (elementMap != null) {
            if (!elementMap.isEmpty()) {
                Iterator it = elementMap.values().iterator();
                while (it.hasNext()) {
                    Object obj = it.next();
                    if (obj instanceof List)
                        totalCount += ((List) obj).size();
                    else if (obj != null)
                        ++totalCount;
                }
            }
        }
        return totalCount;
    }

    /**
     * Remove all elements with the given name
     */
    public void clearElements(String name) {
            removeElements(name);
    }

    /**
     * Initialise all the attribute declarations of the ComplexDataObject.
     * Does nothing in this implementation.
     * @param clear a flag to indicate that the attribute declarations should be cleared.
     */
    public void initAttrsFromType(boolean clear) {
    }

    /**
     * Add an attribute declaration to this ComplexDataObject.
     * @attr the attribute declaration to add.
     */
    public void addAttrDecl(Attribute attr) {
        addAttrDecl(attr, getAttrDeclCount());
    }

    /**
     * Add an attribute declaration to this ComplexDataObject.
     * @attr the attribute declaration to add.
     */
    public void addAttrDecl(Attribute attr, int index) {
        String attrName = attr.getName();
        if (containsAttrDecl(attrName))
            throw new IllegalArgumentException("Attribute declaration " + attrName + " already present");
        if (attrDeclNames == null) {
            // getAttrDeclCount here still reads the type, because attrDeclNames is null until just
            // below.
            int aCount = getAttrDeclCount();
            List<String> l = new ArrayList<String>(aCount + 1);
            for (int i = 0; i < aCount; ++i)
                l.add(getAttrDecl(i).getName());
            attrDeclNames = l;
        }
        if (attrDeclMap == null) {
            attrDeclMap = new HashMap<String, Attribute>(1);
        }
        attrDeclNames.add(index, attrName);
        attrDeclMap.put(attrName, attr);
    }

    /**
     * @return the number of attribute declarations defined within the ComplexDataObject.
     */
    public int getAttrDeclCount() {
        if (attrDeclNames != null)
            return attrDeclNames.size();
        else
            return type.getAttrDeclCount();
    }

    /**
     * Get an attribute declaration at a given index.
     * @param index the index of the attribute declaration in this ComplexDataObject.
     * @return the attribute declaration or NULL if none.
     */
    public Attribute getAttrDecl(int index) {
        // Same index arithmetic as for element declarations: a type attribute's index is its list
        // position minus the locally added names before it. Attributes have no ordering map.
        if (attrDeclNames != null) {
            Attribute e = attrDeclMap.get(attrDeclNames.get(index));
            if (e != null)
                return e;
            int oldIndex = index;
            for (int i = 0; i < oldIndex; ++i)
                if (attrDeclMap.get(attrDeclNames.get(i)) != null)
                    --index;
        }
        return type.getAttrDecl(index);
    }

    /**
     * Find the attribute declaration for the given name.
     * @param name the name of the attribute to find.
     * @return the attribute declaration.
     */
    public Attribute getAttrDecl(String name) {
        if (attrDeclMap != null && attrDeclMap.containsKey(name))
            return attrDeclMap.get(name);
        if (type.containsAttrDecl(name))
            return type.getAttrDecl(name);
        throw new IllegalArgumentException("\"" + name + "\" not recognised" + ", expecting one of " + toAttrNamesString());
    }

    /**
     * @return the index of the attribute declaration within the ComplexDataObject, or -1 if not present.
     */
    public int getAttrDeclIndex(Attribute attr) {
        return attrDeclNames != null ? attrDeclNames.indexOf(attr.getName()) : type.getAttrDeclIndex(attr);
    }

    /**
     * @return true if the item is present false otherwise.
     */
    public boolean containsAttrDecl(String name) {
        return (((attrDeclMap != null) && attrDeclMap.containsKey(name)) || type.containsAttrDecl(name));
    }

    /**
     * @return true if the attribute declaration is present for this element, false otherwise.
     */
    public boolean isAttrPresent(String name) {
        if (containsAttrDecl(name))
            return (attrMap != null && attrMap.get(name) != null);
        throw new IllegalArgumentException("\"" + name + "\" not recognised, expecting one of " + toAttrNamesString());
    }

    /**
     * Retrieve an attribute for a given name.
     * @param name the name of the attribute
     * @return the attribute value.
     */
    public Object getAttr(String name) {
        if (containsAttrDecl(name))
            return attrMap != null ? attrMap.get(name) : null;
        throw new IllegalArgumentException("\"" + name + "\" not recognised, expecting one of " + toAttrNamesString());
    }

    /**
     * Set an attribute for a given name.
     * @param name The name of the attribute,
     * @param value The value of the attribute
     */
    public void setAttr(String name, Object value) {
        if (containsAttrDecl(name)) {
            if (attrMap == null)
                attrMap = new HashMap<String, Object>(1);
            // A null value is stored and reads as absent.
            attrMap.put(name, value);
        } else
            throw new IllegalArgumentException("\"" + name + "\" not recognised, expecting one of " + toAttrNamesString());
    }

    /**
     * Remove the attribute
     * @param name The name of the attribute to remove, will not be converted according to XML Schema conventions
     */
    public void removeAttr(String name) {
        if (containsAttrDecl(name)) {
            if (attrMap != null) {
                // The key is kept with a null value. isAttrPresent and getTotalAttrCount treat
                // that as absent.
                attrMap.put(name, null);
            }
        } else
            throw new IllegalArgumentException("\"" + name + "\" not recognised, expecting one of " + toAttrNamesString());
    }

    /**
     * The total count of attributes in this table.
     * @return the number of attributes.
     */
    public int getTotalAttrCount() {
        int totalCount = 0;
        if (attrMap != null) {
            if (!attrMap.isEmpty()) {
                Iterator it = attrMap.values().iterator();
                while (it.hasNext())
                    if (it.next() != null)
                        ++totalCount;
            }
        }
        return totalCount;
    }

    /**
     * Remove the attribute with the given name
     */
    public void clearAttrs(String name) {
            removeAttr(name);
    }

    /**
     * @return whether a ComplexDataObject contains one of its declared children
     */
    public boolean containsChild(DataComponent child) {
        if (child instanceof Element)
            return containsElementDecl(child.getName());
        else if (child instanceof Attribute)
            return containsAttrDecl(child.getName());
        throw new IllegalArgumentException("Unrecognised child class " + child.getClass());
    }

    /**
     * Set the value of a declared child at a certain index
     * @param child the child to set
     * @param index the index of the child
     * @param value the value to set
     */
    public void setChild(DataComponent child, int index, Object value) {
        if (child instanceof Element)
            setElement(child.getName(), index, value);
        else if (child instanceof Attribute) {
            if (index != 0)
                throw new ArrayIndexOutOfBoundsException();
            setAttr(child.getName(), value);
        } else
            throw new IllegalArgumentException("Unrecognised child class " + child.getClass());
    }

    /**
     * Get the value of a declared child at the specified index
     * @param child the child whose value to get
     * @param index the index of the child
     * @return the value of the child
     */
    public Object getChild(DataComponent child, int index) {
        if (child instanceof Element)
            return getElement(child.getName(), index);
        else if (child instanceof Attribute) {
            if (isAttrPresent(child.getName()) && index == 0)
                return getAttr(child.getName());
            throw new ArrayIndexOutOfBoundsException();
        }
        throw new IllegalArgumentException("Unrecognised child class " + child.getClass());
    }

    /**
     * Determine how many times a certain child occurs
     * @param child the child to count
     * @return the number of times the child has been defined
     */
    public int getChildCount(DataComponent child) {
        if (child instanceof Element)
            return getElementCount(child.getName());
        else if (child instanceof Attribute)
            return isAttrPresent(child.getName()) ? 1 : 0;
        throw new IllegalArgumentException("Unrecognised child class " + child.getClass());
    }

    /**
     * Get the index of a certain value for the specified child
     * @param child the child to obtain an index for
     * @param value the value to get the index of
     * @return the index of the value
     */
    public int getChildIndex(DataComponent child, Object value) {
        if (child instanceof Element)
            return getElementIndex(child.getName(), value);
        else if (child instanceof Attribute)
            return isAttrPresent(child.getName()) && getAttr(child.getName()).equals(value) ? 0 : -1;
        throw new IllegalArgumentException("Unrecognised child class " + child.getClass());
    }

    /**
     * Get the declaration index of a specified child
     * @param child the child to get the declaration index of
     * @return the declaration index of the child
     */
    public int getChildDeclIndex(DataComponent child) {
        if (child instanceof Element)
            return getElementDeclIndex((Element) child);
        else if (child instanceof Attribute)
            return getAttrDeclIndex((Attribute) child);
        throw new IllegalArgumentException("Unrecognised child class " + child.getClass());
    }

    /**
     * Clear the ComplexDataObject of its elements and attribute values and reset all
     * elements and attribute declarations to match those declared in the defining type.
     */
    public void clear() {
        // Values are removed while local declarations still exist, because iterating declarations
        // depends on them. Only then are local declarations, substitutions, mixed content and
        // namespaces dropped and the ordering map rebuilt. Client properties, comments, processing
        // instructions and defaulted attributes are kept.
        content = null;


        int c = getElementDeclCount();
        for (int i = 0; i < c; ++i) {
            Element child = getElementDecl(i);
            removeElements(child.getName());
        }
        c = getAttrDeclCount();
        for (int i = 0; i < c; ++i) {
            Attribute child = getAttrDecl(i);
            removeAttr(child.getName());
        }

        elementDeclMap = null;
        attrDeclMap = null;
        elementDeclNames = null;
        attrDeclNames = null;
        substituteNameMap = null;
        substituteComponentMap = null;
        mixedContents = null;
        namespaces = null;
        namespacesByUri = null;
        namespacesByPrefix = null;
        initOrderMap ();
    }

    /**
     * Clear the ComplexDataObject of its content, simple element values and attribute values,
     * recursing into complex child elements.
     */
    public void clearContent() {
        // Complex children are kept and cleared recursively, simple element values are removed,
        // and all attributes are removed. Complex-typed elements must hold ComplexDataObject
        // values for the cast.
        if (isContentAllowed())
            setContent(null);
        int c = getElementDeclCount();
        for (int i = 0; i < c; ++i) {
            Element child = getElementDecl(i);
            if (child.getType() instanceof ComplexDataType) {
                int elementCount = getElementCount(child.getName());
                for (int j = 0; j < elementCount; j++) {
                    ((ComplexDataObject) getElement(child.getName(), j)).clearContent();
                }
            } else {
                clearElements(child.getName());
            }
        }
        c = getAttrDeclCount();
        for (int i = 0; i < c; ++i) {
            Attribute child = getAttrDecl(i);
            removeAttr(child.getName());
        }
        mixedContents = null;
        initOrderMap();
    }

    /**
     * Create and return a clone of this ComplexDataObject.
     * @return a clone of this ComplexDataObject.
     */
    public Object clone() {
        return new ComplexDataObject(this);
    }

    /**
     * Create and return a clone of the ComplexDataObject and any of its
     * children references that implement the java.lang.Cloneable interface
     * @return a clone of this ComplexDataObject and its children.
     */
    public ComplexDataObject cloneDeep() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * @return the name of the ComplexDataObject (i.e. the element name).
     */
    public String getName() {
        return definingDecl.getName();
    }

    /**
     * Set the name of the ComplexDataObject.
     * @param name the name to use.
     */
    public void setName(String name) {
        definingDecl.setName(name);
    }

    /**
     * @return the fully qualified name of the ComplexDataObject.
     */
    public String getQualifiedName() {
        // Built as the parent's path plus "/" plus the name, for example "Order/Line". It is
        // cached until setParent. A root's name is never cached.
        if (parent == null)
            return getName();
        if (qualifiedName == null)
            qualifiedName = parent.getQualifiedName() + "/" + getName();
        return qualifiedName;
    }

    /**
     * @return the log
     */
    public final Logger getLog() {
        // A root takes its declaration's log and others take the root's. The cache is cleared by
        // setParent.
        if (log == null) {
            if (isRoot())
                log = definingDecl.getLog();
            else
                log = getRoot().getLog(); // Grab the log from the root
        }
        return log;
    }

    /**
     * @return The first ancestor without a parent. If the object has no parent then the object is returned.
     */
    public ComplexDataObject getRoot() {
        // Stops below a DocumentRoot, which is never returned.
        return parent == null || parent instanceof DocumentRoot ? this : parent.getRoot();
    }

    public DocumentRoot getDocumentRoot() {
        if (parent == null)
            return null;
        else if (parent instanceof DocumentRoot)
            return ((DocumentRoot) getParent());
        else
            return parent.getDocumentRoot();
    }

    /**
     * Query whether or not this ComplexDataObject is a Root node (i.e. there is no parent)
     * @return root status.
     */
    public boolean isRoot() {
        return isRoot(false);
    }

    /**
     * Query whether or not this ComplexDataObject is a Root node (i.e. there is no parent)
     * @return root status.
     */
    public boolean isRoot(boolean includeDocumentRoot) {
        // With includeDocumentRoot false, a child of a DocumentRoot counts as a root.
        return parent == null || (!includeDocumentRoot && parent instanceof DocumentRoot);
    }
    /**
     * @return The parent ComplexDataObject to this ComplexDataObject.
     */
    public ComplexDataObject getParent() {
        return parent;
    }

    /**
     * Set the parent ComplexDataObject of this ComplexDataObject.
     * @param parent the parent ComplexDataObject of this ComplexDataObject.
     */
    public void setParent(ComplexDataObject parent) {
        setParent(parent, null);
    }

    /**
     * Set the parent ComplexDataObject of this ComplexDataObject.
     * @param parent the parent ComplexDataObject of this ComplexDataObject.
     */
    public void setParent(ComplexDataObject parent, String declName) {
        // If we know the name of the node to which we set the parent, we evaluate the
        // new parent's type so that we can ensure this type is valid here (that is,
        // we don't try and set a Gift element where only a Data element is allowed
        DataComponent dataComponent = null;
        // The declaration is looked up on the new parent by declName, defaulting to this object's
        // own name. The lookup throws if the parent does not accept that name.
        if (parent != null) {
            if (declName == null)
                declName = getName();

            if (getDefiningDecl() instanceof Element) {
                dataComponent = parent.getElementDecl(declName);
            } else if (getDefiningDecl() instanceof Attribute) {
                dataComponent = parent.getAttrDecl(declName);
            }

            // Returning here skips everything below: parent, cached name, log and ordering object
            // are left as they were.
            if(dataComponent instanceof Element && !((Element)dataComponent).isComposition())
                return;

            DataType dataType = dataComponent.getType();
            // Don't reset the definingDecl if we are a substitute to that definingDecl (!)
            if (dataType instanceof ComplexDataType) {
                if (definingDecl != dataComponent && (dataComponent.getRef() == null || !dataComponent.getRef().equals(((Element)definingDecl).getSubstitutionGroup()))) {
                    DataType oldDataType = definingDecl.getType();
                    // The new declaration's type is adopted when it is the same class as, or a
                    // subclass of, the class of the old declaration's type. Otherwise the old
                    // declaration's type is kept with the new declaration.
                    if(oldDataType.getClass().isInstance(dataType)){
                        type = (ComplexDataType) dataType;
                        definingDecl = dataComponent;
                    }
                    else {
                        // if the cdo's type is still valid (actually more strict)
                        // use that rather than the more lenient dataType
                        type = (ComplexDataType) oldDataType;
                        definingDecl = dataComponent;
                    }
                }
            }
        }
        // The qualified name and the log both derive from the parent, so their caches are dropped
        // here.
        this.parent = parent;
        qualifiedName = null;
        log = null;
        // With an ordering type, this object's declaration indexes follow the map of the nearest
        // preceding object of that type under the parent. Detaching clears it. When none is found,
        // the previous value is kept.
        ComplexDataType orderingType = type.getOrderingType();
        if (orderingType != null) {
            if (parent == null)
                orderingObject = null;
            else {
                Object obj = locateAncestorOfType(orderingType);
                if (obj instanceof ComplexDataObject){
                    orderingObject = (ComplexDataObject)obj;
                }
            }
        }
    }

    /**
     * @param type the type to locate the ancestors for.
     * @return the ancestor object for the passed in data type.
     */
    public Object locateAncestorOfType(DataType type) {
        // Walks backwards over the declarations before this one in the parent and looks only at
        // the last value of each present declaration. That value is returned if its declaration's
        // type is the given type (identity); otherwise it is searched recursively when complex.
        // Returns null with no parent or when this declaration is not among the parent's.
        // definingDecl must be an Element.
        if (parent == null)
            return null;
        int index = parent.getElementDeclIndex((Element) definingDecl);
        if (index > -1) {
            for (int i = index - 1; i >= 0; --i) {
                Element e = parent.getElementDecl(i);
                int eCount = parent.getElementCount(e.getName());
                if (eCount > 0) {
                    if (e.getType() == type)
                        return parent.getElement(e.getName(), eCount - 1);
                    else if (e.getType() instanceof ComplexDataType) {
                        Object obj = ((ComplexDataObject) parent.getElement(e.getName(), eCount - 1)).locateAncestorOfType(type);
                        if (obj != null)
                            return obj;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Validate this object.
     * If the validation mechanism is event-based the result is reported through events,
     * otherwise a failure is reported by throwing a ValidationException.
     * @return true if the ComplexDataObject is valid, false otherwise.
     * @throws ValidationException if validation fails and the validation mechanism is exception-based.
     */
    public boolean validate() throws ValidationException {
        // Event mode returns the result. Exception mode throws on failure and otherwise returns
        // true. Either way a validation manager is created.
        if (validationEventBased) {
        return validationManager().validateByEvents(this);
        }
        validationManager().validateByException(this);
        return true;
    }

    /**
     * Validate this object using the given constraints.
     * @param constraints the validation constraints for this validation operation. The previous constraints
     * are restored afterwards.
     * @return true if the ComplexDataObject is valid, false otherwise.
     */
    public boolean validate(ValidationConstraints constraints) throws ValidationException {
        // The previous constraints are restored even when validation throws.
        ValidationConstraints oldConstraints = validationManager().getConstraints();
        validationManager().setConstraints(constraints);
        try {
            return validate();
        }
        finally {
            // ensure the validation constraints are reset.
            validationManager().setConstraints(oldConstraints);
        }
    }

    /**
     * Sets the validation mechanism to use for this ComplexDataObject.
     * @param validationMechanism the mechanism for validation this CDO
     */
    public void setValidationMechanism(ValidationMechanismEnum validationMechanism) {
        // Any mechanism other than EXCEPTION selects event-based validation.
        validationEventBased = validationMechanism != ValidationMechanismEnum.VALIDATION_MECHANISM_EXCEPTION;
    }

    /**
     * @return the validation mechanism in effect for this cdo, taken from the parent if this cdo has no validation manager.
     */
    public ValidationMechanismEnum getValidationMechanism () {
        // Reported only once a manager exists. Before that it is inherited from the parent,
        // defaulting to exception at a root. Validating or adding a listener creates a manager and
        // stops the inheritance.
        if (validationManager != null) {
            if (validationEventBased) {
                return ValidationMechanismEnum.VALIDATION_MECHANISM_SYNCHRONOUS_EVENT; 
            }
            return ValidationMechanismEnum.VALIDATION_MECHANISM_EXCEPTION;
        }
        else if (parent != null) {
            return parent.getValidationMechanism();
        }
        else {
            return ValidationMechanismEnum.VALIDATION_MECHANISM_EXCEPTION; // cdo has no parent so this is the default.
        }
    }

    /**
     * @return a flag indicating the specified validation mechanism that this cdo has.
     */
    public ValidationMechanismEnum getActualValidationMechanism () {
        if (validationManager != null) {
            if (validationEventBased) {
                return ValidationMechanismEnum.VALIDATION_MECHANISM_SYNCHRONOUS_EVENT; 
            }
            return ValidationMechanismEnum.VALIDATION_MECHANISM_EXCEPTION;
        }
        else {
            return ValidationMechanismEnum.VALIDATION_MECHANISM_PARENT;
        }
    }

    /**
     * @see ValidationManager#addValidationListener(ValidationListener)
     */
    public void addValidationListener(ValidationListener listener) {
        validationManager().addValidationListener(listener);
    }

    /**
     * @see ValidationManager#removeValidationListener(ValidationListener)
     */
    public void removeValidationListener(ValidationListener listener) {
        if (validationManager != null) {
            validationManager().removeValidationListener(listener);
        }
    }

    /**
     * @see ValidationManager#getValidationListeners()
     */
    public ValidationListener[] getValidationListeners() {
        if (validationManager != null)
            return validationManager().getValidationListeners();
        return new ValidationListener[0];
    }

    /**
     * Generate a representative string for this ComplexDataObject.
     * @return a string representing the content of the ComplexDataObject.
     */
    public String toString() {
        // Uses the model's sink, replaced by a tag/value pair sink when it is not textual. Only a
        // root gets an XML declaration. An IOException is returned as text instead of thrown.
        try {
            StringWriter w = new StringWriter();
            Sink s = getModel().sink();
            if (!Utils.isTextualSink(s))
                s = new TagValuePairSink();
            if (s instanceof XMLSink) {
                ((XMLSink)s).getFormat().setOmitXMLDeclaration(!isRoot());
            }
            s.setWriter(w);
            s.writeObject(this);
            w.flush();
            return w.toString();
        } catch (IOException ioe) {
            return "ERROR: " + ioe.getMessage();
        }
    }

    /**
     * @param key the key to lookup the client property.
     * @return the client property from this ComplexDataObject
     */
    public Object getClientProperty(Object key) {
        if (clientPropertiesMap == null)
            return null;
        return clientPropertiesMap.get(key);
    }

    /**
     * @return the iterator of client property keys from this ComplexDataObject
     */
    public Iterator clientPropertyKeysIterator() {
        if (clientPropertiesMap == null)
            return Utils.emptyIterator();
        return clientPropertiesMap.keySet().iterator();
    }

    /**
     * Adds a client property to this ComplexDataObject.
     * @param key the key of the property.
     * @param value the value of the property.
     */
    public void putClientProperty(Object key, Object value) {
        if (clientPropertiesMap == null)
            clientPropertiesMap = new HashMap<Object, Object>(1);
        clientPropertiesMap.put(key, value);
    }

    /** Removes a client property from this ComplexDataObject.*/
    public void removeClientProperty(Object key) {
        if (clientPropertiesMap != null) {
            clientPropertiesMap.remove(key);
            // An emptied map goes back to null so serialisation omits it.
            if (clientPropertiesMap.size() == 0)
                clientPropertiesMap = null;
        }
    }

    /** Clear all client properties.*/
    public void clearClientProperties() {
        if (clientPropertiesMap != null)
            clientPropertiesMap = null;
    }

    /** @return true if the default namespace is required for this ComplexDataObject. */
    private boolean isDefaultNamespaceRequired() {
        // Required only when this object's target namespace differs from its parent's. It is still
        // not required when an in-scope mapping for that namespace has a non-empty prefix, when
        // the client property NO_DEFAULT_NAMESPACE_MAPPING is "true" in any case, or when any
        // DOCTYPE client property is set.
        String targetNamespace = getTargetNamespace();
        String parentTargetNamespace = null == parent ? null : parent.getTargetNamespace();
        if (targetNamespace!=null && !targetNamespace.equals(parentTargetNamespace)) {
            NamespaceMapping defaultNS = getNamespaceMappingForUri(targetNamespace, true);
            if (defaultNS != null && !"".equals(defaultNS.getPrefix()))
                return false; // don't default prefix
            Object prop = getClientProperty("NO_DEFAULT_NAMESPACE_MAPPING");
            if (null != prop && "true".equalsIgnoreCase(prop.toString()))
                return false; // don't force namespace
            return getClientProperty("DOCTYPE.name") == null && getClientProperty("DOCTYPE.publicId") == null && getClientProperty("DOCTYPE.systemId") == null; // add namespace, unless artificial doctype
        }
        else
            return false; // Targetnamespace is null or is the same as the parentNamespace
    }

    /**
     * @return The target namespace definition for this ComplexDataObject, if any
     * */
    protected String getTargetNamespace() {
        DataComponent dataComponent = getDefiningDecl();

        // A child is unqualified unless its form is qualified
        if (FormEnum.QUALIFIED != dataComponent.getForm(true) && null != parent)
            return null;

        return getModel().getTargetNamespace();
    }

    /**
     * Add a namespace mapping to this Element.
     * The same mapping will not be repeated.
     * If another mapping exists for the given prefix, this mapping
     * will replace it.
     * @param nm the new namespace mapping.
     */
    public void addNamespaceMapping(NamespaceMapping nm) {
        if (nm == null)
            throw new NullPointerException();
        // A mapping with the same prefix and URI is skipped. The same prefix with a different URI
        // is appended and takes over both lookups, while the earlier entry stays in the list. The
        // list and both lookup maps are created together and dropped together.
        NamespaceMapping nmOld = getNamespaceMappingForPrefix(nm.getPrefix(), false);
        if (nmOld != null && Utils.equals(nmOld.getUri(), nm.getUri()))
            return; // Don't add namespaces that are already there.
        if (namespaces == null) {
            namespaces = new ArrayList<NamespaceMapping>(1);
            namespacesByUri = new HashMap<String, NamespaceMapping>(1);
            namespacesByPrefix = new HashMap<String, NamespaceMapping>(1);
        }
        namespaces.add(nm);
        namespacesByUri.put(nm.getUri(), nm);
        namespacesByPrefix.put(nm.getPrefix(), nm);
    }

    /**
     * Set a namespace mapping at a specific index for this Element.
     * If the same mapping exists for the given prefix, it will be removed and
     * this mapping added at the index specified.
     * @param nm the new namespace mapping.
     * @param index the index to add the namespace at
     */
    public void setNamespaceMapping(NamespaceMapping nm, int index) {
        if (nm == null)
            throw new NullPointerException();
        // The index may equal the count to append. The count includes the synthesised default
        // mapping.
        if (index > getNamespaceMappingCount())
            throw new IndexOutOfBoundsException();
        NamespaceMapping nmOld = getNamespaceMappingForPrefix(nm.getPrefix(), false);
        if (nmOld != null && Utils.equals(nmOld.getUri(), nm.getUri())) {
            // Need to remove it and alter the index if its before the new index
            if (namespaces.indexOf(nmOld)<index) index--;
            removeNamespaceMapping(nmOld);
        }
        if (namespaces == null) {
            namespaces = new ArrayList<NamespaceMapping>(1);
            namespacesByUri = new HashMap<String, NamespaceMapping>(1);
            namespacesByPrefix = new HashMap<String, NamespaceMapping>(1);
        }

        // For the target namespace of a default namespace required ComplexDataObject
        // the mapping is inserted rather than replacing the one at the index.
        if (isDefaultNamespaceRequired() && Utils.equals(nm.getUri(), getModel().getTargetNamespace()))
            namespaces.add(index, nm);
        else {
            if (namespaces.size() == index)
                namespaces.add(nm);
            else
                namespaces.set(index, nm);
        }

        namespacesByUri.put(nm.getUri(), nm);
        namespacesByPrefix.put(nm.getPrefix(), nm);
    }

    /**
     * Remove a namespace mapping from this Element.
     * @param nm the namespace mapping to remove.
     */
    public void removeNamespaceMapping(NamespaceMapping nm) {
        if (nm == null)
            throw new NullPointerException();
        if (namespaces != null) {
            namespaces.remove(nm);
            // A lookup entry is removed only when it points to this exact mapping, so a newer
            // mapping for the same prefix or URI survives.
            if (namespacesByUri.get(nm.getUri()) == nm)
                namespacesByUri.remove(nm.getUri());
            if (namespacesByPrefix.get(nm.getPrefix()) == nm)
                namespacesByPrefix.remove(nm.getPrefix());
            if (namespaces.size() == 0) {
                namespaces = null;
                namespacesByUri = null;
                namespacesByPrefix = null;
            }
        }
    }

    /**
     * @return the number of namespaces defined in this Element.
     */
    public int getNamespaceMappingCount() {
        int count = 0;
        if (isDefaultNamespaceRequired())
            ++count;
        if (namespaces != null)
            count += namespaces.size();
        return count;
    }

    /**
     * Retrieve a namespace mapping for this Element.
     * If the default namespace is required, it will always have the index 0.
     * @return the namespace in this index
     * @throws IndexOutOfBoundsException if the index is out of range
     * (index < 0 || index >= getNamespaceCount()).
     */
    public NamespaceMapping getNamespaceMapping(int index) {
        // Index 0 is the synthesised default, shifting stored mappings by one. Example: default
        // required with 2 stored gives a count of 3, and index 1 reaches stored entry 0.
        if (isDefaultNamespaceRequired()) {
            if (index == 0)
                return getModel().getDefaultNamespaceMapping();
            --index;
        }
        if (namespaces == null)
            throw new IndexOutOfBoundsException();
        return namespaces.get(index);
    }

    /**
     * Retrieve a set of namespace mappings for this Element.
     * The returned namespaces will not include the default namespace generated for this ComplexDataObject
     * @return this complete namespaces of this Element.
     */
    public NamespaceMapping[] getNamespaceMappings() {
        if (namespaces == null)
            return new NamespaceMapping[0];
        return namespaces.toArray(new NamespaceMapping[namespaces.size()]);
    }

    /**
     * @param uri the URI to lookup the namespace mapping for.
     * @param deep a flag indicating that we need to go deeper in this uri lookup, such that
     * if the namespace is not found on this ComplexDataObject, the containing ones may be checked for the required mapping.
     * @return the NamspaceMapping for a given URI in this element's scope.
     */
    public NamespaceMapping getNamespaceMappingForUri(String uri, boolean deep) {
        // The deep lookup ignores the parent's model default so it cannot mask this object's own.
        // The result falls back to this model's default, so it is null only when that is null. The
        // prefix lookup has no such fallback.
        NamespaceMapping nm = namespacesByUri == null ? null : namespacesByUri.get(uri);
        if (nm == null && deep && parent != null) {
            nm = parent.getNamespaceMappingForUri(uri, deep);
            if (nm == parent.getModel().getDefaultNamespaceMapping())
                nm = null; // ignore default namespaces from parent
        }
        if (nm == null)
            nm = getModel().getDefaultNamespaceMapping();
        return nm;
    }

    /**
     * @param prefix the prefix to lookup the namespace mapping for.
     * @return the NamespaceMapping for a given prefix in this element's scope.
     */
    public NamespaceMapping getNamespaceMappingForPrefix(String prefix, boolean deep) {
        NamespaceMapping nm = namespacesByPrefix == null ? null : namespacesByPrefix.get(prefix);
        if (nm == null && deep && parent != null){
            nm = parent.getNamespaceMappingForPrefix(prefix, deep);
            if (nm == parent.getModel().getDefaultNamespaceMapping())
                nm = null; // ignore default namespaces from parent
        }
        return nm;
    }

    /**
     * Get the number of comments at this point in the document.
     * @return the number of comments at this point.
     */
    public int getCommentCount() {
        if (comments == null)
            return 0;
        return comments.size();
    }

    /**
     * Get the comment at the point specified with the index.
     * @return the comment at the point indexed.
     */
    public String getComment(int index) {
        if (comments==null)
            throw new IndexOutOfBoundsException();
        return comments.get(index);
    }

    /**
     * Set the comment at the point specified with the index.
     */
    public void setComment(String comment, int index) {
        if (comment==null)
            throw new NullPointerException();
        if (comments==null)
            throw new IndexOutOfBoundsException();
        comments.set(index,comment);
    }

    /** Adds a comment to the list of comments for this element.*/
    public void addComment(String comment) {
        if (comment==null)
            throw new NullPointerException();
        if (comments==null) {
            comments=new ArrayList<String>(1);
        }
        comments.add(comment);
    }

    /** Removes a comment from this element.*/
    public void removeComment(String comment) {
        if (comments!=null) {
            comments.remove(comment);
            if (comments.size()==0)
                comments=null;
        }
    }

    /**
     * Get the processing instruction value for the specified target (if any).
     * @return the processing instruction value for the specified target.
     */
    public String getProcessingInstruction(String target) {
        if (processingInstructions == null)
            return null;
        return processingInstructions.get(target);
    }

    /**
     * Get the iterator of all the processing instruction targets for this ComplexDataObject.
     * @return the iterator of processing instruction targets
     */
    public Iterator processingInstructionTargetsIterator() {
        if (processingInstructions == null)
            return Utils.emptyIterator();
        return processingInstructions.keySet().iterator();
    }

    /** Adds a processing instruction for this Element.*/
    public void putProcessingInstruction(String target, String value) {
        if (target==null || value==null)
            throw new NullPointerException();
        if (processingInstructions==null) {
            processingInstructions=new HashMap<String,String>(1);
        }
        processingInstructions.put(target,value);
    }

    /** Removes a process instruction from this Element.*/
    public void removeProcessingInstruction(String target) {
        if (target==null)
            throw new NullPointerException();
        if (processingInstructions!=null) {
            processingInstructions.remove(target);
            if (processingInstructions.size()==0)
                processingInstructions=null;
        }
    }


    /** @return a hash code for the given value, treating primitive wrappers like their primitive values. */
    protected int hashCodeOf(Object obj) {
        // Wrapper values hash by their primitive value, so Byte, Short and Integer holding 5 all
        // give 5. A Long folds its halves: 0x100000002 gives 1 ^ 2 = 3. A Double goes through its
        // long bits; a Boolean gives 1 or 0.
        if (obj instanceof Boolean)
            return ((Boolean)obj).booleanValue() ? 1 : 0;
        else if (obj instanceof Byte || obj instanceof Short || obj instanceof Integer) 
            return ((Number)obj).intValue();
        else if (obj instanceof Character)
            return ((Character)obj).charValue();
        else if (obj instanceof Long) {
            Long l = (Long)obj;
            return (int) (l ^ (l >>> 32));
        }
        else if (obj instanceof Float) 
            return Float.floatToIntBits(((Float)obj).floatValue());
        else if (obj instanceof Double) {
            Double d = (Double)obj;
            return hashCodeOf(Double.doubleToLongBits(d.doubleValue()));
        }
        else if (obj == null)
            return 0;
        else
            return obj.hashCode();
    }

    /** @see java.lang.Object#hashCode() */
    public int hashCode() {
        // Identity-based, as is equals; equalContents compares structure.
        return super.hashCode();
    }

    /** @see java.lang.Object#equals(java.lang.Object) */
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    /**
     * Test whether this node has the same contents as another node according to various criteria.
     * <p>
     * The two nodes are equal contents if:
     * <ol>
     * <li>(if checkContent is true, and their types allow it) their content objects are equal.
     * <li>(if checkAttributes is true) they have the same number of attributes and *both* have attributes of the same name for all those.
     * <li>(if checkElements is true) they have the same number of elements and *both* have elements of the same name for all those.
     *     <li>(if deep is true) repeat the same tests for the products of those elements
     *     (i.e. same number, same names, equality of contents of children of same names).
     * </ol>
     * @param obj the object to test against.
     * @param deep whether to test the contents of the children too or just recurse to the next level the other types of test.
     * @param checkContent whether to test the content items of both objects.
     * @param checkAttributes whether to test the attribute items of both objects.
     * @param checkElements whether to test the element items of both objects.
     * @return true if this object is equal to the one passed in dependent upon the criteria set, false otherwise.
     */
    public boolean equalContents(ComplexDataObject obj, boolean deep, boolean checkContent, boolean checkAttributes, boolean checkElements) {
        ComplexDataObject obj1 = this;
        ComplexDataObject obj2 = obj;
        if (obj1 == obj2)
            return true;
        // Declaration and type identity are required only when this object's type declares an
        // element under this object's own name.
        if (obj1.getType().containsElementDecl(obj1.definingDecl.getName())) {
            if (obj1.definingDecl != obj2.definingDecl)
                return false;
            if (obj1.type != obj2.type)
                return false;
        }
        if (checkContent && obj1.isContentAllowed()) {
            if (obj1.getContent() != null ? !obj1.getContent().equals(obj2.getContent()) : obj2.getContent() != null)
                return false;
        }
        if (checkAttributes) {
            int attrDeclCount = obj1.getAttrDeclCount();
            if (attrDeclCount != obj2.getAttrDeclCount())
                return false;
            // Attributes are compared position by position. Declared, non-wildcard attributes must
            // be the same declaration object, and present values are compared with equals.
            for (int i = 0; i < attrDeclCount; ++i) {
                Attribute a1 = obj1.getAttrDecl(i);
                Attribute a2 = obj2.getAttrDecl(i);
                if (!(a1 instanceof AnyAttribute)) {
                    if (obj1.getType().containsAttrDecl(a1.getName())) {
                        if (a1 != a2)
                            return false;
                    }
                }
                if (obj1.isAttrPresent(a1.getName()) != obj2.isAttrPresent(a1.getName()))
                    return false;
                if (obj1.isAttrPresent(a1.getName()) && obj2.isAttrPresent(a1.getName())) {
                    Object objSub1 = obj1.getAttr(a1.getName());
                    Object objSub2 = obj2.getAttr(a1.getName());
                    if (!objSub1.equals(objSub2))
                        return false;
                }
            }
        }
        if (checkElements) {
            int elementDeclCount = obj1.getElementDeclCount();
            if (elementDeclCount != obj2.getElementDeclCount())
                return false;
            // Elements are matched by name in the other object. With deep false, complex children
            // are not compared at all; other values use equals.
            for (int i = 0; i < elementDeclCount; ++i) {
                Element e1 = obj1.getElementDecl(i);
                if (!obj2.containsElementDecl(e1.getName()))
                    return false;
                Element e2 = obj2.getElementDecl(e1.getName());
                if (!(e1 instanceof AnyElement)) {
                    if (obj1.getType().containsElementDecl(e1.getName())) {
                        if (e1 != e2)
                            return false;
                    }
                }
                int elementCount = obj1.getElementCount(e1.getName());
                if (elementCount != obj2.getElementCount(e1.getName()))
                    return false;
                for (int j = 0; j < elementCount; ++j) {
                    Object objSub1 = obj1.getElement(e1.getName(), j);
                    Object objSub2 = obj2.getElement(e1.getName(), j);
                    if (objSub1 instanceof ComplexDataObject && objSub2 instanceof ComplexDataObject) {
                        if (deep) {
                            if (!((ComplexDataObject) objSub1).equalContents((ComplexDataObject) objSub2, deep, checkContent, checkAttributes, checkElements))
                                return false;
                        }
                    } else {
                        if (!objSub1.equals(objSub2))
                            return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Default read algorithm for de-serializing a ComplexDataObject.
     * @param in the object input stream.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Reads fields in exactly the order writeObject writes them. Each optional block is
        // guarded by a bit of the flag word read first, so any change to one method has to be
        // mirrored in the other. The parent is read before the declaration because a non-global
        // element's declaration is recovered by index from the parent's declarations.
        int b = in.readInt();
        if ((b & FLAG_ROOT) == 0)
            parent = (ComplexDataObject) in.readObject();
        // The writer stores getElementDeclIndex, which passes the index back through the parent's
        // ordering. This side reads getElementDecl, which applies the ordering again, so the two
        // translations cancel and the same declaration comes back.
        if ((b & FLAG_GLOBAL_ELEMENT) == 0 && parent != null) {
            definingDecl = parent.getElementDecl(in.readInt());
        }
        else {
            Object obj = in.readObject();
            if (obj instanceof Element) {
                definingDecl = (Element) obj;
            } else if (obj instanceof String) {
                // A class name stands for a generated declaration or type, reached through that
                // class's static no-argument getInstance method. A type result means a root whose
                // type had its own class. In that case the next object is the model's class name,
                // and a fresh element with cardinality 1 and 1 is built around the type, keeping
                // its original name.
                try {
                    String className = (String) obj;
                    Class c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
                    Method m = c.getMethod("getInstance", null);
                    Object retObj = m.invoke(null, null);
                    if (retObj instanceof Element) {
                        definingDecl = (Element) retObj;
                    } else if (retObj instanceof DataType) {
                        className = (String) in.readObject();
                        c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
                        m = c.getMethod("getInstance", null);
                        DataModel model = (DataModel) m.invoke(null, null);
                        DataType type = (DataType) retObj;
                        definingDecl = new Element(type.getName(), 1,1, type, model);
                        definingDecl.setOriginalName(type.getOriginalName());
                    } else if (retObj == null) {
                        throw new IOException("Unexpected object: null");
                    } else {
                        throw new IOException("Unexpected object: " + retObj.getClass());
                    }
                } catch (NoSuchMethodException nsme) {
                    throw new IOException(nsme.getMessage());
                } catch (IllegalAccessException iae) {
                    throw new IOException(iae.getMessage());
                } catch (InvocationTargetException ite) {
                    throw new IOException(ite.getMessage());
                }
            } else if (obj == null) {
                throw new IOException("Unexpected object: null");
            } else {
                throw new IOException("Unexpected object: " + obj.getClass());
            }
        }
        // This bit is set only when the type differs from the declaration's type. The type and the
        // model then follow, each either as the object itself (plain ComplexDataType or DataModel)
        // or as a class name resolved through getInstance. Without the bit, the type is taken from
        // the declaration and model stays null.
        if ((b & FLAG_TYPE_SUBSTITUTE_PRESENT) != 0) {
            Object typeObj = in.readObject();
            if (typeObj instanceof ComplexDataType) {
                this.type = (ComplexDataType) typeObj;
            } else if (typeObj instanceof String) {
                try {
                    String className = (String) typeObj;
                    Class c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
                    Method m = c.getMethod("getInstance", null);
                    this.type = (ComplexDataType) m.invoke(null, null);
                } catch (NoSuchMethodException nsme) {
                    throw new IOException(nsme.getMessage());
                } catch (IllegalAccessException iae) {
                    throw new IOException(iae.getMessage());
                } catch (InvocationTargetException ite) {
                    throw new IOException(ite.getMessage());
                }
            } else if (typeObj == null) {
                throw new IOException("Unexpected object: null");
            } else {
                throw new IOException("Unexpected object: " + typeObj.getClass());
            }
            Object modelObj = in.readObject();
            if (modelObj instanceof DataModel) {
                this.model = (DataModel) modelObj;
            } else if (modelObj instanceof String) {
                try {
                    String className = (String) modelObj;
                    Class c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
                    Method m = c.getMethod("getInstance", null);
                    this.model = (DataModel) m.invoke(null, null);
                } catch (NoSuchMethodException nsme) {
                    throw new IOException(nsme.getMessage());
                } catch (IllegalAccessException iae) {
                    throw new IOException(iae.getMessage());
                } catch (InvocationTargetException ite) {
                    throw new IOException(ite.getMessage());
                }
            } else if (modelObj == null) {
                throw new IOException("Unexpected object: null");
            } else {
                throw new IOException("Unexpected object: " + modelObj.getClass());
            }
        }
        else {
            this.type = (ComplexDataType) definingDecl.getType();
        }
        if ((b & FLAG_CLIENT_PROPERTIES_PRESENT) != 0)
            clientPropertiesMap = (Map) in.readObject();
        if ((b & FLAG_NAMESPACES_PRESENT) != 0) {
            List l = (List) in.readObject();
            int size = l.size();
            for (int i = 0; i < size; ++i)
                addNamespaceMapping((NamespaceMapping) l.get(i));
        }
        if ((b & FLAG_COMMENTS_PRESENT) != 0)
            comments = (List) in.readObject();
        if ((b & FLAG_PROCESSING_INSTRUCTIONS_PRESENT) != 0)
            processingInstructions = (Map) in.readObject();
        if ((b & FLAG_ELEMENT_COMPONENTS_PRESENT) != 0) {
            elementDeclMap = (Map) in.readObject();
            elementDeclNames = (List) in.readObject();
        }
        if ((b & FLAG_ATTR_COMPONENTS_PRESENT) != 0) {
            attrDeclMap = (Map) in.readObject();
            attrDeclNames = (List) in.readObject();
        }
        if ((b & FLAG_ELEMENTS_PRESENT) != 0)
            elementMap = (Map) in.readObject();
        if ((b & FLAG_ATTRS_PRESENT) != 0)
            attrMap = (Map) in.readObject();
        // Layout: the number of head names, then for each head name its entry count and pairs of
        // (index, element class name), then the name map. Members are rebuilt from their class's
        // getInstance; a result that is not an Element is dropped without error.
        if ((b & FLAG_ELEMENT_SUBSTITUTES_PRESENT) != 0) {
            int size = in.readInt();
            substituteComponentMap = new HashMap<String, Map<Integer, Element>>(size);
            for (int i = 0; i < size; ++i) {
                String key = (String) in.readObject();
                int size2 = in.readInt();
                Map<Integer, Element> value = new HashMap<Integer, Element>(size2);
                substituteComponentMap.put(key, value);
                for (int j = 0; j < size2; ++j) {
                    int index = in.readInt();
                    Object elemObj = (String) in.readObject();
                    if (elemObj instanceof String) {
                        try {
                            String className = (String) elemObj;
                            Class c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
                            Method m = c.getMethod("getInstance", null);
                            Object retObj = m.invoke(null, null);
                            if (retObj instanceof Element) {
                                value.put(new Integer(index), (Element) retObj);
                            }
                        } catch (NoSuchMethodException nsme) {
                            throw new IOException(nsme.getMessage());
                        } catch (IllegalAccessException iae) {
                            throw new IOException(iae.getMessage());
                        } catch (InvocationTargetException ite) {
                            throw new IOException(ite.getMessage());
                        }
                    } else if (elemObj == null) {
                        throw new IOException("Unexpected object: null");
                    } else {
                        throw new IOException("Unexpected object: " + elemObj.getClass());
                    }
                }
            }
            substituteNameMap = (Map) in.readObject();
        }
        if ((b & FLAG_MIXED_CONTENT_PRESENT) != 0)
            mixedContents = (List) in.readObject();
        if ((b & FLAG_CONTENT_PRESENT) != 0)
            setContent(in.readObject());
        // The ordering object and the ordering map have no flag bit. The writer emits them,
        // possibly null, whenever the type has an ordering type or an ALL content model. The type
        // must therefore be fully resolved above before these two reads.
        if (type.getOrderingType() != null)
            orderingObject = (ComplexDataObject) in.readObject();
        if (type.getContentModel() == ContentModelEnum.ALL)
            orderingMap = (int[]) in.readObject();
        if ((b & FLAG_DEFAULTED_ATTRIBUTES_IS_PRESENT) != 0)
            defaultedAttributes = (List<String>) in.readObject();
    }

    /**
     * Default write algorithm for serializing a ComplexDataObject.
     * @param out the object output stream.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Builds the flag word, one bit per FLAG_ constant, telling readObject which optional
        // blocks follow. A block is written only when its field is non-null. This is why emptied
        // client properties, comments, processing instructions and namespaces are set back to null
        // elsewhere.
        int b = 0;
        if (parent == null)
            b |= FLAG_ROOT;
        // Any declaration class other than plain Element or AnyElement is treated as global and
        // written only by class name. Such classes must offer a static getInstance returning the
        // declaration, or readObject fails.
        if (definingDecl.getClass() != Element.class && definingDecl.getClass() != AnyElement.class)
            b |= FLAG_GLOBAL_ELEMENT;
        DataType dataType = definingDecl.getType();
        if (dataType != type)
            b |= FLAG_TYPE_SUBSTITUTE_PRESENT;
        if (clientPropertiesMap != null)
            b |= FLAG_CLIENT_PROPERTIES_PRESENT;
        if (namespaces != null)
            b |= FLAG_NAMESPACES_PRESENT;
        if (comments != null)
            b |= FLAG_COMMENTS_PRESENT;
        if (processingInstructions != null)
            b |= FLAG_PROCESSING_INSTRUCTIONS_PRESENT;
        if (elementDeclMap != null)
            b |= FLAG_ELEMENT_COMPONENTS_PRESENT;
        if (attrDeclMap != null)
            b |= FLAG_ATTR_COMPONENTS_PRESENT;
        if (elementMap != null)
            b |= FLAG_ELEMENTS_PRESENT;
        if (attrMap != null)
            b |= FLAG_ATTRS_PRESENT;
        if (substituteComponentMap != null)
            b |= FLAG_ELEMENT_SUBSTITUTES_PRESENT;
        if (mixedContents != null)
            b |= FLAG_MIXED_CONTENT_PRESENT;
        if (isContentAllowed() && getContent() != null)
            b |= FLAG_CONTENT_PRESENT;
        if (defaultedAttributes!=null)
            b |= FLAG_DEFAULTED_ATTRIBUTES_IS_PRESENT;
        out.writeInt(b);
        if (parent != null)
            out.writeObject(parent);
        if (definingDecl.getClass() != Element.class && definingDecl.getClass() != AnyElement.class)
            out.writeObject(definingDecl.getClass().getName());
        else {
            // A plain root declaration is written whole when its type is a plain ComplexDataType.
            // Otherwise the type's and the model's class names are written, so the reader can
            // rebuild the element from their singletons.
            if (parent == null) {
                if (dataType.getClass() == ComplexDataType.class)
                    out.writeObject(definingDecl);
                else {
                    out.writeObject(dataType.getClass().getName());
                    out.writeObject(definingDecl.getModel().getClass().getName());
                }
            }
            else {
                // A non-root plain element is written only as its position among the parent's
                // declarations, because the parent is serialised first.
                out.writeInt(parent.getElementDeclIndex((Element) definingDecl));
            }
        }
        if (dataType != type) {
            if (type.getClass() == ComplexDataType.class)
                out.writeObject(type);
            else
                out.writeObject(type.getClass().getName());
            DataModel model = getModel();
            if (model.getClass() == DataModel.class)
                out.writeObject(model);
            else
                out.writeObject(model.getClass().getName());
        }
        if (clientPropertiesMap != null)
            out.writeObject(clientPropertiesMap);
        if (namespaces != null)
            out.writeObject(namespaces);
        if (comments != null)
            out.writeObject(comments);
        if (processingInstructions != null)
            out.writeObject(processingInstructions);
        if (elementDeclMap != null) {
            out.writeObject(elementDeclMap);
            out.writeObject(elementDeclNames);
        }
        if (attrDeclMap != null) {
            out.writeObject(attrDeclMap);
            out.writeObject(attrDeclNames);
        }
        if (elementMap != null)
            out.writeObject(elementMap);
        if (attrMap != null)
            out.writeObject(attrMap);
        // Substituted members are written as index plus element class name, so they are restored
        // by class, not by state.
        if (substituteComponentMap != null) {
            out.writeInt(substituteComponentMap.size());
            for (Iterator it = substituteComponentMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                out.writeObject(entry.getKey());
                Map<Integer, Element> m = (Map<Integer, Element>) entry.getValue();
                out.writeInt(m.size());
                for (Iterator it2 = m.entrySet().iterator(); it2.hasNext();) {
                    Map.Entry entry2 = (Map.Entry) it2.next();
                    out.writeInt(((Integer) entry2.getKey()).intValue());
                    out.writeObject(((Element) entry2.getValue()).getClass().getName());
                }
            }
            out.writeObject(substituteNameMap);
        }
        if (mixedContents != null)
            out.writeObject(mixedContents);
        // Uses the same condition as the content flag bit, so a present bit always has an object
        // to read.
        if (isContentAllowed() && content != null)
            out.writeObject(content);
        if (type.getOrderingType() != null)
            out.writeObject(orderingObject);
        if (type.getContentModel() == ContentModelEnum.ALL)
            out.writeObject(orderingMap);
        if (defaultedAttributes != null)
            out.writeObject(defaultedAttributes);
    }

    /**
     * @return producing a string that contains the list of element names
     * separated by commas.
     */
    public String toElementNamesString() {
        // Produces text such as "a", "b" in index order, or {NONE} when there are no declarations;
        // used in the error messages.
        StringBuffer sb = null;
        int elementDeclCount = getElementDeclCount();
        for (int i = 0; i < elementDeclCount; ++i) {
            if (sb == null)
                sb = new StringBuffer("\"");
            else
                sb.append(", \"");
            sb.append(getElementDecl(i).getName());
            sb.append("\"");
        }
        if (sb == null)
            return "{NONE}";
        return sb.toString();
    }

        /**
     * @return producing a string that contains the list of attribute names
     * separated by commas.
     */
    public String toAttrNamesString() {
        StringBuffer sb = null;
        int attrDeclCount = getAttrDeclCount();
        for (int i = 0; i < attrDeclCount; ++i) {
            if (sb == null)
                sb = new StringBuffer("\"");
            else
                sb.append(", \"");
            sb.append(getAttrDecl(i).getName());
            sb.append("\"");
        }
        if (sb == null)
            return "{NONE}";
        return sb.toString();
    }


    /**
     * @return the id key generated by InstanceFactory for a generated ComplexDataObject.
     */
    public int getIdKey() {
        return idKey;
    }

    /**
     * Set the id key generated by InstanceFactory for a generated ComplexDataObject so we can track it.
     * @param idKey an id which makes generated objects recognisable by other classes.
     */
    public void setIdKey(int idKey) {
        this.idKey = idKey;
    }

    /**
     * Get the validation manager to which this cdo delegates validation
     * responsibilities, creating it if needed.
     * @return the validation manager
     */
    ValidationManager validationManager() {
        // Created on first use with this object's log. The copy constructor gives a copy its own
        // manager only when the source had one.
        if (validationManager == null) {
            validationManager = new ValidationManager();
            validationManager.setLog(getLog());
        }
        return validationManager;
    }

    /**
     * Duplicates are kept.
     */
    public void addDefaultedAttribute(String attribute) {
        if (this.defaultedAttributes == null) {
            this.defaultedAttributes = new ArrayList<String>();
        }
        this.defaultedAttributes.add(attribute);
    }

    public boolean isDefaultedAttribute(String attribute) {
        if (this.defaultedAttributes != null) {
            return this.defaultedAttributes.contains(attribute);
        }
        return false;
    }

    public <T extends PreonDataObject> T createPREON(byte[] buffer) {
        throw new UnsupportedOperationException();
    }

    public PreonTypeHandler getPreonTypeHandler() {
        return PreonSpecRegistryV2.getTypeHandler(1);
    }

    /**
     * Get all unknown elements of this CDO (elements not declared in its ComplexDataType).
     * @return the unknown element declarations with their values
     */
    public Set<Map.Entry<Element, List<Object>>> getUnknownElements()
    {
        // Keyed by Element in a HashMap, so the iterator's order is not kept. Each value list is a
        // snapshot.
        Map<Element, List<Object>> map = new HashMap<Element, List<Object>>();
        for (Iterator<IOContext> elements = Utils.unknownElementIterator(this);elements.hasNext();)
        {
            Element e = (Element)elements.next().getComponent();
            List<Object> values = new LinkedList<Object>();
            int cardinality = getElementCount(e.getName());
            for (int i = 0;i<cardinality;i++)
                values.add(getElement(e.getName(), i));
            map.put(e, values);
        }
        return map.entrySet();
    }


    /**
     * The ordinal counts positions in the iterator's order; past the end it throws
     * IndexOutOfBoundsException.
     */
    public Map.Entry<Element, List<Object>> getUnknownElements(int ordinal)
    {
        for (Iterator<IOContext> elements = Utils.unknownElementIterator(this);elements.hasNext();)
        {
            Element e = (Element)elements.next().getComponent();
            if (ordinal == 0)
            {
                List<Object> values = new LinkedList<Object>();
                int cardinality = getElementCount(e.getName());
                for (int i = 0;i<cardinality;i++)
                    values.add(getElement(e.getName(), i));
                return new AbstractMap.SimpleEntry<Element, List<Object>>(e, values);
            }
            else
            {
                ordinal--;
            }
        }
        throw new IndexOutOfBoundsException();
    }

    /**
     * Returns null instead of throwing when there is none.
     */
    public Map.Entry<Element, List<Object>> getUnknownElement() {
        try {
            return getUnknownElements(0);
        } catch(IndexOutOfBoundsException ex) {
            return null;
        }
        
    }

    /**
     * A ComplexDataObject reports its own type; any other value is mapped from its class.
     */
    private DataType getDataType(Object value){
        if (value instanceof ComplexDataObject)
            return ((ComplexDataObject)value).getType();
        else
            return biz.c24.io.api.transform.Map.dataTypeFromTypeClass(value.getClass());
    }

    /**
     * Set the values of an unknown element, declaring the element if needed.
     * @param entry the element name and its values
     */
    public void setUnknownElement(Map.Entry<String, List<Object>> entry) {

        String name = entry.getKey();
        Element e = containsElementDecl(name) ? getElementDecl(name) : null;
        for (Object value: entry.getValue())
        {
            // Values holding raw XML text are parsed into objects with unknown components allowed.
            // The tag name is the entry name up to its first space. An IOException is rethrown
            // unchecked.
            if (value instanceof AnyUnknownPreonDataObject) {
                XMLSource source = new XMLSource(new StringReader(((AnyUnknownPreonDataObject) value).getUnknownData()));
                source.getWrappedSource().setUnknownComponentsAllowed(true);
                String elementName = name;
                if (elementName.contains(" ")){
                    elementName = elementName.substring(0, elementName.indexOf(" "));
                }
                Element tempElement = LoaderUtils.createFakeElement(new TagName(elementName, ""));
                try {
                    value = source.readObject(tempElement);
                } catch (IOException e1) {

                    throw new RuntimeException(e1);
                }
            }
            if (e == null && e == null) {
                // The first value without a declaration decides the new declaration's type; later
                // values are added under it.
                e = new Element(name, 0, -1, getDataType(value), getModel());
                addElementDecl(e);
            }
            addElement(name, value);
        }
    }

    public void setUnknownElements(Collection<Map.Entry<String, List<Object>>> entries)
    {
        for (Map.Entry<String, List<Object>> entry: entries)
            setUnknownElement(entry);
    }

    public void setUnknownElements(Map.Entry<String, List<Object>>[] entries)
    {
        for (Map.Entry<String, List<Object>> entry: entries)
            setUnknownElement(entry);
    }

    /**
     * Set the value of an unknown attribute, declaring the attribute if needed.
     * @param entry the attribute name and its value
     */
    public void setUnknownAttribute(Map.Entry<String,Object> entry) {

        String name = entry.getKey();
        Attribute a = containsAttrDecl(name) ? getAttrDecl(name) : null;
        Object value = entry.getValue();
        // A new declaration takes its type from the value.
        if (a == null) {
            a = new Attribute(name, 0, 1, getDataType(value), getModel());
            addAttrDecl(a);
        }
        this.setAttr(name, value);
    }

    public void setUnknownAttributes(Collection<Map.Entry<String,Object>> entries)
    {
        for (Map.Entry<String, Object> entry: entries)
            setUnknownAttribute(entry);
    }

    public void setUnknownAttributes(Map.Entry<String,Object>[] entries)
    {
        for (Map.Entry<String, Object> entry: entries)
            setUnknownAttribute(entry);
    }
    public Set<Map.Entry<Attribute, Object>> getUnknownAttributes()
    {
        Map<Attribute, Object> map = new HashMap<Attribute, Object>();
        for (Iterator<IOContext> attributes = Utils.unknownAttrIterator(this);attributes.hasNext();)
        {
            Attribute a = (Attribute)attributes.next().getComponent();
            map.put(a, getAttr(a.getName()));
        }
        return map.entrySet();
    }


    public Map.Entry<Attribute, Object> getUnknownAttributes(int ordinal)
    {
        for (Iterator<IOContext> attributes = Utils.unknownAttrIterator(this);attributes.hasNext();)
        {
            Attribute a = (Attribute)attributes.next().getComponent();
            if (ordinal == 0)
            {
                return new AbstractMap.SimpleEntry<Attribute, Object>(a, getAttr(a.getName()));
            }
            else
            {
                ordinal--;
            }
        }
        throw new IndexOutOfBoundsException();
    }

    public Map.Entry<Attribute, Object> getUnknownAttribute() {
        try {
            return getUnknownAttributes(0);
        } catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }

    /**
     * Add Additional Element to this ComplexDataObject. Adds an element declaration for it and adds
     * the elementName to the list of additional Element names.
     * @param elementName the name of the element
     * @param o the value of the element
     */
    public void setAdditionalElement(String elementName, Object o) {
        // The name must not be declared yet. It is declared, given its value, and recorded as
        // additional.
        if (containsElementDecl(elementName))
            throw new RuntimeException("Attempting to set additional element: " + elementName + " that already exists");
        Element e = new Element(elementName, 0, -1, getDataType(o), getModel());
        addElementDecl(e);
        addElement(elementName, o);
        setAdditonalElementName(elementName);
    }

    /**
     * Get List of Additional Element Names
     * @return the names of the additional elements
     */
    public List<String> getAdditionalElementNames() {
        // Returns the live list, creating it if absent.
        if (this.additionalElementNames == null) {
            this.additionalElementNames = new ArrayList<String>();
        }
        return this.additionalElementNames;
    }


    /**
     * Add the name of an additional Element to this ComplexDataObject.
     * @param name the name of the additional Element.
     */
    private void setAdditonalElementName(String name) {
        if (additionalElementNames == null)
            additionalElementNames = new ArrayList<String>();
        additionalElementNames.add(name);
    }

    protected int writePreon(FastByteArrayOutputStream stream,
                             PreonConvertible child,
                             String childName,
                             PreonTypeHandler preonTypeHandler,
                                PreonContext preonContext) throws IOException
    {
        // Reserves four bytes for the size prefix and writes the child, then goes back and writes
        // the size with the type handler, whose encoding may be shorter. The unused reserved bytes
        // are then removed so the child data directly follows the prefix. Example: a 300-byte
        // child whose size encodes in 2 bytes keeps 2 of the 4 bytes, removes 2 at startPosition +
        // 2, and the method returns 302.
        int startPosition = stream.reserve(4);
        // A child context is only built when the caller is collecting one.
        PreonContext childContext = preonContext == null ? null : new PreonContext(childName, child);
        int size = child.writePreonData(stream, childContext);
        // Keep the position after the child so writing can resume there once the prefix is filled
        // in.
        int endPosition = stream.setPosition(startPosition);
        int sizeLength = preonTypeHandler.write(stream, size);
        if (preonContext != null) {
            preonContext.add("Complex Child Size", Integer.valueOf(size), sizeLength);
            preonContext.add(childContext);
        }
        stream.setPosition(endPosition);
        // Done after returning to the end position, so removal happens at the prefix while the
        // write position stays after the child.
        stream.removeBytes(startPosition + sizeLength, 4 - sizeLength);
        return sizeLength + size;
    }

    /**
     * Write bookmark to the FastByteArrayOutputStream, based on its
     * index in the numbering system.
     * @param stream FastByteArrayOutputStream to write bookmark to.
     * @param startOfBookmark starting position of the bookmark
     * @param sizeOfBookmark size of the bookmark
     * @param bookmarkIndex index of the bookmark
     * @param preonTypeHandler type handler to write bookmark
     * @throws java.io.IOException if unable to write bookmark to Stream.
     */
    public void writeBookmark(
            FastByteArrayOutputStream stream,
            int startOfBookmark,
            int sizeOfBookmark,
            int bookmarkIndex,
            PreonTypeHandler preonTypeHandler) throws IOException {

        // Bookmark slots are four bytes each and bookmarkIndex counts from 1. The stored value is
        // the distance from the end of the bookmark block to the current position. Example: start
        // 10, size 12, index 2 writes at 14; if writing had reached 50 it stores 50 - 22 = 28. The
        // write position is then restored.
        int oldPosition = stream.setPosition(startOfBookmark + ((bookmarkIndex - 1) * 4));
        preonTypeHandler.writeSigned4ByteWord(stream, oldPosition - (startOfBookmark + sizeOfBookmark));
        stream.setPosition(oldPosition);
    }

} // End class ComplexDataObject.
