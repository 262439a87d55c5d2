package biz.c24.io.api.transform;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DecimalDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.StringDataType;
import biz.c24.io.api.presentation.CSVSource;
import biz.c24.io.api.presentation.XMLSink;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

/**
 * A small model built by hand, as generated model code would build it, and a transform over it:
 * <pre>
 * Trades  trade 0..n, one CSV line each: currency string, amount decimal
 * Totals  total 0..n: currency string, amount decimal
 * </pre>
 * The model reads CSV and writes XML. {@link Totalling} totals the amounts of Trades per currency
 * into Totals.
 */
public final class TradeTotals {
    public static final DataModel MODEL = new DataModel();

    public static final Element TRADES = new Element("Trades", 1, 1, new ComplexDataType(), MODEL);

    public static final Element TOTALS = new Element("Totals", 1, 1, new ComplexDataType(), MODEL);

    static {
        MODEL.setName("TradeTotals");
        MODEL.setSource(new CSVSource());
        MODEL.setSink(new XMLSink());

        ComplexDataType trade = row("Trade");
        trade.setDelimiter(new String[] {","});
        define(TRADES, "Trades", new Element("trade", 0, -1, trade, MODEL));
        define(TOTALS, "Totals", new Element("total", 0, -1, row("Total"), MODEL));
    }

    private TradeTotals() {
    }

    private static ComplexDataType row(String name) {
        ComplexDataType type = new ComplexDataType();
        type.setName(name);
        type.setModel(MODEL);
        type.addElementDecl(new Element("currency", 1, 1, StringDataType.getInstance(), MODEL));
        type.addElementDecl(new Element("amount", 1, 1, DecimalDataType.getInstance(), MODEL));
        return type;
    }

    private static void define(Element root, String name, Element rows) {
        ComplexDataType type = (ComplexDataType) root.getType();
        type.setName(name);
        type.setModel(MODEL);
        type.addElementDecl(rows);
    }

    /**
     * Totals the amounts of Trades per currency, in currency order.
     */
    public static class Totalling extends Transform {
        public Totalling() {
            super("Totalling", new Element[] {TRADES}, new Element[] {TOTALS});
        }

        @Override
        public Object[][] transform(Object[][] inputs) {
            ComplexDataObject trades = (ComplexDataObject) inputs[0][0];
            Map<String, BigDecimal> sums = new TreeMap<>();
            for (Object trade : trades.getElements("trade")) {
                ComplexDataObject row = (ComplexDataObject) trade;
                sums.merge((String) row.getElement("currency"), (BigDecimal) row.getElement("amount"),
                    BigDecimal::add);
            }
            ComplexDataObject totals = (ComplexDataObject) TOTALS.createObject();
            for (Map.Entry<String, BigDecimal> sum : sums.entrySet()) {
                ComplexDataObject total = (ComplexDataObject) totals.getElementDecl("total").createObject();
                total.addElement("currency", sum.getKey());
                total.addElement("amount", sum.getValue());
                totals.addElement("total", total);
            }
            return new Object[][] {{totals}};
        }
    }
}
