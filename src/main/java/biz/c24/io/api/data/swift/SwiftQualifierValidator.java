package biz.c24.io.api.data.swift;

import java.io.Serializable;

import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.EventMessage;
import biz.c24.io.api.data.ValidationEvent;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;
import biz.c24.io.api.data.ValidationRule;

/**
 * Lists the qualifiers allowed for one SWIFT field of a message type. Added to the validators of
 * the complex type holding the field, it rejects an occurrence of the field whose option carries
 * another qualifier, and it narrows the qualifier enumeration of the field (see
 * {@link SwiftFieldDataType#getAllowedQualifiers}).
 */
public class SwiftQualifierValidator implements ValidationRule, Serializable {

    private final String elementName;
    private final String[] qualifiers;

    /**
     * @param elementName the name of the field element the qualifiers apply to
     * @param qualifiers the allowed qualifiers
     */
    public SwiftQualifierValidator(String elementName, String[] qualifiers) {
        this.elementName = elementName;
        this.qualifiers = qualifiers.clone();
    }

    /**
     * @return the name of the field element the qualifiers apply to
     */
    public String getElementName() {
        return elementName;
    }

    /**
     * @return the number of allowed qualifiers
     */
    public int getQualifierCount() {
        return qualifiers.length;
    }

    /**
     * @param index the index of the qualifier, below {@link #getQualifierCount()}
     * @return the allowed qualifier at the index
     */
    public String getQualifier(int index) {
        return qualifiers[index];
    }

    /**
     * @return the name of the rule, naming the field it checks
     */
    public String getName() {
        return "SWIFT qualifier validator for " + elementName;
    }

    /**
     * Checks each occurrence of the field in the given object: the qualifier of each present
     * option must be one of the allowed qualifiers. Occurrences that are not SWIFT fields, and
     * options without a qualifier, are not checked.
     *
     * @param object the object holding the field
     * @param component the declaration of the object
     * @param context the parent of the object
     * @param manager the manager to report events to
     * @return true if every qualifier found is allowed
     * @throws ValidationException if the manager stops validation at a failure
     */
    public boolean validate(Object object, DataComponent component, ComplexDataObject context,
            ValidationManager manager) throws ValidationException {
        if (!(object instanceof ComplexDataObject) || !((ComplexDataObject) object).containsElementDecl(elementName)) {
            return true;
        }
        ComplexDataObject holder = (ComplexDataObject) object;
        boolean valid = true;
        int fieldCount = holder.getElementCount(elementName);
        for (int i = 0; i < fieldCount; i++) {
            Object field = holder.getElement(elementName, i);
            if (field instanceof ComplexDataObject
                    && ((ComplexDataObject) field).getType() instanceof SwiftFieldDataType) {
                valid &= validateField((ComplexDataObject) field, manager);
            }
        }
        return valid;
    }

    private boolean validateField(ComplexDataObject field, ValidationManager manager) throws ValidationException {
        String qualifierName = ((SwiftFieldDataType) field.getType()).getQualifierFieldName();
        boolean valid = true;
        int optionCount = field.getElementDeclCount();
        for (int i = 0; i < optionCount; i++) {
            String optionName = field.getElementDecl(i).getName();
            if (field.getElementCount(optionName) == 0 || !(field.getElement(optionName) instanceof ComplexDataObject)) {
                continue;
            }
            ComplexDataObject option = (ComplexDataObject) field.getElement(optionName);
            if (qualifierName == null || !option.containsElementDecl(qualifierName)
                    || option.getElementCount(qualifierName) == 0) {
                continue;
            }
            Object qualifier = option.getElement(qualifierName);
            if (!isAllowed(String.valueOf(qualifier))) {
                valid = false;
                manager.fireValidationEvent(new ValidationEvent(qualifier, option.getElementDecl(qualifierName), option,
                        ValidationResultEnum.FAILED_ENUMERATION_MISMATCH,
                        new EventMessage("The qualifier '").with(qualifier).with("' is not allowed in field ")
                                .with(elementName).with(", expecting one of ").with(String.join(", ", qualifiers))));
            }
        }
        return valid;
    }

    private boolean isAllowed(String qualifier) {
        for (int i = 0; i < qualifiers.length; i++) {
            if (qualifiers[i].equals(qualifier)) {
                return true;
            }
        }
        return false;
    }
}
