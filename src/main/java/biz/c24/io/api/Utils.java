/*
 * Static helpers shared across the library: license state checking and banner printing, namespace
 * prefix and XPath resolution over trees of ComplexDataObject, lookahead iterators over an
 * object's parents, elements and attributes, coercion between boxed values, strings and primitive
 * arrays, padding and white space handling, file and stream utilities, a lazily loaded property
 * cache, and a reflective field-by-field comparison between a PREON data object and a
 * ComplexDataObject. State lives in static fields. The verifyLicense overloads write the license
 * fields, which checkLicense and printLicense then read. The property cache is filled on first use
 * by initialise and read by the contact-detail and property getters. The Java version constants
 * are computed during class initialisation and gate the regex helpers, so their declaration order
 * matters.
 */
package biz.c24.io.api;

import biz.c24.EditionType;
import biz.c24.api.IO;
import biz.c24.api.License;
import biz.c24.api.LicenseException;
import biz.c24.api.LicenseExpiredException;
import biz.c24.api.LicenseTimedOutException;
import biz.c24.io.api.data.AnyAttribute;
import biz.c24.io.api.data.AnyElement;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.Base64BinaryDataType;
import biz.c24.io.api.data.BuiltInAttribute;
import biz.c24.io.api.data.ByteAlignmentEnum;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.EnumMask;
import biz.c24.io.api.data.Enumeration;
import biz.c24.io.api.data.FormEnum;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.HexBinaryDataType;
import biz.c24.io.api.data.IDDataType;
import biz.c24.io.api.data.IOContext;
import biz.c24.io.api.data.IOXPathException;
import biz.c24.io.api.data.ISO8601Value;
import biz.c24.io.api.data.JavaPatternEvaluator;
import biz.c24.io.api.data.NamespaceMapping;
import biz.c24.io.api.data.PadJustificationEnum;
import biz.c24.io.api.data.RegExpEvaluator;
import biz.c24.io.api.data.Signed1ByteWordDataType;
import biz.c24.io.api.data.Signed2ByteWordDataType;
import biz.c24.io.api.data.Signed4ByteWordDataType;
import biz.c24.io.api.data.Signed8ByteWordDataType;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.SimpleValidator;
import biz.c24.io.api.data.UnboundByteDataType;
import biz.c24.io.api.data.Unsigned1ByteWordDataType;
import biz.c24.io.api.data.Unsigned2ByteWordDataType;
import biz.c24.io.api.data.Unsigned4ByteWordDataType;
import biz.c24.io.api.data.Unsigned8ByteWordDataType;
import biz.c24.io.api.data.UnsignedByteDataType;
import biz.c24.io.api.data.UnsignedIntDataType;
import biz.c24.io.api.data.UnsignedShortDataType;
import biz.c24.io.api.data.Validator;
import biz.c24.io.api.data.WhiteSpaceEnum;
import biz.c24.io.api.data.XPathStatement;
import biz.c24.io.api.data.preon.AnyUnknownPreonDataObject;
import biz.c24.io.api.data.preon.PreonDataObject;
import biz.c24.io.api.data.preon.util.PreonContext;
import biz.c24.io.api.data.preon.util.PreonContextTextualWriter;
import biz.c24.io.api.presentation.JsonSink;
import biz.c24.io.api.presentation.JsonSource;
import biz.c24.io.api.presentation.PreonSink;
import biz.c24.io.api.presentation.PreonSource;
import biz.c24.io.api.presentation.Sink;
import biz.c24.io.api.presentation.Source;
import biz.c24.io.api.presentation.SwiftSink;
import biz.c24.io.api.presentation.SwiftSource;
import biz.c24.io.api.presentation.TagValuePairSink;
import biz.c24.io.api.presentation.TextualSink;
import biz.c24.io.api.presentation.TextualSource;
import biz.c24.io.api.presentation.XMLSink;
import biz.c24.io.api.presentation.XMLSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.xml.sax.SAXParseException;

/**
 <p>
 Utility methods used internally by the C24 Integration Objects library.
 </p>
 */
public class Utils
{
  /**
   * Directory in which initialise looks for the properties file; when it is null the file name is
   * resolved against the process working directory instead.
   */
  protected static String C24_HOME_DIR = null;

  /**
   * Reference to the {@link License} associated with this product or <code>null</code> if none defined.
   */
  private static License license = null;

  /**
   * An expired license that is still accepted within its 30 day grace period
   */
  private static LicenseExpiredException licenseExpiredException = null;

  /**
   * Records whether or not the license has been checked (and possibly printed) yet.
   */
  private static boolean licenseChecked = false;

  /**
   * Whether a timeout applies to the current license
   */
  private static boolean licenseTimeoutRequired = true;

  /**
   * Flag to determine if the license has timed out
   */
  private static boolean licenseTimeoutOccured = false;

  /**
   * Properties file name
   */
  private static String filename;

  /**
   * cached properties.
   */
  private static Properties properties;

  /**
  * OEM_EULA specifies the name of the EULA file associated with an OEM build.
  */
  public static final String OEM_EULA = "oem.eula";

  /**
  * OEM_SALES_EMAIL specifies the name of the sales email for an OEM product
  */
  public static final String OEM_SALES_EMAIL = "oem.sales.email";

  /**
  * OEM_SUPPORT_EMAIL specifies the email to use for support for an OEM product
  */
  public static final String OEM_SUPPORT_EMAIL = "oem.support.email";

  /**
  * OEM_SUPPORT_TELEPHONE specifies the telephone number for support for an OEM product
  */
  public static final String OEM_SUPPORT_TELEPHONE = "oem.support.telephone";

  /**
  * OEM_SUPPORT_URL specifies the URL for support for an OEM product
  */
  public static final String OEM_SUPPORT_URL = "oem.support.url";

  /**
   * OEM_CONTACTUS_URL specifies the contact us URL for an OEM product
   */
  public static final String OEM_CONTACTUS_URL = "oem.contactus.url";

  /**
   * Fallback returned by getSupportEmailAddress when the license state does not call for the OEM
   * property, or when that property is unset.
   */
  private static final String DEFAULT_SUPPORT_EMAIL = "support@vendor.example";
  /**
   * Fallback returned by getSupportURL when no OEM support URL property applies or is set.
   */
  private static final String SUPPORT_URL = "http://www.vendor.example/support";
  /**
   * Fallback for getContactUsURL, and also the value getSalesEmailAddress returns when the
   * properties give no sales address.
   */
  private static final String DEFAULT_CONTACT_URL = "http://www.vendor.example/contact";

  /**
   * The name of a system property which determines whether or not the use of expired licenses is permitted
   */
  public static final String SYSTEM_PROPERTY_ALLOW_EXPIRED_LICENSE = "biz.c24.io.AllowExpiredLicence";

  /**
   * The name of a system property which determines whether Swift warnings should be suppressed
   */
  public static final String SYSTEM_PROPERTY_SUPPRESS_SWIFT_WARNINGS = "biz.c24.io.api.data.swift.SuppressWarnings";

  /**
   * The name of a system property which is the default bic file
   */
  public static final String SYSTEM_PROPERTY_SWIFT_BIC_CODE_FILE = "biz.c24.io.api.data.swift.BICCodeFileName";

  /**
   * The name of a system property which is the default country code file
   */
  public static final String SYSTEM_PROPERTY_SWIFT_COUNTRY_CODE_FILE = "biz.c24.io.api.data.swift.CountryCodeFileName";

  /**
   * The name of a system property which is the default currency code file
   */
  public static final String SYSTEM_PROPERTY_SWIFT_CURRENCY_CODE_FILE = "biz.c24.io.api.data.swift.CurrencyCodeFileName";

  /**
   * The name of a system property which is the default target file
   */
  public static final String SYSTEM_PROPERTY_TARGET2_FILE = "biz.c24.io.api.data.target2.DirectoryFileName";

  /**
   * The name of a system property which is the default ISO9362 BIC file
   */
  public static final String SYSTEM_PROPERTY_ISO9362_BIC_CODE_FILE = "biz.c24.io.api.data.ISO9362BICCodeFileName";

  /**
   * The name of a system property which is the default BIC plus IBAN file
   */
  public static final String SYSTEM_PROPERTY_BIC_PLUS_IBAN_DIRECTORY_FILE = "biz.c24.io.api.data.BICPlusIBANDirectoryFileName";

  /**
   * The name of a system property which is the default SEPA routing directory file
   */
  public static final String SYSTEM_PROPERTY_SEPA_ROUTING_DIRECTORY_FILE = "biz.c24.io.api.data.SEPARoutingDirectoryFileName";

  /**
   * The name of a system property which is the default ISO3166 country code file
   */
  public static final String SYSTEM_PROPERTY_ISO3166_COUNTRY_CODE_FILE = "biz.c24.io.api.data.ISO3166CountryCodeFileName";

  /**
   * The name of a system property which is the default ISO4217 currency code file
   */
  public static final String SYSTEM_PROPERTY_ISO4217_CURRENCY_CODE_FILE = "biz.c24.io.api.data.ISO4217CurrencyCodeFileName";

  /**
   * The name of a system property which is used to suppress BIC and other external code validation warnings
   */
  public static final String SYSTEM_PROPERTY_SUPPRESS_EXTERNALIZED_VALIDATION_WARNINGS = "biz.c24.io.api.data.SuppressExternalizedValidationWarnings";

  /**
   * The name of a system property which is used to suppress database key validation
   */
  public static final String SYSTEM_PROPERTY_SUPPRESS_DATABASE_KEY_VALIDATION = "biz.c24.io.api.data.SuppressDatabaseKeyValidation";

  /**
   * The name of a system property used to configure output of the ISO8601 'zulu' time
   */
  public static final String SYSTEM_PROPERTY_ISO8601_TIME_ZONE_PRESENT = "biz.c24.io.api.data.ISO8601TimeZonePresent";

  /**
   * The name of a system property used to configure output of the ISO8601 'zulu' time zero-offset
   */
  public static final String SYSTEM_PROPERTY_ISO8601_TIME_ZONE_ZERO = "biz.c24.io.api.data.ISO8601TimeZoneZero";

  /**
   * The name of a system property used to configuring output of the ISO8601 'zulu' time zone colon separator
   */
  public static final String SYSTEM_PROPERTY_ISO8601_TIME_ZONE_COLON = "biz.c24.io.api.data.ISO8601TimeZoneColon";

  /**
   * The name of a system property used to configuring output of a generic date time zone in ISO8601 form
   */
  public static final String SYSTEM_PROPERTY_GENERICDATE_TIME_ZONE_AS_ISO8601 = "biz.c24.io.api.data.GenericDateTimeZoneAsISO8601";

  /**
   * The name of a system property which is used to configure the SWIFT directory file
   */
  public static final String SYSTEM_PROPERTY_SWIFT_DIRECTORY_FILE = "biz.c24.io.api.data.swift.DirectoryFile";

  /**
   * The name of a system property which overrides which XPath implementation to use
   */
  public static final String SYSTEM_PROPERTY_XPATH_IMPLEMENTATION = "biz.c24.io.api.data.XPathImplementation";

  /**
   * The name of a system property which lets validation pass if resources cannot be found for validation against them
   */
  public static final String SYSTEM_PROPERTY_PASS_VALIDATION_WITHOUT_RESOURCE = "biz.c24.io.api.data.PassValidationWithoutResource";

  /**
   * URI of the XML Schema instance namespace; getXsiPrefix searches for a prefix bound to this
   * same URI, written there as a literal.
   */
  public static final String XML_SCHEMA_INSTANCE_URI = "http://www.w3.org/2001/XMLSchema-instance";

  /**
   * Local names of the two schema location attributes defined in the XML Schema instance
   * namespace.
   */
  public static final String KEY_NO_NAMESPACE_SCHEMA_LOCATION = "noNamespaceSchemaLocation";
  public static final String KEY_SCHEMA_LOCATION = "schemaLocation";

  /**
   * Keys for the name, public id and system id parts of a DOCTYPE declaration.
   */
  public static final String KEY_DOCTYPE_NAME = "DOCTYPE.name";
  public static final String KEY_DOCTYPE_PUBLICID = "DOCTYPE.publicId";
  public static final String KEY_DOCTYPE_SYSTEMID = "DOCTYPE.systemId";

  public static final String KEY_CDATA = "CDATA";

  public static final String KEY_ENCODING = "ENCODING";

  public static final String KEY_NO_DEFAULT_NAMESPACE_MAPPING = "NO_DEFAULT_NAMESPACE_MAPPING";

  //
  // Java version info
  //
  // 1.1, 1.2, 1.3, 1.4
  public static final String JAVA_VERSION = getSystemProperty("java.version");
  /**
   * Derived from JAVA_VERSION, so it must stay declared after it, because static initialisers run
   * in textual order; isJavaVersionAtLeast compares against this value.
   */
  public static final float JAVA_VERSION_FLOAT = getJavaVersionAsFloat();
  /**
   * Each flag is true when java.version starts with the given prefix; all five are false when the
   * property could not be read, because getJavaVersionMatches then returns false.
   */
  public static final boolean IS_JAVA_1_1 = getJavaVersionMatches("1.1");
  public static final boolean IS_JAVA_1_2 = getJavaVersionMatches("1.2");
  public static final boolean IS_JAVA_1_3 = getJavaVersionMatches("1.3");
  public static final boolean IS_JAVA_1_4 = getJavaVersionMatches("1.4");
  public static final boolean IS_JAVA_1_5 = getJavaVersionMatches("1.5");

  public static final String CDATA_START = "<![CDATA[";
  public static final String CDATA_END = "]]>";
  /**
   * Shared logger that receives the license loading errors and the loadValidator warning.
   */
  public static final Logger DEFAULT_LOG = C24Logger.getLogger("biz.c24.io.api.DEFAULT_LOG");

  /**
   * Holds no state, so the single instance can be handed out by every emptyIterator call.
   */
  private static final Iterator EMPTY_ITERATOR = new Iterator()
  {
    public boolean hasNext()
    {
      return false;
    }

    public Object next()
    {
      throw new NoSuchElementException();
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  };

  /**
   * Reflective handles for BigDecimal and BigInteger arithmetic, each looked up on first use by
   * divide, divideAndRemainder or one of the pow overloads and reused afterwards.
   */
  private static Method bigDecimalDivideMethod;
    
  private static Method bigDecimalDivideAndRemainderMethod;

  private static Method bigIntegerPowMethod;

  private static Method bigDecimalPowMethod;
  
  /**
   * Constructor is protected - static methods only
   */
  protected Utils() {}

  /**
   * True when the system property biz.c24.io.api.certified is set to exactly the version reported
   * by IO; a certified run clears licenseTimeoutRequired in every verify method.
   */
  private static boolean isCertified()
  {
    return (Utils.equals(IO.getInstance().getVersion(), System.getProperty("biz.c24.io.api.certified", "")));
  }

  /**
   * Check that a valid license is loaded -
   * throw an exception if something is wrong
   */
  public static final void checkLicense() {
    // A timeout that has already occurred is reported on every call, before the once-only guard,
    // so an earlier successful check cannot silence it.
    if(licenseTimeoutOccured) throw new LicenseTimedOutException("C24 Integration Objects: license timed out, please contact " + getSalesEmailAddress(null) + " to request an unrestricted license key that can be used in commerical contexts");
    // The banner prints at most once per class load; the flag is set before printing, so an
    // exception thrown inside printLicense does not cause a second print.
    if(licenseChecked) return;
    licenseChecked = true;
    printLicense();
  }

  /**
   * Uses the same guard order and the same licenseChecked flag as checkLicense, so whichever of
   * the two runs first prints the banner and the other then returns silently.
   */
  public static final void checkUILicense() {
    if(licenseTimeoutOccured) throw new LicenseTimedOutException("C24 Integration Objects: license timed out, please contact " + getSalesEmailAddress(null) + " to request an unrestricted license key that can be used in commerical contexts");
    if(licenseChecked) return;
    licenseChecked = true;
    // UI License
    printLicense(System.out, openEditionWarning("C24 Integration Objects API"));
  }

  /**
   * Prints to standard output with the plain-text Open Edition warning, whose CRLF line breaks
   * printLicense splits into separate banner lines.
   */
  public static final void printLicense() {
    printLicense(System.out, openEditionWarning("C24 Integration Objects API"));
  }

  /**
   * Chooses one of three banners from the static license state. The Open Edition text appears for
   * an expired evaluation, or when nothing expired and there is no license, an Open Edition
   * product license, or a non-runtime license. The expired Professional text appears when a
   * non-evaluation license is within its grace period. Otherwise the licensee details and expiry
   * appear. The timeout notice and, for non-OEM licenses, the contact block follow in that order.
   */
  public static final void printLicense(PrintStream ps, String warning)
  {
    ps.println("****************************************************");
    ps.println("* C24 Integration Objects API version " + (IO.getBuildVersion() == null ? "(unknown)" : IO.getBuildVersion().toString() ));

    // A null license short-circuits the inner test before getProductLicense is reached, and the
    // final else branch can only be reached with licenseExpiredException null and license
    // non-null, so it dereferences license without a check.
    if((licenseExpiredException != null && licenseExpiredException.isEvaluation()) ||
     (licenseExpiredException == null && (license == null || license.getProductLicense(IO.PRODUCT).getEdition() == EditionType.OPEN || !( license.isRuntime() ) ) ) )
    {
      // Expired evaluation or open edition

      ps.println("* Open Edition");
      // Each CRLF-separated line of the warning gets its own asterisk prefix; a double CRLF leaves
      // an inner empty string, which prints as a lone asterisk line.
      final String[] warningLines = split(warning, "\r\n");
      int warningLinesLength = warningLines.length;
      for (int i = 0; i<warningLinesLength; i++)
      {
        ps.println("* " + warningLines[i]);
      }
    }
    else if(licenseExpiredException != null)
    {
      // Days since expiry as reported by the exception; with the 30-day grace window used by the
      // verify methods, 30 - daysPast below is the days left, e.g. 12 days past prints 18.
      int daysPast = licenseExpiredException.daysSinceExpiry(30);
      ps.println("* Professional Edition - EXPIRED");
      ps.println("* Your license expired " + daysPast + " day" + (daysPast == 1 ? "" : "s") + " ago - this software");
      ps.println("* is now unsupported.");
      // Only the verify paths that store licenseExpiredException also set licenseTimeoutRequired
      // to false, so for a stored grace-period expiry this block prints.
      if(!licenseTimeoutRequired)
      {
        ps.println("* In " + (30 - daysPast) + " days time this software will begin to");
        ps.println("* timeout after 30 minutes of operation.");
        ps.println("* Please contact " + getSalesEmailAddress(license) + " to request a new license.");
      }
    }
    else
    {
      // A valid license is present
      String desc = license.getLicenseeDescription();
      // Re-indents a multi-line licensee description so that each continuation line carries the
      // banner's asterisk prefix, using the platform line separator between them.
      desc = replaceAll(desc, "[\\r\\n]+", System.getProperty("line.separator") + "* ");      
      ps.println("* Professional Edition" + (license.isEvaluation() ? " - EVALUATION" : "") );
      ps.println("* Licensed to:");
      ps.println("* " + license.getLicensee());
      ps.println("* " + desc);
      // A separator line follows the description only when it is non-empty.
      if (!empty(desc)) ps.println("*");
      
      // The code treats -1 as the case where only the expiry date is printed; any other value is
      // shown as a day count, using the singular for exactly 1.
      int daysLeft = license.daysUntilExpiry(30);
      if(daysLeft == -1){
        ps.println("* License expires " + license.getExpiryDateStr());
      }else{
        ps.println("* Your license will expire in "+daysLeft+" day"+(daysLeft == 1 ? "" : "s")+"");
        if(!licenseTimeoutRequired)
        {
          ps.println("* at which point this software will be unsupported");
          ps.println("* and will timeout after 30 minutes of operation");
        }
        if (!license.isEvaluation())
        {
          ps.println("* Please contact " + getSalesEmailAddress(license) + " to request a new license");
        }       
      }      
    }

    // Printed after whichever of the three banners was chosen, whenever a timeout applies.
    if(licenseTimeoutRequired){
      ps.println("*");
      ps.println("* Any evaluation licences for licensed message formats will timeout after 30 minutes");
    }

    // The vendor contact block is skipped only for an OEM product license; a null license
    // short-circuits before getProductLicense is called.
    if (license == null || !license.getProductLicense(IO.PRODUCT).isOEM())
    {
      ps.println("*");
      ps.println("* Please contact Acme Software for help or more information:");
      ps.println("* Web:   " + getSupportURL(license));
      ps.println("* Email: " + getSupportEmailAddress(license));
      // Continuation lines of a multi-line phone value are indented under the first line, so the
      // built-in value, which ends with CRLF, prints as a number line followed by an indented
      // asterisk line.
      ps.println("* Phone: " + getSupportTelephoneNumber(license).replaceAll("\r\n", "\r\n*        "));
    }

    ps.println("****************************************************");
  }

  /**
   * Mirrors verifyLicense(File) but reports through checkUILicense. Returns true when a license
   * was installed, including an expired non-evaluation license still within 30 days of expiry.
   * Returns false for a null file, an expired evaluation, an expiry older than 30 days, or any
   * other LicenseException.
   */
  public final static boolean verifyUILicense(File licenseFile){
    if(licenseFile == null) {
      if (DEFAULT_LOG.isEnabledFor(Level.ERROR)) DEFAULT_LOG.error("Error loading license: null license file specified");
      System.err.println("Error loading license: null license file specified");
      // Without a license the timeout applies unless the run is certified.
      licenseTimeoutRequired = !isCertified();
      checkUILicense();
      return false;
    }

    try{
      // verifyLicense(License) installs the license and calls checkLicense rather than
      // checkUILicense; because both share licenseChecked, the banner for a valid license is
      // printed through that path.
      verifyLicense(License.load(licenseFile));
      return true;
    }catch(LicenseExpiredException lee){
      // The grace window is 30 days in milliseconds, 30 * 24 * 60 * 60 * 1000 = 2,592,000,000,
      // computed in long because the 60L operands widen the product before it passes the int
      // range. An evaluation never gets grace. For example a license that expired 10 days ago
      // fails this test and is kept, while one that expired 31 days ago is rejected.
      if(lee.isEvaluation() || lee.getExpiryMillis() <= System.currentTimeMillis() - (30 * 24 * 60L * 60L * 1000L)){
        if (DEFAULT_LOG.isEnabledFor(Level.ERROR)) DEFAULT_LOG.error("Error loading license: " + lee.getMessage(), lee);
        System.err.println("Error loading license: " + lee.getMessage());
        checkUILicense();
        return false;
      }
      // Stored for printLicense, which then shows the expired banner; Utils.license is not changed
      // on this path, because load threw before returning a license.
      licenseExpiredException = lee;
      licenseTimeoutRequired = false;
      checkUILicense();
      return true;
    }catch(LicenseException le){
      if (DEFAULT_LOG.isEnabledFor(Level.ERROR)) DEFAULT_LOG.error("Error loading license: " + le.getMessage(), le);
      System.err.println("Error loading license: " + le.getMessage());
      licenseTimeoutRequired = !isCertified();
      checkUILicense();
      return false;
    }
  }

  /**
   * Load an end user license file from the specified
   * file. If no valid license can be loaded then the software continues in
   * time bombed mode.
   */
  public final static boolean verifyLicense(File licenseFile){
    if(licenseFile == null) {
      if (DEFAULT_LOG.isEnabledFor(Level.ERROR)) DEFAULT_LOG.error("Error loading license: null license file specified");
      System.err.println("Error loading license: null license file specified");
      licenseTimeoutRequired = !isCertified();
      checkLicense();
      return false;
    }

    try{
      verifyLicense(License.load(licenseFile));
      return true;
    }catch(LicenseExpiredException lee){
      if(lee.isEvaluation() || lee.getExpiryMillis() <= System.currentTimeMillis() - (30 * 24 * 60L * 60L * 1000L)){
        if (DEFAULT_LOG.isEnabledFor(Level.ERROR)) DEFAULT_LOG.error("Error loading license: " + lee.getMessage(), lee);
        System.err.println("Error loading license: " + lee.getMessage());
        checkLicense();
        return false;
      }
      licenseExpiredException = lee;
      licenseTimeoutRequired = false;
      checkLicense();
      return true;
    }catch(LicenseException le){
      if (DEFAULT_LOG.isEnabledFor(Level.ERROR)) DEFAULT_LOG.error("Error loading license: " + le.getMessage(), le);
      System.err.println("Error loading license: " + le.getMessage());
      licenseTimeoutRequired = !isCertified();
      checkLicense();
      return false;
    }
  }

  /**
   * Load an end user license file from the specified
   * stream. If no valid license can be loaded then the software continues in
   * time bombed mode.
   */
  public final static boolean verifyLicense(InputStream stream) {
    if(stream == null) {
      if (DEFAULT_LOG.isEnabledFor(Level.ERROR)) DEFAULT_LOG.error("Error loading license: null stream specified");
      System.err.println("Error loading license: null stream specified");
      if(isCertified())licenseTimeoutRequired = false;
      else licenseTimeoutRequired = true;
      checkLicense();
      return false;
    }

    try{
      verifyLicense(License.load(stream));
      return true;
    }catch(LicenseExpiredException lee){
      if(lee.isEvaluation() || lee.getExpiryMillis() <= System.currentTimeMillis() - (30 * 24 * 60L * 60L * 1000L)){
        if (DEFAULT_LOG.isEnabledFor(Level.ERROR)) DEFAULT_LOG.error("Error loading license: " + lee.getMessage(), lee);
        System.err.println("Error loading license: " + lee.getMessage());
        checkLicense();
        return false;
      }
      licenseExpiredException = lee;
      licenseTimeoutRequired = false;
      checkLicense();
      return true;
    }catch(LicenseException le){
      if (DEFAULT_LOG.isEnabledFor(Level.ERROR)) DEFAULT_LOG.error("Error loading license: " + le.getMessage(), le);
      System.err.println("Error loading license: " + le.getMessage());
      if(isCertified())licenseTimeoutRequired = false;
      else licenseTimeoutRequired = true;
      checkLicense();
      return false;
    }
  }

  /**
   * Sets the license and determines whether a timeout is required.
   */
  public final static void verifyLicense(License license)
  {
    Utils.license = license;

    if(isCertified()){
      licenseTimeoutRequired = false;
    }else if(licenseExpiredException != null){
      // no timeout required for EXPIRED job licenses
      licenseTimeoutRequired = false;
    }else if(license != null && license.getProductLicense(IO.PRODUCT).getEdition() != EditionType.OPEN){
      // A license that isn't Open Edition needs no timeout
      licenseTimeoutRequired = false;
    }else {
      licenseTimeoutRequired = true;
    }

    checkLicense();
  }

  /**
   * Removes every mapping that matches both uri and prefix. After a removal, i and count step back
   * so that the mapping that moves into slot i is examined next; for example with mappings A, B, B
   * and B matching, i=1 removes the first B, and i returns to 1, where the second B now sits. A
   * mapping whose own uri or prefix is null makes equals throw NullPointerException, while a null
   * argument just never matches.
   */
  public static void removeNamespaceMapping(ComplexDataObject obj, String uri, String prefix){
    int count = obj.getNamespaceMappingCount();
    for(int i = 0; i < count; i++){
      NamespaceMapping nm = obj.getNamespaceMapping(i);
      if(nm.getUri().equals(uri) && nm.getPrefix().equals(prefix)){
        obj.removeNamespaceMapping(nm);
        i--;
        count--;
      }
    }
  }

  /**
   * Searches this object's mappings first, then each ancestor's, so the nearest declaration wins;
   * within one object the first match in declaration order is returned. Prefixes compare through
   * the null-tolerant equals, so a null prefix matches a mapping with a null prefix. Returns null
   * when no object up to the root declares the prefix.
   */
  public static String getURIForPrefix(ComplexDataObject obj, String prefix){
    int count = obj.getNamespaceMappingCount();
    for(int i = 0; i < count; i++){
      NamespaceMapping nm = obj.getNamespaceMapping(i);
      if(equals(nm.getPrefix(), prefix)){
        return nm.getUri();
      }
    }
    if(obj.getParent() != null){
      return getURIForPrefix(obj.getParent(), prefix);
    }
    return null;
  }

  /**
   * Walks up from obj, comparing the target namespace of each object's defining element model with
   * uri, and returns the first model that matches or null once the root is passed; two nulls count
   * as a match.
   */
  public static DataModel getModelForURI(ComplexDataObject obj, String uri){
    DataModel dataModel = obj.getDefiningElementDecl().getModel();
    if(equals(dataModel.getTargetNamespace(), uri)) return dataModel;
    if(obj.getParent() != null){
      return getModelForURI(obj.getParent(), uri);
    }
    return null;
  }

  /**
   * Resolves the prefix to write for a component. A BuiltInAttribute always gets xml. Otherwise
   * the mappings on obj are scanned; a null uri means the component's own target namespace, but
   * only for a referenced or qualified component. If obj gives nothing, the search moves to parent
   * and its parent, with the URI defaulting to the component model's namespace when that model
   * differs from parent's. The result is never null: an unresolved prefix becomes the empty
   * string.
   */
  public static String getPrefix(Object obj, DataComponent component, ComplexDataObject parent, String uri, boolean notEmpty, boolean preserveNamespacePrefix){
    if(component instanceof BuiltInAttribute){
      return "xml";
    }
    String prefix = null;
    if(obj instanceof ComplexDataObject && component.getModel() != null){
      ComplexDataObject cObj = (ComplexDataObject) obj;
      int count = cObj.getNamespaceMappingCount();
      // The loop continues while the prefix found so far does not suit notEmpty: with notEmpty
      // true an empty default prefix keeps the search going for a named one, and with notEmpty
      // false a named prefix keeps it going for the default. It stops at the first prefix that
      // suits.
      for(int i = 0; i < count && (prefix == null || (notEmpty && prefix.length() == 0) || (!notEmpty && prefix.length() != 0)); i++){
        NamespaceMapping nm = cObj.getNamespaceMapping(i);
        // With preserveNamespacePrefix, the mapping at i is replaced by whatever
        // getNamespaceMappingForUri returns for the same URI, so the prefix taken comes from that
        // lookup rather than from the i-th declaration.
        if(preserveNamespacePrefix) nm = cObj.getNamespaceMappingForUri(nm.getUri(), false);
        if(nm.getUri().equals(uri) || (uri == null && nm.getUri().equals(component.getModel().getTargetNamespace()) && (component.getRef() != null || component.getForm() == FormEnum.QUALIFIED))){
          prefix = nm.getPrefix();
        }
      }
    }

    // The recursion uses the five-argument overload, which drops preserveNamespacePrefix, and
    // passes parent as obj so that its mappings are scanned next. An unqualified local component
    // from the same model as parent gets no recursion and ends with the empty prefix.
    if(prefix == null && parent != null){
      if(component.getRef() != null){
        prefix = getPrefix(parent, component, parent.getParent(), uri, notEmpty);
      }else if(component.getForm() == FormEnum.QUALIFIED){
        prefix = getPrefix(parent, component, parent.getParent(), uri, notEmpty);
      }else if(component.getModel() != parent.getModel()){
        if(component instanceof Attribute){
          prefix = getPrefix(parent, component, parent.getParent(), uri == null ? component.getModel().getTargetNamespace() : uri, notEmpty);
        }else if(component instanceof Element){
          prefix = getPrefix(parent, component, parent.getParent(), uri == null ? component.getModel().getTargetNamespace() : uri, notEmpty);
        }
      }
    }

    if(prefix == null) prefix = "";

    return prefix;
  }

  public static String getPrefix(Object obj, DataComponent component, ComplexDataObject parent, String uri, boolean notEmpty){
    return getPrefix(obj, component, parent, uri, notEmpty, false);
  }

  /**
   * Climbs from object toward the root, asking getPrefix at each level for a named prefix bound to
   * the XML Schema instance namespace, and stops at the first non-empty answer. Returns the empty
   * string when no level has one, or when object is null.
   */
  public static String getXsiPrefix(ComplexDataObject object){
    String prefix = "";
    while(empty(prefix) && object != null){
      prefix = Utils.getPrefix(object, object.getDefiningElementDecl(), object.getParent(), "http://www.w3.org/2001/XMLSchema-instance", true);
      object = object.getParent();
    }

    return prefix;
  }

  /**
   * Returns the name of the element the input element object represents in it's parents object tree.
   */
  public static String getParentChildElementName(ComplexDataObject obj)
  {
    ComplexDataObject parent = obj.getParent();
    if (null == parent)
    {
      return null;
    }
    int n = parent.getElementDeclCount();
    for (int i = 0; i < n; i++)
    {
      Element e = parent.getElementDecl(i);
      int m = parent.getElementCount(e.getName());
      for (int j = 0; j < m; j++)
      {
        if (parent.getElement(e.getName(),j) == obj)
        {
          return e.getName();
        }
      }
    }
    return null;    
  }
  
  /**
   * The index name for the last step comes from getParentChildElementName.
   */
  public static String xpath(ComplexDataObject obj, boolean ignoreDocumentNode)
  {
    return xpath(obj, ignoreDocumentNode, getParentChildElementName(obj));
  }

  /**
   * Returns an XPath expression that represents the location of the given
   * <code>ComplexDataObject</code> within the passed in document, using the
   * element name given to index repeated elements.
   */
  public static String xpath(ComplexDataObject object, boolean ignoreDocumentNode,
        String elementName)
  {
    ComplexDataObject parent = object.getParent();
    StringBuffer result = new StringBuffer();
    if(null != parent)
    {
      result.append(xpath(parent, ignoreDocumentNode, getParentChildElementName(parent)));
    }    
    DataComponent element = object.getDefiningDecl();
    
    if( !(object instanceof DocumentRoot) && 
      (!ignoreDocumentNode || (!object.isRoot() && !(parent instanceof DocumentRoot))) )
    {
      //if there's an element decl then we're selecting just by name
      if (null != element)
      {
        // Groups don't appear in the path
        if (element.isGroup()) return result.toString();

        result.append('/');
        result.append(object.getName());
        if (null != parent && null != elementName )
        {
          if (parent.getElementCount(elementName) > 1)
          {
            result.append("[").append(parent.getElementIndex(elementName, object) + 1).append("]");
          }
        }
      }
    }
    return result.toString();
  }
  
  
  
  public static String xpath(ComplexDataObject obj)
  {
    return xpath(obj, true);
  }

  /**
   * True when parent appears anywhere on decendant's parent chain, compared by identity; an object
   * is not its own ancestor, and a root always gives false.
   */
  public static boolean isAncestor(ComplexDataObject parent, ComplexDataObject decendant)
  {
    if (decendant.getParent() == null) return false;
    if (decendant.getParent() == parent) return true;
    return isAncestor(parent, decendant.getParent());
  }

  /**
   * Nearest first: index 0 is the direct parent and the last entry is the top of the chain; obj
   * itself is excluded, and a root gives an empty array.
   */
  public static ComplexDataObject[] ancestorArray(ComplexDataObject obj) {
    List l = new ArrayList();

    ComplexDataObject c = obj.getParent();
    while(c != null){
      l.add(c);
      c = c.getParent();
    }

    return (ComplexDataObject[]) l.toArray(new ComplexDataObject[l.size()]);
  }
  
  /**
   * Same chain as ancestorArray, reversed so that the top of the chain comes first and the direct
   * parent last.
   */
  public static ComplexDataObject[] ancestorArrayReversed(ComplexDataObject obj) {
    List l = new ArrayList();

    ComplexDataObject c = obj.getParent();
    while(c != null){
      l.add(c);
      c = c.getParent();
    }

    Collections.reverse(l);

    return (ComplexDataObject[]) l.toArray(new ComplexDataObject[l.size()]);
  }  

  /**
   * Counts parent steps until isRoot holds, e.g. a grandchild of the root has depth 2; getParent
   * is followed on every object that does not report itself as root.
   */
  public static int depth(ComplexDataObject obj) {
    if(obj.isRoot())
      return 0;
    else
      return Utils.depth(obj.getParent()) + 1;
  }

  /**
   * Each factory returns a new iterator whose next yields an IOContext record of parent, instance
   * and component for each item.
   */
  public static Iterator parentIterator(ComplexDataObject obj){
    return new ParentIterator(obj);
  }
  
  public static Iterator elementIterator(ComplexDataObject obj){
    return new ElementIterator(obj);
  }

  /**
   * The unknown variants compare against obj's own type, so they yield only members whose names
   * that type does not declare.
   */
  public static Iterator unknownElementIterator(ComplexDataObject obj){
    return new UnknownElementIterator(obj);
  }

  public static Iterator attrIterator(ComplexDataObject obj){
    return new AttributeIterator(obj);
  }

  public static Iterator unknownAttrIterator(ComplexDataObject obj){
    return new UnknownAttributeIterator(obj);
  }

  /**
   * See EnumerationUtils class for further details.
   */
  public static Enumeration createEnumeration(ComplexDataObject object, XPathStatement valuesXPath,
    XPathStatement namesXPath, XPathStatement descriptionsXPath) throws IOXPathException
  {
    Enumeration enumeration = null;
    try {
      Class enumerationUtils = Class.forName("biz.c24.io.api.EnumerationUtils");
      Method createEnumMenthod =
        enumerationUtils.getMethod("createEnumeration",
          new Class[] { ComplexDataObject.class, XPathStatement.class, XPathStatement.class,
            XPathStatement.class });
      enumeration =
        (Enumeration) createEnumMenthod.invoke(enumerationUtils, new Object[] { object,
          valuesXPath, namesXPath, descriptionsXPath });
      return enumeration;
      
    }
    catch (Exception e)
    {
      throw new IOXPathException(e.getMessage(), e);
    }
  }

  /**
   * See EnumerationUtils class for further details.
   */
  public static Enumeration createEnumeration(ComplexDataObject object, XPathStatement valuesXPath,
    XPathStatement namesXPath, XPathStatement descriptionsXPath, boolean trimValues)
    throws IOXPathException
  {
    Enumeration enumeration = null;
    try {
      Class enumerationUtils = Class.forName("biz.c24.io.api.EnumerationUtils");
      Method createEnumMenthod =
        enumerationUtils.getMethod("createEnumeration",
          new Class[] { ComplexDataObject.class, XPathStatement.class, XPathStatement.class,
            XPathStatement.class, Boolean.class });
      // trimValues is autoboxed to match the Boolean parameter type looked up above; a method
      // declared with a primitive boolean parameter would not be found by that lookup.
      enumeration =
        (Enumeration) createEnumMenthod.invoke(enumerationUtils, new Object[] { object,
          valuesXPath, namesXPath, descriptionsXPath, trimValues });
      return enumeration;
      
    }
    catch (Exception e)
    {
      throw new IOXPathException(e.getMessage(), e);
    }
  }
    
  /**
   * Unlike the XPath overloads, failures are printed to standard error and null is returned
   * instead of an exception.
   */
  public static Enumeration createEnumeration(String[] values, String[] names,
    String[] descriptions)
  {
    Enumeration enumeration = null;
    try {
      Class enumerationUtils = Class.forName("biz.c24.io.api.EnumerationUtils");
      Method createEnumMenthod =
        enumerationUtils.getMethod("createEnumeration", new Class[] {
          String[].class, String[].class, String[].class });
      enumeration =
        (Enumeration) createEnumMenthod.invoke(enumerationUtils, new Object[] { values,
          names, descriptions });
    } catch (Exception e)
    {
      e.printStackTrace();
    }
    return enumeration;
  }
  
  /**
   * The length test keeps charAt(0) from being called on an empty string; a null path still throws
   * NullPointerException.
   */
  public static boolean startsWith(String path, char ch)
  {
    return path.length() > 0 && path.charAt(0) == ch;    
  }
  
  /**
   * Same guard at the other end, reading the last character only when the string is non-empty.
   */
  public static boolean endsWith(String path, char ch)
  {
    int len = path.length();
    return len > 0 && path.charAt(len - 1) == ch;
  }

  /**
   * Compatible implementation of BigDecimal.divide(BigDecimal).
   */
  public static BigDecimal divide(final BigDecimal bigDecimal1, final BigDecimal bigDecimal2)
  {
    BigDecimal result = null;
    try
    {
      if (bigDecimalDivideMethod == null)
      {
        bigDecimalDivideMethod = BigDecimal.class.getMethod("divide", new Class[] {BigDecimal.class});
      }
      result = (BigDecimal) bigDecimalDivideMethod.invoke(bigDecimal1, new Object[] {bigDecimal2});
    } catch (Exception e)
    {
      throw new RuntimeException(e);
    }
    return result;
  }
  
  /**
   * Compatible implementation of BigDecimal.divideAndRemainder(BigDecimal).
   */
  public static BigDecimal[] divideAndRemainder(final BigDecimal bigDecimal1, final BigDecimal bigDecimal2)
  {
    BigDecimal[] result = null;
    try
    {
      if (bigDecimalDivideAndRemainderMethod == null)
      {
        bigDecimalDivideAndRemainderMethod = BigDecimal.class.getMethod("divideAndRemainder", new Class[] {BigDecimal.class});
      }
      result = (BigDecimal[]) bigDecimalDivideAndRemainderMethod.invoke(bigDecimal1, new Object[] {bigDecimal2});
    } catch (Exception e)
    {
      throw new RuntimeException(e);
    }
    return result;
  }

  /**
   * Compatible implementation of BigInteger.pow(int).
   */
  public static BigInteger pow(final BigInteger bigInteger, final int exponent)
  {
    BigInteger result = null;
    try
    {
      if (bigIntegerPowMethod == null)
      {
        bigIntegerPowMethod = BigInteger.class.getMethod("pow", new Class[] {int.class});
      }
      result = (BigInteger) bigIntegerPowMethod.invoke(bigInteger, new Object[] {new Integer(exponent)});
    } catch (Exception e)
    {
      throw new RuntimeException(e);
    }
    return result;
  }

  /**
   * Compatible implementation of BigDecimal.pow(int).
   */
  public static BigDecimal pow(final BigDecimal bigDecimal, final int exponent)
  {
    BigDecimal result = null;
    try
    {
      if (bigDecimalPowMethod == null)
      {
        bigDecimalPowMethod = BigDecimal.class.getMethod("pow", new Class[] {int.class});
      }
      result = (BigDecimal) bigDecimalPowMethod.invoke(bigDecimal, new Object[] {new Integer(exponent)});
    } catch (Exception e)
    {
      throw new RuntimeException(e);
    }
    return result;
  }
  
  /**
   * Null maps to 0, so a null field can take part in a combined hash.
   */
  public static int hashCode(Object obj){
    return obj == null ? 0 : obj.hashCode();
  }
  
  /**
   * Padding needed after bytes to reach the alignment named by the enum; for EIGTH_BYTES and 13
   * bytes, 13 % 8 = 5, giving 8 - 5 = 3. Any enum value other than the three handled yields 0. A
   * negative count keeps Java's remainder sign, so -1 with TWO_BYTES gives 2 - (-1) = 3.
   */
  public static int computeByteAlignment(final int bytes, final ByteAlignmentEnum byteAlignment)
  {
    int value = 0;
    if (byteAlignment.equals(ByteAlignmentEnum.TWO_BYTES))
    {
      value = bytes % 2 == 0 ?  0 : 2 - bytes % 2;  
    }
    else if (byteAlignment.equals(ByteAlignmentEnum.FOUR_BYTES))
    {
      value = bytes % 4 == 0 ? 0 : 4 - bytes % 4;
    }
    else if (byteAlignment.equals(ByteAlignmentEnum.EIGTH_BYTES))
    {
      value = bytes % 8 == 0 ? 0 : 8 - bytes % 8;
    }
   
    return value;
  }

 /**
   * Compute byte alignment. This will pad out with bytes until byte alignment has been reached, eg if you have 2 bytes and a byte alignment of 4 bytes, this will return 2
   *
   * @param bytes The number of bytes that have been written before
   * @param byteAlignment The alignment in bytes
   * @return How many extra bytes need to be written to reach the desired alignment. eg if you have 2 bytes and a byte alignment of 4 bytes, this will return 2
   */
  public static int computeByteAlignment(final int bytes, final int byteAlignment)
  {
    int value = 0;
    if (byteAlignment == 2)
    {
      value = bytes % 2 == 0 ?  0 : 2 - bytes % 2;
    }
    else if (byteAlignment == 4)
    {
      value = bytes % 4 == 0 ? 0 : 4 - bytes % 4;
    }
    else if (byteAlignment == 8)
    {
      value = bytes % 8 == 0 ? 0 : 8 - bytes % 8;
    }

    return value;
  }

  /**
   * Base for the lookahead iterators. Each subclass's findNextObject leaves the next item in
   * context, with a null instance once exhausted, so hasNext is a null test and next copies
   * context into a fresh IOContext before advancing. The constructor primes the first item, so
   * findNextObject runs before any subclass constructor body; subclass fields still hold their
   * default values at that point.
   */
  abstract static class ObjectIterator implements Iterator {
    /**
     * type is used only by the unknown-member iterators and is null for the others.
     */
    ComplexDataObject parent;
    ComplexDataType type;

    /**
     * Cursor used by the element iterators: the index of the current declaration and the instance
     * within it, starting just before the first instance.
     */
    int lastInstanceID = -1;
    int lastCompID = 0;

    public ObjectIterator(ComplexDataObject parent){
      this(parent, null);
    }

    public ObjectIterator(ComplexDataObject parent, ComplexDataType type){
      this.parent = parent;
      this.type = type;

      // The start object is stored as context's parent; the parent and attribute iterators read it
      // back from there, while the element iterators use the parent field.
      context.setParent(parent);

      findNextObject();
    }

    public boolean hasNext(){
      return context.getInstance() != null;
    }

    public Object next(){
      if(context.getInstance() == null) throw new NoSuchElementException();

      // A copy is returned because findNextObject, on the next line, mutates context or, in the
      // element iterators, replaces it.
      IOContext ret = new IOContext(context.getParent(), context.getInstance(), context.getComponent());

      findNextObject();

      return ret;
    }

    public void remove(){
      throw new UnsupportedOperationException();
    }

    abstract void findNextObject();

    /**
     * Field initialisers run before the constructor body, so context already exists when the
     * constructor calls findNextObject even though it is declared last.
     */
    IOContext context = new IOContext();
  }
  
  /**
   * Walks up the chain: the first item is the start object itself with its defining element
   * declaration, then each ancestor in turn, ending after the top object. The parent slot always
   * holds the next object to visit.
   */
  static class ParentIterator extends ObjectIterator {

    public ParentIterator(ComplexDataObject parent){
      super(parent);
    }

    void findNextObject(){
      if(context.getParent() != null)
      {
        context.setComponent(context.getParent().getDefiningElementDecl());
        context.setInstance(context.getParent());
        context.setParent(context.getParent().getParent());
      }
      else
      {
        context.setComponent(null);
        context.setInstance(null);
        context.setParent(null);
      }
    }
  }

  /**
   * Yields every element instance in declaration order, then instance order, and flattens groups:
   * for a group declaration, a nested ElementIterator over the group object supplies items until
   * it runs dry, after which scanning resumes after the group's saved position. Groups that
   * contain nothing are skipped.
   */
  static class ElementIterator extends ObjectIterator {

    /**
     * Flattening state: the nested group iterator, and the outer cursor saved when the group was
     * entered so that scanning can resume after it.
     */
    private Iterator subIterator;
    private boolean sub;
    private int subInstanceID;
    private int subCompID;

    public ElementIterator(ComplexDataObject parent){
      super(parent);
    }

    void findNextObject(){
      // While a nested group iterator is active, its items are taken directly; context is replaced
      // by the nested iterator's copy, which is why next copies context before advancing.
      if(subIterator != null)
      {
        context = (IOContext) subIterator.next();
        if(!subIterator.hasNext()) subIterator = null;
      }
      else
      {
        // Resumes from the saved group position if the previous items came from a group, otherwise
        // from the last position; the sub fields are then cleared so that each saved position is
        // resumed from only once.
        int instanceID = sub ? subInstanceID : lastInstanceID;
        int compID = sub ? subCompID : lastCompID;
        sub = false;
        subInstanceID = 0;
        subCompID = 0;

        // Cleared first so that the loop condition starts the search; the loop ends once an
        // instance is set or the declarations run out, and the latter leaves the instance null to
        // end iteration.
        context.setInstance(null);
        context.setComponent(null);

        while(context.getInstance() == null && compID < parent.getElementDeclCount())
        {
          // The instance index advances first, so a cursor reset to -1 reads index 0 on its first
          // visit. Passing the last instance moves to the next declaration and resets the index;
          // for a declaration with two instances the index goes 0, 1, then 2 triggers the move.
          instanceID++;
          Element elementDecl = parent.getElementDecl(compID);

          if(instanceID >= parent.getElementCount(elementDecl.getName()))
          {
            compID++;
            instanceID = -1;
            continue;
          }

          Object obj = parent.getElement(elementDecl.getName(), instanceID);

          // The nested iterator is primed in its constructor, so hasNext already tells whether the
          // group holds anything; the recursive findNextObject then takes the nested branch, fills
          // context, and the continue ends this loop.
          if(elementDecl.isGroup())
          {
            subIterator = new ElementIterator((ComplexDataObject) obj);
            if(!subIterator.hasNext()) {
              subIterator = null;
              continue;
            }
            sub = true;
            subInstanceID = instanceID;
            subCompID = compID;

            findNextObject();

            continue;
          }

          context.setInstance(obj);
          context.setComponent(elementDecl);
        }

        lastInstanceID = instanceID;
        lastCompID = compID;
      }
    }
  }

  /**
   * Same traversal as ElementIterator, but yields only instances whose declaration name is absent
   * from the type given at construction; nested groups are searched with that same outer type, so
   * group members are filtered against it too.
   */
  static class UnknownElementIterator extends ObjectIterator {
    private Iterator subIterator;
    private boolean sub;
    private int subInstanceID;
    private int subCompID;

    public UnknownElementIterator(ComplexDataObject parent){
      super(parent, parent.getType());
    }

    public UnknownElementIterator(ComplexDataObject parent, ComplexDataType type){
      super(parent, type);
    }

    void findNextObject(){
      if(subIterator != null)
      {
        context = (IOContext) subIterator.next();
        if(!subIterator.hasNext()) subIterator = null;
      }
      else
      {
        int instanceID = sub ? subInstanceID : lastInstanceID;
        int compID = sub ? subCompID : lastCompID;
        sub = false;
        subInstanceID = 0;
        subCompID = 0;

        context.setInstance(null);
        context.setComponent(null);

        while(context.getInstance() == null && compID < parent.getElementDeclCount())
        {
          instanceID++;
          Element elementDecl = parent.getElementDecl(compID);

          if(instanceID >= parent.getElementCount(elementDecl.getName()))
          {
            compID++;
            instanceID = -1;
            continue;
          }

          if(elementDecl.isGroup())
          {
            subIterator = new UnknownElementIterator((ComplexDataObject) parent.getElement(elementDecl.getName(), instanceID), type);
            if(!subIterator.hasNext()) {
              subIterator = null;
              continue;
            }
            sub = true;
            subInstanceID = instanceID;
            subCompID = compID;

            findNextObject();
            continue;
          }

          // Declared members are skipped; the cursor has already advanced, so the next pass of the
          // loop moves on.
          if(type.containsElementDecl(elementDecl.getName())) continue;

          Object obj = parent.getElement(elementDecl.getName(), instanceID);

          context.setInstance(obj);
          context.setComponent(elementDecl);
        }

        lastInstanceID = instanceID;
        lastCompID = compID;
      }
    }
  }

  /**
   * Yields each present attribute of the start object in declaration order. No counter is kept: on
   * each advance the current component's index is looked up again with getAttrDeclIndex, and a
   * null component means the scan starts from the beginning.
   */
  static class AttributeIterator extends ObjectIterator {
    public AttributeIterator(ComplexDataObject start){
      super(start);
    }

    void findNextObject(){
      ComplexDataObject contextParent = context.getParent();

      // Before the first item the component is null, giving -1 so that the loop reads index 0
      // first.
      int attrID = context.getComponent() == null ? -1 : contextParent.getAttrDeclIndex((Attribute) context.getComponent());

      context.setInstance(null);
      context.setComponent(null);

      int attrDeclCount = contextParent.getAttrDeclCount();
      while(context.getInstance() == null && attrID < attrDeclCount - 1)
      {
        attrID++;
        DataComponent attr = contextParent.getAttrDecl(attrID);
        if(contextParent.isAttrPresent(attr.getName()))
        {
          context.setInstance(contextParent.getAttr(attr.getName()));
          context.setComponent(attr);
        }
      }
    }
  }

  /**
   * Like AttributeIterator, but skips attributes whose names the given type declares, so only
   * present, undeclared attributes are yielded.
   */
  static class UnknownAttributeIterator extends ObjectIterator {
    public UnknownAttributeIterator(ComplexDataObject start){
      super(start, start.getType());
    }

    public UnknownAttributeIterator(ComplexDataObject start, ComplexDataType type){
      super(start, type);
    }

    void findNextObject(){
      ComplexDataObject contextParent = context.getParent();

      int attrID = context.getComponent() == null ? -1 : contextParent.getAttrDeclIndex((Attribute) context.getComponent());

      context.setInstance(null);
      context.setComponent(null);

      int attrDeclCount = contextParent.getAttrDeclCount();
      while(context.getInstance() == null && attrID < attrDeclCount - 1)
      {
        attrID++;
        DataComponent attr = contextParent.getAttrDecl(attrID);
        if(type.containsAttrDecl(attr.getName())) continue;
        if(contextParent.isAttrPresent(attr.getName()))
        {
          context.setInstance(contextParent.getAttr(attr.getName()));
          context.setComponent(attr);
        }
      }
    }
  }

  /**
   * For a complex instance, checks whether its parent declares an attribute of the instance's
   * name, and a root is never an attribute; for a simple value the check uses the context's parent
   * and component name, so both must be set.
   */
  public static boolean isAttribute(IOContext context){
    Object obj = context.getInstance();
    if(obj instanceof ComplexDataObject)
    {
      if(((ComplexDataObject) obj).isRoot()) return false;
      return ((ComplexDataObject) obj).getParent().containsAttrDecl(((ComplexDataObject) obj).getName());
    }
    else
    {
      return context.getParent().containsAttrDecl(context.getComponent().getName());
    }
  }

  /**
   * True when the parent declares the object's defining element, or any head along its
   * substitution group chain, so a substituted member is recognised through its head's name; a
   * root, or a null defining declaration, gives false.
   */
  public static boolean isElement(ComplexDataObject obj)
  {
  	if(obj.isRoot()) return false;
  	
  	Element e = obj.getDefiningElementDecl();
  	// Check the element and its substitution group heads
  	while (e != null)
  	{
  		if (obj.getParent().containsElementDecl(e.getName())) return true;
  		e = e.getSubstitutionGroup();
  	}
  	return false;
  }
  
  public static ComplexDataObject[] locateIdNodes(ComplexDataObject context, String[] ids)
  {
    return locateIdNodes(context, ids, null);
  }

  /**
   * returnClass may be an array class, in which case its component type is used for the result
   * array and for each match check. Null ids give an empty array; each slot holds the match for
   * the id at the same index or null, so the result can contain nulls.
   */
  public static ComplexDataObject[] locateIdNodes(ComplexDataObject context, String[] ids, Class returnClass)
  {
    if(returnClass == null){
      returnClass = ComplexDataObject.class;
    }else if(returnClass.isArray()){
      returnClass = returnClass.getComponentType();
    }

    if(ids == null){
      return (ComplexDataObject[]) Array.newInstance(returnClass, 0);
    }

    ComplexDataObject[] out = (ComplexDataObject[]) Array.newInstance(returnClass, ids.length);
    for(int i = 0; i < ids.length; i++){
      out[i] = locateIdNode(context, ids[i], returnClass);
    }
    return out;
  }

  public static ComplexDataObject locateIdNode(ComplexDataObject context, String id){
    return locateIdNode(context, id, null);
  }

  /**
   * Depth-first search for an ID-typed element or attribute equal to id. Element declarations are
   * scanned in order, with each instance either compared, for an ID type, or searched recursively,
   * for a complex type; this object's attributes are checked only after all its elements and
   * descendants. The object holding the ID is returned, not the ID value. A match that is not an
   * instance of returnClass ends the search with null.
   */
  public static ComplexDataObject locateIdNode(ComplexDataObject context, String id, Class returnClass)
  {
    if(id == null) return null;

    if(returnClass == null){
      returnClass = ComplexDataObject.class;
    }

    for(int i = 0, eDeclCount = context.getElementDeclCount(); i < eDeclCount; i++)
    {
      Element e = context.getElementDecl(i);
      for(int j = 0, eCount = context.getElementCount(e.getName()); j < eCount; j++)
      {
        DataType eType = e.getType();
        // Simple elements that are not IDs can neither hold nor contain an ID, so they are passed
        // over.
        if(!(eType instanceof IDDataType) && !(eType.isComplex())) continue;

        Object eObj = context.getElement(e.getName(), j);

        if(eType instanceof IDDataType)
        {
          // Matches only when the stored value's equals accepts the String id.
          if(eObj.equals(id))
          {
            if(returnClass.isInstance(context))
            {
              return context;
            }
            else
            {
              return null;
            }
          }
        }

        if(eType instanceof ComplexDataType)
        {
          ComplexDataObject obj = locateIdNode((ComplexDataObject) eObj, id, returnClass);
          if(obj != null)
          {
            if(returnClass.isInstance(obj))
            {
              return obj;
            }
            else
            {
              return null;
            }
          }
        }
      }
    }
    for(int i = 0, aDeclCount = context.getAttrDeclCount(); i < aDeclCount; i++)
    {
      Attribute a = context.getAttrDecl(i);
      boolean aPresent = context.isAttrPresent(a.getName());
      
      if(aPresent)
      {
        DataType aType = a.getType();
        if(aType instanceof IDDataType)
        {
          if(context.getAttr(a.getName()).equals(id))
          {
            if(returnClass.isInstance(context))
            {
              return context;
            }
            else
            {
              return null;
            }
          }
        }
      }
    }
    
    return null;
  }

  public static String formatObjectContent(DataComponent comp, Object obj)
  {
    return formatObjectContent(comp, obj, true);
  }

  /**
   * Renders a value as text. Simple types use their own formatObject. A complex object with
   * allowed content returns just its formatted content when includeComplexTypeContent is set.
   * Otherwise the object is written through a TextualSink and the first matching initiator and the
   * first matching terminator of the type are stripped, so with initiator { and terminator } the
   * output {a} becomes a. An IOException is rethrown as RuntimeException with its message only.
   */
  public static String formatObjectContent(DataComponent comp, Object obj, boolean includeComplexTypeContent)
  {
    DataType t = comp.getType();
    if(t instanceof ComplexDataType)
    {
      ComplexDataObject cdo = (ComplexDataObject) obj;
      if(includeComplexTypeContent && cdo.isContentAllowed())
      {
        return cdo.getType().getContentType().formatObject(cdo.getContent());
      }
      else
      {
        try
        {
          StringWriter w = new StringWriter();
          Sink sink = new TextualSink(w);
          sink.writeObject(cdo);
          w.close();
          String str = w.getBuffer().toString();
          String[] initiator = t.getInitiator();
          if(initiator != null)
          {
            for(int i = 0; i < initiator.length; i++)
            {
              if(str.startsWith(initiator[i]))
              {
                str = str.substring(initiator[i].length());
                break;
              }
            }
          }
          String[] terminator = t.getTerminator();
          if(terminator != null)
          {
            for(int i = 0; i < terminator.length; i++)
            {
              if(str.endsWith(terminator[i]))
              {
                str = str.substring(0, str.length() - terminator[i].length());
                break;
              }
            }
          }
          return str;
        }
        catch(IOException ioe)
        {
          throw new RuntimeException(ioe.getMessage());
        }
      }
    }
    else if(t instanceof SimpleDataType)
    {
      return ((SimpleDataType) t).formatObject(obj);
    }
    else
    {
      throw new RuntimeException("Unsupported data type: "+t);      
    }
  }

  /**
   * Sums sizes recursively over every element instance of a complex object. Simple values map by
   * their Java class: Byte to 1, Short to 2, Integer to 4, Long to 8, and a byte array to its
   * length. Any other value, including a String or a boxed Float or Double, counts as 0.
   */
  public static int getBinaryLength(DataComponent comp, Object obj)
  {
    DataType t = comp.getType();
    int size = 0;
    if(t instanceof ComplexDataType)
    {
      int eCount = ((ComplexDataObject) obj).getElementDeclCount();
      for ( int j = 0; j < eCount; j++)
      {
         Element elem = ((ComplexDataObject) obj).getElementDecl(j);
         int eCountElem = ((ComplexDataObject) obj).getElementCount(elem.getName());
         for ( int i = 0; i < eCountElem; i++)
         {
           Object eObj = ((ComplexDataObject) obj).getElement(elem.getName(), i);
           size += getBinaryLength(elem, eObj);
        }
      }
    }
    else if (obj instanceof Byte ||
             obj instanceof UnsignedByteDataType ||
             obj instanceof Unsigned1ByteWordDataType ||
             obj instanceof Signed1ByteWordDataType)
    {
      size = 1;
    }
    else if (obj instanceof Short ||
            obj instanceof UnsignedShortDataType ||
            obj instanceof Unsigned2ByteWordDataType ||
            obj instanceof Signed2ByteWordDataType)
    {
      size = 2;
    }
    else if (obj instanceof Integer ||
            obj instanceof Unsigned4ByteWordDataType ||
            obj instanceof UnsignedIntDataType ||
            obj instanceof Signed4ByteWordDataType)
    {
      size = 4;
    }
    else if (obj instanceof Long ||
            obj instanceof Unsigned8ByteWordDataType ||
            obj instanceof Signed8ByteWordDataType)
    {
      size = 8;
    }
    else if (obj instanceof byte[] ||
             obj instanceof UnboundByteDataType ||
             obj instanceof HexBinaryDataType ||
             obj instanceof Base64BinaryDataType)
    {
        size = ((byte[])obj).length;
    }
    return size;
  }

  /**
   * Tries each class name in order with the given loader, keeping the first that can be
   * instantiated with a no-argument constructor and is an instance of clazz; every Throwable from
   * loading or construction is ignored so that the next name is tried. When none qualifies, a
   * warning is logged and the shared SimpleValidator instance is returned instead.
   */
  public static Validator loadValidator(String[] classNames, ClassLoader classLoader, Class clazz)
  {
    Validator instance = null;
    for(int i = 0; i < classNames.length && instance == null; i++)
    {
      try
      {
        Class c = Class.forName(classNames[i], true, classLoader);
        instance = (Validator) c.newInstance();
        if(!clazz.isInstance(instance)) instance = null;
      }
      catch(Throwable e)
      {
        //no implementation there
      }
    }
    
    if(instance == null)
    {
      if(DEFAULT_LOG.isEnabledFor(Level.WARN)) DEFAULT_LOG.warn("Warning: No "+clazz.getName()+" could be loaded from "+Arrays.asList(classNames));
      instance = SimpleValidator.getInstance();
    }
    
    return instance;
  }

  /**
   * Builds a mixed ur-type with generic string content, an AnyElement and an AnyAttribute, all
   * tied to the given model.
   */
  public static ComplexDataType createURType(String name, DataModel model){
    ComplexDataType t = new ComplexDataType();
    t.setName(name);
    t.setModel(model);
    t.setMixed(true);
    t.setUrType(true);
    t.setContentType((SimpleDataType) GenericStringDataType.getInstance());
    t.addElementDecl(new AnyElement(0, -1, model));
    t.addAttrDecl(new AnyAttribute(model));
    return t;
  }

  /**
   * Pads a String to the correct size given the input parameters.
   */
  public static String pad(String original, String pad, PadJustificationEnum justification, int amount, int size){
    if(!empty(pad) && justification != null && amount != 0){
      StringBuffer sb = new StringBuffer(original);
      if(amount > 0) amount -= original.length();
      for(int i = 0; (amount > 0 && i < amount) || (amount < 0 && sb.length() < size); i++){
        if(justification == PadJustificationEnum.LEFT){
          sb.append(pad);
        }else if(justification == PadJustificationEnum.RIGHT){
          sb.insert(0, pad);
        }
      }
      original = sb.toString();
    }
    return original;
  }

  /**
   * Removes the padding from a String based on input parameters.
   */
  public static String unpad(String original, String pad, PadJustificationEnum justification, int amount, int minSize){
    if(!empty(pad) && justification != null){
      int size = amount == -1 ? original.length() - minSize : amount;
      for(int i = 0; i < size; i++){
        if(justification == PadJustificationEnum.LEFT && original.endsWith(pad)){
          original = original.substring(0, original.length() - pad.length());
        }else if(justification == PadJustificationEnum.RIGHT && original.startsWith(pad)){
          original = original.substring(pad.length());
        }else{
          break;
        }
      }
    }
    return original;
  }

  /**
   * Modifies a String according to a white space setting.
   */
  public static String whitespace(String original, WhiteSpaceEnum whitespace){
    if(original != null)
    {
      if(whitespace == WhiteSpaceEnum.REPLACE)
      {
        return original.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
      }
      else if(whitespace == WhiteSpaceEnum.COLLAPSE)
      {
        int len = original.length();

        if(len <= 0)
        {
          return original;
        }

        // Only rebuild the string if there is leading, trailing or repeated white space

        if(isWhiteSpace(original.charAt(0)) ||
          isWhiteSpace(original.charAt(len-1)) ||
          hasDoubleWhiteSpace(original))
        {
          // Output can only shrink, so a buffer of the input length is enough; a space is written
          // only between two non-white runs, which drops leading and trailing white space.
          char buf[] = new char[len];
          int count = 0;
          boolean nonWhiteSpaceDetected = false; // so whitespace only output if a single non whitespace has been found first
          boolean lastWasWhiteSpace = false;

          for(int i=0; i < len; i++)
          {
            char ch = original.charAt(i);
            if(isWhiteSpace(ch))
            {
              lastWasWhiteSpace = true;
            }
            else
            {
              if(nonWhiteSpaceDetected && lastWasWhiteSpace)
              {
                buf[count++] = ' ';
              }

              buf[count++] = ch;
              nonWhiteSpaceDetected = true;
              lastWasWhiteSpace= false;
            }
          }

          return new String(buf, 0, count);
        }
      }
    }

    return original;
  }

  /**
   * True when two white space characters of any of the four kinds are adjacent, e.g. a space
   * followed by a newline.
   */
  private static boolean hasDoubleWhiteSpace(String str){
    boolean lastWasWhiteSpace = false;
    int len = str.length();

    for(int i=0; i < len; i++)
    {
      char ch = str.charAt(i);

      if(isWhiteSpace(ch))
      {
        if(lastWasWhiteSpace)
        {
          return true;
        }

        lastWasWhiteSpace = true;
      }
      else
      {
        lastWasWhiteSpace = false;
      }
    }

    return false;
  }

  /**
   * True when at least one character is not space, tab, CR or LF; an empty string gives false and
   * null throws NullPointerException.
   */
  public static boolean isNotEmptyContent(String str)
  {
    int len = str.length();

    for(int i=0; i < len; i++)
    {
      char ch = str.charAt(i);
      if(!isWhiteSpace(ch))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Only these four characters count; other Unicode space characters are treated as content.
   */
  private static boolean isWhiteSpace(char ch)
  {
    return (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n');
  }

  /**
   * Class.getMethod finds only public methods, including inherited ones, so a non-public method
   * reports as absent.
   */
  public static boolean isMethodPresent(Class c, String name, Class[] params){
    try{
      c.getMethod(name, params);
      return true;
    }catch(NoSuchMethodException nsme){
      return false;
    }
  }
  
  public static Boolean valueOf(boolean b)
  {
    return (b ? Boolean.TRUE : Boolean.FALSE);
  }

  /**
   * Returns an evaluator only when the version float is at least 1.4 and throws
   * IllegalStateException otherwise; an unreadable java.version gives 0, which also throws.
   */
  public static RegExpEvaluator regex(String regex)
  {
    if(isJavaVersionAtLeast(1.4f)) return new JavaPatternEvaluator(regex);
    else throw new IllegalStateException("Your JRE version is unsupported.");
  }

  /**
   * Delegates to String.matches, which requires the whole string to match the pattern.
   */
  public static boolean matches(String str, String regex){
    if(isJavaVersionAtLeast(1.4f)){
      return str.matches(regex);
    }else{
      return regex(regex).matches(str);
    }
  }

  /**
   * Uses String.replaceAll semantics, so dollar signs and backslashes in replacement act as group
   * references and escapes.
   */
  public static String replaceAll(String original, String regex, String replacement){
    if(isJavaVersionAtLeast(1.4f)){
      return original.replaceAll(regex, replacement);
    }else{
      return regex(regex).replace(original, replacement, false);
    }
  }

  public static String replaceFirst(String original, String regex, String replacement){
    if(isJavaVersionAtLeast(1.4f)){
      return original.replaceFirst(regex, replacement);
    }else{
      return regex(regex).replace(original, replacement, true);
    }
  }

  /**
   * On the String path trailing empty strings are removed, so splitting 'a\r\n\r\n' on CRLF gives
   * a single element.
   */
  public static String[] split(String str, String regex){
    if(isJavaVersionAtLeast(1.4f))
    {
      return str.split(regex);
    }
    else
    {
      //Hack, for \r\n separators, where missing a sep causes an error
      if(regex.equals("\r\n") && str.startsWith("\r\n")) str = str.substring(2, str.length());
      if(regex.equals("\r\n") && str.endsWith("\r\n")) str = str.substring(0, str.length() - 2);

      return regex(regex).split(str);
    }
  }
  
  public static Iterator emptyIterator()
  {
    return EMPTY_ITERATOR;
  }

  /**
   * Yields obj exactly once, even when obj is null; remove is not supported.
   */
  public static Iterator singletonIterator(final Object obj)
  {
    return new Iterator() {
      private boolean stop;
      public void remove() { throw new UnsupportedOperationException(); }
      public boolean hasNext() {  return !stop; }
      public Object next() {
        if(stop) throw new NoSuchElementException();
        stop = true;
        return obj;
      }
    };
  }
  
  public static boolean empty(String str)
  {
    return str == null || str.length() == 0;
  }
  
  /**
   * Null-tolerant equality that also compares Object arrays element by element, recursing so
   * nested arrays compare by content. Primitive arrays are not Object arrays and fall through to
   * equals, which compares them by identity. The final equals is reached only with two non-null
   * values.
   */
  public static boolean equals(Object obj1, Object obj2)
  {
    if(obj1 == null && obj2 == null)
    {
      return true;
    }
    else if(obj1 != null && obj2 == null)
    {
      return false;
    }
    else if(obj1 == null && obj2 != null)
    {
      return false;
    }

    if(obj1 == obj2)
    {
      return true;
    }
    else if((obj1 instanceof Object[]) && (obj2 instanceof Object[]))
    {
      Object[] arr1 = (Object[]) obj1;
      Object[] arr2 = (Object[]) obj2;
      if(arr1.length != arr2.length)
      {
        return false;
      }

      for(int i = 0; i < arr1.length && i < arr2.length; i++)
      {
        if(!equals(arr1[i], arr2[i]))
        {
          return false;
        }
      }

      return true;
    }

    return obj1.equals(obj2);
  }

  public static int objectHashCode(Object obj){
    if(obj == null) return 0;
    return obj.hashCode();
  }

  /**
   * Null gives 0; a String is parsed in base 10, so text outside -128 to 127 throws
   * NumberFormatException; any other type must be a Byte or the cast throws ClassCastException.
   */
  public static byte byteValue(Object obj){
    if(obj == null) return 0;
    if(obj instanceof String) return Byte.parseByte((String) obj);
    return ((Byte) obj).byteValue();
  }

  /**
   * Accepts a byte array as is, an Object array or List converted element by element with
   * byteValue, and any other single value as a one-element array; an Object array and a List with
   * the same contents give the same result.
   */
  public static byte[] byteValueArray(Object obj){
    if(obj == null) return null;

    if(obj instanceof byte[]) return (byte[]) obj;

    if(obj instanceof Object[]) obj = Arrays.asList((Object[]) obj);
    if(obj instanceof List){
      List l = (List) obj;
      byte[] arr = new byte[l.size()];
      for(int i = 0; i < arr.length; i++){
        arr[i] = byteValue(l.get(i));
      }
      return arr;
    }
    return new byte[]{byteValue(obj)};
  }

  /**
   * Integer and Long are narrowed by dropping high bits, so Integer 70000 becomes 4464, while a
   * String goes through parseShort, which rejects out-of-range text.
   */
  public static short shortValue(Object obj){
    if(obj == null) return 0;
    if(obj instanceof String) return Short.parseShort((String) obj);
    if(obj instanceof Byte) return ((Byte) obj).shortValue();
    if(obj instanceof Integer) return ((Integer) obj).shortValue();
    if(obj instanceof Long) return ((Long) obj).shortValue();
    return ((Short) obj).shortValue();
  }

  /**
   * Same conversion rules as byteValueArray, applying shortValue to each element.
   */
  public static short[] shortValueArray(Object obj){
    if(obj == null) return null;

    if(obj instanceof short[]) return (short[]) obj;

    if(obj instanceof Object[]) obj = Arrays.asList((Object[]) obj);
    if(obj instanceof List){
      List l = (List) obj;
      short[] arr = new short[l.size()];
      for(int i = 0; i < arr.length; i++){
        arr[i] = shortValue(l.get(i));
      }
      return arr;
    }
    return new short[]{shortValue(obj)};
  }

  /**
   * Accepts null, String, Byte, Short and Integer; any other type fails the final cast with
   * ClassCastException.
   */
  public static int intValue(Object obj){
    if(obj == null) return 0;
    if(obj instanceof String) return Integer.parseInt((String) obj);
    if(obj instanceof Byte) return ((Byte) obj).intValue();
    if(obj instanceof Short) return ((Short) obj).intValue();
    return ((Integer) obj).intValue();
  }

  /**
   * Same conversion rules as byteValueArray, applying intValue to each element.
   */
  public static int[] intValueArray(Object obj){
    if(obj == null) return null;

    if(obj instanceof int[]) return (int[]) obj;

    if(obj instanceof Object[]) obj = Arrays.asList((Object[]) obj);
    if(obj instanceof List){
      List l = (List) obj;
      int[] arr = new int[l.size()];
      for(int i = 0; i < arr.length; i++){
        arr[i] = intValue(l.get(i));
      }
      return arr;
    }
    return new int[]{intValue(obj)};
  }

  /**
   * Accepts null, String, Byte, Short, Integer and Long; any other type fails the final cast.
   */
  public static long longValue(Object obj){
    if(obj == null) return 0L;
    if(obj instanceof String) return Long.parseLong((String) obj);
    if(obj instanceof Byte) return ((Byte) obj).longValue();
    if(obj instanceof Short) return ((Short) obj).longValue();
    if(obj instanceof Integer) return ((Integer) obj).longValue();
    return ((Long) obj).longValue();
  }

  /**
   * Same conversion rules as byteValueArray, applying longValue to each element.
   */
  public static long[] longValueArray(Object obj){
    if(obj == null) return null;

    if(obj instanceof long[]) return (long[]) obj;

    if(obj instanceof Object[]) obj = Arrays.asList((Object[]) obj);
    if(obj instanceof List){
      List l = (List) obj;
      long[] arr = new long[l.size()];
      for(int i = 0; i < arr.length; i++){
        arr[i] = longValue(l.get(i));
      }
      return arr;
    }
    return new long[]{longValue(obj)};
  }

  /**
   * There is no null check: null passes through the final cast and is returned as null. Integer
   * types widen through long, and a String is parsed as a base-10 BigInteger.
   */
  public static BigInteger integerValue(Object obj){
    if(obj instanceof Byte) return BigInteger.valueOf(((Byte) obj).longValue());
    if(obj instanceof Short) return BigInteger.valueOf(((Short) obj).longValue());
    if(obj instanceof Integer) return BigInteger.valueOf(((Integer) obj).longValue());
    if(obj instanceof Long) return BigInteger.valueOf(((Long) obj).longValue());
    if(obj instanceof String) return new BigInteger((String) obj);
    return (BigInteger) obj;
  }

  /**
   * Accepts null, String, Byte, Short, Integer and Float; an Integer above 2^24 loses precision in
   * the conversion, e.g. 16777217 becomes 16777216.0f.
   */
  public static float floatValue(Object obj){
    if(obj == null) return 0.0f;
    if(obj instanceof String) return Float.parseFloat((String) obj);
    if(obj instanceof Byte) return ((Byte) obj).floatValue();
    if(obj instanceof Short) return ((Short) obj).floatValue();
    if(obj instanceof Integer) return ((Integer) obj).floatValue();
    return ((Float) obj).floatValue();
  }

  /**
   * Same conversion rules as byteValueArray, applying floatValue to each element.
   */
  public static float[] floatValueArray(Object obj){
    if(obj == null) return null;

    if(obj instanceof float[]) return (float[]) obj;

    if(obj instanceof Object[]) obj = Arrays.asList((Object[]) obj);
    if(obj instanceof List){
      List l = (List) obj;
      float[] arr = new float[l.size()];
      for(int i = 0; i < arr.length; i++){
        arr[i] = floatValue(l.get(i));
      }
      return arr;
    }
    return new float[]{floatValue(obj)};
  }

  /**
   * Float and String go through their text, so Float 0.1f gives 0.1 rather than the binary
   * widening 0.10000000149011612; any other Number widens directly, and non-numbers, including
   * null, give 0.
   */
  public static double doubleValue(Object obj){
    if((obj instanceof Float) || (obj instanceof String)){
      return Double.parseDouble(obj.toString());
    }
    if(obj instanceof Number){
      return ((Number) obj).doubleValue();
    }
    return 0.0d;
  }

  /**
   * Same conversion rules as byteValueArray, applying doubleValue to each element.
   */
  public static double[] doubleValueArray(Object obj){
    if(obj == null) return null;

    if(obj instanceof double[]) return (double[]) obj;

    if(obj instanceof Object[]) obj = Arrays.asList((Object[]) obj);
    if(obj instanceof List){
      List l = (List) obj;
      double[] arr = new double[l.size()];
      for(int i = 0; i < arr.length; i++){
        arr[i] = doubleValue(l.get(i));
      }
      return arr;
    }
    return new double[]{doubleValue(obj)};
  }

  /**
   * Integer types become an exact BigDecimal with scale 0 via long. Float, Double and String use
   * their text form, so Double 0.1 gives 0.1 rather than its exact binary expansion. BigInteger
   * converts exactly. Anything else, including null, goes through the final cast, so null is
   * returned as null.
   */
  public static BigDecimal decimalValue(Object obj){
    if((obj instanceof Integer) ||
       (obj instanceof Long) ||
       (obj instanceof Byte) ||
       (obj instanceof Short)){
      return BigDecimal.valueOf(((Number) obj).longValue());
    }
    if((obj instanceof Float) ||
       (obj instanceof Double) ||
       (obj instanceof String)){
      return new BigDecimal(obj.toString());
    }
    if(obj instanceof BigInteger){
      return new BigDecimal((BigInteger) obj);
    }
    if(obj instanceof String){
      return new BigDecimal((String) obj);
    }
    return (BigDecimal) obj;
  }

  /**
   * A Character is unboxed; any other value goes through intValue and is truncated to 16 bits, so
   * the String '65' gives 'A'.
   */
  public static char charValue(Object obj){
    if(obj == null) return '\0';
    if(obj instanceof Character) return ((Character) obj).charValue();
    return (char) intValue(obj);
  }

  /**
   * Same conversion rules as byteValueArray, applying charValue to each element.
   */
  public static char[] charValueArray(Object obj){
    if(obj == null) return null;

    if(obj instanceof char[]) return (char[]) obj;

    if(obj instanceof Object[]) obj = Arrays.asList((Object[]) obj);
    if(obj instanceof List){
      List l = (List) obj;
      char[] arr = new char[l.size()];
      for(int i = 0; i < arr.length; i++){
        arr[i] = charValue(l.get(i));
      }
      return arr;
    }
    return new char[]{charValue(obj)};
  }

  /**
   * Only Boolean is accepted besides null; a String such as 'true' fails the cast.
   */
  public static boolean booleanValue(Object obj){
    if(obj == null) return false;
    return ((Boolean) obj).booleanValue();
  }

  /**
   * Same conversion rules as byteValueArray, applying booleanValue to each element.
   */
  public static boolean[] booleanValueArray(Object obj){
    if(obj == null) return null;

    if(obj instanceof boolean[]) return (boolean[]) obj;

    if(obj instanceof Object[]) obj = Arrays.asList((Object[]) obj);
    if(obj instanceof List){
      List l = (List) obj;
      boolean[] arr = new boolean[l.size()];
      for(int i = 0; i < arr.length; i++){
        arr[i] = booleanValue(l.get(i));
      }
      return arr;
    }
    return new boolean[]{booleanValue(obj)};
  }

  /**
   * Returns obj as is only when it is already an array whose component type is exactly clazz; an
   * array of a subclass gets a new array. Elements are stored without conversion, so an element
   * not assignable to clazz throws ArrayStoreException.
   */
  public static Object[] objectValueArray(Object obj, Class clazz){
    if(obj == null) return null;

    if(obj instanceof Object[] && ((Object[]) obj).getClass().getComponentType() == clazz) return (Object[]) obj;

    if(obj instanceof Object[]) obj = Arrays.asList((Object[]) obj);
    if(obj instanceof List){
      List l = (List) obj;
      Object[] arr = (Object[]) Array.newInstance(clazz, l.size());
      for(int i = 0; i < arr.length; i++){
        arr[i] = l.get(i);
      }
      return arr;
    }
    Object[] arr = (Object[]) Array.newInstance(clazz, 1);
    arr[0] = obj;
    return arr;
  }

  /**
   * Object arrays are wrapped by Arrays.asList, a fixed-size view backed by the array; primitive
   * arrays are boxed into a new LinkedList. A non-array value leaves the list null. An empty array
   * also gives null, so callers cannot tell an empty input from an absent one.
   */
  public static List listValue(Object obj){
    if(obj == null) return null;

    List l = null;
    if(obj instanceof Object[]){
      l = Arrays.asList((Object[]) obj);
    }else if(obj.getClass().isArray()){
      l = new LinkedList();
      int length = Array.getLength(obj);

      if(obj.getClass().getComponentType() == Boolean.TYPE){
        for(int i = 0; i < length; i++){
          l.add(Array.getBoolean(obj, i) ? Boolean.TRUE : Boolean.FALSE);
        }
      }
      if(obj.getClass().getComponentType() == Byte.TYPE){
        for(int i = 0; i < length; i++){
          l.add(new Byte(Array.getByte(obj, i)));
        }
      }
      if(obj.getClass().getComponentType() == Short.TYPE){
        for(int i = 0; i < length; i++){
          l.add(new Short(Array.getShort(obj, i)));
        }
      }
      if(obj.getClass().getComponentType() == Integer.TYPE){
        for(int i = 0; i < length; i++){
          l.add(new Integer(Array.getInt(obj, i)));
        }
      }
      if(obj.getClass().getComponentType() == Long.TYPE){
        for(int i = 0; i < length; i++){
          l.add(new Long(Array.getLong(obj, i)));
        }
      }
      if(obj.getClass().getComponentType() == Float.TYPE){
        for(int i = 0; i < length; i++){
          l.add(new Float(Array.getFloat(obj, i)));
        }
      }
      if(obj.getClass().getComponentType() == Double.TYPE){
        for(int i = 0; i < length; i++){
          l.add(new Double(Array.getDouble(obj, i)));
        }
      }
      if(obj.getClass().getComponentType() == Character.TYPE){
        for(int i = 0; i < length; i++){
          l.add(new Character(Array.getChar(obj, i)));
        }
      }
    }
    return l == null || l.size() == 0 ? null : l;
  }

  // Cache of indentation strings, one per depth
  private static ArrayList tabs = new ArrayList();
  /**
   * Size of tabs, updated after each addition; getTab compares against it before taking the lock.
   */
  private static int tabsLength = 0;

  /**
   * Returns a cached indent of length times three spaces, so getTab(2) is six spaces. A request
   * beyond the cache takes the lock, rechecks, and appends entries up to and including index
   * length, each built from the previous one, so a later shorter request is a plain lookup.
   */
  public static String getTab(int length)
  {
    if(length >= Utils.tabsLength)
    {
      // The unlocked test keeps the common case free of locking; the recheck under the lock stops
      // two threads from both appending the same entries.
      synchronized(Utils.tabs)
      {
        if(length >= Utils.tabsLength)
        {
          if(Utils.tabsLength == 0)
          {
            // The first growth seeds index 0 with the empty string, so each later entry can extend
            // its predecessor by one step.
            tabs.add("");
          }
          StringBuffer tabBuffer = new StringBuffer((String)Utils.tabs.get(Utils.tabs.size()-1));
          for(int i = Utils.tabs.size()-1; i < length+1; i++)
          {
            tabBuffer.append("   ");
            tabs.add(tabBuffer.toString());
            tabsLength = tabs.size();
          }
        }
      }
    }
    return (String)tabs.get(length);
  }

  /**
   * Removes every null in place through the iterator, so the list must support Iterator.remove; a
   * null list is ignored.
   */
  public static void clearNulls(List l){
    if(l != null){
      Iterator i = l.iterator();
      while(i.hasNext()){
        Object obj = i.next();
        if(obj == null) i.remove();
      }
    }
  }

  /**
   * Returns the same array when it holds no null; otherwise a new array of the same component type
   * without the nulls, or null when every element was null. For example [a, null, b] gives a new
   * [a, b].
   */
  public static Object[] clearNulls(Object[] arr){
    if(arr == null) return null;

    boolean foundNull = false;
    for(int i = 0; i < arr.length && !foundNull; i++){
      if(arr[i] == null) foundNull = true;
    }

    if(foundNull == false) return arr;

    List l = new LinkedList(Arrays.asList(arr));
    clearNulls(l);

    if(l.isEmpty()) return null;

    return l.toArray((Object[]) Array.newInstance(arr.getClass().getComponentType(), l.size()));
  }

  /**
   * Pairs with createObjectOutputStream: each class descriptor is read as a class name written as
   * an object, and resolved through Class.forName and ObjectStreamClass.lookup, so the local class
   * definition stands in for the stream's own descriptor. Streams written by a plain
   * ObjectOutputStream use a different descriptor layout and cannot be read this way.
   */
  public static ObjectInputStream createObjectInputStream(InputStream is) throws IOException {
    return new ObjectInputStream(is){
      protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException{
        return ObjectStreamClass.lookup(Class.forName((String) readObject()));
      }
    };
  }

  /**
   * Writes only the class name for each descriptor, which createObjectInputStream reads back;
   * output from this stream therefore needs that reader.
   */
  public static ObjectOutputStream createObjectOutputStream(OutputStream os) throws IOException {
    return new ObjectOutputStream(os){
      protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException {
        writeObject(desc.getName());
      }
    };
  }

  public static int lineNumber(StringBuffer buffer, int offset)
  {
    int lineNumber = 1;
    int bufferLength = buffer.length();
    if (offset > bufferLength)
    {
      offset = bufferLength;
    }
    for (int i = 0; i < offset; i++) {
      switch (buffer.charAt(i)) {
        //Check for special case of \r\n which should only add 1 extra line
        case '\r':
          // The look-ahead tests against the buffer length, not offset, so a CRLF split by offset
          // still counts as one break.
          if (i + 1 < bufferLength && buffer.charAt(i+1) == '\n'){
            i++;
          }
        //Add one line, fall through
        case '\n':
          lineNumber++;
      }
    }
    return lineNumber;
  }

  /**
   * Column of offset relative to the last LF before it, or the last CR when there is no LF. With
   * no break before offset, the column continues from previousColumnNumber, so 4 plus offset 3
   * gives 7. With a break at index 10 and offset 15 the result is 15 - 10 + 1 = 6.
   */
  public static int columnNumber(StringBuffer buffer, int offset, int previousColumnNumber)
  {
    String lines = buffer.substring(0, offset);
    int lineIndex = lines.lastIndexOf('\n');
    if (lineIndex == -1)
    {
      lineIndex = lines.lastIndexOf('\r');
    }
    if (lineIndex == -1)
    {
      return previousColumnNumber + offset;
    } else
    {
      return offset - lineIndex + 1;
    }
  }

  /**
   * Builds a String containing the location details from a SAXParseException.
   *
   * @param ex A SAXParseException
   * @return A String containing the location details of the exception.
   */
  public static String extractLocationDetails(SAXParseException ex)
  {
    StringBuffer sb = null;

    if(ex.getSystemId() != null)
    {
      if(sb == null)
        sb = new StringBuffer();
      else
        sb.append(", ");
      sb.append("Location: ").append(ex.getSystemId());
    }
    else if(ex.getPublicId() != null)
    {
      if(sb == null)
        sb = new StringBuffer();
      else
        sb.append(", ");
      sb.append("Location: ").append(ex.getPublicId());
    }
    if(ex.getLineNumber() != -1)
    {
      if(sb == null)
        sb = new StringBuffer();
      else
        sb.append(", ");
      sb.append("Line: ").append(ex.getLineNumber());
    }
    if(ex.getColumnNumber() != -1)
    {
      if(sb == null)
        sb = new StringBuffer();
      else
        sb.append(", ");
      sb.append("Column: ").append(ex.getColumnNumber());
    }
    if(sb == null)
    {
      sb = new StringBuffer();
    }
    else
    {
      sb.append(" - ");
    }
    sb.append(ex.getMessage());
    return sb.toString();
  }

  /**
   * Tries counts 1, 2, 3 and so on, each formatted with numericIncrementFormat and substituted for
   * every % in the mask, until a name does not exist in dir. With format 000 and mask out%.txt, if
   * out001.txt exists the result is out002.txt. The file itself is not created.
   */
  public static File nextFile(DecimalFormat numericIncrementFormat, String fileMask, File dir)
  {
    if(fileMask.indexOf('%') == -1)
    {
      throw new IllegalArgumentException("File mask '"+fileMask+"' does not contain a '%' character");
    }

    File f = null;
    long count = 1;

    while(f == null || f.exists())
    {
      String increment = numericIncrementFormat.format(count++);
      String filename = fileMask.replaceAll("%", increment);
      f = new File(dir, filename);
    }

    return f;
  }

  /**
   * Creates the destination's parent directories first, then copies in 512-byte chunks. Any
   * exception during opening or copying returns false; errors on close are ignored, so true means
   * the copy loop finished. A partly written destination stays in place after a failure.
   */
  public static boolean copyFile(String srcName, String destName)
  {
    File outFile = new File(destName);
    File parentFile = outFile.getParentFile();
    
    if (parentFile != null)
    {
      parentFile.mkdirs();
    }
    
    BufferedInputStream bis = null;
    BufferedOutputStream bos = null;

    try
    {
      byte buf[] = new byte[512];

      bis = new BufferedInputStream(new FileInputStream(srcName));
      bos = new BufferedOutputStream(new FileOutputStream(destName));

      int size;
      while((size = bis.read(buf)) > -1)
      {
        bos.write(buf, 0, size);
      }
    }
    catch(Exception e)
    {
      return false;
    }
    finally
    {
      try
      {
        if(bis != null) bis.close();
      }
      catch(IOException e) {}

      try
      {
        if(bos != null) bos.close();
      }
      catch(IOException e) {}
    }


    return true;
  }

  public static String readFile(File file) throws IOException{
    return readFile(file, "UTF-8");
  }

  /**
   * Reads the whole file into memory through a decoding reader in 4096-character chunks; the for
   * loop's update clause appends each chunk that was read.
   */
  public static String readFile(File file, String encoding) throws IOException{
    StringBuffer sb = new StringBuffer();
    BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
    char[] arr = new char[4096];
    for(int x = 0; (x = br.read(arr)) != -1; sb.append(arr, 0, x)){
    }
    br.close();
    return sb.toString();
  }

  public static void writeFile(File f, String str) throws IOException {
    writeFile(f, str, "UTF-8");
  }

  public static void writeFile(File f, String str, String encoding) throws IOException {
    writeFile(f, str, encoding, false);
  }

  /**
   * Creates any missing parent directories, then writes through an encoding writer, appending when
   * append is true. A null str still opens the file, so it is created, or truncated to empty
   * unless appending.
   */
  public static void writeFile(File f, String str, String encoding, boolean append) throws IOException {
    File parentFile = f.getParentFile();
    if (parentFile != null) {
        parentFile.mkdirs();
    }
    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f, append), encoding));
    if(str != null) bw.write(str);
    bw.flush();
    bw.close();
  }

  /**
   * Consumes exactly four bytes from the stream. count always reaches 4, and an end-of-stream read
   * of -1 is stored as the byte 0xFF.
   */
  public static String getEncodingName(InputStream stream)
                                       throws IOException
  {
      // UTF-8, UTF-16, ISO-10646-UTF-1, EBCDIC, others
      byte[] b4 = new byte[4];
      int count;
      for (count = 0; count < 4; count++)
      {
          b4[count] = (byte) stream.read();
      }
      return (String)getEncodingName(b4, count)[0];
  }


  /**
   * Returns a pair of encoding name and byte-order flag: TRUE for big-endian, FALSE for
   * little-endian, and null where the order does not apply or is unusual. Signatures are tried
   * from the shortest, and anything unrecognised, or fewer bytes than a check needs, defaults to
   * UTF-8.
   */
  private static Object[] getEncodingName(byte[] b4, int count){
    if(count < 2) return new Object[]{"UTF-8", null};
    // Masking with 0xFF turns the signed bytes into 0 to 255 so that they compare with the
    // unsigned constants below.
    int b0 = b4[0] & 0xFF;
    int b1 = b4[1] & 0xFF;
    if (b0 == 0xFE && b1 == 0xFF)
    {
        // UTF-16, with BOM
        return new Object[]{"UTF-16", Boolean.TRUE};
    }
    if (b0 == 0xFF && b1 == 0xFE)
    {
        // UTF-16, with BOM
        return new Object[]{"UTF-16", Boolean.FALSE};
    }
    if(count < 3) return new Object[]{"UTF-8", null};

    int b2 = b4[2] & 0xFF;
    if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF)
    {
        // UTF-8 with a BOM
        return new Object[]{"UTF-8", null};
    }
    if(count < 4) return new Object[]{"UTF-8", null};

    int b3 = b4[3] & 0xFF;
    if (b0 == 0x00 && b1 == 0x00 && b2 == 0x00 && b3 == 0x3C)
    {
        // UCS-4, big endian (1234)
        return new Object[]{"ISO-10646-UCS-4", Boolean.TRUE};
    }
    if (b0 == 0x3C && b1 == 0x00 && b2 == 0x00 && b3 == 0x00)
    {
        // UCS-4, little endian (4321)
        return new Object[]{"ISO-10646-UCS-4", Boolean.FALSE};
    }
    if (b0 == 0x00 && b1 == 0x00 && b2 == 0x3C && b3 == 0x00)
    {
        // UCS-4, unusual octet order (2143)
        return new Object[]{"ISO-10646-UCS-4", null};
    }
    if (b0 == 0x00 && b1 == 0x3C && b2 == 0x00 && b3 == 0x00)
    {
        // UCS-4, unusual octect order (3412)
        return new Object[]{"ISO-10646-UCS-4", null};
    }
    if (b0 == 0x00 && b1 == 0x3C && b2 == 0x00 && b3 == 0x3F)
    {
        // UTF-16, big-endian, no BOM
        // (or could turn out to be UCS-2...
        return new Object[]{"UTF-16", Boolean.TRUE};
    }
    if (b0 == 0x3C && b1 == 0x00 && b2 == 0x3F && b3 == 0x00)
    {
        // UTF-16, little-endian, no BOM
        // (or could turn out to be UCS-2...
        return new Object[]{"UTF-16", Boolean.FALSE};
    }
    if (b0 == 0x4C && b1 == 0x6F && b2 == 0xA7 && b3 == 0x94)
    {
        // EBCDIC
        return new Object[]{"CP037", null};
    }
    // default encoding
    return new Object[]{"UTF-8", null};
  }


  /**
   * Check if this is a textual source
   */
  public static boolean isTextualSource(Source s)
  {
    // Membership is tested with instanceof, so subclasses of these sources count as textual too.
    return s instanceof TextualSource || s instanceof XMLSource || s instanceof JsonSource || s instanceof SwiftSource;
  }
  public static boolean isTextualSink(Sink s)
  {
    // Same instanceof test for sinks, with tag-value pair sinks also counted as textual.
    return s instanceof TextualSink ||
           s instanceof XMLSink ||
           s instanceof TagValuePairSink ||
           s instanceof JsonSink ||
           s instanceof SwiftSink;
  }

  /**
   * Walks the complex element types reachable from the given type.
   */
  public synchronized static void initialise(ComplexDataType t) {
    // Visits each distinct complex element type reachable from t once, keyed by type name, so
    // recursive type graphs terminate; types from different models that share a name are visited
    // only once. t itself is not added first, so a cycle back to t walks its children one more
    // time. Apart from the type accessors it calls, the walk does no other work.
    initialise(t, new HashSet());
  }

  private synchronized static void initialise(ComplexDataType t,Set initializedTypes) {
    int elementDeclCount = t.getElementDeclCount();
    for (int i = 0; i < elementDeclCount; i++) {
      DataType type = t.getElementDecl(i).getType();
      if (type instanceof ComplexDataType) {
        String name = type.getName();
        if (!initializedTypes.contains(name)) {
          initializedTypes.add(name);
          initialise((ComplexDataType) type, initializedTypes);
        }
      }
    }
  }

  public static FileFilter regexFileFilter(String regex){
    // Semicolon-separated wildcard list; a null or empty argument becomes *, which accepts every
    // name.
    if(empty(regex)) regex = "*";
    return regexFileFilter(regex.split(";"));
  }

  /**
   * Each trimmed, non-empty wildcard becomes a regular expression by escaping dots and turning *
   * into .*, so *.xml becomes .*\.xml; other characters, such as ? or +, keep their regex meaning.
   * A filter with no patterns accepts every file.
   */
  public static FileFilter regexFileFilter(final String[] regex){
    return new FileFilter(){
      private RegExpEvaluator[] regexpArr;

      // Convert each wildcard pattern into a regular expression
      {
        Set patternSet = new HashSet();
        for(int i = 0; regex != null && i < regex.length; i++){
          String token = regex[i].trim();
          if(token.length() == 0){
            continue;
          }
          token = replaceAll(token, "\\.", "\\\\.");
          token = replaceAll(token, "\\*", ".*");

          patternSet.add(Utils.regex(token));
        }
        regexpArr = (RegExpEvaluator[]) patternSet.toArray(new RegExpEvaluator[patternSet.size()]);
      }

      public boolean accept(File pathname) {
        if(regexpArr == null || regexpArr.length == 0) return true;

        for(int i = 0; i < regexpArr.length; i++){
          if(regexpArr[i].matches(pathname.getName())) return true;
        }
        return false;
      }
    };
  }

  /**
   * Copies arrays of each primitive type, clones Object arrays and Lists recursively, copies
   * Timestamp and both Date types, and deep-clones ComplexDataObjects, re-parenting each clone
   * under parent with elementDeclName. Any other value, including String and boxed numbers, is
   * shared as is. A List always comes back as an ArrayList. Timestamp is tested before the Date
   * branches because it also extends java.util.Date.
   */
  public static Object cloneDeep(Object obj, ComplexDataObject parent, String elementDeclName) throws CloneNotSupportedException
  {
    if (obj == null)
    {
      return null;
    }

    Object clone;

    if (obj instanceof byte[])
    {
      int length = Array.getLength(obj);
      clone = Array.newInstance(byte.class, length);
      System.arraycopy(obj, 0, clone, 0, length);
    }
    else if (obj instanceof short[])
    {
      int length = Array.getLength(obj);
      clone = Array.newInstance(short.class, length);
      System.arraycopy(obj, 0, clone, 0, length);
    }
    else if (obj instanceof int[])
    {
      int length = Array.getLength(obj);
      clone = Array.newInstance(int.class, length);
      System.arraycopy(obj, 0, clone, 0, length);
    }
    else if (obj instanceof long[])
    {
      int length = Array.getLength(obj);
      clone = Array.newInstance(long.class, length);
      System.arraycopy(obj, 0, clone, 0, length);
    }
    else if (obj instanceof float[])
    {
      int length = Array.getLength(obj);
      clone = Array.newInstance(float.class, length);
      System.arraycopy(obj, 0, clone, 0, length);
    }
    else if (obj instanceof double[])
    {
      int length = Array.getLength(obj);
      clone = Array.newInstance(double.class, length);
      System.arraycopy(obj, 0, clone, 0, length);
    }
    else if (obj instanceof boolean[])
    {
      int length = Array.getLength(obj);
      clone = Array.newInstance(boolean.class, length);
      System.arraycopy(obj, 0, clone, 0, length);
    }
    else if (obj instanceof char[])
    {
      int length = Array.getLength(obj);
      clone = Array.newInstance(char.class, length);
      System.arraycopy(obj, 0, clone, 0, length);
    }
    else if (obj instanceof Object[])
    {
      int length = Array.getLength(obj);
      clone = Array.newInstance(obj.getClass().getComponentType(), length);
      for (int i = 0; i < length; i++)
      {
        Array.set(clone, i, cloneDeep(Array.get(obj, i), parent, elementDeclName));
      }
    }
    else if (obj instanceof List)
    {
      clone = new ArrayList();
      Iterator it = ((List)obj).iterator();
      while (it.hasNext())
      {
        ((List)clone).add(cloneDeep(it.next(), parent, elementDeclName));
      }
    }
    else if (obj instanceof Timestamp)
    {
      // The millisecond constructor keeps only millisecond precision, so setNanos restores the
      // full fraction of a second.
      clone = new Timestamp(((Timestamp) obj).getTime());
      ((Timestamp) clone).setNanos(((Timestamp) obj).getNanos());
    }
    else if (obj instanceof java.sql.Date) // java.sql.Date extends java.util.Date, so check it first
    {
      clone = new java.sql.Date(((java.sql.Date) obj).getTime());
    }
    else if (obj instanceof java.util.Date)
    {
      clone = new java.util.Date(((java.util.Date) obj).getTime());
    }
    else if (obj instanceof ComplexDataObject)
    {
      clone = ((ComplexDataObject)obj).cloneDeep();
      ((ComplexDataObject)clone).setParent(parent, elementDeclName);
    }
    else
    {
      clone = obj;
    }

    return clone;
  }

  /**
   * Calculates whether or not the java version starts with the given prefix
   */
  private static boolean getJavaVersionMatches(String version) {
    // Runs during static initialisation, after JAVA_VERSION has been assigned, as the field order
    // requires.
    if (JAVA_VERSION == null) return false;
    return JAVA_VERSION.startsWith(version);
  }
  /**
   * Gets the Java version as a float. Example return values:
   *  1.2f for JDK 1.2
   *  1.31f for JDK 1.3.1
   */
  private static float getJavaVersionAsFloat() {
    if (JAVA_VERSION == null) {
        return 0f;
    }
    // Keeps the first three characters and the digit after them, skipping a dot. For example,
    // "1.3.1" gives "1.31" (1.31f), "1.8.0_202" gives "1.80" (1.8f), and "11.0.2" gives "11.0" (11.0f).
    String str = JAVA_VERSION.substring(0, Math.min(3, JAVA_VERSION.length()));
    // When the three-character head ends with a dot, as with a two-digit major version, the digit
    // after it sits at index 3 instead of 4.
    int next = str.endsWith(".") ? 3 : 4;
    if (JAVA_VERSION.length() > next) {
        str = str + JAVA_VERSION.substring(next, next + 1);
    }
    return Float.parseFloat(str);
  }

  /**
   * Gets a system property, defaulting to <code>null</code> if the property
   * cannot be read.
   */
  private static String getSystemProperty(String property) {
    try {
        return System.getProperty(property);
    } catch (SecurityException ex) {
        // we are not allowed to look at this property
        return null;
    }
  }

  public static boolean isJavaVersionAtLeast(float requiredVersion) {
        // A 1.3.1 runtime gives 1.31f, which is below a required 1.4f, while 1.8 gives 1.8f and
        // passes.
        return JAVA_VERSION_FLOAT >= requiredVersion;
  }

  /**
   * Null maps to zero, unlike integerValue, which returns null for it. A Float, Double or
   * BigDecimal fails integerValue's final cast and is reported as an unsupported argument type.
   */
  public static BigInteger bigIntegerValueWrapper(final Number value) {
    if (value == null) {
      return BigInteger.ZERO;
    } else {
      try {
        return integerValue(value);
      } catch (ClassCastException e) {
        throw new IllegalArgumentException("Not supported argument type: " + value.getClass());
      }
    }
  }
  
  /**
   * Null maps to zero with scale 0. A Number type outside those decimalValue handles, such as
   * AtomicInteger, fails the final cast and becomes IllegalArgumentException.
   */
  public static BigDecimal bigDecimalValueWrapper(final Number value) {
    if (value == null) {
      return BigDecimal.valueOf(0);
    } else {
      try {
        return decimalValue(value);
      } catch (ClassCastException e) {
        throw new IllegalArgumentException("Not supported argument type: " + value.getClass());
      }
    }
  }

  public static boolean isBigDecimalOrBigInteger(final Number arg) {
    return (null != arg && (arg instanceof BigDecimal || arg instanceof BigInteger));
  }

  public static boolean isBigDecimalOrBigInteger(final Number arg1, final Number arg2) {
    return (isBigDecimalOrBigInteger(arg1) || isBigDecimalOrBigInteger(arg2));
  }

  public static boolean isBigInteger(final Number arg1, final Number arg2) {
    // Only BigInteger counts here; null arguments give false.
    return (arg1 instanceof BigInteger || arg2 instanceof BigInteger);
  }
  
  /**
   * An unset property gives def; a set one gives true only for true, yes or 1 in any case after
   * trimming, so any other value gives false even when def is true.
   */
  public static boolean booleanSystemProperty(String key, boolean def)
  {
    final String value = System.getProperty(key);
    
    if (value == null)
    {
      return def;
    }
    
    return value.trim().equalsIgnoreCase("true") || value.trim().equalsIgnoreCase("yes") ||
      value.trim().equalsIgnoreCase("1");
  }
  
  public static String stringSystemProperty(String key, String def)
  {
    final String value = System.getProperty(key);
    
    if (value == null)
    {
      return def;
    }
    
    // Set values are returned trimmed of surrounding white space.
    return value.trim();
  }
  
  /**
   * Instantiate the element reference from a root element class name and 
   * the defining Java type
   * <p>
   * The rootClassName should be the name of one of the following:
   * <ul>
   * <li>A Java class that implements {@link biz.c24.io.api.data.Element}</li>
   * <li>A Java class that defines a static <code>getInstance()</code> method that returns an <code>Element</code></li>
   * <li>A Java class that can be instantiated that returns an <code>Element</code> or <code>ComplexDataType</code></li>
   * </ul> 
   * @param rootClassName the Java class holding the element definition
   * @return the element identified by the root class selected
   */
  public static Element deriveElement(String rootClassName, ClassLoader classLoader)
  {
    Element element = null;
    try
    {
      if (rootClassName != null)
      {
        Class clazz = Class.forName(rootClassName, true, classLoader);

        Object obj = null;
        // Look for an implementation that gives a definitive reference
        try
        {
          Method m = clazz.getMethod("getInstance", (Class[])null);
          obj = m.invoke(null, (Object[])null);
        } catch (NoSuchMethodException e)
        {
        }
        catch (InvocationTargetException e)
        {
        }

        // If this doesn't work, try to generate an instance from which to inspect the type
        if(obj == null)
        {
          obj = clazz.newInstance();
        }

        if (obj instanceof Element)
        {
          element = (Element)obj;
        }
        // Instance could describe complexType
        else if (obj instanceof ComplexDataObject)
        {
          element = ((ComplexDataObject)obj).getDefiningElementDecl();
        }
        else if (obj instanceof ComplexDataType)
        {
          // Create an instance of the type's object class to get its defining element
          element = ((ComplexDataObject)Class.forName(((ComplexDataType)obj).getValidObjectClass().getName(), true, classLoader).newInstance()).getDefiningElementDecl();
        }
        else if (obj instanceof SimpleDataType)
        {
          throw new ClassNotFoundException("Error loading " + Element.class.getName() + "' from class "+rootClassName+" - type is not complex");
        }


        if (element == null)
        {
          throw new IllegalArgumentException("Error loading "+Element.class.getName()+" from class "+rootClassName);
        }
      }
    } catch (Exception e)
    {
      throw new IllegalArgumentException(getMessage(e));
    }
    return element;
  }

  /**
   * For a complex type with a content type, creates a new object from the component and sets its
   * parsed content; a complex type without one gives null. Simple types parse through the
   * component, and parse failures propagate as ParserException.
   */
  public static Object createSimpleValue(DataComponent component, String value) throws ParserException
  {
    DataType t = component.getType();
    if(t instanceof ComplexDataType)
    {
      ComplexDataType ct = (ComplexDataType) t;
      if(ct.getContentType() != null)
      {
        ComplexDataObject cObj = (ComplexDataObject)component.createObject();
        cObj.setContent(ct.getContentType().parseObject(value));
        return cObj;
      }
      else
      {
        // complex type without content
        return null;
      }
    }
    else
    {
      return component.parseObject(value);
    }
  }

  /**
   * Determines if externalized validation warnings should be suppressed.
   */
  public static boolean isSuppressExternalizedValidationWarnings()
  {
      // Either system property suppresses the warnings; both default to false when unset.
      return Utils.booleanSystemProperty(Utils.SYSTEM_PROPERTY_SUPPRESS_EXTERNALIZED_VALIDATION_WARNINGS, false) ||
          Utils.booleanSystemProperty(Utils.SYSTEM_PROPERTY_SUPPRESS_SWIFT_WARNINGS, false);
  }        

    /**
   * Escapes tab, newline and carriage return chars to Java escape sequences.
   *
   * @param str A String to be escaped.
   * @return The escaped String.
   */
  public static String escape(String str)
  {
    if(str == null)
      return str;
    // Java escapes..
    char[] strBytes = str.toCharArray();
    char[] newStrBytes = new char[strBytes.length * 2];
    int newIndex = 0;
    int index = 0;
    for(index = 0; index < strBytes.length; index++)
    {
      switch(strBytes[index])
      {
        case '\t':
          newStrBytes[newIndex++] = '\\';
          newStrBytes[newIndex++] = 't';
          break;

        case '\n':
          newStrBytes[newIndex++] = '\\';
          newStrBytes[newIndex++] = 'n';
          break;

        case '\r':
          newStrBytes[newIndex++] = '\\';
          newStrBytes[newIndex++] = 'r';
          break;

        default:
          newStrBytes[newIndex++] = strBytes[index];
      }
    }
    if( newIndex == index)
    {
      return str;
    }

    String retVal = new String(newStrBytes, 0, newIndex);

    return retVal;
  }

  /**
   * HTML text for a UI dialog. The license location shown is the first found of the IO_HOME system
   * property, the IO_HOME entry in the property cache, the IO_HOME environment variable and the
   * working directory. Calling getOptionalProperty loads the cache if it is not loaded yet, and
   * the environment lookup is skipped when IS_JAVA_1_4 is set.
   */
  public static String openEditionUIWarning(String name)
  {
    String licenseLocation = "";
    if(System.getProperty("IO_HOME") != null){
      licenseLocation = System.getProperty("IO_HOME");
    } else if (getOptionalProperty("IO_HOME") != null){
      licenseLocation = getOptionalProperty("IO_HOME");
    } else if (!IS_JAVA_1_4 && System.getenv("IO_HOME") != null){
      licenseLocation = System.getenv("IO_HOME");
    } else {
      licenseLocation = System.getProperty("user.dir");
    }
    
    return new StringBuilder()
        .append("<html>This is an unsupported instance of ").append(name).append("<br>")
        .append("and comes with no warranty or liability on Acme Software Limited.<br><br>")
        .append("<b>First time using C24-iO Studio?</b><br>")
        .append("Visit the <a href=\"https://knowledge.vendor.example/hc/en-us/categories/201011722-Getting-Started\">Getting Started Guide</a><br>")
        .append("You can find useful information on our resources page <a href=\"https://help.vendor.example/hc/en-us\">here</a><br>")
        .append("For any other questions, please have a look at our website <a href=\"http://www.vendor.example\">www.vendor.example</a><br><br>")
        .append("<b>NOTE:</b> If you do have a valid license please place it here:<br>")
        .append("\"<b>").append(licenseLocation).append("</b>\"<br>")
        .append("...and restart ").append(name).append(".</html>")
        .toString();
  }
  
  /**
   * Specifies the text that should be shown when using the Open Edition.
   */
  public static String openEditionWarning(String name)
  {
    // Lines are separated by CRLF so that printLicense can split them into banner lines; each
    // double CRLF produces a blank banner line.
    return 
      "This is an unsupported instance of the "+name+"\r\n" + 
      "and comes with no warranty or liability on Acme Software Limited.\r\n\r\n" +
      
      "You can find useful information on our resources page 'https://knowledge.vendor.example/hc/en-us/categories/200778785-Resources'\r\n" +
      "For any other questions, please have a look at our website 'http://www.vendor.example'\r\n\r\n" +
      
      "NOTE: If you do have a valid license, you need to specify the license \r\n" +
      "yourself in your java class by calling 'new biz.c24.io.api.C24().withLicence(...)'.";
  }

  /**
   * Convenience method to return the sales contact of the 
   * supplier given the license
   */
  public static String getSalesEmailAddress(License license)
  {
    // Derives the three flags from the license; noLicense is true only for null, and both other
    // flags are then false because each && short-circuits before getProductLicense.
    boolean isOEM = license != null && license.getProductLicense(IO.PRODUCT).isOEM();
    boolean isOpenEdition = license != null && license.getProductLicense(IO.PRODUCT).getEdition() == EditionType.OPEN;
    return getSalesEmailAddress(license == null, isOEM, isOpenEdition);
  }

  /**
   * Convenience method to return the sales contact of the 
   * supplier given the license state
   */
  public static String getSalesEmailAddress(boolean noLicense, boolean isOemProduct, boolean isOpenEdition){
    // The configured OEM sales property is consulted only for no license, an OEM product or the
    // Open Edition; otherwise, or when that property is unset, the result is DEFAULT_CONTACT_URL.
    String str = null;
    if (noLicense || isOemProduct || isOpenEdition)
    {
      if (properties == null)
      {
        // initialise assigns a new Properties object before anything can fail, so even a quiet
        // failure leaves properties non-null for the getProperty call below.
        initialiseQuietly();
      }
      str = properties.getProperty(OEM_SALES_EMAIL);
    }
    if(str == null) str = DEFAULT_CONTACT_URL;
    return str;
  }

  /**
   * Convenience method to return the support email address of the 
   * supplier given the license
   */
  public static String getSupportEmailAddress(License license)
  {
    // Same flag derivation as getSalesEmailAddress, falling back to DEFAULT_SUPPORT_EMAIL.
    boolean isOEM = license != null && license.getProductLicense(IO.PRODUCT).isOEM();
    boolean isOpenEdition = license != null && license.getProductLicense(IO.PRODUCT).getEdition() == EditionType.OPEN;
    return getSupportEmailAddress(license == null, isOEM, isOpenEdition);
  }

  /**
   * Convenience method to return the support email address of the 
   * supplier given the license state
   */
  public static String getSupportEmailAddress(boolean noLicense, boolean isOemProduct, boolean isOpenEdition)
  {
    String str = null;
    if (noLicense || isOemProduct || isOpenEdition)
    {
      if (properties == null)
      {
        initialiseQuietly();
      }
      str = properties.getProperty(OEM_SUPPORT_EMAIL);
    }
    if(str == null){
      str = DEFAULT_SUPPORT_EMAIL;
    }
    return str;
  }

  /**
   * Convenience method to return the telephone number of the supplier
   * given the license
   */  
  public static String getSupportTelephoneNumber(License license)
  {
    // Derives the OEM and Open Edition flags from the license; a null license gives false for
    // both.
    boolean isOEM = license != null && license.getProductLicense(IO.PRODUCT).isOEM();
    boolean isOpenEdition = license != null && license.getProductLicense(IO.PRODUCT).getEdition() == EditionType.OPEN;
    return getSupportTelephoneNumber(false, isOEM, isOpenEdition);
  }
  
  /**
   * Convenience method to return the telephone number of the supplier
   * given the license state
   */
  public static String getSupportTelephoneNumber(boolean noLicense, boolean isOemProduct, boolean isOpenEdition){
    String str = null;
    if (noLicense || isOemProduct || isOpenEdition)
    {
      if (properties == null)
      {
        initialiseQuietly();
      }
      str = properties.getProperty(OEM_SUPPORT_TELEPHONE);
    }
    // The built-in fallback ends with CRLF, which printLicense expands into an indented
    // continuation line.
    if(str == null)
        str = "+44 20 0000 0000\r\n";
    return str;
  }

  /**
   * Convenience method to return the http url of the support site
   * for the supplier given the license
   */  
  public static String getSupportURL(License license)
  {
    // Derives the OEM and Open Edition flags from the license and falls back to SUPPORT_URL.
    boolean isOEM = license != null && license.getProductLicense(IO.PRODUCT).isOEM();
    boolean isOpenEdition = license != null && license.getProductLicense(IO.PRODUCT).getEdition() == EditionType.OPEN;
    return getSupportURL(false, isOEM, isOpenEdition);
  }

  /**
   * Convenience method to return the http url of the support site 
   * for the supplier given the license state
   */
  public static String getSupportURL(boolean noLicense, boolean isOemProduct, boolean isOpenEdition)
  {
    String str = null;
    if (noLicense || isOemProduct || isOpenEdition)
    {
      if (properties == null)
      {
        initialiseQuietly();
      }
      str = properties.getProperty(OEM_SUPPORT_URL);
    }
    if(str == null)
        str = SUPPORT_URL;
    return str;
  }
  
  /**
   * Convenience method to return the Contact Us URL of the
   * supplier given the license
   */
  public static String getContactUsURL(License license)
  {
    // Derives the OEM and Open Edition flags from the license and falls back to
    // DEFAULT_CONTACT_URL.
    boolean isOEM = license != null && license.getProductLicense(IO.PRODUCT).isOEM();
    boolean isOpenEdition = license != null && license.getProductLicense(IO.PRODUCT).getEdition() == EditionType.OPEN;
    return getContactUsURL(false, isOEM, isOpenEdition);
  }

  /**
   * Convenience method to return the Contact Us URL of the
   * supplier given the license state.
   */
  public static String getContactUsURL(boolean noLicense, boolean isOemProduct, boolean isOpenEdition)
  {
    String str = null;
    if (noLicense || isOemProduct || isOpenEdition)
    {
      if (properties == null)
      {
        initialiseQuietly();
      }
      str = properties.getProperty(OEM_CONTACTUS_URL);
    }
    if(str == null)
        str = DEFAULT_CONTACT_URL;
    return str;
  }

  /**
   * Convenience method to return a standard string for messages informing
   * users to contact the supplier for an evaluation license
   */
  public static String getContactUsForLicenseText(License license)
  {
    // Uses the sales lookup, so without an applicable OEM property the text names
    // DEFAULT_CONTACT_URL.
    return "Please contact " + Utils.getSalesEmailAddress(license) +" to request an evaluation license key.";
  }

  /**
   * Convenience method to return a standard string for messages informing
   * users to contact the supplier for an evaluation license
   */
  public static String getContactUsForLicenseText(boolean noLicense, boolean isOemProduct, boolean isOpenEdition)
  {
    return "Please contact " + Utils.getSalesEmailAddress(noLicense, isOemProduct, isOpenEdition) +" to request an evaluation license key.";
  }
  

  /**
   * Swallows every exception from loading. Because initialise has already replaced the properties
   * field, callers then see a non-null set that may be empty or partly loaded. It holds the same
   * class lock as initialise.
   */
  protected synchronized static void initialiseQuietly()
  {
    try
    {
      initialise();
    }
    catch (Exception e)
    {
      // We ignore this exception - it is highly likely to be because
      // we have no system properties file.
    }
  }

  public synchronized static void initialise() throws java.io.IOException
  {
    initialise(false);
  }
  
  /**
   * Returns at once when already loaded, unless forceReload is set. Otherwise the cache is
   * replaced, and the file name comes from the properties.filename system property or defaults to
   * system.properties, resolved against C24_HOME_DIR when set. A missing or unreadable file falls
   * back to a classpath resource; if that is absent too, the original IOException is thrown. On
   * success every JVM system property is copied in last, overriding file entries with the same
   * key.
   */
  public synchronized static void initialise(final boolean forceReload) throws java.io.IOException
  {
    
    if (properties != null && !forceReload)
    {
      return;
    }
    
    // Assigned before loading, so the cache is non-null even if this method then throws; the lazy
    // getters reload only when properties is null, so a failed load is not retried by them.
    properties = new Properties();
    filename = System.getProperty("properties.filename");
    
    if (filename == null) {
      filename = "system.properties";
    }
    
    File f = null;
    
    if (C24_HOME_DIR == null) {
      f = new File(filename);
    }
    else {
      f = new File(C24_HOME_DIR, filename);
    }
    
    try {
      if(!f.exists()) throw new IOException("No system properties found at: '" + f.getAbsolutePath() + "'");
      FileInputStream fis = new FileInputStream(f);
      try {
        properties.load(fis);
      } finally {
        fis.close();
      }
    } catch(IOException ioe) {
      try {
        InputStream is = Utils.class.getResourceAsStream("/biz.c24.system.properties");
        // Rethrowing ioe rather than a new exception keeps the message that names the missing file
        // path.
        if(is == null) throw ioe;
        try {
          properties.load(is);
        } finally {
          is.close();
        }
      } catch(IOException ioe2) {
        throw ioe;
      }
    }
    properties.putAll(System.getProperties());
  }

  /**
   * Return (possibly null) property
   * @param name
   * @return property value
   */
  public static String getOptionalProperty(String name)
  {    
    // Reads with get and a cast, so a non-String value stored under name, which initProperties or
    // setProperties can supply, throws ClassCastException; a missing key gives null.
    if (properties == null) initialiseQuietly();    
    return (String) properties.get(name);    
  }
  
  /**
   * Mandatory property
   * @param name
   * @return property value
   * @throws RuntimeException if not found
   */
  public static String getProperty(String name) {
    if(properties == null) initialiseQuietly();
    String value = getOptionalProperty(name);
    if(value == null) {
        // filename is whatever the last initialise set, so it is null when the cache was supplied
        // through initProperties without a load.
        throw new RuntimeException("Property '" + name + "' not defined in '" + filename + "'");
    }
    return value;
  }

  /**
   * Returns the localized message associated with a throwable, or the stringified 
   * class of the throwable if the localized message is null.
   * 
   * @param t - The throwable.
   * @return String. A non-null String value.
   */  
  public static String getMessage(Throwable t) { 
    String message = t.getLocalizedMessage();
    String className = t.getClass().getName();
    return (message != null) ? className + ": " + message : className;
  }
  
  /**
   * Load-on-demand system properities.
   *  
   * @return the system properities instance or null
   */
  protected static Properties getProperties()
  {
    if(properties == null)
    {
      initialiseQuietly();
    }
    return properties;
  }  
  
  
  /**
   * Initialise the system properties. This method is intended for test/development and will override existing properties.
   *
   * @param newprops properties to use in place of existing system properties
   */
  protected synchronized static void initProperties(Properties newprops)
  {
    // Replaces the cache wholesale; passing null makes the next lazy getter reload from disk.
    properties = newprops;
  }
  
  /**
   * Sets properties.  This method is intended for test/development and will override existing properties.
   * 
   * @param newProps The Properties to be set.
   * 
   * @see #getProperties()
   */  
  protected synchronized static void setProperties(Properties newProps)
  {
	  // Merges into the current cache, loading it first if needed, so loaded keys absent from
	  // newProps survive and shared keys take the new values.
	  Properties props = getProperties();
	  // populate the props instance variable to avoid re-initialization when 
	  // getProperties() is invoked later
	  props.putAll(newProps);
  }
  
  
  /**
   * Resets properties.  This method is intended for test/development and will override existing properties.
   * @see #getProperties()
   */
  protected static void resetProperties()
  {
    // Clearing the cache makes the next lazy getter call initialiseQuietly again.
    properties = null;
  }

  /**
   * @return true if we're running on a mac.
   */
  public static boolean isMacOS()
  {
      return System.getProperty("os.name").startsWith("Mac");
  }
  
  /*
	 * Checks if a String is empty ("") or null
	 * 
	 * @param text the String to check, may be null
	 * @return true if the String is empty or null
	 */
	public static boolean isEmpty(String text)
	{
		return (text == null || text.length() == 0);
	}

	/**
	 * Null-safe string equality
	 */
	public static boolean eq(String str1, String str2)
	{
		if (str1 == null)
		{
			return str2 == null;
		}
		return str1.equals(str2);
	}

	/**
	 * Null-safe object equality using equals
	 */
	public static boolean eq(Object o1, Object o2)
	{
		if (o1 == null)
		{
			return o2 == null;
		}
		return o1.equals(o2);
	}
  /* Returns the element List contained in a DataModel using a simple XPath String.*/
  public static List getElementsFromXPath(XPathStatement xPathStatement, ComplexDataObject complexDataObject){
    return getElementsFromXPath(xPathStatement.getXPath(), complexDataObject);
  }

  /* Returns the element List contained in a DataModel using a simple XPath String.*/
  public static List getElementsFromXPath(String xpathString, ComplexDataObject complexDataObject){
    StringTokenizer tokenizer = new StringTokenizer(xpathString, "/");
    List<String> xpath = new ArrayList<String>();
    while(tokenizer.hasMoreTokens()){
      xpath.add(tokenizer.nextToken());
    }

    return getElementsFromXPath(xpath, 0, complexDataObject);
  }

  /**
   * At each level the named children are visited in order; intermediate children that are not
   * complex are skipped, and at the last step every instance is collected whatever its type. For
   * path a/b over two a children holding one and two b children, the result lists the three b
   * values in document order.
   */
  private static List getElementsFromXPath(List<String> xpath, int index, ComplexDataObject complexDataObject){
    List elementList = new ArrayList();

    String elementName = xpath.get(index);

    if (complexDataObject.containsElementDecl(elementName)){
      for(int i = 0; i < complexDataObject.getElementCount(elementName); i++) {
        Object child = complexDataObject.getElement(elementName, i);
        if (xpath.size() > index + 1) {
          if (child instanceof ComplexDataObject){
            elementList.addAll(getElementsFromXPath(xpath, index + 1, (ComplexDataObject)child));
          } 
        } else{
          elementList.add(complexDataObject.getElement(elementName, i));
        }
      }
    }
    return elementList;
  }

  /**
   * Same path rules as getElementsFromXPath, counting matches instead of collecting them.
   */
  public static int countElementsFromXPath(String xpathString, ComplexDataObject complexDataObject){
    StringTokenizer tokenizer = new StringTokenizer(xpathString, "/");
    List<String> xpath = new ArrayList<String>();
    while(tokenizer.hasMoreTokens()){
      xpath.add(tokenizer.nextToken());
    }

    return countElementsFromXPath(xpath, 0, complexDataObject);
  }
  
  /* Returns the number of elements matched by a simple XPath from the given index.*/
  public static int countElementsFromXPath(List<String> xpath, int index, ComplexDataObject complexDataObject){
    int count = 0;
    String elementName = xpath.get(index);

    if (complexDataObject.containsElementDecl(elementName)){
      for(int i = 0; i < complexDataObject.getElementCount(elementName); i++) {
        Object child = complexDataObject.getElement(elementName, i);
        if (xpath.size() > index + 1) {
          if (child instanceof ComplexDataObject){
            count += countElementsFromXPath(xpath, index + 1, (ComplexDataObject)child);
          } 
        } else{
          count++;
        }
      }
    }
    return count;
  }
  
  /**
   * Quotes each string after escaping control characters and joins them with comma and space, so x
   * and y give 'x', 'y'; an empty array gives a pair of quote characters.
   */
  public static StringBuffer arrayToStringBuffer(String[] arr)
  {
    StringBuffer sb = new StringBuffer("'");
    for (int i = 0; i < arr.length; i++)
    {
      if (i > 0)
      {
        sb.append("', '");
      }
      sb.append(escape(arr[i]));
    }
    sb.append("'");
    return sb;
  }  
  
  /**
   * Whole-string match for two unsigned decimal integers joined by a dash, e.g. 10-20; negative
   * bounds do not match this pattern.
   */
  private static Pattern RANGE_PATTERN = Pattern.compile("\\d+-\\d+");

  /**
   * A range mask accepts a value that parses as an int within the inclusive bounds, so mask 10-20
   * accepts 15 and 20 but not 21; any other mask must equal the value exactly. Unparseable values,
   * bounds that overflow int and a null value all give false through the catch.
   */
  public static boolean compareEnumMask(EnumMask first, String value)
  {
    if (first == null) return false;
      
    try
    {
      String maskValue = first.getValue();
      if(RANGE_PATTERN.matcher(maskValue).matches())
      {
        // Range
        int indexOfDash = maskValue.indexOf("-");
        int min = Integer.parseInt(maskValue.substring(0, indexOfDash));
        int max = Integer.parseInt(maskValue.substring(indexOfDash + 1));
        
        int input = Integer.parseInt(value);        
        return (min <= input && input <= max);
      }
      else return maskValue.equals(value);
    } catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Same rule without the catch: a non-numeric or null value against a range throws
   * NumberFormatException, and a null value against a literal throws NullPointerException.
   */
  public static boolean isValueWithinRange(String value, String range)
  {
    if(RANGE_PATTERN.matcher(range).matches())
    {
      // Range
      int indexOfDash = range.indexOf("-");
      int min = Integer.parseInt(range.substring(0, indexOfDash));
      int max = Integer.parseInt(range.substring(indexOfDash + 1));
      
      int input = Integer.parseInt(value);        
      return (min <= input && input <= max);
    }
    else return value.equals(range);    
  }  
      
  
   /**
    * Convert a long into a hex string of byteSize hex digits (prefixed with '0x').
    * Higher digits of the long that don't fit are dropped.
    * @param    value    The long value
    * @param    byteSize The number of hex digits. 
    * @return   the hex string
    */
    private final static char[] HEX = {'0','1','2','3','4','5','6','7','8','9','A', 'B', 'C', 'D','E', 'F'}; 
    /**
     * Fills digits from the end of the buffer, least significant first, shifting four bits per
     * digit; toHex(255, 4) gives 0x00FF, toHex(0x1234, 2) gives 0x34, and toHex(-1, 4) gives
     * 0xFFFF, since the arithmetic shift keeps the sign bits.
     */
    public static String toHex(long value, int byteSize) 
    {
      char[] hexs = new char[byteSize];
      for (int i =0; i<byteSize;i++)
      {
        final int c = ((int) (value & 0x0F));
        hexs[byteSize - i - 1] = HEX[c];
        value >>= 4;
      }
      
      return "0x" + new String(hexs);
    }

    /**
     * Whether a non-repeating group element can be ignored within the given wrapper type, so that
     * its children can be treated as children of the wrapper.
     *
     * @param e the group element
     * @param wrapper The type that contains that element
     * @return true if the group element can be ignored
     */
    public static boolean isElementIgnorable(Element e, ComplexDataType wrapper)
    {
      // Only group elements can be ignored
      if(!e.isGroup())
      {
        return false;
      }

      if(e.isRepeating())
      {
        return false;
      }

      // Content models must match
      if(wrapper.getContentModel() != ((ComplexDataType)e.getType()).getContentModel())
      {
        return false;
      }

      // Local groups, or any group inside a choice
      if(e.getRef() == null || wrapper.getContentModel() == ContentModelEnum.CHOICE)
      {
        // Must be an optional group inside a sequence, from the same model when referenced
        if(wrapper.getContentModel() != ContentModelEnum.SEQUENCE ||
                (e.getRef() != null && e.getRef().getModel() != e.getModel()))
        {
          // Reached for a local group or for any group whose wrapper is a choice; because a choice
          // wrapper fails the SEQUENCE test here, no group passes inside a choice, and a
          // referenced group must also come from its own model.
          return false;
        }

        if(!e.isOptional())
        {
          return false;
        }

        // A local optional group passes only when every child declaration is abstract; a group
        // with no child declarations passes vacuously.
        ComplexDataType et = (ComplexDataType)e.getType();
        int elementCount = et.getElementDeclCount();
        for(int i=0; i < elementCount; i++)
        {
          if(!et.getElementDecl(i).isAbstract())
          {
            return false;
          }
        }
      }
      else
      {
        // A referenced group in a non-choice wrapper passes when every child of the referenced
        // type is optional and that type declares no attributes.
        for(int i=0, size = ((ComplexDataType)e.getRef().getType()).getElementDeclCount(); i < size; i++)
        {
          if(!((ComplexDataType)e.getRef().getType()).getElementDecl(i).isOptional())
          {
            return false;
          }
        }

        if (((ComplexDataType)e.getRef().getType()).getAttrDeclCount() > 0)
        {
          return false;
        }
      }

      return true;
    }

  /**
   * Indicates whether a DataComponent is a group and every child is optional.
   *
   * @param component The DataComponent to check
   * @return True if the DataComponent is a group and all children are optional.
   */
  public static boolean isGroupOptional(DataComponent component)
  {
    // Recursive check. Every attribute and non-group element must be optional, and nested groups
    // must themselves be optional. In a choice group, an optional nested group returns true at
    // once, whatever the children checked before it gave; non-group children still combine through
    // the and.
    if (!component.isGroup())
    {
      return false;
    }

    boolean result = true;
    final ComplexDataType type = (ComplexDataType) component.getType();

    // Check Attributes (should all be optional as none should be group :-)
    for(int i=0, size = type.getAttrDeclCount(); i < size; i++)
    {
      Attribute child = type.getAttrDecl(i);
      result &= child.isOptional();
    }

    // Check Elements (may be a mix of groups and elements)
    for(int i=0, size = type.getElementDeclCount(); i < size; i++)
    {
      Element child = type.getElementDecl(i);

      if (child.isGroup())
      {
        final boolean childResult = Utils.isGroupOptional(child);
        // If a choice, child result is as good as a result
        if (((ComplexDataType) component.getType()).getContentModel() == ContentModelEnum.CHOICE && childResult)
        {
          return true;
        }
        else result &= childResult;
      }
      else
      {
        result &= child.isOptional();
      }
    }

    return result;
  }
  
  /**
   * Checks to see if the PREON returned by the {@code PreonSink} is validated against the {@code ComplexDataObject}.
   * @param cdo the {@code ComplexDataObject} to be checked against with.
   * @return {@code true} if the PREON returned by the {@code PreonSink} is validated against the {@code ComplexDataObject}
   */
  public static boolean checkPreonAgainstCdo(final ComplexDataObject cdo) {
    return checkPreonAgainstCdo(cdo, false);
  }

  /**
   * Checks to see if the PREON returned by the {@code PreonSink} is validated against the {@code ComplexDataObject}.
   * @param cdo the {@code ComplexDataObject}to be checked against with.
   * @param printPreonContext to print the PREON context.
   * @return {@code true} if the PREON returned by the {@code PreonSink} is validated against the {@code ComplexDataObject}
   */
  public static boolean checkPreonAgainstCdo(final ComplexDataObject cdo, final boolean printPreonContext) {
    return checkPreonAgainstCdo(new PreonSink(), cdo, printPreonContext);
  }

  /**
   * Checks to see if the PREON returned by the {@code PreonSink} is validated against the {@code ComplexDataObject}.
   * @param preonSink The {@link PreonSink} to be used.
   * @param cdo the {@code ComplexDataObject}to be checked against with.
   * @param printPreonContext to print the PREON context.
   * @return {@code true} if the PREON returned by the {@code PreonSink} is validated against the {@code ComplexDataObject}
   */
  public static boolean checkPreonAgainstCdo(final PreonSink preonSink, final ComplexDataObject cdo, final boolean printPreonContext) {
    // Writes cdo to PREON form, optionally prints the context to standard output, reads the PREON
    // back through a PreonSource, then compares the written PREON with cdo field by field. The
    // read result is discarded, so that step only has to succeed. Reflection and IO failures are
    // logged at debug level and reported as false, while runtime exceptions from the comparison
    // propagate.
    try {
      final PreonContext preonContext = preonSink.writeToPreonWithContext(cdo);
      if (printPreonContext) {
        PreonContextTextualWriter.writeTo(System.out, preonContext);
      }

      final PreonSource source = new PreonSource();
      source.readFromPreon(preonContext.getPreon());
      return Utils.validatePREON(preonContext.getPreon(), cdo);
    } catch (final IOException e1) {
      cdo.getLog().debug(e1.getMessage(), e1);
    } catch (final InvocationTargetException e1) {
      cdo.getLog().debug(e1.getMessage(), e1);
    } catch (final NoSuchMethodException e1) {
      cdo.getLog().debug(e1.getMessage(), e1);
    } catch (final IllegalAccessException e1) {
      cdo.getLog().debug(e1.getMessage(), e1);
    }
    return false;
  }

  /**
   * Checks to see if the PREON data object is validated against the {@code ComplexDataObject}.
   * @param sdo The {@link PreonDataObject} to check against the {@link ComplexDataObject}.
   * @param cdo the {@code ComplexDataObject} to be checked against with.
   * @return {@code true} if the PREON is validated against the {@code ComplexDataObject}
   */
  public static boolean checkPreonAgainstCdo(final PreonDataObject sdo, final ComplexDataObject cdo) {
    // Same failure handling for a PREON object already at hand, without the write and read steps.
    try {
      return validatePREON(sdo, cdo);
    } catch (final IOException e) {
      cdo.getLog().debug(e.getMessage(), e);
    } catch (final InvocationTargetException e) {
      cdo.getLog().debug(e.getMessage(), e);
    } catch (final NoSuchMethodException e) {
      cdo.getLog().debug(e.getMessage(), e);
    } catch (final IllegalAccessException e) {
      cdo.getLog().debug(e.getMessage(), e);
    }
    return false;
  }

  /**
   * Checks to see if the PREON is validated against the {@code ComplexDataObject}.
   * @param sdo The {@link PreonDataObject} to check against the {@link ComplexDataObject}.
   * @param cdo the {@link ComplexDataObject} to be checked against with.
   * @return {@code true} if the PREON is validated against the {@code ComplexDataObject}
   * @throws NoSuchMethodException - If it does not find accessor methods for the Object.
   * @throws SecurityException - If reflective access is denied.
   * @throws IllegalAccessException - If an accessor method is not accessible.
   * @throws IllegalArgumentException - If an accessor is invoked on an unsuitable object.
   * @throws InvocationTargetException - If an accessor method throws an exception.
   * @throws IOException - If an IO exception occurs.
   */
  private static boolean validatePREON(PreonDataObject sdo, final ComplexDataObject cdo) throws NoSuchMethodException,
      SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, IOException {
    // Walks cdo's declared attributes, then its elements, reading the PREON side through getters
    // named from the PREON Java name. Declarations with a fixed or default value are skipped. A
    // mismatch is logged and clears valid while checking continues, except for repeating elements
    // whose presence or length differs, which return false at once. Single complex children are
    // checked by recursion.
    boolean valid = true;

    sdo = (PreonDataObject) sdo.clone();

    for (int i = 0; i < cdo.getType().getAttrDeclCount(); i++) {
      final Attribute attr = cdo.getType().getAttrDecl(i);

      // Attributes are skipped entirely when the PREON object is an AnyUnknownPreonDataObject.
      if (attr.getFixedValue() == null && attr.getDefaultValue() == null && !(sdo instanceof AnyUnknownPreonDataObject)) {
        String name = attr.getName();
        cdo.getLog().debug("Checking attribute " + name);

        // From here name is the PREON Java name used for the reflective getter, while the CDO side
        // is still read by the schema name.
        name = PreonSource.javaName(name, attr);
        if (attr instanceof AnyAttribute) {
          // Any-attributes are compared as entries keyed by name; a count or name mismatch throws
          // RuntimeException instead of returning false.
          final Object[] sdoResult = getArray(get(sdo, name));
          final Set<Map.Entry<Attribute, Object>> cdoResult = cdo.getUnknownAttributes();
          if (!compareAnyDataComponent(sdoResult, cdoResult, cdo.getLog())) {
            cdo.getLog().error("AnyAttribute comparison failed");
            valid = false;
          }
        } else {
          final Object cVal = cdo.getAttr(attr.getName());

          final Object sVal = (sdo != null) ? get(sdo, name) : null;

          cdo.getLog().info("Comparing " + cdo.getName() + "/" + name);
          if (!compare(sVal, cVal, attr, cdo.getLog())) {
            cdo.getLog().error("Comparison failed");
            valid = false;
          }
        }
      }
    }

    for (int i = 0; i < cdo.getType().getElementDeclCount(); i++) {
      final Element el = cdo.getType().getElementDecl(i);

      if (el.getFixedValue() != null || el.getDefaultValue() != null)
        continue;

      String name = PreonSource.javaName(el.getName(), el);
      cdo.getLog().debug("Checking element " + name);

      if (el instanceof AnyElement) {
        final Object[] sdoResult = getArray(get(sdo, name));
        final Set<Map.Entry<Element, List<Object>>> cdoResult = cdo.getUnknownElements();
        if (!compareAnyDataComponent(sdoResult, cdoResult, cdo.getLog())) {
          cdo.getLog().error("AnyAttribute comparison failed");
          valid = false;
        }
      } else if (el.getMaxCardinality() <= 1 && el.getMaxCardinality() != -1) {
        // Max cardinality 0 or 1 takes this single-valued branch. The element is compared when its
        // is...Set method reports it present, or when it is required outside a choice; a class
        // without that method counts as present.
        if (isPresent(cdo, name) || (!el.isOptional() && cdo.getType().getContentModel() != ContentModelEnum.CHOICE)) {
          Object cVal = null;
          cVal = cdo.getElement(el.getName());
          final Object sVal = sdo == null ? null : get(sdo, name);
          // A null on only one side fails, while nulls on both sides pass.
          if (cVal == null) {
            if (sVal != null) {
              cdo.getLog().error("CDO " + name + " + is null but PREON isn't");
              valid = false;
            }
          } else if (sVal == null) {
            cdo.getLog().info("Preon value is null for " + name + " on " + cdo.getName());
            valid = false;
          } else if (el.getType() instanceof SimpleDataType) {
            cdo.getLog().info("Comparing " + cdo.getName() + "/" + name);
            if (!compare(sVal, cVal, el, cdo.getLog())) {
              cdo.getLog().error("Comparison failed");
              valid = false;
            }
          } else if (!validatePREON((PreonDataObject) sVal, (ComplexDataObject) cVal)) {
            cdo.getLog().error("Comparison failed");
            valid = false;
          }
        }
      } else {
        final Object[] cVal;
        // Repeating values are read through getters on both sides, with lists turned into arrays;
        // an empty or null CDO side requires an empty or null PREON side.
        Object result = get(cdo, name);
        if (result instanceof List)
          result = ((List<?>) result).toArray();
        cVal = getArray(result);
        final Object[] sVal;
        result = get(sdo, name);
        if (result instanceof List)
          result = ((List<?>) result).toArray();
        sVal = getArray(result);
        if (cVal == null || cVal.length == 0) {
          if (sVal != null && sVal.length != 0) {
            cdo.getLog().error("CDO " + name + " is null/empty but PREON isn't");
            return false;
          }
        } else if (sVal == null || sVal.length != cVal.length) {
          cdo.getLog()
              .error("PREON " + name + " is empty and CDO isn't or the lengths of their arrays differ");
          return false;
        } else {
          // Members are compared pairwise by position, so a reordering counts as a mismatch.
          for (int j = 0; j < cVal.length; j++) {
            if (el.getType() instanceof SimpleDataType) {
              cdo.getLog().info("Comparing " + cdo.getName() + "/" + name);
              if (!compare(sVal[j], cVal[j], el, cdo.getLog())) {
                cdo.getLog().error("Comparison failed");
                valid = false;
              }
            } else if (!validatePREON((PreonDataObject) sVal[j], (ComplexDataObject) cVal[j])) {
              cdo.getLog().error("Comparison failed");
              valid = false;
            }
          }
        }

      }
    }
    return valid;
  }

  /**
   * Matches each PREON entry to the first CDO entry whose component has the same name and compares
   * their values with compare. Null or empty on both sides counts as equal. A count mismatch, or a
   * PREON name with no CDO counterpart, throws RuntimeException, while a value mismatch returns
   * false. Each PREON element must be a Map.Entry with a String key.
   */
  private static <T extends DataComponent, S> boolean compareAnyDataComponent(final Object[] sdoAnys,
      final Set<Map.Entry<T, S>> cdoAnys, final Logger logger) {
    if (sdoAnys == null || cdoAnys == null) {
      if ((sdoAnys == null || sdoAnys.length == 0) && (cdoAnys == null || cdoAnys.size() <= 0))
        return true;
      else
        throw new RuntimeException("Mismatch on number of PREON/CDO any attributes/elements");
    }
    if (sdoAnys.length != cdoAnys.size())
      throw new RuntimeException("Number of PREON and CDO Any datacomponents differ");

    for (final Object sdoAnyObj : sdoAnys) {
      final Map.Entry<String, Object> sdoEntry = (Map.Entry<String, Object>) sdoAnyObj;
      final String name = sdoEntry.getKey();
      final Object sdoValue = sdoEntry.getValue();

      boolean found = false;
      for (final Map.Entry<T, S> cdoEntry : cdoAnys) {
        final T dc = cdoEntry.getKey();
        if (dc.getName().equals(name)) {
          if (!compare(sdoValue, cdoEntry.getValue(), dc, logger))
            return false;
          found = true;
          break;
        }
      }
      if (!found)
        throw new RuntimeException("CDO any missing data component " + name);
    }
    return true;
  }

  /**
   * Normalises a value to Object[]: Object arrays as is, collections copied, primitive arrays
   * boxed element by element through Array.get, and a single value wrapped in a one-element array;
   * null stays null.
   */
  private static Object[] getArray(final Object val) {
    if (val == null)
      return null;
    if (val instanceof Object[]) {
      return (Object[]) val;
    }
    if (val instanceof Collection<?>) {
      return ((Collection<?>) val).toArray();
    }
    if (val.getClass().isArray()) {
      final int arrlength = Array.getLength(val);
      final Object[] outputArray = new Object[arrlength];
      for (int i = 0; i < arrlength; i++) {
        outputArray[i] = Array.get(val, i);
      }
      return outputArray;
    }
    return new Object[] { val };
  }

  /**
   * The order of the tests matters. ISO8601 values compare by text, both moved to GMT while either
   * lacks a zone. A null left side equals only a null right side. Unknown PREON data compares as
   * text against the other side's XML form, in either position. Comparable values use compareTo,
   * so BigDecimal 1.0 and 1.00 count as equal. Arrays compare by length and content, collections
   * pairwise in iteration order, and anything else with equals.
   */
  private static boolean compare(final Object lhs, final Object rhs, final DataComponent dataComponent,
      final Logger log) {
    if (lhs instanceof ISO8601Value) {
      final TimeZone lhsZone = ((ISO8601Value) lhs).getTimeZone();
      final TimeZone rhsZone = ((ISO8601Value) rhs).getTimeZone();
      if (lhsZone == null || rhsZone == null) {
        // Compare both values in GMT when either has no time zone
        ((ISO8601Value) lhs).setTimeZone(TimeZone.getTimeZone("GMT"));
        ((ISO8601Value) rhs).setTimeZone(TimeZone.getTimeZone("GMT"));
      }
      // After the text comparison both saved zones, possibly null, are set back, so the values
      // keep the zones they came in with.
      final boolean equal = lhs.toString().equals(rhs.toString());

      ((ISO8601Value) lhs).setTimeZone(lhsZone);
      ((ISO8601Value) rhs).setTimeZone(rhsZone);
      if (!equal) {
        log.error(lhs.toString() + " != " + rhs.toString());
      }
      return equal;
    }
    if (lhs == null) {
      final boolean equal = rhs == null;
      if (!equal) {
        log.error("null != " + (rhs == null ? "null" : rhs.toString()));
      }
      return equal;
    }
    if (lhs instanceof AnyUnknownPreonDataObject) {
      if (!(rhs instanceof ComplexDataObject)) {
        log.error("AnyUnknownPreonDataObject being compared against " + rhs.getClass().getName());
        return false;
      }
      try {
        final String lhsString = ((AnyUnknownPreonDataObject) lhs).getUnknownData();
        final String rhsString = C24.write((ComplexDataObject) rhs).as(C24.Format.XML).toStr();
        return lhsString.equals(rhsString);
      } catch (final IOException e) {
        throw new RuntimeException(e);
      }
    }
    if (rhs instanceof AnyUnknownPreonDataObject) {
      if (!(lhs instanceof ComplexDataObject)) {
        log.error("AnyUnknownPreonDataObject being compared against " + lhs.getClass().getName());
        return false;
      }
      try {
        final String rhsString = ((AnyUnknownPreonDataObject) rhs).getUnknownData();
        final String lhsString = C24.write((ComplexDataObject) lhs).as(C24.Format.XML).toStr();
        return lhsString.equals(rhsString);
      } catch (final IOException e) {
        throw new RuntimeException(e);
      }
    }
    // A null right side is reported as unequal before compareTo is reached.
    if (lhs instanceof Comparable<?>) {
      final boolean equal =
          rhs != null && ((Comparable<Comparable<?>>) lhs).compareTo((Comparable<?>) rhs) == 0;
      if (!equal) {
        log.error(lhs.toString() + " != " + rhs);
      }
      return equal;
    }
    // After the length check, primitive arrays are compared by the left side's element type, with
    // the right side cast to the same array type.
    if (lhs.getClass().isArray()) {
      if (Array.getLength(lhs) != Array.getLength(rhs)) {
        log.error("Arrays are not equal in length");
        return false;
      } else if (lhs instanceof byte[]) {
        final boolean equal = Arrays.equals((byte[]) lhs, (byte[]) rhs);
        if (!equal) {
          log.error(Arrays.toString((byte[]) lhs) + " != " + Arrays.toString((byte[]) rhs));
        }
        return equal;
      } else if (lhs instanceof boolean[]) {
        final boolean equal = Arrays.equals((boolean[]) lhs, (boolean[]) rhs);
        if (!equal) {
          log.error(Arrays.toString((boolean[]) lhs) + " != " + Arrays.toString((boolean[]) rhs));
        }
        return equal;
      } else if (lhs instanceof char[]) {
        final boolean equal = Arrays.equals((char[]) lhs, (char[]) rhs);
        if (!equal) {
          log.error(Arrays.toString((char[]) lhs) + " != " + Arrays.toString((char[]) rhs));
        }
        return equal;
      } else if (lhs instanceof double[]) {
        final boolean equal = Arrays.equals((double[]) lhs, (double[]) rhs);
        if (!equal) {
          log.error(Arrays.toString((double[]) lhs) + " != " + Arrays.toString((double[]) rhs));
        }
        return equal;
      } else if (lhs instanceof float[]) {
        final boolean equal = Arrays.equals((float[]) lhs, (float[]) rhs);
        if (!equal) {
          log.error(Arrays.toString((float[]) lhs) + " != " + Arrays.toString((float[]) rhs));
        }
        return equal;
      } else if (lhs instanceof int[]) {
        final boolean equal = Arrays.equals((int[]) lhs, (int[]) rhs);
        if (!equal) {
          log.error(Arrays.toString((int[]) lhs) + " != " + Arrays.toString((int[]) rhs));
        }
        return equal;
      } else if (lhs instanceof long[]) {
        final boolean equal = Arrays.equals((long[]) lhs, (long[]) rhs);
        if (!equal) {
          log.error(Arrays.toString((long[]) lhs) + " != " + Arrays.toString((long[]) rhs));
        }
        return equal;
      } else if (lhs instanceof short[]) {
        final boolean equal = Arrays.equals((short[]) lhs, (short[]) rhs);
        if (!equal) {
          log.error(Arrays.toString((short[]) lhs) + " != " + Arrays.toString((short[]) rhs));
        }
        return equal;
      } else {
        final Object[] lArr = (Object[]) lhs;
        final Object[] rArr = (Object[]) rhs;
        for (int i = 0; i < lArr.length; i++) {
          if (!compare(lArr[i], rArr[i], dataComponent, log)) {
            log.error("Array comparison failed - unequal member " + i);
            return false;
          }
        }
      }
    } else if (lhs instanceof Collection<?>) {
      // Walks both collections together; whichever side runs out first is reported as a
      // cardinality mismatch.
      final Iterator<?> lItr = ((Collection<?>) lhs).iterator();
      final Iterator<?> rItr = ((Collection<?>) rhs).iterator();
      while (lItr.hasNext()) {
        if (!rItr.hasNext()) {
          log.error("lhs has higher cardinality than rhs");
          return false;
        }
        if (!compare(lItr.next(), rItr.next(), dataComponent, log)) {
          log.error("Collection comparison failed");
          return false;
        }
      }
      if (rItr.hasNext()) {
        log.error("rhs has higher cardinality than lhs");
        return false;
      }
    } else {
      final boolean equal = lhs.equals(rhs);
      if (!equal) {
        log.error(lhs.toString() + " != " + rhs.toString());
      }
      return equal;
    }
    return true;
  }

  /**
   * Snapshot of the unknown elements as an array in the set's iteration order; the unchecked cast
   * is needed because an array of a generic type cannot be created directly.
   */
  public static Map.Entry<Element, List<Object>>[] getAnyElements(final ComplexDataObject cdo) {
    final Set<Map.Entry<Element, List<Object>>> unknowns = cdo.getUnknownElements();
    return unknowns.toArray((Map.Entry<Element, List<Object>>[]) new Map.Entry[unknowns.size()]);
  }

  /**
   * Same snapshot for the unknown attributes.
   */
  public static Map.Entry<Attribute, Object>[] getAnyAttributes(final ComplexDataObject cdo) {
    final Set<Map.Entry<Attribute, Object>> unknowns = cdo.getUnknownAttributes();
    return unknowns.toArray((Map.Entry<Attribute, Object>[]) new Map.Entry[unknowns.size()]);
  }

  /**
   * Calls the public no-argument getter named get plus name with its first letter upper-cased, so
   * name amount calls getAmount; an empty name throws StringIndexOutOfBoundsException.
   */
  private static Object get(final Object obj, final String name) throws NoSuchMethodException, SecurityException,
      IllegalAccessException, IllegalArgumentException, InvocationTargetException {
    final String methodName = "get" + name.substring(0, 1).toUpperCase() + name.substring(1);
    final Method m = obj.getClass().getMethod(methodName);
    return m.invoke(obj);
  }

  /**
   * Calls the method named is, plus name with its first letter upper-cased, plus Set, e.g.
   * isAmountSet; a class without it is treated as present, and a null return fails when unboxed.
   */
  private static boolean isPresent(final ComplexDataObject obj, final String name) throws SecurityException,
      IllegalAccessException, IllegalArgumentException, InvocationTargetException {
    final String methodName = "is" + name.substring(0, 1).toUpperCase() + name.substring(1) + "Set";
    try {
      final Method m = obj.getClass().getMethod(methodName);
      return (Boolean) m.invoke(obj);
    } catch (final NoSuchMethodException ex) {
      return true;
    }

  }

}
