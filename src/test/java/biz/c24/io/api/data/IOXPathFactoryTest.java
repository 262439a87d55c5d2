/*
 * Checks IOXPathFactory as it evaluates XPath expressions over data objects as booleans, numbers
 * and objects. It covers paths from a nested context, the document node, namespace prefixes and
 * invalid expressions. It also covers Utils enumerations built from XPaths or arrays, and a TEXT
 * parse where an ignored field's length comes from an XPath. The order helper builds one fixed
 * Order tree, and most tests query it.
 */
package biz.c24.io.api.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.C24;
import biz.c24.io.api.C24.Format;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.TestModel.Order;

import java.io.StringReader;

import org.junit.Test;

/**
 * XPath over objects ({@link IOXPathFactory}), the enumerations built from it
 * ({@link biz.c24.io.api.EnumerationUtils} through Utils) and a TextualSource length constraint
 * given by an XPath.
 */
public class IOXPathFactoryTest {

    /**
     * An order with id 7, status OPEN, lines (X, 2) and (X, 3) and an amount 100 in GBP.
     */
    private static Order order() {
        Order order = new Order();
        order.setAttr("id", Integer.valueOf(7));
        order.addElement("status", "OPEN");
        for (int qty = 2; qty <= 3; qty++) {
            // Each line is created from the order's own "line" declaration, so it has the type the
            // order declares for it.
            ComplexDataObject line = (ComplexDataObject) order.getElementDecl("line").createObject();
            line.addElement("code", "X");
            line.addElement("qty", Integer.valueOf(qty));
            order.addElement("line", line);
        }
        ComplexDataObject amount = (ComplexDataObject) order.getElementDecl("amount").createObject();
        // The amount holds simple content 100 and a ccy attribute, so the path "amount" reads 100
        // as a number.
        amount.setContent(Integer.valueOf(100));
        amount.setAttr("ccy", "GBP");
        order.addElement("amount", amount);
        return order;
    }

    @Test
    public void booleanNumberAndObjectOfAnObject() throws Exception {
        Order order = order();

        // The three conditions are joined with "and": two lines, the id attribute 7 and the nested
        // ccy attribute.
        assertTrue(IOXPathFactory.getInstance("count(line) = 2 and @id = 7 and amount/@ccy = 'GBP'").getBoolean(order));
        // No note was added, so the path selects nothing and is false.
        assertFalse(IOXPathFactory.getInstance("note").getBoolean(order));
        // The sum adds the two qty values, 2 + 3 = 5.
        assertEquals(5, IOXPathFactory.getInstance("sum(line/qty)").getNumber(order).intValue());
        assertEquals(100, IOXPathFactory.getInstance("amount").getNumber(order).intValue());

        // Only the second line has qty above 2, and getObject returns that same instance held by
        // the order.
        assertSame(order.getElement("line", 1), IOXPathFactory.getInstance("line[qty > 2]").getObject(order));
        assertEquals("OPEN", IOXPathFactory.getInstance("status").getObject(order));
        assertEquals(Integer.valueOf(7), IOXPathFactory.getInstance("@id").getObject(order));
        // concat turns the Integer 7 into the text "7".
        assertEquals("OPEN-7", IOXPathFactory.getInstance("concat(status, '-', @id)").getObject(order));
        // An expression that selects nothing gives null.
        assertNull(IOXPathFactory.getInstance("note").getObject(order));
    }

    @Test
    public void pathsFromANestedObjectAndTheDocumentNode() throws Exception {
        Order order = order();
        ComplexDataObject secondLine = (ComplexDataObject) order.getElement("line", 1);

        assertEquals("OPEN", IOXPathFactory.getInstance("../status").getObject(secondLine));
        // Exactly one line comes before the second line.
        assertEquals(1, IOXPathFactory.getInstance("count(preceding-sibling::line)").getNumber(secondLine).intValue());
        // the line reached from its parent is the same node as the context, so the union holds two
        assertEquals(2, IOXPathFactory.getInstance("count(. | ../line)").getNumber(secondLine).intValue());
        // by default the root object is the document node; otherwise the document holds it
        assertEquals("OPEN", IOXPathFactory.getInstance("/status").getObject(secondLine));
        // A statement built with both flags false treats the document node as holding the root
        // Order, so the path has to name Order.
        XPathStatement fromDocument = new XPathStatement("/Order/status", false, false);
        assertEquals("OPEN", IOXPathFactory.getInstance(fromDocument).getObject(secondLine));
        // With that same setup, "/status" looks for a root element named status, finds none and
        // gives null.
        assertNull(IOXPathFactory.getInstance(new XPathStatement("/status", false, false)).getObject(secondLine));
    }

    @Test
    public void namespaceAwareNamesNeedTheirPrefix() throws Exception {
        DataModel model = new DataModel();
        model.setTargetNamespace("urn:x");
        model.setElementFormDefault(FormEnum.QUALIFIED);
        ComplexDataType type = new ComplexDataType();
        type.setName("Doc");
        type.setModel(model);
        type.addElementDecl(new Element("code", 1, 1, StringDataType.getInstance(), model));
        ComplexDataObject doc = (ComplexDataObject) new Element("Doc", 1, 1, type, model).createObject();
        // The prefix x is bound to urn:x, the namespace where the qualified form puts "code".
        doc.addNamespaceMapping(new NamespaceMapping("urn:x", "x"));
        doc.addElement("code", "A");

        // With the flags set to true, names are resolved by namespace, so only the prefixed name
        // finds the element.
        assertEquals("A", IOXPathFactory.getInstance(new XPathStatement("x:code", true, true)).getObject(doc));
        assertNull(IOXPathFactory.getInstance(new XPathStatement("code", true, true)).getObject(doc));
        // A statement built from a plain string matches the unprefixed name.
        assertEquals("A", IOXPathFactory.getInstance("code").getObject(doc));
    }

    @Test
    public void invalidExpressionFails() {
        try {
            // The missing parenthesis is reported when the expression is compiled, before it is
            // evaluated.
            IOXPathFactory.getInstance("count(line");
            fail();
        } catch (IOXPathException expected) {
        }
    }

    @Test
    public void enumerationsFromXPathsAndArrays() throws Exception {
        Order order = order();
        order.addElement("note", "  spaced  ");

        // Values come from the first path and names from the second, one pair for each line.
        Enumeration lines = Utils.createEnumeration(order, new XPathStatement("line/qty", true, false),
                new XPathStatement("line/code", true, false), null);
        assertEquals(2, lines.getCount());
        // Index 1 is the second line, and its Integer qty 3 is read as the string "3".
        assertEquals("3", lines.getValue(1));
        assertEquals("X", lines.getName(1));
        XPathStatement note = new XPathStatement("note", true, false);
        // The trailing true makes the value come out trimmed of its surrounding spaces.
        assertEquals("spaced", Utils.createEnumeration(order, note, null, null, true).getValue(0));

        // Only one name is given for two values, so the second entry's name is the empty string.
        Enumeration fromArrays = Utils.createEnumeration(new String[] {"A", "B"}, new String[] {"Alpha"}, null);
        assertEquals(1, fromArrays.getIndex("B"));
        assertEquals("Alpha", fromArrays.getName(0));
        assertEquals("", fromArrays.getName(1));
    }

    @Test
    public void textualSourceSkipsAnIgnoredFieldByItsLengthXPath() throws Exception {
        DataModel model = new DataModel();
        IntDataType lengthType = new IntDataType();
        // With equal minimum and maximum digits, the length field reads exactly two characters.
        lengthType.setMinIntegerDigits(2);
        lengthType.setMaxIntegerDigits(2);
        ComplexDataType recordType = new ComplexDataType();
        recordType.setName("Record");
        recordType.setModel(model);
        // Each record ends at a newline, which bounds the rest field.
        recordType.setTerminator(new String[] {"\n"});
        recordType.addElementDecl(new Element("len", 1, 1, lengthType, model));
        Element skipped = new Element("skipped", 1, 1, new UnboundByteDataType(), model);
        skipped.setIgnoredElement(true);
        // The skipped field takes its length from the value of the len sibling parsed before it.
        skipped.setLengthConstraint(new XPathStatement("len", true, false));
        recordType.addElementDecl(skipped);
        recordType.addElementDecl(new Element("rest", 1, 1, StringDataType.getInstance(), model));
        Element record = new Element("Record", 1, 1, recordType, model);

        // For "03abcXYZ\n", len reads "03" as 3, the ignored field consumes "abc", and rest takes
        // "XYZ" up to the terminator.
        ComplexDataObject parsed = C24.<ComplexDataObject>parse(record).as(Format.TEXT)
                .from(new StringReader("03abcXYZ\n"));

        assertEquals(Integer.valueOf(3), parsed.getElement("len"));
        // This works only if exactly three characters were skipped, as len said.
        assertEquals("XYZ", parsed.getElement("rest"));
    }
}
