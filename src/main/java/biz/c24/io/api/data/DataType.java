package biz.c24.io.api.data;

import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Base of every type in a model: a {@link ComplexDataType} or a {@link SimpleDataType}. A type
 * holds the properties that the sources and sinks read (name, initiators, terminators,
 * enumeration, pattern) and checks a value against its enumeration and pattern in
 * {@link #validateProperties(Object, DataComponent, ComplexDataObject, ValidationManager)}.
 * <p>
 * A type built as a singleton (the shared built-in instances) is read-only: its setters throw
 * UnsupportedOperationException.
 */
public abstract class DataType implements ModelComponent {
    /** True for the shared built-in instances, whose setters throw. */
    private final boolean singleton;

    private String name;

    private String originalName;

    private DataModel model;

    private String[] initiator;

    private String[] terminator;

    private Enumeration enumeration;

    private String patternMatch;

    private String originalPatternMatch;

    private PatternTypeEnum patternType;

    /** The compiled pattern match (computed on demand). */
    private transient Pattern compiledPattern;

    private boolean volatileElement;

    private String[] commonValues;

    private List<ValidationRule> validators;

    private Map<String, DataType> derivedTypes;

    /** Built on first use by getNullDefiningElementDecl. */
    private transient Element nullDefiningElementDecl;

    /**
     * Set by subclasses whose values are already checked against SWIFT qualifiers, so that their
     * length checks can be skipped.
     */
    protected boolean qualifierValidation;

    /** True while an enumeration is set; see {@link #setEnumeration(Enumeration)}. */
    protected boolean hasEnumerations;

    /** True while a pattern is set; see {@link #setPatternMatch(String)}. */
    protected boolean hasPatternMatching;

    /**
     * The type whose value a source validates while parsing it on this thread. Its failures then
     * return false at once without firing events.
     */
    private static final ThreadLocal<DataType> PARSING = new ThreadLocal<DataType>();

    /**
     * @param singleton true for a shared built-in instance, whose setters then throw
     */
    protected DataType(boolean singleton) {
        this.singleton = singleton;
    }

    /**
     * Throws if this is a shared built-in instance. Every setter calls this before changing state.
     */
    protected void checkSingleton() {
        if (singleton) {
            throw new UnsupportedOperationException("Attempted to change singleton instance");
        }
    }

    /**
     * @return true for a ComplexDataType, false for a SimpleDataType
     */
    public abstract boolean isComplex();

    /**
     * @return the class of the objects of this type
     */
    public abstract Class getValidObjectClass();

    /**
     * Creates a new object of this type.
     *
     * @param definingDataComponentDecl the declaration the object is created for
     * @return the new object
     */
    abstract Object createObject(DataComponent definingDataComponentDecl);

    /**
     * @param clazz a class
     * @return true if objects of the given class are objects of this type
     */
    public boolean isValidObjectClass(Class clazz) {
        return getValidObjectClass().isAssignableFrom(clazz);
    }

    /**
     * @return the name of this type, or null if it has none
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name of this type
     */
    public void setName(String name) {
        checkSingleton();
        this.name = name;
    }

    /**
     * @return the name of this type in the original schema, or the name if none was set
     */
    public String getOriginalName() {
        return originalName != null ? originalName : name;
    }

    /**
     * @param originalName the name of this type in the original schema
     */
    public void setOriginalName(String originalName) {
        checkSingleton();
        this.originalName = originalName;
    }

    /**
     * @return the model this type belongs to, or null
     */
    public DataModel getModel() {
        return model;
    }

    /**
     * @param model the model this type belongs to
     */
    public void setModel(DataModel model) {
        checkSingleton();
        this.model = model;
    }

    /**
     * Returns an element declaration that defines objects of this type when no other declaration
     * does: named after the type, cardinality 1..1, in the type's model. The same declaration is
     * returned on every call.
     *
     * @return the element declaration
     */
    public Element getNullDefiningElementDecl() {
        if (nullDefiningElementDecl == null) {
            Element element = new Element(getName(), 1, 1, this, getModel());
            element.setOriginalName(getOriginalName());
            nullDefiningElementDecl = element;
        }
        return nullDefiningElementDecl;
    }

    /**
     * @return the initiators that precede a value of this type in text, or null
     */
    public String[] getInitiator() {
        return initiator;
    }

    /**
     * @param initiator the initiators that precede a value of this type in text, or null
     */
    public void setInitiator(String[] initiator) {
        checkSingleton();
        this.initiator = initiator;
    }

    /**
     * @return the terminators that end a value of this type in text, or null
     */
    public String[] getTerminator() {
        return terminator;
    }

    /**
     * @param terminator the terminators that end a value of this type in text, or null
     */
    public void setTerminator(String[] terminator) {
        checkSingleton();
        this.terminator = terminator;
    }

    /**
     * @return the enumeration of allowed values, or null
     */
    public Enumeration getEnumeration() {
        return enumeration;
    }

    /**
     * @param enumeration the enumeration of allowed values, or null for none
     */
    public void setEnumeration(Enumeration enumeration) {
        checkSingleton();
        this.enumeration = enumeration;
        hasEnumerations = enumeration != null;
    }

    /**
     * @return the regular expression a formatted value must match, or null
     */
    public String getPatternMatch() {
        return patternMatch;
    }

    /**
     * @param patternMatch the regular expression a formatted value must match, or null for none
     */
    public void setPatternMatch(String patternMatch) {
        checkSingleton();
        this.patternMatch = patternMatch;
        compiledPattern = null;
        hasPatternMatching = patternMatch != null;
    }

    /**
     * @return the pattern as written in the original schema (for example the SWIFT notation
     * "35z"), or the pattern match if none was set
     */
    public String getOriginalPatternMatch() {
        return originalPatternMatch != null ? originalPatternMatch : patternMatch;
    }

    /**
     * @param originalPatternMatch the pattern as written in the original schema
     */
    public void setOriginalPatternMatch(String originalPatternMatch) {
        checkSingleton();
        this.originalPatternMatch = originalPatternMatch;
    }

    /**
     * @return the notation of the original pattern, or null for a plain regular expression
     */
    public PatternTypeEnum getPatternType() {
        return patternType;
    }

    /**
     * @param patternType the notation of the original pattern, or null for a plain regular
     * expression
     */
    public void setPatternType(PatternTypeEnum patternType) {
        checkSingleton();
        this.patternType = patternType;
    }

    /**
     * @return true if a textual source reads values of this type without their delimiters and
     * initiators
     */
    public boolean isVolatileElement() {
        return volatileElement;
    }

    /**
     * @param volatileElement true if a textual source reads values of this type without their
     * delimiters and initiators
     */
    public void setVolatileElement(boolean volatileElement) {
        checkSingleton();
        this.volatileElement = volatileElement;
    }

    /**
     * @return the values that binary (Preon) formats encode as an index, or null
     */
    public String[] getCommonValues() {
        return commonValues;
    }

    /**
     * @param commonValues the values that binary (Preon) formats encode as an index, or null
     */
    public void setCommonValues(String[] commonValues) {
        checkSingleton();
        this.commonValues = commonValues;
    }

    /**
     * @return the number of validation rules of this type
     */
    public int getValidatorCount() {
        return validators == null ? 0 : validators.size();
    }

    /**
     * @param index the index of a validation rule, from 0 to getValidatorCount() - 1
     * @return the validation rule
     */
    public ValidationRule getValidator(int index) {
        if (validators == null) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: 0");
        }
        return validators.get(index);
    }

    /**
     * @param validator a validation rule that values of this type must pass
     */
    public void addValidator(ValidationRule validator) {
        checkSingleton();
        if (validators == null) {
            validators = new ArrayList<ValidationRule>(1);
        }
        validators.add(validator);
    }

    /**
     * @return true if types derived from this one have been registered
     */
    public boolean hasDerivedTypes() {
        return derivedTypes != null && !derivedTypes.isEmpty();
    }

    /**
     * @return the names of the registered derived types, in registration order
     */
    public Set<String> derivedTypeKeySet() {
        if (derivedTypes == null) {
            return Collections.<String>emptySet();
        }
        return Collections.unmodifiableSet(derivedTypes.keySet());
    }

    /**
     * @param name the name of a derived type
     * @return the derived type registered under the name, or null
     */
    public DataType getDerivedType(String name) {
        return derivedTypes == null ? null : derivedTypes.get(name);
    }

    /**
     * Registers a type derived from this one under its name.
     *
     * @param derivedType the derived type
     */
    public void addDerivedType(DataType derivedType) {
        checkSingleton();
        if (derivedTypes == null) {
            derivedTypes = new LinkedHashMap<String, DataType>();
        }
        derivedTypes.put(derivedType.getName(), derivedType);
    }

    /**
     * Checks a value against this type's enumeration and pattern. The enumeration checks through
     * {@link Enumeration#validate}, which reports its own failures. A value whose formatted text
     * does not match the pattern fires a FAILED_PATTERN_MISMATCH event. While parsing (see the
     * five-argument form) failures return false without events. A null value passes.
     *
     * @param value the value to check
     * @param component the declaration the value belongs to
     * @param parent the object holding the value
     * @param manager the manager that receives the events
     * @return true if the value passed every check
     * @throws ValidationException if the manager throws on a failure
     */
    public boolean validateProperties(Object value, DataComponent component, ComplexDataObject parent,
            ValidationManager manager) throws ValidationException {
        if (value == null) {
            return true;
        }
        boolean valid = true;
        if (enumeration != null) {
            if (isDuringParsing()) {
                if (enumeration.getIndex(format(value, component)) < 0) {
                    return false;
                }
            } else if (!enumeration.validate(value, component, parent, manager)) {
                valid = false;
            }
        }
        if (patternMatch != null) {
            if (compiledPattern == null) {
                compiledPattern = Pattern.compile(patternMatch);
            }
            String text = format(value, component);
            if (!compiledPattern.matcher(text).matches()) {
                if (isDuringParsing()) {
                    return false;
                }
                valid = false;
                manager.fireValidationEvent(new ValidationEvent(value, component, parent,
                        ValidationResultEnum.FAILED_PATTERN_MISMATCH, new EventMessage("The value '").with(text)
                                .with("' does not match the pattern ").with(getOriginalPatternMatch())));
            }
        }
        return valid;
    }

    /**
     * Formats a value of this type as the text that enumerations and patterns apply to.
     */
    private String format(Object value, DataComponent component) {
        if (this instanceof SimpleDataType) {
            return ((SimpleDataType) this).formatObject(value);
        }
        return Utils.formatObjectContent(component, value);
    }

    /**
     * As {@link #validateProperties(Object, DataComponent, ComplexDataObject, ValidationManager)},
     * with the parsing mode set on this thread for the duration of the call.
     *
     * @param duringParsing true when a source checks a value it is parsing: failures then return
     * false without firing events
     */
    public boolean validateProperties(Object value, DataComponent component, ComplexDataObject parent,
            ValidationManager manager, boolean duringParsing) throws ValidationException {
        DataType old = PARSING.get();
        PARSING.set(duringParsing ? this : null);
        try {
            return validateProperties(value, component, parent, manager);
        } finally {
            PARSING.set(old);
        }
    }

    /**
     * @return true while a source on this thread validates a value of this type that it is parsing
     */
    protected boolean isDuringParsing() {
        return PARSING.get() == this;
    }
}
