/*
 * Fills a CdoToPreonArray with three trades through a PreonConvertible wrapper, then checks its
 * size, persisted size, iteration order and match search. It also round-trips the array through
 * writeExternal and readExternal into a second array. ConvertibleTrade produces each Preon through
 * C24.toPreon or PreonSink, and the TradePreon passed to the array's constructor is the template
 * that entries are read through. The last test shows that without a template, reading an entry
 * throws IllegalStateException.
 */
package biz.c24.io.api.preon.array;

import static biz.c24.io.api.preon.testmodel.Trades.trade;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.c24.io.api.C24;
import biz.c24.io.api.data.preon.PreonDataObject;
import biz.c24.io.api.data.preon.util.PreonContext;
import biz.c24.io.api.data.preon.util.PreonConvertible;
import biz.c24.io.api.preon.testmodel.Trade;
import biz.c24.io.api.preon.testmodel.TradePreon;
import biz.c24.io.api.presentation.PreonSink;
import biz.c24.io.api.presentation.stream.FastByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * Trades stored in their Preon form, read back through a template Preon.
 */
public class CdoToPreonArrayTest {

    /**
     * A trade that converts itself as generated code would, here through the library's generic path.
     */
    private static final class ConvertibleTrade implements PreonConvertible {
        /**
         * The wrapped trade; every Preon method converts it afresh on each call.
         */
        private final Trade trade;

        ConvertibleTrade(Trade trade) {
            this.trade = trade;
        }

        public <S extends PreonDataObject> S toPreon() throws IOException {
            return C24.toPreon(trade);
        }

        public PreonContext toPreonWithContext() throws IOException {
            return new PreonSink().writeToPreonWithContext(trade);
        }

        /**
         * Writes the whole Preon buffer and returns its length.
         */
        public int writePreon(FastByteArrayOutputStream out, PreonContext context) throws IOException {
            byte[] bytes = toPreon().getPreonData();
            out.write(bytes);
            return bytes.length;
        }

        /**
         * Writes only the bytes from the buffer offset to the end: a 40-byte buffer with offset 4
         * writes 36 bytes and returns 36.
         */
        public int writePreonData(FastByteArrayOutputStream out, PreonContext context) throws IOException {
            TradePreon preon = toPreon();
            int length = preon.getPreonData().length - preon.getBufferOffset();
            out.write(preon.getPreonData(), preon.getBufferOffset(), length);
            return length;
        }

        /**
         * The detour through Class<?> is needed because Class<TradePreon> can't be cast straight
         * to Class<S>.
         */
        @SuppressWarnings("unchecked")
        public <S extends PreonDataObject> Class<S> getPreonClass() {
            return (Class<S>) (Class<?>) TradePreon.class;
        }
    }

    @Test
    public void addIterateFindAndExternalize() throws Exception {
        CdoToPreonArray<TradePreon, ConvertibleTrade> array =
                new CdoToPreonArray<TradePreon, ConvertibleTrade>(16, 1, new TradePreon());
        String[] traders = {"Al", "Bo", "Al"};
        int stored = 0;
        for (int i = 0; i < traders.length; i++) {
            Trade trade = trade("T-" + i, traders[i], i, "1M");
            assertTrue(array.add(new ConvertibleTrade(trade)));
            // Sums each trade's full Preon length to predict the persisted size below.
            stored += C24.toPreon(trade).getPreonData().length;
        }
        assertEquals(3, array.size());
        // Each entry takes exactly the bytes of its Preon: count, offsets, data length, data.
        assertEquals(4 + 3 * 4 + 4 + stored, array.getPersistedSize());
        int i = 0;
        // Entries come back in insertion order, read through the template, so index i matches
        // trader i.
        for (TradePreon preon : array) {
            assertEquals("T-" + i, preon.getId());
            assertEquals(traders[i], preon.getTrader());
            assertEquals("1M", preon.getLeg().get(0).getTenor());
            i++;
        }
        TradePreon second = C24.toPreon(trade("T-1", "Bo", 1, "1M"));
        // The probe equals entry 1 in id, trader, quantity and leg, so findMatches returns index 1
        // alone; changing the quantity to 2 gives no match.
        assertEquals(Arrays.asList(1), new ArrayList<Integer>(array.findMatches(second)));
        assertFalse(array.contains(C24.toPreon(trade("T-1", "Bo", 2, "1M"))));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            array.writeExternal(out);
        }
        // The copy starts empty with its own template, and readExternal fills it.
        CdoToPreonArray<TradePreon, ConvertibleTrade> copy =
                new CdoToPreonArray<TradePreon, ConvertibleTrade>(8, 1, new TradePreon());
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy.readExternal(in);
        }
        assertEquals(array.getPersistedSize(), copy.getPersistedSize());
        // After reading, the copy still accepts new entries; this trade has no legs.
        copy.add(new ConvertibleTrade(trade("T-3", "Cy", 3)));
        assertEquals(4, copy.size());
        for (int j = 0; j < 3; j++) {
            assertEquals(array.get(j).getTrader(), copy.get(j).getTrader());
        }
        assertEquals("Cy", copy.get(3).getTrader());
    }

    @Test(expected = IllegalStateException.class)
    public void readingWithoutATemplateNeedsAnAllocate() {
        // No template is given, so add succeeds but get has nothing to read through.
        CdoToPreonArray<TradePreon, ConvertibleTrade> array = new CdoToPreonArray<TradePreon, ConvertibleTrade>(16, 1);
        array.add(new ConvertibleTrade(trade("T-0", "Al", 0)));
        array.get(0);
    }
}
