/*
 * Object class for the leg type: it binds to TradeModel.LEG and exposes tenor and rate through
 * typed getters. createPREON wraps a buffer as a LegPreon, and toCdo rebuilds a Leg from a
 * LegPreon by copying both values.
 */
package biz.c24.io.api.preon.testmodel;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.preon.PreonDataObject;
import biz.c24.io.api.data.preon.format.PreonSpecRegistryV2;
import biz.c24.io.api.data.preon.typeHandler.PreonTypeHandler;

/**
 * The object class of a leg, as generated.
 */
public class Leg extends ComplexDataObject {

    public Leg() {
        super(TradeModel.LEG);
    }

    public String getTenor() {
        return (String) getElement("tenor");
    }

    public Double getRate() {
        return (Double) getElement("rate");
    }

    @Override
    public PreonTypeHandler getPreonTypeHandler() {
        return PreonSpecRegistryV2.getTypeHandler(2);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends PreonDataObject> T createPREON(byte[] buffer) {
        // The buffer is wrapped from offset 0, so it must start with the leg's own bytes.
        return (T) new LegPreon(buffer, 0, 0);
    }

    public static Leg toCdo(LegPreon preon) {
        Leg leg = new Leg();
        // Added in declared order, tenor then rate.
        leg.addElement("tenor", preon.getTenor());
        leg.addElement("rate", preon.getRate());
        return leg;
    }
}
