/*
 * Tests validation of ComplexDataObjects built from ValidationTestModel. It covers the C24 entry
 * points (validate throwing, isValid, validateFully returning events or null), the validation
 * mechanisms, constraints that skip elements and attributes, custom rules and choice content. The
 * check helper breaks a fresh valid Order in one way and asserts that all three entry points agree
 * on the single resulting failure. Each call to ValidationTestModel.order builds a new model, so a
 * rule added in one test reaches no other.
 */
package biz.c24.io.api.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.Consumer;

import org.junit.Test;

import biz.c24.io.api.C24;
import biz.c24.io.api.ValidationResultEnum;

public class ValidationManagerTest {

    @Test
    public void validObjectPassesEveryWay() throws ValidationException {
        ComplexDataObject order = ValidationTestModel.validOrder();
        C24.validate(order);
        assertTrue(C24.isValid(order));
        // A valid object gives null, not an empty array.
        assertNull(C24.validateFully(order));
        ValidationMechanismEnum[] mechanisms = {ValidationMechanismEnum.VALIDATION_MECHANISM_EXCEPTION,
            ValidationMechanismEnum.VALIDATION_MECHANISM_SYNCHRONOUS_EVENT,
            ValidationMechanismEnum.VALIDATION_MECHANISM_PARENT};
        for (ValidationMechanismEnum mechanism : mechanisms) {
            order.setValidationMechanism(mechanism);
            // validate must return true under each mechanism; the exception mechanism throws only
            // on failure.
            assertTrue(mechanism.toString(), order.validate());
        }
    }

    @Test
    public void eachFailureIsReported() {
        // Removing the only Id breaks its 1..1 cardinality.
        check(ValidationResultEnum.FAILED_CARDINALITY_TEST, o -> o.removeElement("Id", 0));
        // Two more Lines make three, over the maximum of 2.
        check(ValidationResultEnum.FAILED_CARDINALITY_EXCEEDED,
            o -> {
                o.addElement("Line", ValidationTestModel.line(o, "second"));
                o.addElement("Line", ValidationTestModel.line(o, "third"));
            });
        // 500 is above Qty's maximum of 100.
        check(ValidationResultEnum.FAILED_INVALID_RANGE, o -> o.setElement("Qty", 0, Integer.valueOf(500)));
        // "x1" does not match [A-Z]{2}[0-9]{3}.
        check(ValidationResultEnum.FAILED_PATTERN_MISMATCH, o -> o.setElement("Id", 0, "x1"));
        // LOST is neither NEW nor DONE.
        check(ValidationResultEnum.FAILED_ENUMERATION_MISMATCH, o -> o.setElement("Status", 0, "LOST"));
        check(ValidationResultEnum.FAILED_CARDINALITY_TEST, o -> o.removeAttr("currency"));
        // A failure inside a child is found and reported with the child as its context
        ValidationEvent event = check(ValidationResultEnum.FAILED_CARDINALITY_TEST,
            o -> ((ComplexDataObject) o.getElement("Line")).removeElement("Text", 0));
        // The event names the Text declaration inside the Line, not the Line itself.
        assertEquals("Text", event.getComponent().getName());
    }

    /**
     * Breaks a valid Order and checks that every entry point reports the one expected failure.
     */
    private static ValidationEvent check(ValidationResultEnum expected, Consumer<ComplexDataObject> breaker) {
        // Each call gets a new model and object, so one breaker cannot affect another case.
        ComplexDataObject order = ValidationTestModel.validOrder();
        breaker.accept(order);
        ValidationEvent[] events = C24.validateFully(order);
        assertNotNull(expected.toString(), events);
        assertEquals(expected.toString(), 1, events.length);
        assertSame(expected, events[0].getResult());
        try {
            // The exception must carry the same result that validateFully reported.
            C24.validate(order);
            fail("No exception for " + expected);
        } catch (ValidationException e) {
            assertSame(expected, e.getEvent().getResult());
        }
        assertFalse(C24.isValid(order));
        return events[0];
    }

    @Test
    public void eventModeReportsAllFailuresAndExceptionModeTheFirst() throws ValidationException {
        ComplexDataObject order = ValidationTestModel.validOrder();
        order.setElement("Id", 0, "x1");
        order.setElement("Status", 0, "LOST");
        ValidationEventCollector collector = new ValidationEventCollector();
        order.addValidationListener(collector);

        order.setValidationMechanism(ValidationMechanismEnum.VALIDATION_MECHANISM_SYNCHRONOUS_EVENT);
        assertFalse(order.validate());
        // Event mode continues past the first failure, so both the pattern and the enumeration
        // failures reach the listener.
        assertEquals(2, collector.getFailEvents().length);

        order.setValidationMechanism(ValidationMechanismEnum.VALIDATION_MECHANISM_EXCEPTION);
        try {
            order.validate();
            fail();
        } catch (ValidationException e) {
            // Exception mode throws the Id pattern mismatch rather than the Status failure.
            assertSame(ValidationResultEnum.FAILED_PATTERN_MISMATCH, e.getEvent().getResult());
        }
        // The listener also received the failure that was thrown, so 2 + 1 gives 3.
        assertEquals(3, collector.getFailEvents().length);
    }

    @Test
    public void constraintsSkipElementsAndAttributes() throws ValidationException {
        ComplexDataObject order = ValidationTestModel.validOrder();
        order.removeElement("Id", 0);
        order.removeAttr("currency");
        ValidationConstraints constraints = new ValidationConstraints();
        constraints.validateElements = false;
        constraints.validateAttributes = false;
        // With elements and attributes switched off, the missing Id and currency go unchecked.
        assertTrue(order.validate(constraints));
        // the previous constraints are back
        assertFalse(C24.isValid(order));
        // A plain validate must still throw after the constrained call.
        try {
            order.validate();
            fail();
        } catch (ValidationException expected) {
        }
    }

    @Test
    public void rulesRunUnlessSwitchedOff() {
        Element decl = ValidationTestModel.order();
        // The rule is added to this model's Order type, so only objects of this model run it.
        decl.getType().addValidator(new DefaultValidationRule() {
            public boolean validate(Object object, DataComponent component, ComplexDataObject context,
                    ValidationManager manager) throws ValidationException {
                // The rule passes while Status is present; otherwise it fires an event with code
                // R1 and returns false.
                if (((ComplexDataObject) object).getElementCount("Status") > 0) {
                    return true;
                }
                manager.fireValidationEvent(new ValidationEvent(object, component, context,
                    ValidationResultEnum.FAILED_RULE_ERROR, "Status required", "R1"));
                return false;
            }
        });
        ComplexDataObject order = ValidationTestModel.validOrder(decl);
        ValidationManager manager = new ValidationManager();
        ValidationEventCollector collector = new ValidationEventCollector();
        manager.addValidationListener(collector);
        assertTrue(manager.validateByEvents(order));
        // The manager's statistics count the rule's one pass.
        assertEquals(1, manager.getStatistics().getRules().getPassed());

        order.removeElement("Status", 0);
        assertFalse(manager.validateByEvents(order));
        assertEquals("R1", collector.getFailEvents()[0].getErrorCode());
        assertEquals(1, manager.getStatistics().getRules().getFailed());

        // Switching rules off in this manager's constraints lets the same order, still without
        // Status, pass.
        manager.getConstraints().validateRules = false;
        assertTrue(manager.validateByEvents(order));
    }

    @Test
    public void choiceNeedsExactlyOneBranch() {
        DataModel model = new DataModel();
        ComplexDataType payment = new ComplexDataType();
        payment.setName("Payment");
        // With CHOICE content, the test expects exactly one of Cash or Card to be present.
        payment.setContentModel(ContentModelEnum.CHOICE);
        payment.addElementDecl(new Element("Cash", 1, 1, new StringDataType(), model));
        payment.addElementDecl(new Element("Card", 1, 1, new StringDataType(), model));
        ComplexDataObject obj = (ComplexDataObject) new Element("Payment", 1, 1, payment, model).createObject();

        // An empty choice fails with choice-element-not-found.
        assertSame(ValidationResultEnum.FAILED_CHOICE_ELEMENT_NOT_FOUND, C24.validateFully(obj)[0].getResult());
        obj.addElement("Card", "1234");
        assertTrue(C24.isValid(obj));
        obj.addElement("Cash", "10");
        // Both branches present gives the same failure as none.
        assertSame(ValidationResultEnum.FAILED_CHOICE_ELEMENT_NOT_FOUND, C24.validateFully(obj)[0].getResult());
    }
}
