/*
 * Reads a trade straight from its byte buffer and works out each field's position from the start
 * on every call. A three-bit bitmap after the id records which of book, price and leg are present.
 * The private offset methods chain, each starting from the previous one and skipping the field
 * before it only when that field is present. For example, with book and price absent, trader
 * follows the bitmap directly and quantity follows trader.
 */
package biz.c24.io.api.preon.testmodel;

import biz.c24.io.api.data.preon.IoPreonDataObject;
import biz.c24.io.api.data.preon.format.PreonSpecRegistryV2;
import biz.c24.io.api.preon.typeHandler.PreonTypeHandlerV2;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * The Preon of a trade, as generated: each getter finds its field by skipping the ones before it.
 * Layout: id, bitmap (book, price, leg), [book], trader, [price], quantity (4 bytes), [leg count,
 * then per leg its length and bytes].
 */
public class TradePreon extends IoPreonDataObject {

    private static final PreonTypeHandlerV2 HANDLER = PreonSpecRegistryV2.getTypeHandler(2);

    /**
     * One bit each for book (0), price (1) and leg (2).
     */
    private static final int BITMAP_BITS = 3;

    public TradePreon() {
    }

    public TradePreon(byte[] data) {
        setPreonData(data, 0, 0);
    }

    @Override
    public String getComplexDataObjectName() {
        return Trade.class.getName();
    }

    public String getId() {
        return HANDLER.readString(data, getBufferOffset());
    }

    public String getBook() {
        return isSet(0) ? HANDLER.readString(data, bookOffset()) : null;
    }

    public String getTrader() {
        return HANDLER.readString(data, traderOffset());
    }

    public BigDecimal getPrice() {
        return isSet(1) ? HANDLER.readBigDecimal(data, priceOffset()) : null;
    }

    public Integer getQuantity() {
        // Quantity is read with OPTION_MUTABLE, and legOffset skips it the same way so both agree
        // on its width.
        return Integer.valueOf(HANDLER.readInt(PreonTypeHandlerV2.OPTION_MUTABLE, data, quantityOffset()));
    }

    public ArrayList<LegPreon> getLeg() {
        if (!isSet(2)) {
            return null;
        }
        // Reads the leg count, then for each leg its length followed by its bytes; each LegPreon
        // shares this buffer and starts at its own position.
        int pos = legOffset();
        int count = HANDLER.readInt(data, pos);
        pos += HANDLER.skipInt(data, pos);
        ArrayList<LegPreon> legs = new ArrayList<LegPreon>(count);
        for (int i = 0; i < count; i++) {
            int length = HANDLER.readInt(data, pos);
            pos += HANDLER.skipInt(data, pos);
            legs.add(new LegPreon(data, getPreonDataOffset(), pos));
            pos += length;
        }
        return legs;
    }

    private int bitmapOffset() {
        // The bitmap follows the id, whose length is found by skipping it.
        return getBufferOffset() + HANDLER.skipString(data, getBufferOffset());
    }

    private boolean isSet(int bit) {
        return HANDLER.isBitSet(data, bitmapOffset(), bit, BITMAP_BITS, BITMAP_BITS);
    }

    private int bookOffset() {
        return bitmapOffset() + HANDLER.skipBitmask(data, bitmapOffset(), BITMAP_BITS, BITMAP_BITS);
    }

    private int traderOffset() {
        int pos = bookOffset();
        return isSet(0) ? pos + HANDLER.skipString(data, pos) : pos;
    }

    private int priceOffset() {
        int pos = traderOffset();
        // Trader is required, so it is always skipped.
        return pos + HANDLER.skipString(data, pos);
    }

    private int quantityOffset() {
        int pos = priceOffset();
        return isSet(1) ? pos + HANDLER.skipBigDecimal(data, pos) : pos;
    }

    private int legOffset() {
        int pos = quantityOffset();
        return pos + HANDLER.skipInt(PreonTypeHandlerV2.OPTION_MUTABLE, data, pos);
    }
}
