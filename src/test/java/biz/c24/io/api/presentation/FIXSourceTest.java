package biz.c24.io.api.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.StringDataType;

import java.io.StringReader;

import org.junit.Test;

/**
 * Parses FIX messages ("|" stands for SOH) with {@link FIXSource} and each of its settings, on a
 * small model: 8 begin, 35 type, 55 symbol, 38 qty (int), 1 account (optional), then leg (0..n
 * repeats of 600 sym, 624 side, 623 ratio (optional)).
 */
public class FIXSourceTest {

    private static final DataModel MODEL = new DataModel();

    private static final ComplexDataType FIX_TYPE = new ComplexDataType();

    private static final ComplexDataType LEG_TYPE = new ComplexDataType();

    private static final Element FIX = new Element("Fix", 1, 1, FIX_TYPE, MODEL);

    static {
        FIX_TYPE.setName("Fix");
        FIX_TYPE.setModel(MODEL);
        FIX_TYPE.addElementDecl(field("begin", 1, new StringDataType(), "8="));
        FIX_TYPE.addElementDecl(field("type", 1, new StringDataType(), "35="));
        FIX_TYPE.addElementDecl(field("symbol", 1, new StringDataType(), "55="));
        FIX_TYPE.addElementDecl(field("qty", 1, new IntDataType(), "38="));
        FIX_TYPE.addElementDecl(field("account", 0, new StringDataType(), "1="));
        LEG_TYPE.setName("Leg");
        LEG_TYPE.setModel(MODEL);
        LEG_TYPE.addElementDecl(field("sym", 1, new StringDataType(), "600="));
        LEG_TYPE.addElementDecl(field("side", 1, new StringDataType(), "624="));
        LEG_TYPE.addElementDecl(field("ratio", 0, new StringDataType(), "623="));
        FIX_TYPE.addElementDecl(new Element("leg", 0, -1, LEG_TYPE, MODEL));
    }

    private static Element field(String name, int minOccurs, DataType type, String tag) {
        type.setInitiator(new String[] {tag});
        type.setTerminator(new String[] {"\u0001"});
        return new Element(name, minOccurs, 1, type, MODEL);
    }

    private static ComplexDataObject parse(FIXSource source, String message) throws Exception {
        source.setReader(new StringReader(message.replace('|', '\u0001')));
        return source.readObject(FIX);
    }

    /**
     * Parses an order for 250 ACME, checking both.
     */
    private static ComplexDataObject parseOrder(FIXSource source, String message) throws Exception {
        ComplexDataObject fix = parse(source, message);
        assertEquals("ACME", fix.getElement("symbol"));
        assertEquals(Integer.valueOf(250), fix.getElement("qty"));
        return fix;
    }

    @Test
    public void unknownFieldStillFailsByDefault() throws Exception {
        try {
            parse(new FIXSource(), "8=FIX.4.2|35=D|58=hello|55=ACME|38=250|");
            fail("a ParserException was expected");
        } catch (ParserException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Initiator(s) not found at Fix/symbol"));
        }
    }

    @Test
    public void ignoreUnknownFieldsSkipsThem() throws Exception {
        FIXSource source = new FIXSource();
        source.setIgnoreUnknownFields(true);
        parseOrder(source, "8=FIX.4.2|35=D|58=hello|55=ACME|38=250|");
    }

    @Test
    public void allowFieldsOutOfOrderReadsThemInModelOrder() throws Exception {
        FIXSource source = new FIXSource();
        source.setAllowFieldsOutOfOrder(true);
        parseOrder(source, "8=FIX.4.2|35=D|38=250|55=ACME|");
    }

    @Test
    public void ignoreRepeatingGroupOrderReadsEachRepeatInModelOrder() throws Exception {
        FIXSource source = new FIXSource();
        source.setIgnoreRepeatingGroupOrder(true);
        ComplexDataObject fix = parseOrder(source, "8=FIX.4.2|35=D|55=ACME|38=250|600=A|623=x|624=1|600=B|624=2|");

        ComplexDataObject first = (ComplexDataObject) fix.getElement("leg", 0);
        assertEquals("x", first.getElement("ratio"));
        assertEquals("1", first.getElement("side"));
        assertEquals("B", ((ComplexDataObject) fix.getElement("leg", 1)).getElement("sym"));
    }

    @Test
    public void allowNoDataAcceptsAnEmptyOptionalField() throws Exception {
        FIXSource source = new FIXSource();
        source.setAllowNoData(true);
        assertNull(parseOrder(source, "8=FIX.4.2|35=D|55=ACME|38=250|1=|").getElement("account"));
    }
}
