/*
 * Checks how SimpleDataType and Element behave in five areas: pattern validation, a parsing mode
 * that holds for one call and one thread, lazy resolution of type classes, read-only shared
 * instances and substitution groups reached through element references. Collector records the
 * validation events instead of throwing, so each test can count the events a call produced.
 */
package biz.c24.io.api.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.ValidationResultEnum;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DataTypeTest {
    /** Collects the events fired instead of throwing. */
    static class Collector extends ValidationManager {
        /**
         * Events are appended in the order they are fired, so index 0 is the first failure.
         */
        final List<ValidationEvent> events = new ArrayList<ValidationEvent>();

        public void fireValidationEvent(ValidationEvent event) {
            // Because nothing is thrown here, a failed check makes validateProperties return false
            // rather than stop the test.
            events.add(event);
        }
    }

    @Test
    public void patternMismatchFiresAnEventUnlessParsing() throws Exception {
        SimpleDataType code = new SimpleDataType(false);
        code.setPatternMatch("[A-Z]{3}");
        Element element = new Element("code", 1, 1, code, null);
        Collector manager = new Collector();

        // "GBP" matches [A-Z]{3} and fires nothing, while "gbp" fails on case, returns false and
        // fires the first event.
        assertTrue(code.validateProperties("GBP", element, null, manager));
        assertFalse(code.validateProperties("gbp", element, null, manager));
        assertEquals(1, manager.events.size());
        assertSame(ValidationResultEnum.FAILED_PATTERN_MISMATCH, manager.events.get(0).getResult());

        // The extra true argument runs the call in parsing mode, which still returns false but
        // fires no event, so the count stays at 1.
        assertFalse(code.validateProperties("gbp", element, null, manager, true));
        assertEquals(1, manager.events.size());
        // the parsing mode lasts for one call only
        assertFalse(code.validateProperties("gbp", element, null, manager));
        assertEquals(2, manager.events.size());
    }

    @Test
    public void parsingModeHoldsOnlyOnTheParsingThread() throws Exception {
        final Collector other = new Collector();
        // A one-slot array lets the anonymous class and its lambda reach an element that is only
        // assigned once the type exists.
        final Element[] element = new Element[1];
        final SimpleDataType code = new SimpleDataType(false) {
            // This hook works only if validateProperties calls formatObject during the
            // parsing-mode call; otherwise the other thread never runs and the final assertion
            // fails.
            public String formatObject(Object value) {
                // The name check keeps the "other" thread, which also reaches formatObject, from
                // starting threads of its own.
                if (!Thread.currentThread().getName().equals("other")) {
                    // another thread validates the same type while this one is parsing
                    Thread thread = new Thread(() -> {
                        try {
                            validateProperties("gbp", element[0], null, other);
                        } catch (ValidationException e) {
                        }
                    }, "other");
                    thread.start();
                    try {
                        // Joining makes the other thread's validation finish before the outer call
                        // goes on and before its events are counted.
                        thread.join();
                    } catch (InterruptedException e) {
                    }
                }
                return super.formatObject(value);
            }
        };
        code.setPatternMatch("[A-Z]{3}");
        element[0] = new Element("code", 1, 1, code, null);

        // The calling thread is in parsing mode and fires nothing into its fresh Collector, but
        // the other thread records one event, so the mode is held per thread.
        assertFalse(code.validateProperties("gbp", element[0], null, new Collector(), true));
        assertEquals(1, other.events.size());
    }

    @Test
    public void typeClassesAreResolvedOnFirstUse() {
        Element byInstance = new Element("a", 0, 1, IntDataType.class, null);
        // For IntDataType the class resolves to the shared instance returned by getInstance.
        assertSame(IntDataType.getInstance(), byInstance.getType());

        Element byConstructor = new Element("b", 0, 1, ComplexDataType.class, null);
        // ComplexDataType resolves to a newly constructed object, and the next line shows that
        // getType then keeps returning that same object.
        assertSame(ComplexDataType.class, byConstructor.getType().getClass());
        assertSame(byConstructor.getType(), byConstructor.getType());
    }

    @Test
    public void sharedInstancesAreReadOnly() {
        try {
            IntDataType.getInstance().setPatternMatch("[0-9]+");
            // This is reached only if the shared instance accepted the setter.
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void substitutionGroupsAreReachedThroughReferences() {
        DataModel model = new DataModel();
        model.setTargetNamespace("urn:a");
        ComplexDataType shapeType = new ComplexDataType();
        Element shape = new Element("shape", 1, 1, shapeType, model);
        shape.setAbstract(true);
        Element circle = new Element("circle", 1, 1, shapeType, model);
        // The abstract shape gets circle as a substitute, and both elements share one type and the
        // urn:a model.
        shape.addSubstitution(circle);

        ComplexDataType drawingType = new ComplexDataType();
        // Passing the shape Element rather than a type makes this declaration a reference to
        // shape.
        drawingType.addElementDecl(new Element("shape", 0, -1, shape, model));
        ComplexDataObject drawing = (ComplexDataObject) new Element("drawing", 1, 1, drawingType, model).createObject();

        Element ref = drawing.getElementDecl("shape");
        // Lookup goes by name and namespace, so urn:b finds nothing because circle belongs to
        // urn:a.
        assertSame(circle, ref.getSubstitution("circle", "urn:a"));
        assertEquals(null, ref.getSubstitution("circle", "urn:b"));
        assertSame(shape, circle.getSubstitutionGroup());
        // getSubstitute maps a substitute's name back to the name that was declared.
        assertEquals("shape", drawing.getSubstitute("circle"));

        drawing.addElement("shape", circle.createObject());
        // The object is stored under the declared name "shape" but keeps its own name "circle".
        assertEquals("circle", ((ComplexDataObject) drawing.getElement("shape")).getName());
    }
}
