/*
 * Writes project files into a temporary folder and reads them through Factory. A project with two
 * configurations is opened with a configuration query on its file URI, and that query picks the
 * default configuration, which supplies sources, sinks and targets. Projects with one
 * configuration supply domain constraints: a validator class, a fixed enumeration, an XML code
 * list read by XPath, a table in an H2 in-memory database and a database lookup. Each constraint
 * is checked through validates. The database is filled once before all tests and dropped after
 * them.
 */
package biz.c24.io.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DomainConstraintManager;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.Enumeration;
import biz.c24.io.api.data.StringDataType;
import biz.c24.io.api.data.URISourcedEnumeration;
import biz.c24.io.api.data.ValidationManager;
import biz.c24.io.api.data.ValidationRule;
import biz.c24.io.api.data.Validator;
import biz.c24.io.api.presentation.BinarySink;
import biz.c24.io.api.presentation.BinarySource;
import biz.c24.io.api.presentation.FIXSource;
import biz.c24.io.api.presentation.JavaClassSink;
import biz.c24.io.api.presentation.JavaClassSource;
import biz.c24.io.api.presentation.SwiftSink;
import biz.c24.io.api.presentation.SwiftSource;
import biz.c24.io.api.presentation.TagValuePairSink;
import biz.c24.io.api.presentation.TextualSink;
import biz.c24.io.api.presentation.TextualSource;
import biz.c24.io.api.presentation.XMLSink;
import biz.c24.io.api.presentation.XMLSource;
import biz.c24.io.api.transform.Transform;

import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Project files read by {@link Factory}: sources, sinks, targets and domain constraints, among them
 * an XML code list read by XPath and an H2 database the test creates.
 */
public class FactoryTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive for as long as the JVM runs,
     * so the connections the factory opens from this URL see the table that createDatabase fills.
     */
    private static final String DB_URL = "jdbc:h2:mem:factorytest;DB_CLOSE_DELAY=-1";

    /**
     * A class rule, so every test shares one folder and write replaces a file of the same name
     * left there by an earlier test or an earlier loop pass.
     */
    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    /** Keeps the in-memory database alive for the whole class. */
    private static Connection database;

    /**
     * MODEL and ORDER_TYPE are shared by OrderElement, CopyTransform and validates. The static
     * block gives the type its name and one required string element, code, before any OrderElement
     * is built.
     */
    private static final DataModel MODEL = new DataModel();

    private static final ComplexDataType ORDER_TYPE = new ComplexDataType();

    static {
        ORDER_TYPE.setName("Order");
        ORDER_TYPE.setModel(MODEL);
        ORDER_TYPE.addElementDecl(new Element("code", 1, 1, StringDataType.getInstance(), MODEL));
    }

    /**
     * The target element of the first configuration, as a generated element class.
     */
    public static class OrderElement extends Element {
        /**
         * The first configuration names this class in its targetClass, and createElement("first")
         * is expected to return an element named order of ORDER_TYPE.
         */
        public OrderElement() {
            super("order", 1, 1, ORDER_TYPE, MODEL);
        }
    }

    /**
     * The target transform of the second configuration: copies its input.
     */
    public static class CopyTransform extends Transform {
        public CopyTransform() {
            // One input and one output, each a new order element.
            super("copy", new Element[] {new OrderElement()}, new Element[] {new OrderElement()});
        }

        public Object[][] transform(Object[][] inputs) {
            // Returns the very array it was given, so each output row is the matching input row.
            return inputs;
        }
    }

    /**
     * A validator class constraint: passes upper-case text.
     */
    public static class UpperCaseValidator implements Validator {
        public boolean validate(Object object, DataComponent component, ComplexDataObject context,
                ValidationManager manager) {
            // Compares the text with its upper-cased form, so text without lower-case letters
            // passes: "GBP" passes and "gbp" fails.
            return object.toString().equals(object.toString().toUpperCase());
        }
    }

    @BeforeClass
    public static void createDatabase() throws Exception {
        // User sa with an empty password, the same user the constraint projects give; the field
        // keeps this connection open until dropDatabase.
        database = DriverManager.getConnection(DB_URL, "sa", "");
        database.createStatement().execute("CREATE TABLE CURRENCY (CODE VARCHAR(3), NAME VARCHAR(20))");
        try (PreparedStatement insert = database.prepareStatement("INSERT INTO CURRENCY VALUES (?, ?)")) {
            // Exactly two rows, GBP and USD. The table enumeration and the lookup constraint are
            // checked against these values, so EUR is absent from both.
            for (String[] row : new String[][] {{"GBP", "Pound"}, {"USD", "Dollar"}}) {
                insert.setString(1, row[0]);
                insert.setString(2, row[1]);
                insert.executeUpdate();
            }
        }
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        // Dropped explicitly because DB_CLOSE_DELAY=-1 would otherwise keep the database and its
        // table for the rest of the JVM.
        database.createStatement().execute("DROP TABLE CURRENCY");
        database.close();
    }

    /**
     * Writes the text as UTF-8 to a file of that name under the class folder, replacing any
     * earlier content, and returns the file.
     */
    private static File write(String name, String content) throws Exception {
        File file = new File(FOLDER.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Targets a data model whose element class is OrderElement. It holds six sources and six
     * sinks, each with an id and its own settings. The tests expect ids listed in document order,
     * and the first source (txtIn) and first sink (txtOut) to be what the factory gives when no id
     * is asked for.
     */
    private static final String FIRST = "<configuration name='first'>"
            + "<target><dataModel/></target>"
            + "<targetClass>" + OrderElement.class.getName() + "</targetClass>"
            + "<textualSource id='txtIn'><lookAhead>7</lookAhead><encoding>ISO-8859-1</encoding></textualSource>"
            + "<swiftSource id='swiftIn'><lookBehind>3</lookBehind></swiftSource>"
            + "<fixSource id='fixIn'><allowNoData>true</allowNoData></fixSource>"
            + "<binarySource id='binIn'><endOfDataRequired>false</endOfDataRequired></binarySource>"
            + "<xmlSource id='xmlIn'><validation>true</validation><rootDir>schemas</rootDir></xmlSource>"
            + "<javaClassSource id='javaIn'/>"
            + "<textualSink id='txtOut'><encoding>UTF-16</encoding></textualSink>"
            + "<swiftSink id='swiftOut'/>"
            + "<xmlSink id='xmlOut'><indent>3</indent><omitXmlDeclaration>true</omitXmlDeclaration></xmlSink>"
            + "<tagValuePairSink id='tvOut'><indenting>true</indenting></tagValuePairSink>"
            + "<binarySink id='binOut'><encoding>US-ASCII</encoding></binarySink>"
            + "<javaClassSink id='javaOut'/>"
            + "</configuration>";

    /**
     * Targets a transform and holds a single source and sink; the source url is relative and
     * contains a space, to show that it is returned as written.
     */
    private static final String SECOND = "<configuration name='second'>"
            + "<target><transform/></target>"
            + "<targetClass>" + CopyTransform.class.getName() + "</targetClass>"
            + "<xmlSource id='xmlOnly'><url>data/in file.xml</url></xmlSource>"
            + "<xmlSink id='xmlSinkOnly'><indent>1</indent></xmlSink>"
            + "</configuration>";

    /**
     * Both configurations go into one project file, which is opened through its file URI with a
     * configuration query. The query names the configuration used wherever a null configuration
     * name is passed. For example, "first" makes getSourceIds(null) list txtIn through javaIn. An
     * unknown name fails here, in newInstance.
     */
    private static Factory twoConfigurations(String query) throws Exception {
        File project = write("two.xml", "<project>" + FIRST + SECOND + "</project>");
        return Factory.newInstance(new URI(project.toURI() + "?configuration=" + query));
    }

    @Test
    public void sourcesAndSinksByIdAndByDefault() throws Exception {
        // With first as the default, a null configuration name means first, while an explicit name
        // still reaches either configuration.
        Factory factory = twoConfigurations("first");

        assertArrayEquals(new String[] {"txtIn", "swiftIn", "fixIn", "binIn", "xmlIn", "javaIn"},
                factory.getSourceIds(null));
        assertArrayEquals(new String[] {"txtOut", "swiftOut", "xmlOut", "tvOut", "binOut", "javaOut"},
                factory.getSinkIds("first"));
        assertArrayEquals(new String[] {"xmlOnly"}, factory.getSourceIds("second"));

        // A null id gives the configuration's first source, the textual one, with lookAhead 7 and
        // ISO-8859-1 taken from its child elements.
        TextualSource text = (TextualSource) factory.createSource(null, null);
        assertEquals(7, text.getLookAhead());
        assertEquals("ISO-8859-1", text.getEncoding());
        assertEquals(3, ((SwiftSource) factory.createSource("swiftIn", null)).getLookBehind());
        assertTrue(((FIXSource) factory.createSource("fixIn", null)).isAllowNoData());
        assertFalse(((BinarySource) factory.createSource("binIn", null)).isEndOfDataRequired());
        XMLSource xml = (XMLSource) factory.createSource("xmlIn", "first");
        assertTrue(xml.isValidationEnabled());
        // The rootDir text becomes a File as written, relative, and is not resolved against the
        // project folder.
        assertEquals(new File("schemas"), xml.getWrappedSource().getRootDir());
        assertTrue(factory.createSource("javaIn", null) instanceof JavaClassSource);
        // A null id in second gives its only source.
        assertTrue(factory.createSource(null, "second") instanceof XMLSource);

        assertEquals("UTF-16", ((TextualSink) factory.createSink(null, null)).getEncoding());
        assertTrue(factory.createSink("swiftOut", null) instanceof SwiftSink);
        XMLSink xmlSink = (XMLSink) factory.createSink("xmlOut", null);
        assertEquals(3, xmlSink.getFormat().getIndent());
        assertTrue(xmlSink.getFormat().getOmitXMLDeclaration());
        assertTrue(((TagValuePairSink) factory.createSink("tvOut", null)).isIndenting());
        assertEquals("US-ASCII", ((BinarySink) factory.createSink("binOut", null)).getEncoding());
        assertTrue(factory.createSink("javaOut", null) instanceof JavaClassSink);
        // The xmlSink of second gets indent 1 from its own settings, not the 3 of first's xmlSink.
        assertEquals(1, ((XMLSink) factory.createSink(null, "second")).getFormat().getIndent());

        // The url text comes back unchanged, space included, and a source without a url gives
        // null.
        assertEquals("data/in file.xml", factory.getSourceSinkURI("xmlOnly", "second"));
        assertNull(factory.getSourceSinkURI("txtIn", null));
    }

    @Test
    public void targetsOfTheConfigurations() throws Exception {
        // Here second is the default, so null-named calls reach the transform target.
        Factory factory = twoConfigurations("second");

        assertEquals(Factory.TRANSFORM, factory.getTargetType(null));
        assertEquals(Factory.DATAMODEL, factory.getTargetType("first"));
        // createTransform gives a new CopyTransform for second. For first, whose target is a data
        // model, it must throw FactoryException.
        assertTrue(factory.createTransform(null) instanceof CopyTransform);
        try {
            factory.createTransform("first");
            fail();
        } catch (FactoryException expected) {
        }

        Element order = factory.createElement("first");
        assertEquals("order", order.getName());
        // Reads the XML text into an object of the order element, and its code child arrives as
        // the string GBP.
        ComplexDataObject read = Factory.loadFromSource(order,
                new XMLSource(new StringReader("<order><code>GBP</code></order>")));
        assertEquals("GBP", read.getElement("code"));
        // with nothing to read, an empty object of the element
        assertEquals(0, Factory.loadFromSource(order, new XMLSource()).getElementCount("code"));
    }

    @Test
    public void configurationNamesAndSingleConfiguration() throws Exception {
        // An unknown configuration name fails at newInstance when it is in the query. When it is
        // passed to a method such as getSinkIds, it fails at that call.
        try {
            twoConfigurations("third");
            fail();
        } catch (FactoryException expected) {
        }
        try {
            twoConfigurations("first").getSinkIds("third");
            fail();
        } catch (FactoryException expected) {
        }
        try {
            // Opening a project file directly, without a query, fails when the file holds more
            // than one configuration. It also fails when the file holds none, with the exact
            // message checked below.
            Factory.newInstance(write("many.xml", "<project>" + FIRST + SECOND + "</project>"));
            fail();
        } catch (FactoryException expected) {
        }
        try {
            Factory.newInstance(write("none.xml", "<project><description>x</description></project>"));
            fail();
        } catch (FactoryException expected) {
            assertEquals("At least one configuration should be specified.", expected.getMessage());
        }

        // A project with one configuration needs no query.
        Factory single = Factory.newInstance(write("one.xml", "<project><configuration name='only'>"
                + "<binarySource id='in'/><tagValuePairSink id='out'/></configuration></project>"));
        // An empty id is accepted and gives the only source.
        assertTrue(single.createSource("", null) instanceof BinarySource);
        assertTrue(single.createSink(null, "only") instanceof TagValuePairSink);
        // A configuration with no target element reports -1 as its target type.
        assertEquals(-1, single.getTargetType(null));
    }

    @Test
    public void domainConstraintsInValidations() throws Exception {
        // The first code carries surrounding spaces; the trim setting of the listed constraint
        // makes it match GBP, and the list holds two values, GBP and EUR.
        File codes = write("codes.xml", "<codes><code value=' GBP '/><code value='EUR'/></codes>");
        // Shared connection settings for the table enumeration and the lookup validator: the same
        // URL and user sa as createDatabase, with no password.
        String connection = "<url>" + DB_URL + "</url><username>sa</username>";
        Factory factory = Factory.newInstance(write("constraints.xml", "<project>"
                + "<configuration name='only'><xmlSink id='out'/></configuration>"
                + "<domainConstraint><identifier>upper</identifier>"
                + "<validatorClass>" + UpperCaseValidator.class.getName() + "</validatorClass></domainConstraint>"
                + "<domainConstraint><identifier>fixed</identifier><defaultEnumeration>"
                + "<entry name='Pound'>GBP</entry><entry>JPY</entry></defaultEnumeration></domainConstraint>"
                + "<domainConstraint><identifier>listed</identifier><sourcedEnumeration>"
                + "<xpath>code/@value</xpath><trim>true</trim>"
                + "<xmlSource><url>" + codes.getName() + "</url></xmlSource></sourcedEnumeration></domainConstraint>"
                + "<domainConstraint><identifier>table</identifier><sourcedEnumeration>"
                + "<xpath>row/CODE</xpath>" + connection
                + "<sqlQuery>SELECT CODE FROM CURRENCY ORDER BY CODE</sqlQuery></sourcedEnumeration></domainConstraint>"
                + "<domainConstraint><identifier>lookup</identifier><databaseLookupValidator>" + connection
                + "<sqlQuery>SELECT 1 FROM CURRENCY WHERE CODE = ?</sqlQuery>"
                + "</databaseLookupValidator></domainConstraint>"
                + "</project>"));

        // Registers the project's constraints, which the test then reads back by identifier from
        // DomainConstraintManager.getInstance().
        factory.initDomainConstraints();
        DomainConstraintManager constraints = DomainConstraintManager.getInstance();

        Validator upper = constraints.getValidator("upper");
        assertTrue(validates(upper, "GBP"));
        assertFalse(validates(upper, "gbp"));

        // The fixed enumeration lists GBP with the name Pound at index 0 and an unnamed JPY, so
        // USD fails.
        Enumeration fixed = constraints.getEnumeration("fixed");
        assertEquals("Pound", fixed.getName(0));
        assertTrue(validates(fixed, "JPY"));
        assertFalse(validates(fixed, "USD"));

        // The list is read from codes.xml, named by a bare file name next to the project file; the
        // XPath code/@value picks out both values.
        Enumeration listed = constraints.getEnumeration("listed");
        assertTrue(listed instanceof URISourcedEnumeration);
        assertEquals(2, listed.getCount());
        assertTrue(validates(listed, "GBP"));
        assertFalse(validates(listed, "USD"));

        // ORDER BY CODE puts GBP at index 0 and USD at index 1; the XPath row/CODE takes the CODE
        // column of each result row.
        Enumeration table = constraints.getEnumeration("table");
        assertEquals("USD", table.getValue(1));
        assertTrue(validates(table, "USD"));
        assertFalse(validates(table, "EUR"));

        // The lookup passes GBP, which its query finds in the table, and fails EUR, which it does
        // not.
        ValidationRule lookup = constraints.getValidationRule("lookup");
        assertTrue(validates(lookup, "GBP"));
        assertFalse(validates(lookup, "EUR"));
    }

    @Test
    public void relativeUrlOfAProjectFileGivenByABareName() throws Exception {
        // Both files go into the working directory, so the project is opened by a bare relative
        // File, and the code list url must resolve against it. The finally block deletes both
        // files even if an assertion fails.
        File codes = new File("factorytest-codes.xml");
        File project = new File("factorytest-project.xml");
        try {
            Files.write(codes.toPath(), "<codes><code value='GBP'/></codes>".getBytes(StandardCharsets.UTF_8));
            Files.write(project.toPath(), ("<project><configuration name='only'><xmlSink id='out'/></configuration>"
                    + "<domainConstraint><identifier>bare</identifier><sourcedEnumeration><xpath>code/@value</xpath>"
                    + "<xmlSource><url>" + codes.getName() + "</url></xmlSource></sourcedEnumeration></domainConstraint>"
                    + "</project>").getBytes(StandardCharsets.UTF_8));
            Factory.newInstance(project).initDomainConstraints();
            assertTrue(validates(DomainConstraintManager.getInstance().getEnumeration("bare"), "GBP"));
        } finally {
            codes.delete();
            project.delete();
        }
    }

    @Test
    public void databaseSettingsErrors() throws Exception {
        // The first setting gives a password with no username. The second has a URL but no
        // sqlQuery.
        String[] lookups = {
            "<url>" + DB_URL + "</url><password>not a password</password>"
                + "<sqlQuery>SELECT 1 FROM CURRENCY WHERE CODE = ?</sqlQuery>",
            "<url>" + DB_URL + "</url>"};
        for (String lookup : lookups) {
            // lookup.xml is rewritten on each pass, so each project holds only the current
            // setting.
            Factory factory = Factory.newInstance(write("lookup.xml", "<project>"
                    + "<configuration name='only'><xmlSink id='out'/></configuration>"
                    + "<domainConstraint><identifier>lookup</identifier><databaseLookupValidator>" + lookup
                    + "</databaseLookupValidator></domainConstraint></project>"));
            // Each bad setting must pass newInstance and fail only when initDomainConstraints
            // builds the lookup, with FactoryException.
            try {
                factory.initDomainConstraints();
                fail(lookup);
            } catch (FactoryException expected) {
            }
        }
    }

    /**
     * Validates a document whose content is the code: an enumeration checks the content type, a
     * rule the document type; a validator is called with the code.
     */
    private static boolean validates(Object constraint, String code) throws Exception {
        // A new string type and document type are built on each call, so setting an enumeration or
        // adding a rule never changes the shared StringDataType instance or a later call.
        StringDataType codeType = new StringDataType();
        ComplexDataType docType = new ComplexDataType();
        docType.setName("Doc");
        docType.setModel(MODEL);
        docType.setContentType(codeType);
        Element decl = new Element("doc", 1, 1, docType, MODEL);
        // The document is created from its declaration and its simple content is set to the code,
        // which is the value every constraint is checked against.
        ComplexDataObject doc = (ComplexDataObject) decl.createObject();
        doc.setContent(code);
        ValidationManager manager = new ValidationManager();
        // An enumeration goes on the content type and a rule on the document type, and both are
        // then judged by validateByEvents. A validator is called directly with the code as the
        // object, the declaration as the component and the document as the context.
        if (constraint instanceof Enumeration) {
            codeType.setEnumeration((Enumeration) constraint);
        } else if (constraint instanceof ValidationRule) {
            docType.addValidator((ValidationRule) constraint);
        } else {
            return ((Validator) constraint).validate(code, decl, doc, manager);
        }
        return manager.validateByEvents(doc);
    }
}
