/*
 * Round-trips a Trade model object through C24.toPreon and C24.toCdo, and checks each Preon getter
 * against the values that were set. XML written from the Preon is compared with XML written from
 * the Trade, and parsed back. Two tests inspect the byte layout. One prints a PreonContext that
 * names each field with its byte offset. The other uses a hand-built union model to capture the
 * raw buffer handed to createPREON. Utils.checkPreonAgainstCdo is checked to accept a matching
 * Preon and to reject Preons that differ in one value.
 */
package biz.c24.io.api.presentation;

import static biz.c24.io.api.preon.testmodel.Trades.trade;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import biz.c24.io.api.C24;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.StringDataType;
import biz.c24.io.api.data.UnionDataType;
import biz.c24.io.api.data.preon.PreonDataObject;
import biz.c24.io.api.data.preon.util.PreonContext;
import biz.c24.io.api.data.preon.util.PreonContextTextualWriter;
import biz.c24.io.api.preon.testmodel.LegPreon;
import biz.c24.io.api.preon.testmodel.Trade;
import biz.c24.io.api.preon.testmodel.TradePreon;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * PreonSink's generic path writes a model object that has no toPreon of its own, and PreonSource
 * reads it back through the generated Preon getters.
 */
public class PreonSinkTest {

    @Test
    public void toPreonAndBack() throws Exception {
        // The trade helper builds a Trade from an id, a trader, a quantity and one leg per
        // trailing tenor; the assertions below show that the helper gives the second leg a rate of
        // 2.5.
        Trade trade = trade("T-1", "Zoë", 300, "3M", "18M");
        trade.setAttr("book", "FX");
        trade.addElement("price", new BigDecimal("-12.50"));

        TradePreon preon = C24.toPreon(trade);
        // Byte 0 holds the format identifier, listed at offset 0 in the context dump below, and
        // here it reads back as version 1.
        assertEquals(1, preon.getFormatInfo().getVersion());
        assertEquals("T-1", preon.getId());
        assertEquals("FX", preon.getBook());
        assertEquals("Zoë", preon.getTrader());
        assertEquals(new BigDecimal("-12.50"), preon.getPrice());
        // quantity is mutable: only the V2 utilities, which a V2 handler selects, give it the
        // fixed width the Preon reads.
        assertEquals(Integer.valueOf(300), preon.getQuantity());
        // The legs come back in the order given to the helper, so index 0 is the 3M leg and index
        // 1 the 18M leg.
        List<LegPreon> legs = preon.getLeg();
        assertEquals(2, legs.size());
        assertEquals("3M", legs.get(0).getTenor());
        assertEquals("18M", legs.get(1).getTenor());
        assertEquals(Double.valueOf(2.5), legs.get(1).getRate());

        Trade back = C24.toCdo(preon);
        // With all four flags set, equalContents must hold after the trip back, so no value,
        // attribute or leg may be lost or changed.
        assertTrue(back.equalContents(trade, true, true, true, true));
        // A version 2 Preon is converted by the generated toCdo instead.
        byte[] data = preon.getPreonData().clone();
        // clone copies the buffer, so the first Preon keeps version 1; only the format identifier
        // byte changes, to 2.
        data[0] = 2;
        assertTrue(((Trade) C24.toCdo(new TradePreon(data))).equalContents(trade, true, true, true, true));

        // Absent optional values leave their bits clear.
        TradePreon bare = C24.toPreon(trade("T-2", "Al", -1));
        assertNull(bare.getBook());
        assertNull(bare.getPrice());
        assertNull(bare.getLeg());
        assertEquals(Integer.valueOf(-1), bare.getQuantity());
        assertTrue(((Trade) C24.toCdo(bare)).equalContents(trade("T-2", "Al", -1), true, true, true, true));
    }

    @Test
    public void writeAndParseAsXml() throws Exception {
        Trade trade = trade("T-1", "Al", 7, "1M", "6M");
        trade.addElement("price", new BigDecimal("9.75"));
        // XML written from the Preon must equal, character for character, the XML written from the
        // Trade it came from.
        String xml = C24.write(C24.toPreon(trade)).as(C24.Format.XML).toStr();
        assertEquals(C24.write(trade).as(C24.Format.XML).toStr(), xml);
        TradePreon parsed = C24.parse(TradePreon.class).from(xml);
        assertTrue(Utils.checkPreonAgainstCdo(parsed, trade));
    }

    @Test
    public void contextNamesEachFieldWithItsOffset() throws Exception {
        // Trade T-1 with trader Al, quantity 7 and one 1M leg; writeToPreonWithContext returns the
        // context that records where each field was written.
        PreonContext context = new PreonSink().writeToPreonWithContext(trade("T-1", "Al", 7, "1M"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PreonContextTextualWriter.writeTo(new PrintStream(bytes, true, "UTF-8"), context);
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        // Each entry is an offset and a field name. Quantity starts at 9 and the leg cardinality
        // at 13, so quantity spans the 4 bytes from 9 to 12.
        String[] expected = {"0 PREON Format Identifier", "1 Trade", "1 id", "5 Trade Bitmap", "6 trader[0]",
            "9 quantity[0]", "13 leg Cardinality", "14 leg[0] Length", "15 leg", "15 tenor[0]", "16 rate[0]"};
        String[] lines = text.split("\\R");
        assertEquals(expected.length, lines.length);
        for (int i = 0; i < expected.length; i++) {
            // A split limit of 2 splits only at the first space, so names such as PREON Format
            // Identifier stay whole.
            String[] offsetAndName = expected[i].split(" ", 2);
            // The offset may be right-aligned with leading spaces. Pattern.quote is needed because
            // names like trader[0] contain brackets, which are regex metacharacters.
            assertTrue(lines[i], lines[i].matches(" *" + offsetAndName[0] + " .* " + Pattern.quote(offsetAndName[1]) + " - .*"));
        }
        // Entry 5 of the dump is the quantity. It reports the Integer type, its 4-byte width and
        // the value 7.
        assertTrue(lines[5].endsWith("quantity[0] - java.lang.Integer 4 bytes (7)"));
    }

    @Test
    public void eachOccurrenceOfAUnionElementIsWritten() throws Exception {
        DataModel model = new DataModel();
        UnionDataType union = new UnionDataType();
        union.setName("IntOrString");
        union.addMemberType(IntDataType.getInstance());
        union.addMemberType(StringDataType.getInstance());
        ComplexDataType holderType = new ComplexDataType();
        holderType.setName("Holder");
        holderType.setModel(model);
        // A minimum of 0 and a maximum of -1 let v repeat, so the three occurrences added below
        // are all kept.
        holderType.addElementDecl(new Element("v", 0, -1, union, model));
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Overriding createPREON captures the finished buffer the sink hands over; returning null
        // is enough because the test only reads the bytes.
        ComplexDataObject holder = new ComplexDataObject(new Element("Holder", 1, 1, holderType, model)) {
            @Override
            public <T extends PreonDataObject> T createPREON(byte[] buffer) {
                bytes.write(buffer, 0, buffer.length);
                return null;
            }
        };
        holder.addElement("v", Integer.valueOf(5));
        holder.addElement("v", Integer.valueOf(6));
        holder.addElement("v", Integer.valueOf(7));

        // All three values are Integers, which matches the union's first member type, IntDataType,
        // so each occurrence is written as member index 0 followed by its value.
        new PreonSink().writeToPreonWithContext(holder);
        // The identifier, the bitmap, the count, then the member index and the value of each occurrence.
        assertArrayEquals(new byte[] {1, 1, 3, 0, 5, 0, 6, 0, 7}, bytes.toByteArray());
    }

    @Test
    public void checkPreonAgainstCdo() throws Exception {
        Trade trade = trade("T-1", "Al", 7, "1M", "6M");
        assertTrue(Utils.checkPreonAgainstCdo(trade));
        assertTrue(Utils.checkPreonAgainstCdo(C24.toPreon(trade), trade));
        // Each assertFalse changes exactly one thing from the reference trade: quantity 8 instead
        // of 7, a second tenor of 3M instead of 6M, or an added book attribute.
        assertFalse(Utils.checkPreonAgainstCdo(C24.toPreon(trade("T-1", "Al", 8, "1M", "6M")), trade));
        assertFalse(Utils.checkPreonAgainstCdo(C24.toPreon(trade("T-1", "Al", 7, "1M", "3M")), trade));
        Trade booked = trade("T-1", "Al", 7, "1M", "6M");
        booked.setAttr("book", "X");
        assertFalse(Utils.checkPreonAgainstCdo(C24.toPreon(booked), trade));
    }
}
