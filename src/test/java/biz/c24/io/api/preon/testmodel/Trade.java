/*
 * Object class for the root type: id and book are attributes, while trader, price, quantity and
 * leg are elements, each read through a typed getter. createPREON wraps a buffer as a TradePreon,
 * and toCdo goes the other way, copying each field from a TradePreon into a new Trade.
 */
package biz.c24.io.api.preon.testmodel;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.preon.PreonDataObject;
import biz.c24.io.api.data.preon.format.PreonSpecRegistryV2;
import biz.c24.io.api.data.preon.typeHandler.PreonTypeHandler;

import java.math.BigDecimal;
import java.util.List;

/**
 * The object class of the root type, as generated.
 */
public class Trade extends ComplexDataObject {

    public Trade() {
        super(TradeModel.TRADE);
    }

    public String getId() {
        return (String) getAttr("id");
    }

    public String getBook() {
        return (String) getAttr("book");
    }

    public String getTrader() {
        return (String) getElement("trader");
    }

    public BigDecimal getPrice() {
        return (BigDecimal) getElement("price");
    }

    public Integer getQuantity() {
        return (Integer) getElement("quantity");
    }

    public Leg[] getLeg() {
        return (Leg[]) getElements("leg");
    }

    @Override
    public PreonTypeHandler getPreonTypeHandler() {
        return PreonSpecRegistryV2.getTypeHandler(2);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends PreonDataObject> T createPREON(byte[] buffer) {
        // The TradePreon starts reading at offset 0 of the buffer.
        return (T) new TradePreon(buffer);
    }

    public static Trade toCdo(TradePreon preon) {
        Trade trade = new Trade();
        trade.setAttr("id", preon.getId());
        // Book and price are optional: TradePreon returns null when their bitmap bit is clear, and
        // such values are skipped rather than added as null.
        if (preon.getBook() != null) {
            trade.setAttr("book", preon.getBook());
        }
        trade.addElement("trader", preon.getTrader());
        if (preon.getPrice() != null) {
            trade.addElement("price", preon.getPrice());
        }
        trade.addElement("quantity", preon.getQuantity());
        List<LegPreon> legs = preon.getLeg();
        // A null list means the leg bit is unset; otherwise each LegPreon becomes a Leg in stored
        // order.
        if (legs != null) {
            for (LegPreon leg : legs) {
                trade.addElement("leg", Leg.toCdo(leg));
            }
        }
        return trade;
    }
}
