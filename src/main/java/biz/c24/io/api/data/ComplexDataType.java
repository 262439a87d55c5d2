package biz.c24.io.api.data;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A complex type: an ordered list of element declarations arranged by a content model (sequence,
 * choice or all), a list of attribute declarations, optional simple content, and the textual
 * layout (delimiters, initiators, terminators) that the textual sources and sinks use.
 * <p>
 * Its objects are ComplexDataObjects of the valid object class: plain ComplexDataObjects by
 * default, or a generated subclass with a public no-argument constructor.
 */
public class ComplexDataType extends DataType {
    private final List<Element> elementDecls = new ArrayList<Element>();

    private final Map<String, Element> elementDeclsByName = new HashMap<String, Element>();

    private final List<Attribute> attrDecls = new ArrayList<Attribute>();

    private final Map<String, Attribute> attrDeclsByName = new HashMap<String, Attribute>();

    private ContentModelEnum contentModel = ContentModelEnum.SEQUENCE;

    private SimpleDataType contentType;

    private Class validObjectClass = ComplexDataObject.class;

    private boolean mixed;

    private boolean urType;

    private boolean abstractType;

    private boolean elementGroup;

    private boolean attributeGroup;

    private boolean virtualType;

    private boolean processAsBatch;

    private String[] delimiter;

    private String[] delimiterFieldWrapper;

    private DelimiterLocationEnum delimiterLocation = DelimiterLocationEnum.INFIX;

    private boolean delimiterPlaceholder;

    private AlignToBorder alignToBorder;

    private ComplexDataType orderingType;

    private ComplexDataType baseType;

    private boolean extension;

    /**
     * Creates an empty, modifiable complex type with a sequence content model.
     */
    public ComplexDataType() {
        super(false);
    }

    /**
     * @return true
     */
    public boolean isComplex() {
        return true;
    }

    /**
     * @return the class of this type's objects, ComplexDataObject unless set otherwise
     */
    public Class getValidObjectClass() {
        return validObjectClass;
    }

    /**
     * @param validObjectClass the class of this type's objects: ComplexDataObject or a subclass
     * with a public no-argument constructor
     */
    public void setValidObjectClass(Class validObjectClass) {
        checkSingleton();
        this.validObjectClass = validObjectClass;
    }

    /**
     * Creates an object of the valid object class for the declaration. A plain ComplexDataObject
     * is built with the declaration; a subclass is built through its no-argument constructor and
     * then given the declaration if its constructor chose another one. Public so that a reader
     * can make the object of a type named by xsi:type for the declaration.
     */
    public Object createObject(DataComponent definingDataComponentDecl) {
        if (validObjectClass == ComplexDataObject.class) {
            if (definingDataComponentDecl instanceof Attribute) {
                return new ComplexDataObject((Attribute) definingDataComponentDecl, this);
            }
            return new ComplexDataObject((Element) definingDataComponentDecl, this);
        }
        ComplexDataObject obj;
        try {
            obj = (ComplexDataObject) validObjectClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException roe) {
            throw new IllegalStateException("Cannot create an object of " + validObjectClass.getName(), roe);
        }
        if (obj.getDefiningDecl() != definingDataComponentDecl) {
            if (definingDataComponentDecl instanceof Attribute) {
                obj.setDefiningAttrDecl((Attribute) definingDataComponentDecl, this);
            } else {
                obj.setDefiningElementDecl((Element) definingDataComponentDecl, this);
            }
        }
        return obj;
    }

    /**
     * Adds an element declaration after the existing ones.
     *
     * @param element the declaration
     * @throws IllegalArgumentException if a declaration of that name exists
     */
    public void addElementDecl(Element element) {
        checkSingleton();
        if (elementDeclsByName.containsKey(element.getName())) {
            throw new IllegalArgumentException("Element declaration " + element.getName() + " already present");
        }
        elementDecls.add(element);
        elementDeclsByName.put(element.getName(), element);
    }

    /**
     * @return the number of element declarations
     */
    public int getElementDeclCount() {
        return elementDecls.size();
    }

    /**
     * @param index the index of a declaration, from 0 to getElementDeclCount() - 1
     * @return the element declaration
     */
    public Element getElementDecl(int index) {
        return elementDecls.get(index);
    }

    /**
     * @param name the name of a declaration
     * @return the element declaration
     * @throws IllegalArgumentException if there is no declaration of that name
     */
    public Element getElementDecl(String name) {
        Element element = elementDeclsByName.get(name);
        if (element == null) {
            throw new IllegalArgumentException("\"" + name + "\" not recognised in type " + getName());
        }
        return element;
    }

    /**
     * @param name the name of a declaration
     * @return the element declaration, or null if there is none of that name
     */
    public Element getElementDeclImpl(String name) {
        return elementDeclsByName.get(name);
    }

    /**
     * @param name the name of a declaration
     * @return true if there is an element declaration of that name
     */
    public boolean containsElementDecl(String name) {
        return elementDeclsByName.containsKey(name);
    }

    /**
     * @param element a declaration
     * @return the index of the declaration with the same name, or -1
     */
    public int getElementDeclIndex(Element element) {
        Element own = elementDeclsByName.get(element.getName());
        return own == null ? -1 : elementDecls.indexOf(own);
    }

    /**
     * @param originalName the original name of a declaration
     * @return true if there is an element declaration with that original name
     */
    public boolean containsElementDeclWithOriginalName(String originalName) {
        return getElementDeclbyOriginalName(originalName) != null;
    }

    /**
     * @param originalName the original name of a declaration
     * @return the first element declaration with that original name, or null
     */
    public Element getElementDeclbyOriginalName(String originalName) {
        for (Element element : elementDecls) {
            if (originalName.equals(element.getOriginalName())) {
                return element;
            }
        }
        return null;
    }

    /**
     * Adds an attribute declaration after the existing ones.
     *
     * @param attr the declaration
     * @throws IllegalArgumentException if a declaration of that name exists
     */
    public void addAttrDecl(Attribute attr) {
        checkSingleton();
        if (attrDeclsByName.containsKey(attr.getName())) {
            throw new IllegalArgumentException("Attribute declaration " + attr.getName() + " already present");
        }
        attrDecls.add(attr);
        attrDeclsByName.put(attr.getName(), attr);
    }

    /**
     * @return the number of attribute declarations
     */
    public int getAttrDeclCount() {
        return attrDecls.size();
    }

    /**
     * @param index the index of a declaration, from 0 to getAttrDeclCount() - 1
     * @return the attribute declaration
     */
    public Attribute getAttrDecl(int index) {
        return attrDecls.get(index);
    }

    /**
     * @param name the name of a declaration
     * @return the attribute declaration
     * @throws IllegalArgumentException if there is no declaration of that name
     */
    public Attribute getAttrDecl(String name) {
        Attribute attr = attrDeclsByName.get(name);
        if (attr == null) {
            throw new IllegalArgumentException("\"" + name + "\" not recognised in type " + getName());
        }
        return attr;
    }

    /**
     * @param name the name of a declaration
     * @return true if there is an attribute declaration of that name
     */
    public boolean containsAttrDecl(String name) {
        return attrDeclsByName.containsKey(name);
    }

    /**
     * @param attr a declaration
     * @return the index of the declaration with the same name, or -1
     */
    public int getAttrDeclIndex(Attribute attr) {
        Attribute own = attrDeclsByName.get(attr.getName());
        return own == null ? -1 : attrDecls.indexOf(own);
    }

    /**
     * @return how the element declarations combine: SEQUENCE (the default), CHOICE or ALL
     */
    public ContentModelEnum getContentModel() {
        return contentModel;
    }

    /**
     * @param contentModel how the element declarations combine
     */
    public void setContentModel(ContentModelEnum contentModel) {
        checkSingleton();
        this.contentModel = contentModel;
    }

    /**
     * @return the type of the simple content, or null if objects have no content
     */
    public SimpleDataType getContentType() {
        return contentType;
    }

    /**
     * @param contentType the type of the simple content, or null for none
     */
    public void setContentType(SimpleDataType contentType) {
        checkSingleton();
        this.contentType = contentType;
    }

    /**
     * @return true if text may appear between the elements
     */
    public boolean isMixed() {
        return mixed;
    }

    /**
     * @param mixed true if text may appear between the elements
     */
    public void setMixed(boolean mixed) {
        checkSingleton();
        this.mixed = mixed;
    }

    /**
     * @param urType true for the ur-type, which takes any content
     */
    public void setUrType(boolean urType) {
        checkSingleton();
        this.urType = urType;
    }

    /**
     * @return true if the type is abstract and has no objects of its own
     */
    public boolean isAbstract() {
        return abstractType;
    }

    /**
     * @param abstractType true if the type is abstract and has no objects of its own
     */
    public void setAbstract(boolean abstractType) {
        checkSingleton();
        this.abstractType = abstractType;
    }

    /**
     * @return true if the type is an element group, whose elements are written as elements of the
     * enclosing object
     */
    public boolean isElementGroup() {
        return elementGroup;
    }

    /**
     * @param elementGroup true if the type is an element group
     */
    public void setElementGroup(boolean elementGroup) {
        checkSingleton();
        this.elementGroup = elementGroup;
    }

    /**
     * @return true if the type is an attribute group, whose attributes are written as attributes
     * of the enclosing object
     */
    public boolean isAttributeGroup() {
        return attributeGroup;
    }

    /**
     * @param attributeGroup true if the type is an attribute group
     */
    public void setAttributeGroup(boolean attributeGroup) {
        checkSingleton();
        this.attributeGroup = attributeGroup;
    }

    /**
     * @return true if the type is virtual: JSON writes its objects' members without a key and
     * without braces of their own
     */
    public boolean isVirtualType() {
        return virtualType;
    }

    /**
     * @param virtualType true if the type is virtual
     */
    public void setVirtualType(boolean virtualType) {
        checkSingleton();
        this.virtualType = virtualType;
    }

    /**
     * @return true if an element declaration is a VirtualElement or has a virtual type
     */
    public boolean hasVirtualTypeElements() {
        for (Element element : elementDecls) {
            if (element instanceof VirtualElement) {
                return true;
            }
            DataType type = element.getType();
            if (type instanceof ComplexDataType && ((ComplexDataType) type).isVirtualType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the children of this type's objects are handed to the parse listener or
     * batch iterators one by one instead of being kept
     */
    public boolean isProcessAsBatch() {
        return processAsBatch;
    }

    /**
     * @param processAsBatch true if the children are processed as a batch
     */
    public void setProcessAsBatch(boolean processAsBatch) {
        checkSingleton();
        this.processAsBatch = processAsBatch;
    }

    /**
     * @return the delimiters between the members in text, or null (the first is written)
     */
    public String[] getDelimiter() {
        return delimiter;
    }

    /**
     * @param delimiter the delimiters between the members in text, or null
     */
    public void setDelimiter(String[] delimiter) {
        checkSingleton();
        this.delimiter = delimiter;
    }

    /**
     * @return the quotes that may wrap a delimited value, or null
     */
    public String[] getDelimiterFieldWrapper() {
        return delimiterFieldWrapper;
    }

    /**
     * @param delimiterFieldWrapper the quotes that may wrap a delimited value, or null
     */
    public void setDelimiterFieldWrapper(String[] delimiterFieldWrapper) {
        checkSingleton();
        this.delimiterFieldWrapper = delimiterFieldWrapper;
    }

    /**
     * @return where delimiters go: INFIX (between members, the default), PREFIX (before each) or
     * POSTFIX (after each)
     */
    public DelimiterLocationEnum getDelimiterLocation() {
        return delimiterLocation;
    }

    /**
     * @param delimiterLocation where delimiters go
     */
    public void setDelimiterLocation(DelimiterLocationEnum delimiterLocation) {
        checkSingleton();
        this.delimiterLocation = delimiterLocation;
    }

    /**
     * @return true if absent members still get their delimiters, so that positions are kept
     */
    public boolean isDelimiterPlaceholder() {
        return delimiterPlaceholder;
    }

    /**
     * @param delimiterPlaceholder true if absent members still get their delimiters
     */
    public void setDelimiterPlaceholder(boolean delimiterPlaceholder) {
        checkSingleton();
        this.delimiterPlaceholder = delimiterPlaceholder;
    }

    /**
     * @return the padding that aligns the end of an object to a multiple of a length, or null
     */
    public AlignToBorder getAlignToBorder() {
        return alignToBorder;
    }

    /**
     * @param alignToBorder the padding that aligns the end of an object, or null
     */
    public void setAlignToBorder(AlignToBorder alignToBorder) {
        checkSingleton();
        this.alignToBorder = alignToBorder;
    }

    /**
     * @return the type of a preceding sibling whose member order (for an ALL content model) this
     * type's objects share, or null
     */
    public ComplexDataType getOrderingType() {
        return orderingType;
    }

    /**
     * @param orderingType the type of a preceding sibling whose member order is shared, or null
     */
    public void setOrderingType(ComplexDataType orderingType) {
        checkSingleton();
        this.orderingType = orderingType;
    }

    /**
     * @return the type this one is derived from, or null
     */
    public ComplexDataType getBaseType() {
        return baseType;
    }

    /**
     * @param baseType the type this one is derived from, or null
     * @param extension true for a derivation by extension, false for one by restriction
     */
    public void setBaseType(ComplexDataType baseType, boolean extension) {
        checkSingleton();
        this.baseType = baseType;
        this.extension = extension;
    }

    /**
     * @return true if the type is derived from its base type by extension
     */
    public boolean isExtension() {
        return baseType != null && extension;
    }

    /**
     * @return true if the type is derived from its base type by restriction
     */
    public boolean isRestriction() {
        return baseType != null && !extension;
    }

    /**
     * Picks the element to read from the start of the input when this type (a document root)
     * declares several. This type has no discriminator, so it always returns null and the caller
     * falls back to its single declaration; types that can tell their element from the input
     * override this.
     *
     * @param input the input, marked at its start
     * @param element the element being read
     * @param type the type whose element is sought
     * @return the element to read, or null if the input does not decide
     */
    public Element lookupExpectedElement(InputStream input, Element element, ComplexDataType type) {
        return null;
    }
}
