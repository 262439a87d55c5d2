package biz.c24.io.api.data;

/**
 * A small model built by hand, as generated model code would be, for the validation tests:
 * <pre>
 * Order @currency (required)
 *   Id      1..1  string matching [A-Z]{2}[0-9]{3}
 *   Qty     1..1  int from 1 to 100
 *   Status  0..1  string, NEW or DONE
 *   Line    1..2  Text 1..1 string
 * </pre>
 */
final class ValidationTestModel {

    private ValidationTestModel() {
    }

    /**
     * @return the declaration of a new Order model
     */
    static Element order() {
        DataModel model = new DataModel();

        StringDataType idType = new StringDataType();
        idType.setPatternMatch("[A-Z]{2}[0-9]{3}");
        IntDataType qtyType = new IntDataType();
        qtyType.setMinInclusive(Integer.valueOf(1));
        qtyType.setMaxInclusive(Integer.valueOf(100));
        DefaultEnumeration statuses = new DefaultEnumeration();
        statuses.addEntry("NEW", "New", null);
        statuses.addEntry("DONE", "Done", null);
        StringDataType statusType = new StringDataType();
        statusType.setEnumeration(statuses);

        ComplexDataType lineType = new ComplexDataType();
        lineType.setName("Line");
        lineType.addElementDecl(new Element("Text", 1, 1, new StringDataType(), model));

        ComplexDataType orderType = new ComplexDataType();
        orderType.setName("Order");
        orderType.addElementDecl(new Element("Id", 1, 1, idType, model));
        orderType.addElementDecl(new Element("Qty", 1, 1, qtyType, model));
        orderType.addElementDecl(new Element("Status", 0, 1, statusType, model));
        orderType.addElementDecl(new Element("Line", 1, 2, lineType, model));
        orderType.addAttrDecl(new Attribute("currency", 1, 1, new StringDataType(), model));
        return new Element("Order", 1, 1, orderType, model);
    }

    /**
     * @return a valid Order with one Line, of a new model
     */
    static ComplexDataObject validOrder() {
        return validOrder(order());
    }

    /**
     * @param decl the declaration of an Order model
     * @return a valid Order with one Line
     */
    static ComplexDataObject validOrder(Element decl) {
        ComplexDataObject order = (ComplexDataObject) decl.createObject();
        order.setAttr("currency", "EUR");
        order.addElement("Id", "AB123");
        order.addElement("Qty", Integer.valueOf(5));
        order.addElement("Status", "NEW");
        order.addElement("Line", line(order, "first"));
        return order;
    }

    /**
     * @param order the Order the line is for
     * @param text the text of the line
     * @return a new Line with the given text
     */
    static ComplexDataObject line(ComplexDataObject order, String text) {
        ComplexDataObject line = (ComplexDataObject) order.getElementDecl("Line").createObject();
        line.addElement("Text", text);
        return line;
    }
}
