/*
 * Runs the Totalling transform through C24TransformTest on trades.csv and compares its output with
 * expected XML files, one matching and one not.
 */
package biz.c24.io.api.testsuite;

import biz.c24.io.api.transform.TradeTotals;

import junit.framework.AssertionFailedError;

/**
 * A transform test as a caller writes one: the inputs and expected outputs are files.
 */
public class TotallingTransformTest extends C24TransformTest {
    /**
     * Relative to the working directory of the test run.
     */
    private static final String DIR = "src/test/resources/biz/c24/io/api/testsuite/";

    public TotallingTransformTest() {
        // Hands the transform under test to C24TransformTest.
        super(new TradeTotals.Totalling());
    }

    public void testOutputMatchesTheExpectedFile() {
        assertTransform(DIR + "trades.csv", DIR + "totals.xml");
    }

    /**
     * A mismatch must raise AssertionFailedError with this message prefix; if none is raised,
     * fail() ends the test.
     */
    public void testWrongExpectedFileFails() {
        try {
            assertTransform(DIR + "trades.csv", DIR + "totals-wrong.xml");
        } catch (AssertionFailedError e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("The output of the transformation doesn't match"));
            return;
        }
        fail("assertTransform passed");
    }
}
