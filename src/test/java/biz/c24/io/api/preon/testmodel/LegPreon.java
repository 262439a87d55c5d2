/*
 * Reads a leg's fields straight from a byte buffer, with the tenor at the buffer offset and the
 * rate right after it.
 */
package biz.c24.io.api.preon.testmodel;

import biz.c24.io.api.data.preon.IoPreonDataObject;
import biz.c24.io.api.data.preon.format.PreonSpecRegistryV2;
import biz.c24.io.api.preon.typeHandler.PreonTypeHandlerV2;

/**
 * The Preon of a leg, as generated. Layout: tenor (a common value index or a string), rate.
 */
public class LegPreon extends IoPreonDataObject {

    private static final PreonTypeHandlerV2 HANDLER = PreonSpecRegistryV2.getTypeHandler(2);

    public LegPreon() {
    }

    public LegPreon(byte[] data, int dataOffset, int preonOffset) {
        setPreonData(data, dataOffset, preonOffset);
    }

    @Override
    public String getComplexDataObjectName() {
        return Leg.class.getName();
    }

    public String getTenor() {
        // Passing TENORS lets the handler read a tenor stored as an index into that table as well
        // as one stored as a string.
        return HANDLER.readString(data, getBufferOffset(), TradeModel.TENORS);
    }

    public Double getRate() {
        // The rate's position is found by skipping the tenor with the same table, so the skip
        // agrees with how the tenor was stored.
        int pos = getBufferOffset() + HANDLER.skipString(data, getBufferOffset(), TradeModel.TENORS);
        return Double.valueOf(HANDLER.readDouble(data, pos));
    }
}
