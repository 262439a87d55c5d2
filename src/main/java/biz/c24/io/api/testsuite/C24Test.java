package biz.c24.io.api.testsuite;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.presentation.Source;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import junit.framework.TestCase;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

/**
 * Base TestCase class providing parsing helpers for tests.
 */
public abstract class C24Test extends TestCase {
    /** Class loader of the concrete test class. */
    protected ClassLoader classLoader;
    /** Base directory derived from the package name of the concrete test class. */
    private String baseDir;
    /** Log variable for debugging. */
    private static Logger log;

    /**
     * Derives baseDir from the concrete subclass's package: "biz.c24.io.api.testsuite" becomes
     * "biz/c24/io/api/testsuite" on Unix-style systems. It also switches off the library's default
     * logging and sets up the shared test logger.
     */
    public C24Test() {
        classLoader = getClass().getClassLoader();
        // Set base dir based on package name
        if (File.separator.equals("\\")) { // Windows workaround since \ must be escaped in the replacement
        	// The replacement text "\\\\" is the regex replacement "\\", which produces one
        	// backslash. A bare "\" is not a valid replacement string, so File.separator cannot be
        	// passed directly here.
        	baseDir = this.getClass().getPackage().getName().replaceAll("\\.", "\\\\"); 
        }
        else
        	baseDir = this.getClass().getPackage().getName().replaceAll("\\.", File.separator);
        
        //disable the default logging
        Utils.DEFAULT_LOG.setLevel(Level.OFF);
        // Init JUnit logging
        log = Logger.getLogger("C24TestLogger");
        // The logger is static and shared by every test instance. Only the first construction
        // finds no level, so the appender is added once rather than once per test.
        if (log.getLevel() == null) {
            log.addAppender(new ConsoleAppender(new SimpleLayout()));
            log.setLevel(Level.DEBUG);
        }
    }

    /**
     * Initialises the parsing of the supplied <code>source</code> using the
     * <code>inputFileName</code> supplied.
     * 
     * @param source the <code>Source</code> to initialise.
     * 
     * @param inputFileName The name of the file containing the data to be processed
     * 
     * @throws FileNotFoundException if the <code>inputFileName</code> specified cannot be found.
     */
    protected void initParsing(Source source, String inputFileName)
        throws FileNotFoundException {
        writeDebug("Initializing parsing for " + inputFileName);

        // Init inputfile
        InputStream is = getInputStreamFromFile(inputFileName);
        source.setInputStream(is);
    }

    /**
     * Returns an input stream from the supplied <code>fileName</code>.
     * 
     * @param fileName The name of the file to be read
     * 
     * @return An {@link InputStream} from the file supplied.
     * 
     * @throws FileNotFoundException if the <code>fileName</code> cannot be found
     */
    protected InputStream getInputStreamFromFile(String fileName)
        throws FileNotFoundException {
        // Init inputfile
        return new FileInputStream(fileName);
    }

    /**
     * Parses the <code>fileName</code> into a {@link ComplexDataObject} using the
     * supplied <code>source</code> and <code>rootElement</code>. <br>
     * If <code>expectedParseFailure</code> is a non-null value then the parsing is expected to
     * fail:
     * <ul>
     * <li>If parsing does fail, and the <code>expectedParseFailure</code> value is the error
     * message generated then the test will succeed. If not the test will fail</li>
     * </ul>
     * 
     * @param source The {@link Source} to use for parsing
     * 
     * @param rootElement The root {@link Element} of the model to be used for parsing
     * 
     * @param fileName The file containing the data to be parsed
     * 
     * @param expectedParseFailure The expected parse failure message, or null if parsing should succeed
     * 
     * @return The parsed object, or null if the file could not be read or parsing failed as expected
     */
    protected ComplexDataObject executeParsing(Source source, Element rootElement,
                                               String fileName, String expectedParseFailure) {
        // init parsing
        try {
            // A missing data file returns null instead of failing the test, so the caller's own
            // assertions decide the outcome.
            this.initParsing(source, fileName);
        } catch (FileNotFoundException fnfe) {
            this.writeDebug("Failed to correctly read test data file.");
            return null;
        }

        writeDebug("Parsing " + rootElement);
        if (expectedParseFailure == null) {
            writeDebug("No expected parse failures");
        } else {
            writeDebug("Expecting parse failure: \"" + expectedParseFailure + "\"");
        }

        // get log for the Element and set level to OFF
        rootElement.getLog().setLevel(Level.OFF);

        // Stays null when parsing fails as expected, which is why a null return can mean an
        // expected failure.
        ComplexDataObject cdo = null;
        try {
            cdo = source.readObject(rootElement);

            writeDebug("File " + fileName + " successfully parsed");
        } catch (IOException ioe) {
            // Line breaks and tabs are removed and double quotes become single quotes, so the
            // message can be compared with an expected string written on one line.
            String exceptionMessage = escape(ioe.getMessage());

            if (expectedParseFailure != null) {
                // remove spaces
                String exceptionMsg = Utils.replaceAll(exceptionMessage, " ", "");
                // Spaces are stripped from both sides, so "Bad value" matches an expected
                // "Badvalue".
                try {
                    assertEquals("Parse failure doesn't match with the expected one", new String(
                        exceptionMsg.getBytes("UTF-8"), "UTF-8"), Utils.replaceAll(expectedParseFailure, " ", ""));
                } catch (UnsupportedEncodingException uee) {
                    // should never reach here as "UTF-8" is a supported encoding.
                    assertTrue("Unexpected parse failure: " + exceptionMessage, false);
                }
                writeDebug("Parse failure matches with the expected one");
            } else {
                // With no expected failure, any IOException from parsing fails the test.
                assertTrue("Unexpected parse failure: " + exceptionMessage, false);
            }
		}

        return cdo;
    }

    /**
     * Helper method allowing log messages to be output to the JUnit logger.
     * 
     * @param msg The message to be logged
     */
    protected void writeDebug(String msg) {
        log.debug(msg);
    }

    /**
     * Removes rather than replaces line breaks, so "a\nb" becomes "ab", and "say \"hi\"" becomes
     * "say 'hi'". A null argument throws NullPointerException.
     */
    public static String escape(String string) {
        string = string.replaceAll("\n", "");
        string = string.replaceAll("\t", "");
        string = string.replaceAll("\r", "");
        string = string.replaceAll("\"", "'");

        return string;
    }
}
