/*
 * Parses three CSV trade rows, runs them through the totalling transform, and checks that the
 * result holds one total per currency, in first-seen order, with the amounts summed.
 */
package biz.c24.io.api.transform;

import static org.junit.Assert.assertEquals;

import biz.c24.io.api.C24;
import biz.c24.io.api.data.ComplexDataObject;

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
        // 100.50 + 1.25 gives 101.75, and because BigDecimal equality also compares scale, the
        // result must keep two decimals.
        assertEquals(new BigDecimal("101.75"), eur.getElement("amount"));
        // The single USD row comes out unchanged at scale 0.
        assertEquals(new BigDecimal("20"), ((ComplexDataObject) totals.getElement("total", 1)).getElement("amount"));
    }
}
