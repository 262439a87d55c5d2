package biz.c24.io.api.testsuite;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.presentation.Sink;
import biz.c24.io.api.presentation.Source;
import biz.c24.io.api.transform.Transform;

import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;

import org.apache.log4j.Level;

/**
 * TestCase base class for verifying transforms against expected output files.
 */
public class C24TransformTest extends C24Test {
    private Transform transform;

    /**
     * Silences the transform's own log so that only the test logger writes output.
     */
    public C24TransformTest(Transform transform) {
        this.transform = transform;
        transform.getLog().setLevel(Level.OFF);
    }

    /**
     * Asserts that the <code>transform</code> can be parsed using the specified
     * <code>inputFileName</code> and executed <code>assertNotNull</code> is true. It is
     * expected that the data supplied by this file can be successfully parsed into its
     * corresponding model object. <br>
     * The data output by the Transform is then written to a String and compared with the data
     * contained in <code>expectedOutputFileNames</code>
     * 
     * @param inputFileName The file to use as input.
     * 
     * @param expectedOutputFileNames The data the transform is to generate following a successful
     *            completion.
     */
    protected void assertTransform(String inputFileName, final String[] expectedOutputFileNames) {
        // All overloads wrap single names in one-element arrays and delegate to the array-array
        // form.
        this.assertTransform(new String[] { inputFileName }, expectedOutputFileNames);
    }

    /**
     * Asserts that the <code>transform</code> can be parsed using the specified
     * <code>inputFileNames</code> and executed <code>assertNotNull</code> is true. It is
     * expected that the data supplied by these file(s) can be successfully parsed into their
     * corresponding model objects. <br>
     * The data output by the Transform is then written to a String and compared with
     * <code>expectedOutputFileName</code>
     * 
     * @param inputFileNames The files to use as input. The Strings supplied should relative to the
     *            context of the test
     * 
     * @param expectedOutputFileName The data the transform is to generate following a successful
     *            completion.
     */
    protected void assertTransform(String[] inputFileNames, final String expectedOutputFileName) {
        this.assertTransform(inputFileNames, new String[] { expectedOutputFileName });
    }

    /**
     * Asserts that the <code>transform</code> can be parsed using the specified
     * <code>inputFileName</code> and executed <code>assertNotNull</code> is true. It is
     * expected that the data supplied by this file can be successfully parsed into its
     * corresponding model object. <br>
     * The data output by the Transform is then written to a String and compared with
     * <code>expectedOutputFileName</code>
     * 
     * @param inputFileName The file to use for input.
     * @param expectedOutputFileName The data the transform is to generate following a successful
     *            completion.
     */
    protected void assertTransform(String inputFileName, final String expectedOutputFileName) {
        this.assertTransform(new String[] { inputFileName }, new String[] { expectedOutputFileName });
    }

    /**
     * Asserts that the <code>transform</code> can be parsed using the specified
     * <code>inputFileNames</code> and executed and <code>assertNotNull</code> is true. It is
     * expected that the data supplied by these file(s) can be successfully parsed into their
     * corresponding model objects. <br>
     * The data output by the Transform is then written to a String and compared with the data
     * contained in <code>expectedOutputFileNames</code>
     * 
     * @param inputFileNames The files to use as input. The Strings supplied should relative to the
     *            context of the test
     * @param expectedOutputFileNames The data the transform is to generate following a successful
     *            completion.
     */
    @SuppressWarnings("deprecation")
    protected void assertTransform(String[] inputFileNames, final String[] expectedOutputFileNames) {
        writeDebug("Verifying transformation " + this.transform.getName());

        writeDebug("Initializing input(s)");

        Object[] rinput = new Object[inputFileNames.length];
        // The file count must equal the transform's input count, because inputFileNames[i] is
        // parsed with the model of input i.
        int totalInputs = this.transform.getInputCount();
        assertEquals("The number of input doesn't match with the expected one. " + totalInputs
            + " instead of " + inputFileNames.length, totalInputs, inputFileNames.length);

        Object[][] inputArray = new Object[totalInputs][];
        for (int i = 0; i < totalInputs; i++) {
            Element rootElement = this.transform.getInput(i);
            Source source = rootElement.getModel().source();
            // Each input slot holds exactly one parsed object. A null expected failure makes any
            // parse error fail the test, while a missing file leaves a null entry.
            inputArray[i] = new Object[] { this.executeParsing(source, rootElement,
                inputFileNames[i], null) };
        }

        Object[] output = null;
        try {
            // Only the first row of the transform result is checked. A ValidationException leaves
            // output null, which the next assertion reports.
            output = this.transform.transform(inputArray)[0];
        } catch (ValidationException e) {
        }
        assertNotNull("Output of the transformation is null", output);
        assertEquals("The number of output doesn't match with the expected one. " + output.length
            + " instead of " + expectedOutputFileNames.length, output.length,
            expectedOutputFileNames.length);

        writeDebug("Verifying output(s)");
        // Output i is written with the sink of transform output i and compared with
        // expectedOutputFileNames[i], so expected files must follow output order.
        for (int i = 0; i < output.length; i++) {
            Element element = this.transform.getOutput(i);
            Sink sink = element.getModel().sink();
            // A fresh writer per output keeps one output's text from leaking into the next
            // comparison.
            StringWriter sw = new StringWriter();
            sink.setWriter(sw);
            try {
                sink.writeObject((ComplexDataObject) output[i]);
                String actualOutput = sw.getBuffer().toString();
                String expectedOutput = this.readFile(expectedOutputFileNames[i]);
                // The comparison is exact, including line endings and trailing whitespace.
                assertEquals(
                    "The output of the transformation doesn't match with the expected one\n",
                    actualOutput, expectedOutput);
                writeDebug("Output #" + i + " matches with the expected one");
            } catch (IOException e) {
                assertFalse("Unexpected exception: " + e.getMessage(), true);
            }
        }
        writeDebug("Verification of " + this.transform.getName() + " successful");
        writeDebug("");
    }

    /**
     * Reads the whole file one character at a time using FileReader's platform default encoding.
     * An empty file yields "".
     */
    private String readFile(String fileName) throws IOException {
        FileReader fr = new FileReader(fileName);
        try {
            StringBuilder sb = new StringBuilder();
            int c = -1;
            while ((c = fr.read()) != -1)
                sb.append((char) c);
            return sb.toString();
        } finally {
            // Closes the reader even when a read throws.
            fr.close();
        }
    }
}
