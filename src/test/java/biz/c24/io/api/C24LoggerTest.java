/*
 * Checks that, with the c24.logging.enabled system property unset, C24Logger hands out its no-op
 * logger both by name and by class, and that trace calls on that logger are accepted and do
 * nothing.
 */
package biz.c24.io.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class C24LoggerTest {

    @Test
    public void handsOutTheNoOpLoggerWhenLoggingIsNotEnabled() {
        // Precondition: the JVM running the tests must not set this property, or every later
        // assertion here is meaningless.
        assertFalse(System.getProperty("c24.logging.enabled") != null);
        assertFalse(C24Logger.isEnabled());
        assertTrue(C24Logger.getLogger("any") instanceof C24Logger.NoOpLogger);
        assertTrue(C24Logger.getLogger(C24LoggerTest.class) instanceof C24Logger.NoOpLogger);
    }

    @Test
    public void traceOnTheNoOpLoggerDoesNothing() {
        assertFalse(C24Logger.getLogger(C24LoggerTest.class).isTraceEnabled());
        C24Logger.getLogger(C24LoggerTest.class).trace("x");
        C24Logger.getLogger(C24LoggerTest.class).trace("x", new Exception());
    }
}
