package biz.c24.io.api.preon.testmodel;

import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DecimalDataType;
import biz.c24.io.api.data.DoubleDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.StringDataType;
import biz.c24.io.api.presentation.XMLSource;

/**
 * A small model with its Preon pair, written as the model generator would write it.
 * <pre>
 * Trade (anonymous type named Trade, object {@link Trade}, Preon {@link TradePreon})
 *   &#64;id       string, required
 *   &#64;book     string, optional
 *   trader    string 1..1
 *   price     decimal 0..1
 *   quantity  int 1..1, Preon mutable (fixed width)
 *   leg       LegType 0..n (object {@link Leg}, Preon {@link LegPreon})
 *     tenor   string 1..1, common values 1M, 3M, 6M
 *     rate    double 1..1
 * </pre>
 */
public final class TradeModel extends DataModel {

    public static final TradeModel MODEL = new TradeModel();

    public static final String[] TENORS = {"1M", "3M", "6M"};

    public static final LegType LEG_TYPE = new LegType();

    public static final TradeType TRADE_TYPE = new TradeType();

    public static final Element TRADE = new Element("Trade", 1, 1, TRADE_TYPE, MODEL);

    public static final Element LEG = new Element("leg", 0, -1, LEG_TYPE, MODEL);

    static {
        MODEL.setName("Trades");
        MODEL.setSource(new XMLSource());

        LEG_TYPE.setName("LegType");
        LEG_TYPE.setModel(MODEL);
        LEG_TYPE.setValidObjectClass(Leg.class);
        Element tenor = new Element("tenor", 1, 1, StringDataType.getInstance(), MODEL);
        tenor.setCommonValues(TENORS);
        LEG_TYPE.addElementDecl(tenor);
        LEG_TYPE.addElementDecl(new Element("rate", 1, 1, DoubleDataType.getInstance(), MODEL));

        TRADE_TYPE.setName("Trade");
        TRADE_TYPE.setModel(MODEL);
        TRADE_TYPE.setValidObjectClass(Trade.class);
        TRADE_TYPE.addAttrDecl(new Attribute("id", 1, 1, StringDataType.getInstance(), MODEL));
        TRADE_TYPE.addAttrDecl(new Attribute("book", 0, 1, StringDataType.getInstance(), MODEL));
        TRADE_TYPE.addElementDecl(new Element("trader", 1, 1, StringDataType.getInstance(), MODEL));
        TRADE_TYPE.addElementDecl(new Element("price", 0, 1, DecimalDataType.getInstance(), MODEL));
        Element quantity = new Element("quantity", 1, 1, IntDataType.getInstance(), MODEL);
        quantity.setPreonMutable(true);
        TRADE_TYPE.addElementDecl(quantity);
        TRADE_TYPE.addElementDecl(LEG);
    }

    private TradeModel() {
    }

    public static TradeModel getInstance() {
        return MODEL;
    }

    /**
     * The type of the root element.
     */
    public static final class TradeType extends ComplexDataType {
        public static TradeType getInstance() {
            return TRADE_TYPE;
        }
    }

    /**
     * The type of a leg.
     */
    public static final class LegType extends ComplexDataType {
        public static LegType getInstance() {
            return LEG_TYPE;
        }
    }
}
