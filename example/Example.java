/*
 * Reads a CSV file of trades into a Trades object, drops each trade that fails full validation,
 * and prints the rest as XML and as JSON. The XML is then parsed back and must equal the remaining
 * trades before TotalsTransform sums their amounts per currency into a Summary. TradeModel builds
 * the model in a static block that Trades, Trade, Summary and Total all point into. Any exception
 * from any step ends the run with status 1.
 */
import biz.c24.io.api.C24;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DecimalDataType;
import biz.c24.io.api.data.DefaultEnumeration;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericDateDataType;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.StringDataType;
import biz.c24.io.api.data.ValidationEvent;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.presentation.CSVSource;
import biz.c24.io.api.transform.Transform;

import java.io.File;
import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

/**
 * The library's start: reads a CSV file of trades, validates each trade (dropping the bad ones),
 * writes the list as XML and as JSON, and totals the amounts per currency with a transform.
 * Exits with status 1 when a step fails. README.md gives the command that runs it.
 */
public class Example {

    public static void main(String[] args) {
        // A wrong argument count exits with status 2, which keeps usage errors apart from the
        // status 1 used for failed steps.
        if (args.length != 1) {
            System.err.println("usage: java -cp <library classpath> example/Example.java <trades.csv>");
            System.exit(2);
        }
        try {
            Trades trades = C24.parse(Trades.class).as(C24.Format.CSV).from(new File(args[0]));
            System.out.println("Read " + trades.getElementCount("trade") + " trades from " + args[0]);

            for (Object trade : trades.getElements("trade")) {
                // A non-null array means the trade broke at least one rule; each event is printed
                // with the name of the component it concerns.
                ValidationEvent[] events = C24.validateFully((Trade) trade);
                if (events != null) {
                    System.out.println("Trade " + ((Trade) trade).getId() + " is not valid and is dropped:");
                    for (ValidationEvent event : events) {
                        System.out.println("  " + event.getComponent().getName() + ": " + event.getMessage());
                    }
                    // The trade is removed by its current index in the trade list, so only the
                    // trades that passed reach the XML, JSON and totals below.
                    trades.removeElement("trade", trades.getElementIndex("trade", trade));
                }
            }

            String xml = C24.write(trades).as(C24.Format.XML).toStr();
            System.out.println("\nValid trades as XML:\n" + xml);
            Trades fromXml = C24.parse(Trades.class).as(C24.Format.XML).from(xml);
            // The XML must parse back to the same trades; a mismatch throws, which lands in the
            // catch and exits with status 1.
            if (!fromXml.equalContents(trades, true, true, true, true)) {
                throw new IllegalStateException("the XML does not read back as the same trades");
            }
            System.out.println("\nValid trades as JSON:\n" + C24.write(trades).as(C24.Format.JSON).toStr());

            Summary summary = C24.transform(trades, new TotalsTransform());
            System.out.println("\nTotals per currency:\n" + C24.write(summary).as(C24.Format.XML).toStr());
        } catch (Exception e) {
            System.err.println("Example failed: " + e);
            System.exit(1);
        }
    }

    /** Totals the amounts of a list of trades per currency into a validated summary. */
    static class TotalsTransform extends Transform {
        TotalsTransform() {
            // Declares one Trades input and one Summary output, matching the inputs[0][0] read and
            // the single-cell array that transform returns.
            super("TotalsPerCurrency", new Element[] {TradeModel.TRADES}, new Element[] {TradeModel.SUMMARY});
        }

        @Override
        public Object[][] transform(Object[][] inputs) throws ValidationException {
            // A TreeMap keeps the currencies in key order, so the summary lists its totals as EUR,
            // GBP, USD whatever order the trades came in.
            Map<String, BigDecimal> totals = new TreeMap<>();
            for (Object trade : ((Trades) inputs[0][0]).getElements("trade")) {
                // The first trade of a currency stores its amount and later ones are added to it;
                // for example USD trades of 10.50 and 4.50 give a USD total of 15.00.
                totals.merge(((Trade) trade).getCurrency(), ((Trade) trade).getAmount(), BigDecimal::add);
            }
            Summary summary = new Summary();
            for (Map.Entry<String, BigDecimal> entry : totals.entrySet()) {
                Total total = new Total();
                total.addElement("currency", entry.getKey());
                total.addElement("amount", entry.getValue());
                summary.addElement("total", total);
            }
            // Validating here makes a summary that breaks the model throw ValidationException out
            // of the transform instead of being returned.
            C24.validate(summary);
            return new Object[][] {{summary}};
        }
    }

    // The model, as generated model code defines it: a model, its types and elements, and an
    // object class with a no-argument constructor per complex type.

    /** Trades: trade 0..n, one CSV line each (id, tradeDate, amount, currency). Summary: total 0..n. */
    static final class TradeModel extends DataModel {
        /**
         * Static fields initialise in textual order, so MODEL exists before the elements and types
         * below are built with it.
         */
        static final TradeModel MODEL = new TradeModel();
        static final ComplexDataType TRADES_TYPE = new ComplexDataType();
        static final ComplexDataType TRADE_TYPE = new ComplexDataType();
        static final ComplexDataType SUMMARY_TYPE = new ComplexDataType();
        static final ComplexDataType TOTAL_TYPE = new ComplexDataType();
        static final Element TRADES = new Element("Trades", 1, 1, TRADES_TYPE, MODEL);
        static final Element TRADE = new Element("trade", 0, -1, TRADE_TYPE, MODEL);
        static final Element SUMMARY = new Element("Summary", 1, 1, SUMMARY_TYPE, MODEL);
        static final Element TOTAL = new Element("total", 0, -1, TOTAL_TYPE, MODEL);

        static {
            MODEL.setName("Trades");
            // A CSV source gives the model its CSV reading and writing.
            MODEL.setSource(new CSVSource());

            GenericDateDataType dateType = new GenericDateDataType();
            dateType.setFormatPattern("yyyy-MM-dd");
            DecimalDataType amountType = new DecimalDataType();
            // Amounts below zero fall outside this type's range, so such trades fail validation in
            // main and are dropped.
            amountType.setMinInclusive(BigDecimal.ZERO);
            DefaultEnumeration currencies = new DefaultEnumeration();
            // Each entry uses the currency code as both value and name, with no annotation.
            for (String code : new String[] {"EUR", "GBP", "USD"}) {
                currencies.addEntry(code, code, null);
            }
            StringDataType currencyType = new StringDataType();
            currencyType.setEnumeration(currencies);

            define(TRADES_TYPE, "Trades", Trades.class, TRADE);
            define(TRADE_TYPE, "Trade", Trade.class,
                new Element("id", 1, 1, IntDataType.getInstance(), MODEL),
                new Element("tradeDate", 1, 1, dateType, MODEL),
                new Element("amount", 1, 1, amountType, MODEL),
                new Element("currency", 1, 1, currencyType, MODEL));
            // The comma splits one CSV line into the four trade fields in the order they are
            // declared above.
            TRADE_TYPE.setDelimiter(new String[] {","});
            define(SUMMARY_TYPE, "Summary", Summary.class, TOTAL);
            define(TOTAL_TYPE, "Total", Total.class,
                new Element("currency", 1, 1, currencyType, MODEL),
                new Element("amount", 1, 1, DecimalDataType.getInstance(), MODEL));
        }

        /**
         * Names the type, ties it to MODEL and to the object class built for it, then adds the
         * element declarations in the order given.
         */
        private static void define(ComplexDataType type, String name, Class<?> objectClass, Element... elements) {
            type.setName(name);
            type.setModel(MODEL);
            type.setValidObjectClass(objectClass);
            for (Element element : elements) {
                type.addElementDecl(element);
            }
        }
    }

    /** A list of trades. */
    public static class Trades extends ComplexDataObject {
        public Trades() {
            super(TradeModel.TRADES);
        }
    }

    /** One trade. */
    public static class Trade extends ComplexDataObject {
        public Trade() {
            super(TradeModel.TRADE);
        }

        /**
         * Each getter casts the stored element to the Java type that the model declares for that
         * field.
         */
        public Integer getId() {
            return (Integer) getElement("id");
        }

        public BigDecimal getAmount() {
            return (BigDecimal) getElement("amount");
        }

        public String getCurrency() {
            return (String) getElement("currency");
        }
    }

    /** The totals per currency. */
    public static class Summary extends ComplexDataObject {
        public Summary() {
            super(TradeModel.SUMMARY);
        }
    }

    /** The total amount of one currency. */
    public static class Total extends ComplexDataObject {
        public Total() {
            super(TradeModel.TOTAL);
        }
    }
}
