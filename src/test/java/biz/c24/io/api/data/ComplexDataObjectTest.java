/*
 * Exercises ComplexDataObject on TestModel's Order model and on small models built inside the
 * tests. It covers creation through element declarations, elements, attributes and content,
 * refusal of undeclared names, filling to minimum cardinality, cloning, equalContents, Java
 * serialization, parents and roots, and hashCodeOf. newLine builds line objects through the Order
 * type's line declaration, so each one gets that declaration's name and type.
 */
package biz.c24.io.api.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.data.TestModel.Order;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class ComplexDataObjectTest {
    private static ComplexDataObject newLine(String code, int qty) {
        // Taken from ORDER_TYPE, so the object is named line and has the line type, and qty is
        // stored as an Integer.
        Element line = TestModel.ORDER_TYPE.getElementDecl("line");
        ComplexDataObject obj = (ComplexDataObject) line.createObject();
        obj.addElement("code", code);
        obj.addElement("qty", Integer.valueOf(qty));
        return obj;
    }

    @Test
    public void createObjectBuildsObjectsOfTheTypesClass() {
        // The Order declaration's type creates TestModel's Order class, while the line type gives
        // a plain ComplexDataObject.
        Object root = TestModel.ORDER.createObject();
        assertTrue(root instanceof Order);
        ComplexDataObject order = (ComplexDataObject) root;
        assertSame(TestModel.ORDER, order.getDefiningDecl());
        assertSame(TestModel.ORDER_TYPE, order.getType());
        assertSame(TestModel.MODEL, order.getModel());

        ComplexDataObject line = newLine("A", 2);
        assertSame(ComplexDataObject.class, line.getClass());
        assertEquals("line", line.getName());
        // A simple int declaration creates its type's initial value, 0.
        assertEquals(Integer.valueOf(0), TestModel.LINE_TYPE.getElementDecl("qty").createObject());
    }

    @Test
    public void elementsAttributesAndContent() throws Exception {
        ComplexDataObject order = new Order();
        order.setAttr("id", Integer.valueOf(7));
        order.addElement("line", newLine("A", 1));
        order.addElement("line", newLine("B", 2));
        order.addElement("note", "hello");
        // The amount object comes from its own declaration and holds simple content plus a ccy
        // attribute.
        ComplexDataObject amount = (ComplexDataObject) order.getElementDecl("amount").createObject();
        amount.setContent(Integer.valueOf(100));
        amount.setAttr("ccy", "GBP");
        order.addElement("amount", amount);

        assertEquals(Integer.valueOf(7), order.getAttr("id"));
        assertFalse(order.isAttrPresent("currency"));
        assertEquals(2, order.getElementCount("line"));
        assertEquals("B", ((ComplexDataObject) order.getElement("line", 1)).getElement("code"));
        assertEquals(Integer.valueOf(100), ((ComplexDataObject) order.getElement("amount")).getContent());
        // The declaration formats such an object by its content ("100"), and parsing "42" gives a
        // new object whose content is 42.
        assertEquals("100", order.getElementDecl("amount").formatObject(amount));
        assertEquals(Integer.valueOf(42),
                ((ComplexDataObject) order.getElementDecl("amount").parseObject("42")).getContent());

        order.setElement("note", 0, "bye");
        assertEquals("bye", order.getElement("note"));
        ComplexDataObject first = (ComplexDataObject) order.getElement("line", 0);
        // Removing an element detaches it, so the removed line's parent becomes null.
        order.removeElement("line", 0);
        assertEquals(1, order.getElementCount("line"));
        assertNull(first.getParent());
        order.removeAttr("id");
        assertFalse(order.isAttrPresent("id"));
        // One line, the note and the amount make 3; attributes are not counted.
        assertEquals(3, order.getTotalElementCount());
    }

    @Test
    public void undeclaredNamesAreRejected() {
        ComplexDataObject order = new Order();
        // Names the type does not declare are refused with IllegalArgumentException when adding,
        // when setting an attribute and when looking a declaration up on the type; setContent on
        // Order is refused too.
        try {
            order.addElement("nope", "x");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            order.setAttr("nope", "x");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            TestModel.ORDER_TYPE.getElementDecl("nope");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            order.setContent("x");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void initToMinCardinalityFillsFixedAndDefaultValues() {
        ComplexDataObject order = new Order();
        // Required declarations are filled: status gets NEW and one line is created with code X
        // and qty 1.
        order.initToMinCardinality();

        assertEquals("NEW", order.getElement("status"));
        assertEquals(1, order.getElementCount("line"));
        ComplexDataObject line = (ComplexDataObject) order.getElement("line");
        assertEquals("X", line.getElement("code"));
        assertEquals(Integer.valueOf(1), line.getElement("qty"));
        // optional declarations stay empty; a required attribute without values gets the type's
        // initial value
        assertEquals(0, order.getElementCount("note"));
        assertFalse(order.isAttrPresent("currency"));
        assertEquals(Integer.valueOf(0), order.getAttr("id"));
    }

    @Test
    public void cloneAndEqualContents() {
        ComplexDataObject order = new Order();
        order.setAttr("id", Integer.valueOf(7));
        order.addElement("line", newLine("A", 1));

        // The clone is a separate object whose contents compare equal with every flag set.
        ComplexDataObject copy = (ComplexDataObject) order.clone();
        assertNotSame(order, copy);
        assertTrue(order.equalContents(copy, true, true, true, true));

        copy.setAttr("id", Integer.valueOf(8));
        assertFalse(order.equalContents(copy, true, true, true, true));
        // With the third flag false, the changed id no longer counts.
        assertTrue(order.equalContents(copy, true, true, false, true));

        ComplexDataObject other = new Order();
        other.setAttr("id", Integer.valueOf(7));
        other.addElement("line", newLine("B", 1));
        assertFalse(order.equalContents(other, true, true, true, true));
        // With the first flag false, the differing line codes (A against B) no longer count.
        assertTrue(order.equalContents(other, false, true, true, true));
    }

    @Test
    public void serializationRoundTrip() throws Exception {
        ComplexDataObject order = new Order();
        order.setAttr("id", Integer.valueOf(7));
        order.addElement("line", newLine("A", 1));
        order.addElement("line", newLine("B", 2));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(order);
        out.close();
        ComplexDataObject read = (ComplexDataObject) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();

        // After reading, the object is still an Order with the same name, the very ORDER_TYPE
        // instance rather than a copy, equal contents, and lines whose parent is the read object.
        assertTrue(read instanceof Order);
        assertEquals("Order", read.getName());
        assertSame(TestModel.ORDER_TYPE, read.getType());
        assertTrue(order.equalContents(read, true, true, true, true));
        assertSame(read, ((ComplexDataObject) read.getElement("line", 1)).getParent());
    }

    @Test
    public void serializationOfAPlainModel() throws Exception {
        DataModel model = new DataModel();
        ComplexDataType rowType = new ComplexDataType();
        rowType.addElementDecl(new Element("value", 0, 1, IntDataType.getInstance(), model));
        ComplexDataObject row = (ComplexDataObject) new Element("Row", 1, 1, rowType, model).createObject();
        row.addElement("value", Integer.valueOf(5));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(row);
        out.close();
        ComplexDataObject read = (ComplexDataObject) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals("Row", read.getName());
        assertEquals(Integer.valueOf(5), read.getElement("value"));
        // Unlike ORDER_TYPE, a type built in the test comes back as a different instance after
        // reading, though the name and value survive.
        assertNotSame(rowType, read.getType());
    }

    @Test
    public void serializationAfterAnUndoneSubstitution() throws Exception {
        DataModel model = new DataModel();
        // The model has a target namespace, and the abstract shape declaration has circle as a
        // substitution.
        model.setTargetNamespace("urn:a");
        ComplexDataType shapeType = new ComplexDataType();
        Element shape = new Element("shape", 1, 1, shapeType, model);
        shape.setAbstract(true);
        shape.addSubstitution(new Element("circle", 1, 1, shapeType, model));
        ComplexDataType drawingType = new ComplexDataType();
        drawingType.addElementDecl(new Element("shape", 0, -1, shape, model));
        drawingType.addElementDecl(new Element("title", 0, 1, StringDataType.getInstance(), model));
        ComplexDataObject drawing = (ComplexDataObject) new Element("drawing", 1, 1, drawingType, model).createObject();
        // Both making and undoing the substitution return the declared name shape. Afterwards the
        // object must still serialize, keeping its title.
        assertEquals("shape", drawing.makeSubstitution("circle", 0));
        assertEquals("shape", drawing.unmakeSubstitution("circle", 0));
        drawing.addElement("title", "hello");

        assertEquals("hello", NumberDataTypeTest.roundTrip(drawing).getElement("title"));
    }

    @Test
    public void namesParentsAndRoots() {
        ComplexDataObject order = new Order();
        ComplexDataObject line = newLine("A", 1);
        order.addElement("line", line);

        // The qualified name joins names with '/', and getRoot gives the topmost object above the
        // line.
        assertEquals("Order/line", line.getQualifiedName());
        assertSame(order, line.getParent());
        assertSame(order, line.getRoot());
        assertSame(order, order.getRoot());
        assertTrue(order.isRoot());

        ComplexDataType documentType = new ComplexDataType();
        // A choice content model whose object class is DocumentRoot, so createObject gives a
        // DocumentRoot holding Order.
        documentType.setContentModel(ContentModelEnum.CHOICE);
        documentType.setValidObjectClass(DocumentRoot.class);
        documentType.addElementDecl(TestModel.ORDER);
        DocumentRoot document = (DocumentRoot) new Element("DocumentRoot", 1, 1, documentType, TestModel.MODEL)
                .createObject();
        document.addElement("Order", order);
        assertSame(order, document.getRootElement());
        assertSame(TestModel.ORDER, document.getRootElementDecl());
        // Placing the order under the document keeps it as the line's root and as isRoot, while
        // getDocumentRoot reaches the document itself.
        assertSame(order, line.getRoot());
        assertSame(document, line.getDocumentRoot());
        assertTrue(order.isRoot());
    }

    @Test
    public void hashCodeOfTreatsACharacterAsItsCharValue() {
        // A Character hashes to its char value: 'A' gives 65.
        assertEquals(65, new Order().hashCodeOf(Character.valueOf('A')));
    }
}
