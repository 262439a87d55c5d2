/*
 * Hands out log4j loggers according to whether the system property c24.logging.enabled was set
 * when the class loaded. If it was set, callers get normal loggers from Logger.getLogger. If not,
 * every caller gets one shared NoOpLogger, which overrides the logging, level-query and appender
 * methods to do nothing or return false.
 */
package biz.c24.io.api;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class C24Logger {
    /**
     * Read once, at class initialisation, so setting or clearing the property later has no effect.
     * Any value, even an empty string, counts as enabled because only null is tested.
     */
    private static final boolean enabled = System.getProperty("c24.logging.enabled") != null;
    /**
     * One instance is shared for every name and class requested while logging is disabled, so the
     * requested name is lost.
     */
    private static Logger noOpInstance = new NoOpLogger();
    
    public static final Logger getLogger(String logName) {
        return enabled ? Logger.getLogger(logName) : noOpInstance;
    }
    
    public static final Logger getLogger(Class clazz) {
        return enabled ? Logger.getLogger(clazz) : noOpInstance;
    }
    
    public static final boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Each overridden method is final and empty. The is*Enabled and isEnabledFor checks return
     * false, so callers that guard their messages skip building them.
     */
    public static final class NoOpLogger extends Logger {
    
        protected NoOpLogger() {
            // The level is also set to OFF, so inherited methods that consult the level see
            // logging as off too.
            super("C24 Disabled");
            this.setLevel(Level.OFF);
        }
    
        public final void assertLog(boolean assertion, String msg) {
            ;
        }
    
        public final void debug(Object message) {
            ;
        }
    
        public final void debug(Object message, Throwable t) {
            ;
        }
    
        public final void error(Object message) {
            ;
        }
    
        public final void error(Object message, Throwable t) {
            ;
        }
    
        public final void fatal(Object message) {
            ;
        }
    
        public final void fatal(Object message, Throwable t) {
            ;
        }
    
        public final void info(Object message) {
            ;
        }
    
        public final void info(Object message, Throwable t) {
            ;
        }
    
        public final boolean isDebugEnabled() {
            return false;
        }
    
        public final boolean isEnabledFor(Priority level) {
            return false;
        }
    
        public final boolean isInfoEnabled() {
            return false;
        }
    
        public final void l7dlog(Priority priority, String key, Throwable t) {
            ;
        }
    
        public final void l7dlog(Priority priority, String key, Object[] params, Throwable t) {
            ;
        }
    
        public final void log(Priority priority, Object message, Throwable t) {
            ;
        }
    
        public final void log(Priority priority, Object message) {
            ;
        }
    
        public final void log(String callerFQCN, Priority level, Object message, Throwable t) {
            ;
        }
    
        public final boolean isTraceEnabled() {
            return false;
        }
    
        public final void trace(Object message) {
            ;
        }
    
        public final void trace(Object message, Throwable t) {
            ;
        }
    
        public final void warn(Object message) {
            ;
        }
    
        public final void warn(Object message, Throwable t) {
            ;
        }
    
        /**
         * Appenders are dropped here, so configuring this logger can never attach an output.
         */
        public final void addAppender(Appender appender) {
            ;
        }
    
        public final void removeAppender(String appender) {
            ;
        }
    
        public final void removeAppender(Appender appender) {
            ;
        }
    }
}
