package biz.c24.io.api.data;

import biz.c24.io.api.ValidationResultEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An enumeration whose entries are listed by the model with {@link #addEntry}. Values match
 * case-sensitively unless {@link #setCaseSensitive(boolean)} says otherwise.
 */
public class DefaultEnumeration implements Enumeration, Serializable {
    private final List<String> values = new ArrayList<String>();
    private final List<String> names = new ArrayList<String>();
    private final List<Annotation> annotations = new ArrayList<Annotation>();
    private Annotation annotation;
    private boolean caseSensitive = true;
    private String errorCode;

    /**
     * Creates an empty, case-sensitive enumeration.
     */
    public DefaultEnumeration() {
    }

    /**
     * Appends an entry.
     *
     * @param value the allowed value
     * @param name the name of the value
     * @param annotation the annotation of the value, or null
     */
    public void addEntry(String value, String name, Annotation annotation) {
        values.add(value);
        names.add(name);
        annotations.add(annotation);
    }

    /**
     * Tells whether values must match an entry in case as well as in letters.
     *
     * @return true if matching is case-sensitive
     */
    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /**
     * Sets whether values must match an entry in case as well as in letters.
     *
     * @param caseSensitive false to match ignoring case
     */
    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    /**
     * {@inheritDoc}
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Sets the code reported with a value that is not in the enumeration.
     *
     * @param errorCode the code, or null
     */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * {@inheritDoc}
     */
    public Annotation getAnnotation() {
        return annotation;
    }

    /**
     * Sets the annotation of the enumeration as a whole.
     *
     * @param annotation the annotation, or null
     */
    public void setAnnotation(Annotation annotation) {
        this.annotation = annotation;
    }

    /**
     * {@inheritDoc}
     */
    public int getCount() {
        return values.size();
    }

    /**
     * {@inheritDoc}
     */
    public String getValue(int index) {
        return values.get(index);
    }

    /**
     * {@inheritDoc}
     */
    public String getName(int index) {
        return names.get(index);
    }

    /**
     * {@inheritDoc}
     */
    public Annotation getAnnotation(int index) {
        return annotations.get(index);
    }

    /**
     * Returns the index of the first entry matching the value, in case or not as set.
     *
     * @param value the value to look for
     * @return its index, or -1 if no entry matches
     */
    public int getIndex(String value) {
        for (int i = 0; i < values.size(); i++) {
            if (caseSensitive ? values.get(i).equals(value) : values.get(i).equalsIgnoreCase(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks the value as formatted by the component's simple type (or as its toString when the
     * component has none) against the entries. A null value is not checked.
     *
     * @see Enumeration#validate(Object, DataComponent, ComplexDataObject, ValidationManager)
     */
    public boolean validate(Object value, DataComponent component, ComplexDataObject context, ValidationManager manager)
            throws ValidationException {
        return validate(this, value, component, context, manager);
    }

    /**
     * Checks a value against any enumeration, firing FAILED_ENUMERATION_MISMATCH with the
     * enumeration's error code when no entry matches.
     */
    static boolean validate(Enumeration enumeration, Object value, DataComponent component, ComplexDataObject context,
            ValidationManager manager) throws ValidationException {
        if (value == null) {
            return true;
        }
        String text;
        if (component != null && component.getType() instanceof SimpleDataType) {
            text = ((SimpleDataType) component.getType()).formatObject(value);
        } else {
            text = value.toString();
        }
        if (enumeration.getIndex(text) != -1) {
            return true;
        }
        EventMessage message = new EventMessage("The value '").with(text).with("' is not one of '");
        for (int i = 0; i < enumeration.getCount(); i++) {
            message.with(i == 0 ? "" : "', '").with(enumeration.getValue(i));
        }
        message.with("'");
        manager.fireValidationEvent(new ValidationEvent(value, component, context,
                ValidationResultEnum.FAILED_ENUMERATION_MISMATCH, message, enumeration.getErrorCode()));
        return false;
    }
}
