package biz.c24.io.api.data;

/**
 * A small two-level model built by hand, as generated model code would build it: a model class
 * and a root type class with static getInstance methods (so that serialized objects find them
 * again), and an object class with a no-argument constructor.
 * <pre>
 * Order (type Order, object class {@link Order})
 *   &#64;id       int, required
 *   &#64;currency string, optional, default "EUR"
 *   status    string 1..1, default "NEW"
 *   line      LineType 1..n
 *     code    string 1..1, fixed "X"
 *     qty     int 1..1, default "1"
 *   amount    AmountType 0..1 (int content, &#64;ccy string)
 *   note      string 0..1
 * </pre>
 */
public final class TestModel extends DataModel {
    public static final TestModel MODEL = new TestModel();

    public static final ComplexDataType LINE_TYPE = new ComplexDataType();

    public static final ComplexDataType AMOUNT_TYPE = new ComplexDataType();

    public static final OrderType ORDER_TYPE = new OrderType();

    public static final Element ORDER = new Element("Order", 1, 1, ORDER_TYPE, MODEL);

    static {
        MODEL.setName("Test");
        MODEL.setTargetNamespace("urn:test");

        LINE_TYPE.setName("LineType");
        LINE_TYPE.setModel(MODEL);
        Element code = new Element("code", 1, 1, StringDataType.getInstance(), MODEL);
        code.setFixedValue("X");
        LINE_TYPE.addElementDecl(code);
        Element qty = new Element("qty", 1, 1, IntDataType.class, MODEL);
        qty.setDefaultValue("1");
        LINE_TYPE.addElementDecl(qty);

        AMOUNT_TYPE.setName("AmountType");
        AMOUNT_TYPE.setModel(MODEL);
        AMOUNT_TYPE.setContentType((SimpleDataType) IntDataType.getInstance());
        AMOUNT_TYPE.addAttrDecl(new Attribute("ccy", 0, 1, StringDataType.getInstance(), MODEL));

        ORDER_TYPE.setName("Order");
        ORDER_TYPE.setModel(MODEL);
        ORDER_TYPE.setValidObjectClass(Order.class);
        ORDER_TYPE.addAttrDecl(new Attribute("id", 1, 1, IntDataType.getInstance(), MODEL));
        Attribute currency = new Attribute("currency", 0, 1, StringDataType.getInstance(), MODEL);
        currency.setDefaultValue("EUR");
        ORDER_TYPE.addAttrDecl(currency);
        Element status = new Element("status", 1, 1, StringDataType.getInstance(), MODEL);
        status.setDefaultValue("NEW");
        ORDER_TYPE.addElementDecl(status);
        ORDER_TYPE.addElementDecl(new Element("line", 1, -1, LINE_TYPE, MODEL));
        ORDER_TYPE.addElementDecl(new Element("amount", 0, 1, AMOUNT_TYPE, MODEL));
        ORDER_TYPE.addElementDecl(new Element("note", 0, 1, StringDataType.getInstance(), MODEL));
    }

    private TestModel() {
    }

    public static TestModel getInstance() {
        return MODEL;
    }

    /**
     * The root type class.
     */
    public static final class OrderType extends ComplexDataType {
        public static OrderType getInstance() {
            return ORDER_TYPE;
        }
    }

    /**
     * The object class of the root type.
     */
    public static class Order extends ComplexDataObject {
        public Order() {
            super(ORDER);
        }
    }
}
