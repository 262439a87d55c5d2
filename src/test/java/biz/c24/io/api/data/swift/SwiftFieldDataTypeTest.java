/*
 * Builds a SWIFT sequence in the constructor. Its field 22F carries a qualifier-dependent
 * restriction on the Indicator, and its sequence type has a validator that limits the Qualifier.
 * Objects built by sequence are then validated with C24.validateFully, where a null result counts
 * as passing, and failure asserts exactly one event and returns it. The last test calls
 * getAllowedQualifiers on a second field type that has none of this set up. JUnit makes a new
 * instance per test, so each test gets its own model.
 */
package biz.c24.io.api.data.swift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import biz.c24.io.api.C24;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DefaultEnumeration;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.StringDataType;
import biz.c24.io.api.data.ValidationEvent;

/**
 * A sequence holding field 22F, option F (Qualifier, Indicator): qualifier CAOP restricts the
 * indicator to CASH or SECU, and the sequence allows only the qualifiers CAOP and CAMV. An optional
 * field 20C in the same sequence has no qualifier validator.
 */
public class SwiftFieldDataTypeTest {

    /**
     * Declaration of the whole sequence; every object the tests validate is created from it.
     */
    private final Element sequence;

    public SwiftFieldDataTypeTest() {
        DataModel model = new DataModel();
        ComplexDataType optionType = new ComplexDataType();
        optionType.setName("OptionF");
        optionType.addElementDecl(new Element("Qualifier", 1, 1, named("Qualifier"), model));
        optionType.addElementDecl(new Element("Indicator", 1, 1, named("Indicator"), model));
        // The restriction below is keyed to this element object, so the same instance is passed in
        // both places.
        Element option = new Element("OptionF", 0, 1, optionType, model);

        // The field type is told which subfield holds the qualifier, so the restriction can read
        // the qualifier value out of OptionF.
        SwiftFieldDataType fieldType = new SwiftFieldDataType();
        fieldType.setName("Field22F");
        fieldType.setTag("22F");
        fieldType.setQualifierFieldName("Qualifier");
        fieldType.setDataSourceSchemeFieldName("DataSourceScheme");
        fieldType.addElementDecl(option);
        // When the qualifier is CAOP, the Indicator subfield of OptionF must be SECU or CASH;
        // other qualifiers leave Indicator unrestricted, which the CAMV case relies on.
        fieldType.addQualifiedRestrictions("CAOP", new DataComponent[] {option}, false, null, "Indicator",
            new String[] {"SECU", "CASH"});

        ComplexDataType sequenceType = new ComplexDataType();
        sequenceType.setName("SeqA");
        sequenceType.addElementDecl(new Element("Field22F", 1, 1, fieldType, model));
        // No tag, qualifier field or restriction is set here, so this field has nothing to check
        // its qualifier against.
        SwiftFieldDataType otherFieldType = new SwiftFieldDataType();
        otherFieldType.setName("Field20C");
        sequenceType.addElementDecl(new Element("Field20C", 0, 1, otherFieldType, model));
        // Sits on the sequence type, not on the field, and limits the Qualifier of Field22F to
        // CAOP or CAMV.
        sequenceType.addValidator(new SwiftQualifierValidator("Field22F", new String[] {"CAOP", "CAMV"}));
        sequence = new Element("SeqA", 1, 1, sequenceType, model);
    }

    @Test
    public void qualifiedRestrictionsCheckTheSubfieldOfTheirQualifier() {
        // CAOP with CASH meets both rules, and CAMV with ANYV passes because only CAOP restricts
        // the indicator.
        assertNull(C24.validateFully(sequence("CAOP", "CASH")));
        assertNull(C24.validateFully(sequence("CAMV", "ANYV")));
        // CAOP with ANYV breaks the restriction and is reported as an enumeration mismatch whose
        // code, K22F, contains the field tag.
        ValidationEvent event = failure(sequence("CAOP", "ANYV"));
        assertSame(ValidationResultEnum.FAILED_ENUMERATION_MISMATCH, event.getResult());
        assertEquals("K22F", event.getErrorCode());
    }

    @Test
    public void qualifierValidatorRejectsAnotherQualifier() {
        // CAEV is outside CAOP and CAMV, so the single event points at the Qualifier component.
        ValidationEvent event = failure(sequence("CAEV", "CASH"));
        assertSame(ValidationResultEnum.FAILED_ENUMERATION_MISMATCH, event.getResult());
        assertEquals("Qualifier", event.getComponent().getName());
    }

    @Test
    public void fieldWithoutAQualifierValidatorKeepsAllQualifiers() {
        ComplexDataObject seq = sequence("CAOP", "CASH");
        // Field20C is optional, so it is added by hand to an otherwise valid sequence.
        ComplexDataObject field = (ComplexDataObject) seq.getElementDecl("Field20C").createObject();
        seq.addElement("Field20C", field);
        // With no qualifier validator for Field20C, the allowed qualifiers are this very
        // enumeration object, checked by identity rather than by content.
        DefaultEnumeration qualifiers = new DefaultEnumeration();
        qualifiers.addEntry("SEME", "SEME", null);
        qualifiers.addEntry("PREV", "PREV", null);
        StringDataType qualifierType = named("Qualifier");
        qualifierType.setEnumeration(qualifiers);
        assertSame(qualifiers, SwiftFieldDataType.getAllowedQualifiers(field, qualifierType));
    }

    private static ValidationEvent failure(ComplexDataObject obj) {
        // Any count other than one event fails the test here, so a result with two problems fails
        // too.
        ValidationEvent[] events = C24.validateFully(obj);
        assertNotNull(events);
        assertEquals(1, events.length);
        return events[0];
    }

    private ComplexDataObject sequence(String qualifier, String indicator) {
        // Builds bottom-up: the option gets its subfields, then joins the field, which then joins
        // the sequence, each object created from its parent's element declaration.
        ComplexDataObject seq = (ComplexDataObject) sequence.createObject();
        ComplexDataObject field = (ComplexDataObject) seq.getElementDecl("Field22F").createObject();
        ComplexDataObject option = (ComplexDataObject) field.getElementDecl("OptionF").createObject();
        option.addElement("Qualifier", qualifier);
        option.addElement("Indicator", indicator);
        field.addElement("OptionF", option);
        seq.addElement("Field22F", field);
        return seq;
    }

    private static StringDataType named(String name) {
        // A fresh string type each call, so each subfield and the enumeration test get separate
        // type instances.
        StringDataType type = new StringDataType();
        type.setName(name);
        return type;
    }
}
