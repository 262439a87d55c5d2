package biz.c24.io.api.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import biz.c24.io.api.C24;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;

import java.math.BigDecimal;

import org.junit.Test;

public class TransformTest {

    @Test
    public void transformGivesTheFirstOutput() throws Exception {
        ComplexDataObject trades = C24.<ComplexDataObject>parse(TradeTotals.TRADES).as(C24.Format.CSV)
            .from("EUR,100.50\nUSD,20\nEUR,1.25\n");

        ComplexDataObject totals = C24.transform(trades, new TradeTotals.Totalling());

        assertEquals(2, totals.getElementCount("total"));
        ComplexDataObject eur = (ComplexDataObject) totals.getElement("total", 0);
        assertEquals("EUR", eur.getElement("currency"));
        assertEquals(new BigDecimal("101.75"), eur.getElement("amount"));
        assertEquals(new BigDecimal("20"), ((ComplexDataObject) totals.getElement("total", 1)).getElement("amount"));
    }

    @Test
    public void transformWithAnEmptyOutputRowGivesNull() throws Exception {
        Transform nothing = new Transform("Nothing", new Element[] {TradeTotals.TRADES}, new Element[0]) {
            @Override
            public Object[][] transform(Object[][] inputs) {
                return new Object[][] {{}};
            }
        };

        assertNull(C24.transform(TradeTotals.TRADES.createObject(), nothing));
    }
}
