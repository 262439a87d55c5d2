/*
 * Uses C24Test.executeParsing with the TradeTotals source to check that a good CSV parses, that a
 * bad one fails with the expected message, and that a mismatched expected message fails the test.
 */
package biz.c24.io.api.testsuite;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.transform.TradeTotals;

import junit.framework.AssertionFailedError;

/**
 * A parsing test as a caller writes one: good files parse, bad files fail with the expected message.
 */
public class TradeParsingTest extends C24Test {
    private static final String DIR = "src/test/resources/biz/c24/io/api/testsuite/";

    public void testParsesAGoodFile() {
        // A null expected failure means the file must parse, and the parsed object is returned.
        ComplexDataObject trades = executeParsing(TradeTotals.MODEL.source(), TradeTotals.TRADES,
            DIR + "trades.csv", null);

        // trades.csv holds three trade lines.
        assertEquals(3, trades.getElementCount("trade"));
    }

    public void testMatchesTheExpectedFailure() {
        // With the expected message given and matched, executeParsing returns null rather than an
        // object.
        assertNull(executeParsing(TradeTotals.MODEL.source(), TradeTotals.TRADES, DIR + "trades-bad-amount.csv",
            "Unparseable number 'abc'"));
    }

    /**
     * The same bad file with a different expected message must raise AssertionFailedError with
     * this prefix.
     */
    public void testOtherFailureFails() {
        try {
            executeParsing(TradeTotals.MODEL.source(), TradeTotals.TRADES, DIR + "trades-bad-amount.csv",
                "Unparseable number 'xyz'");
        } catch (AssertionFailedError e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Parse failure doesn't match"));
            return;
        }
        fail("executeParsing passed");
    }
}
