package biz.c24.io.api.data.swift;

import java.io.Serializable;

/**
 * Lists the qualifiers allowed for one SWIFT field of a message type. Added to the validators of
 * the complex type holding the field, it narrows the qualifier enumeration of that field (see
 * {@link SwiftFieldDataType#getAllowedQualifiers}).
 */
public class SwiftQualifierValidator implements Serializable {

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
}
