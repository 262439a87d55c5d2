package biz.c24.io.api.data;

import biz.c24.io.api.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * An element declaration: a named child of a complex type with a cardinality and a type. A global
 * element may head a substitution group, whose members may appear wherever the head is declared.
 */
public class Element extends DataComponent {
    private boolean nillable;

    private boolean abstractElement;

    private boolean composition = true;

    private boolean ignoredElement;

    private boolean identifier;

    private XPathStatement lengthConstraint;

    private BitMapIndex bitMapIndex;

    /** The head of the substitution group this element belongs to, or null. */
    private Element substitutionGroup;

    /** The members of the substitution group this element heads, or null. */
    private List<Element> substitutions;

    /**
     * Creates an element whose properties are set afterwards.
     */
    protected Element() {
    }

    /**
     * @param name the name of the element
     * @param minCardinality the minimum number of occurrences
     * @param maxCardinality the maximum number of occurrences, -1 for unbounded
     * @param type the type of the element
     * @param model the model the element belongs to (may be null)
     */
    public Element(String name, int minCardinality, int maxCardinality, DataType type, DataModel model) {
        super(name, minCardinality, maxCardinality, type, model);
    }

    /**
     * @param name the name of the element
     * @param minCardinality the minimum number of occurrences
     * @param maxCardinality the maximum number of occurrences, -1 for unbounded
     * @param type the complex type of the element
     * @param model the model the element belongs to (may be null)
     */
    public Element(String name, int minCardinality, int maxCardinality, ComplexDataType type, DataModel model) {
        super(name, minCardinality, maxCardinality, type, model);
    }

    /**
     * @param name the name of the element
     * @param minCardinality the minimum number of occurrences
     * @param maxCardinality the maximum number of occurrences, -1 for unbounded
     * @param typeClass the class of the type, resolved on first use
     * @param model the model the element belongs to (may be null)
     */
    public Element(String name, int minCardinality, int maxCardinality, Class typeClass, DataModel model) {
        super(name, minCardinality, maxCardinality, typeClass, model);
    }

    /**
     * Creates a reference to a global element, whose type and substitution group it uses.
     *
     * @param name the name of the element
     * @param minCardinality the minimum number of occurrences
     * @param maxCardinality the maximum number of occurrences, -1 for unbounded
     * @param ref the global element referred to
     * @param model the model the element belongs to (may be null)
     */
    public Element(String name, int minCardinality, int maxCardinality, Element ref, DataModel model) {
        super(name, minCardinality, maxCardinality, (DataType) null, model);
        setRef(ref);
    }

    /**
     * Creates an object for a copy of this declaration with another name and namespace, as met
     * for wildcard content. A namespace other than the model's gives a qualified copy in a model
     * of that target namespace.
     *
     * @param name the element name
     * @param uri the namespace URI, null or empty for none
     * @return the new object
     */
    public Object createObject(String name, String uri) {
        DataModel model = getModel();
        if (uri != null && uri.length() == 0) {
            uri = null;
        }
        FormEnum form = getForm(false);
        if (!Utils.equals(uri, model == null ? null : model.getTargetNamespace())) {
            model = new DataModel();
            model.setTargetNamespace(uri);
            form = uri == null ? FormEnum.UNQUALIFIED : FormEnum.QUALIFIED;
        }
        Element copy = new Element(name, getMinCardinality(), getMaxCardinality(), getType(), model);
        copy.setForm(form);
        return copy.createObject();
    }

    /**
     * @return true if the element may be given as nil
     */
    public boolean isNillable() {
        return nillable;
    }

    /**
     * @param nillable true if the element may be given as nil
     */
    public void setNillable(boolean nillable) {
        this.nillable = nillable;
    }

    /**
     * @return true if the element is abstract: only members of its substitution group may appear
     */
    public boolean isAbstract() {
        return abstractElement;
    }

    /**
     * @param abstractElement true if only members of the element's substitution group may appear
     */
    public void setAbstract(boolean abstractElement) {
        this.abstractElement = abstractElement;
    }

    /**
     * @return true (the default) if the parent owns the element's objects; false for an
     * association, whose objects keep their own parent when added
     */
    public boolean isComposition() {
        return composition;
    }

    /**
     * @param composition false for an association, whose objects keep their own parent when added
     */
    public void setComposition(boolean composition) {
        this.composition = composition;
    }

    /**
     * @return true if a textual source parses the element but does not keep it
     */
    public boolean isIgnoredElement() {
        return ignoredElement;
    }

    /**
     * @param ignoredElement true if a textual source parses the element but does not keep it
     */
    public void setIgnoredElement(boolean ignoredElement) {
        this.ignoredElement = ignoredElement;
    }

    /**
     * @return true if the element identifies its message, so that a textual source stops trying
     * other choices once it fails
     */
    public boolean isIdentifier() {
        return identifier;
    }

    /**
     * @param identifier true if the element identifies its message
     */
    public void setIdentifier(boolean identifier) {
        this.identifier = identifier;
    }

    /**
     * @return the XPath giving the length of the element's value in text, or null
     */
    public XPathStatement getLengthConstraint() {
        return lengthConstraint;
    }

    /**
     * @param lengthConstraint the XPath giving the length of the element's value in text, or null
     */
    public void setLengthConstraint(XPathStatement lengthConstraint) {
        this.lengthConstraint = lengthConstraint;
    }

    /**
     * @return the position of the element's presence bit in its parent's bit map, or null
     */
    public BitMapIndex getBitMapIndex() {
        return bitMapIndex;
    }

    /**
     * @param bitMapIndex the position of the element's presence bit in its parent's bit map
     */
    public void setBitMapIndex(BitMapIndex bitMapIndex) {
        this.bitMapIndex = bitMapIndex;
    }

    /**
     * @return the global element this one refers to, or null
     */
    public Element getElementRef() {
        return (Element) getRef();
    }

    /**
     * @return the head of the substitution group this element belongs to, or null
     */
    public Element getSubstitutionGroup() {
        return substitutionGroup;
    }

    /**
     * Adds a member to the substitution group this element heads; the member's substitution
     * group becomes this element.
     *
     * @param member the member element
     */
    public void addSubstitution(Element member) {
        if (substitutions == null) {
            substitutions = new ArrayList<Element>(1);
        }
        substitutions.add(member);
        member.substitutionGroup = this;
    }

    /**
     * @return the number of members of the substitution group this element (or the element it
     * refers to) heads
     */
    public int getSubstitutionCount() {
        Element head = head();
        return head.substitutions == null ? 0 : head.substitutions.size();
    }

    /**
     * @param index the index of a member, from 0 to getSubstitutionCount() - 1
     * @return the member
     */
    public Element getSubstitution(int index) {
        Element head = head();
        if (head.substitutions == null) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: 0");
        }
        return head.substitutions.get(index);
    }

    /**
     * @param name the name or original name of a member
     * @return the member of the substitution group with that name, or null
     */
    public Element getSubstitution(String name) {
        return getSubstitution(name, null);
    }

    /**
     * @param name the name or original name of a member
     * @param uri the target namespace of the member's model, or null for any
     * @return the member of the substitution group with that name and namespace, or null
     */
    public Element getSubstitution(String name, String uri) {
        Element head = head();
        if (head.substitutions != null) {
            for (Element member : head.substitutions) {
                if ((name.equals(member.getName()) || name.equals(member.getOriginalName()))
                        && (uri == null || (member.getModel() != null
                                && uri.equals(member.getModel().getTargetNamespace())))) {
                    return member;
                }
            }
        }
        return null;
    }

    /** A reference uses the substitution group of the element it refers to. */
    private Element head() {
        Element ref = getElementRef();
        return substitutions == null && ref != null ? ref : this;
    }
}
