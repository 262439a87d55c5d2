package biz.c24.api;

import biz.c24.ComponentType;
import biz.c24.EditionType;
import biz.c24.EulaType;
import biz.c24.ProductInfo;
import biz.c24.ProductType;
import biz.c24.VersionNumber;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.Base64Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * License management
 */

public final class License {

	public static final String C24_TECHNOLOGIES = "C24 Technologies Limited";
	private static ThreadLocal<SimpleDateFormat> DATE_FORMAT_INSTANCE = new ThreadLocal<SimpleDateFormat>(){
		public SimpleDateFormat get(){
			return new SimpleDateFormat("yyyy-MM-dd");
		}
	};
	public static final SimpleDateFormat DATE_FORMAT	= DATE_FORMAT_INSTANCE.get();
	public static final int STATUS_GREYED = 0;
	public static final int STATUS_ENABLED = 1;
	public static final int STATUS_DISABLED = 2;

	private static final boolean CAPABILITIES_ENABLED = true;
	
	private static final Map PRODUCTS = new HashMap();
	static {
		try {
			PRODUCTS.put(IO.getInstance().getProductType(), IO.getInstance());
		} catch (Error e) { /* ignored */ }
	}
	private static final String OPEN_EDITION_LICENSEE_NAME = "Open";

	public static final String FREE_SWIFTMT = "ANY_SWIFTMT";

	private String checksum;
	private String licensee;
	private String licenseeDescription;
	private Date expiryDate;
	private boolean evaluation;
	private boolean referenceImplementation;
	private boolean designtime;
	private boolean runtime;
	private boolean preon;
	private boolean perpetual;
	private List productLicenses = new ArrayList();
	private File file;

	public License(boolean openEdition) {
		if (openEdition) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.YEAR, 25);

			licensee = OPEN_EDITION_LICENSEE_NAME;
			licenseeDescription = "";
			expiryDate = cal.getTime();

			designtime = true;
			runtime = true;
			ProductLicense ioPL = addProductLicense();
			ioPL.product = IO.getInstance();
			VersionNumber version = IO.getBuildVersion();
			ioPL.version = version != null ? IO.getBuildVersion().toString() : "4.8.3x";
			ioPL.edition = EditionType.OPEN;
			ioPL.oem = false;

			// Add all components included in the Open Edition
			ComponentType[] components = IO.getInstance().getComponentTypes();
			for (int i = 0; i < components.length; i++) {
				if (components[i].isIncludedInEdition(EditionType.OPEN)) {
					ProductLicense.ComponentLicense cl = ioPL.addComponentLicense(components[i]);
					cl.status = STATUS_ENABLED;
				}
			}

			// Add any remaining components of each product, greyed out
			int productLicenseCount = getProductLicenseCount();
			for (int productLicenseIndex = 0; productLicenseIndex < productLicenseCount; productLicenseIndex++) {
				ProductLicense pl = getProductLicense(productLicenseIndex);

				ComponentType[] componentTypes = pl.getProduct().getComponentTypes();
				for (int j = 0; j < componentTypes.length; j++) {
					if (pl.getComponentLicense(componentTypes[j]) == null) {
						pl.addComponentLicense(componentTypes[j]);
					}
				}
			}
		}
	}

	public static License load() throws LicenseException {
		return load(new File("."));
	}
	
	public static License load(File file) throws LicenseException {
		
		if(file == null){
			return new License(true);
		}
		
		try {
			file = file.getCanonicalFile();
		} catch (IOException ex) {
			// just ignore at this point
		}

		File licenseFile = null;
		if (file.isDirectory()) {
			File[] directoryContents = file.listFiles();

			int licenseFileCount = 0;
			for (int i = 0; i < directoryContents.length; i++) {
				File f = directoryContents[i];
				if (f.getName().startsWith("license") && f.getName().endsWith(".dat")) {
					// This is a license file
					licenseFileCount++;
					licenseFile = f;
				}
			}
			if (licenseFileCount > 1) {
				throw new LicenseException("There is more than one license file present in '" + file.getAbsolutePath() + "', please delete all but the desired one and restart.");
			} else if (licenseFileCount == 0) {
				// if there is no license present, default to the open edition license
				return new License(true);
			}

		} else {
			licenseFile = file;
		}

		InputStream stream = null;
		try {
			stream = new FileInputStream(licenseFile);
			 License license = load(stream);
			 license.file = licenseFile;
			return license;
		} catch (FileNotFoundException ex) {
			throw new LicenseException("License not found, please contact " + Utils.getSupportEmailAddress(true, false, false), ex);
		} finally {
			try {
				if (stream != null) stream.close();
			} catch (IOException ex2) {
				// ignore
			}
		}
	}

	public static License load(InputStream stream) throws LicenseException {
		
		if(stream == null){
			return new License(true);
		}
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(true);

		try {
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			DocumentBuilder builder = factory.newDocumentBuilder();

			builder.setErrorHandler(
				new ErrorHandler(){
					public void fatalError(SAXParseException exception) {
					}
					public void error(SAXParseException e) {
					}
					public void warning(SAXParseException err) {
					}
				}
			);

			Document document = builder.parse(stream);

			Element licenseElement = (Element) document.getElementsByTagName("license").item(0);

			MessageDigest mainMD = MessageDigest.getInstance("SHA");
			mainMD.update("Two cows in a field. What do you make of this mad cow disease?, Doesn't affect me mate, I'm a hovercraft.".getBytes(Charset.forName("UTF-8")));

			License license = new License(false);
			license.checksum = getAttributeValue(licenseElement, "checksum");

			license.licensee = getAttributeValue(licenseElement, "licensee");
			if (license.licensee != null) {
				mainMD.update(license.licensee.getBytes("UTF-8"));
			}

			Node licenseeDescriptionNode;
			license.licenseeDescription = null!=(licenseeDescriptionNode = licenseElement.getElementsByTagName("licenseeDescription").item(0))
				&& null!=licenseeDescriptionNode.getChildNodes().item(0)
				? licenseeDescriptionNode.getChildNodes().item(0).getNodeValue() : "";
			mainMD.update(license.licenseeDescription.getBytes("UTF-8"));

			String expiryDate = getAttributeValue(licenseElement, "expiryDate");
			if (expiryDate != null) {
				license.expiryDate = DATE_FORMAT.parse(expiryDate);
				mainMD.update(expiryDate.getBytes(Charset.forName("UTF-8")));				
			}
			
			String evaluation;
			if ( (evaluation = getAttributeValue(licenseElement, "evaluation")) == null) {
				throw new LicenseException("License is invalid - please contact " + Utils.getSupportEmailAddress(true, false, false));
			}
			license.evaluation = Boolean.valueOf(evaluation).booleanValue();
			mainMD.update(evaluation.getBytes(Charset.forName("UTF-8")));

			String referenceImplementation = getAttributeValue(licenseElement, "reference_implementation");
			if (referenceImplementation != null) {
				license.referenceImplementation = Boolean.valueOf(referenceImplementation).booleanValue();
				mainMD.update(referenceImplementation.getBytes(Charset.forName("UTF-8")));
			}

			String runtime;
			if (null!=(runtime=getAttributeValue(licenseElement, "runtime"))) {
				license.runtime = Boolean.valueOf(runtime).booleanValue();
				mainMD.update(runtime.getBytes(Charset.forName("UTF-8")));
			}

			String designtime;
			if (null!=(designtime=getAttributeValue(licenseElement, "designtime"))) {
				license.designtime = Boolean.valueOf(designtime).booleanValue();
				mainMD.update(designtime.getBytes(Charset.forName("UTF-8")));
			}

			String preonValue;
			if ((preonValue = getAttributeValue(licenseElement, "preon")) == null) {
				preonValue = getAttributeValue(licenseElement, "sdo");
			}
			if (null != preonValue) {
				license.preon = Boolean.valueOf(preonValue).booleanValue();
				mainMD.update(preonValue.getBytes(Charset.forName("UTF-8")));
			}

			String perpetual;
			if (null!=(perpetual=getAttributeValue(licenseElement, "perpetual"))) {
				license.perpetual = Boolean.valueOf(perpetual).booleanValue();
				mainMD.update(perpetual.getBytes(Charset.forName("UTF-8")));
			}

			NodeList products = licenseElement.getElementsByTagName("product");
			int productNum = products.getLength();
			for (int i = 0; i < productNum; i++) {
				ProductLicense productLicense = license.addProductLicense();

				Element productElement = (Element) products.item(i);

				String productName = getAttributeValue(productElement, "product");
				ProductType productType = ProductType.getInstance(productName);
				ProductInfo product = (ProductInfo) PRODUCTS.get(productType);
				if (product == null) {
					throw new LicenseException("License contains an invalid product '" + productType.getKey() + "', please contact " + Utils.getSupportEmailAddress(true, false, false));
				}
				productLicense.product = product;
				mainMD.update(productName.getBytes(Charset.forName("UTF-8")));

				productLicense.version = getAttributeValue(productElement, "version");
				if (productLicense.version != null) {
					mainMD.update(productLicense.version.getBytes(Charset.forName("UTF-8")));
				}

				String edition;
				if ((edition = getAttributeValue(productElement, "edition")) != null) {
					productLicense.edition = EditionType.getInstance(edition);
					mainMD.update(edition.getBytes(Charset.forName("UTF-8")));
				}

				// Enable the components included in the licensed edition
				ComponentType[] componentTypes = productLicense.getProduct().getComponentTypes();
				for (int j = 0; j < componentTypes.length; j++) {
					if (componentTypes[j].isIncludedInEdition(productLicense.edition)) {
						ProductLicense.ComponentLicense cl = productLicense.addComponentLicense(componentTypes[j]);
						cl.status = STATUS_ENABLED;
					}
				}

				String oem = getAttributeValue(productElement, "oem");
				if (oem != null) {
					productLicense.oem = Boolean.valueOf(oem).booleanValue();
					if (null != oem) {
						mainMD.update((byte) (productLicense.oem ? 1 : 0 ));
					}
				}

				NodeList components = productElement.getElementsByTagName("component");
				int componentNum = components.getLength();
				for (int componentIndex = 0; componentIndex < componentNum; componentIndex++) {
					String componentName = getAttributeValue((Element) components.item(componentIndex), "component");

					ComponentType ct = ComponentType.getInstance(componentName);
					if (ct == null) {
						ct = ComponentType.createInstance(componentName, productLicense.getEdition());
					}

					ProductLicense.ComponentLicense componentLicense;
					if ((componentLicense = productLicense.getComponentLicense(ComponentType.getInstance(componentName))) == null) {
						componentLicense = productLicense.addComponentLicense(ComponentType.getInstance(componentName));
					}

					componentLicense.checksum = getAttributeValue((Element) components.item(componentIndex), "checksum");

					MessageDigest componentMD = MessageDigest.getInstance("SHA");
					componentMD.update("Two cows in a field. What do you make of this mad cow disease?, Doesn't affect me mate, I'm a hovercraft.".getBytes(Charset.forName("UTF-8")));
					componentMD.update(license.licensee.getBytes(Charset.forName("UTF-8")));
					componentMD.update(license.licenseeDescription.getBytes(Charset.forName("UTF-8")));
					if (expiryDate != null) {
						componentMD.update(expiryDate.getBytes(Charset.forName("UTF-8")));						
					}
					componentMD.update(componentName.getBytes(Charset.forName("UTF-8")));

					String statusValue = getAttributeValue((Element) components.item(componentIndex), "status");
					if (statusValue.equals("on")) {
						componentLicense.status = STATUS_ENABLED;
					} else if (statusValue.equals("off")) {
						componentLicense.status = STATUS_DISABLED;
					}
					componentMD.update(statusValue.getBytes(Charset.forName("UTF-8")));

					String componentExpiry = getAttributeValue((Element) components.item(componentIndex), "expiryDate");
					if (componentExpiry != null) {
						componentLicense.expiryDate = DATE_FORMAT.parse(componentExpiry);
						componentMD.update(componentExpiry.getBytes(Charset.forName("UTF-8")));
					}

					componentLicense.getChecksum();
					String check = Base64Utils.encode(componentMD.digest());
					if (!componentLicense.getChecksum().equals(check)) {
						throw new LicenseException("License contains invalid checksum, please contact " + Utils.getSupportEmailAddress(true, false, false));
					}
				}

				// Add the remaining components of the product, greyed out
				ComponentType[] typs = product.getComponentTypes();
				for (int j = 0; j < typs.length; j++) {
					if (productLicense.getComponentLicense(typs[j]) == null) {
						productLicense.addComponentLicense(typs[j]);
					}
				}

				NodeList textuals = productElement.getElementsByTagName("textualLicense");
				int textualNum = textuals.getLength();
				if (0 < textualNum) {
					String textual = textuals.item(0).getChildNodes().item(0).getNodeValue();
					productLicense.textualLicense = null!=textual ? textual : "";
					mainMD.update(productLicense.textualLicense.getBytes(Charset.forName("UTF-8")));
				}
			}

			license.getChecksum();
			String check = Base64Utils.encode(mainMD.digest());
			if (!license.getChecksum().equals(check)) {
				throw new LicenseException("License contains invalid checksums, please contact " + Utils.getSupportEmailAddress(true, false, false));
			}

			if (!license.perpetual && license.getExpiryDate().before(new Date())){
				boolean showException = System.getProperty("biz.c24.io.AllowExpiredLicence") == null;
				if(showException){
					throw new LicenseExpiredException("License expired on " + expiryDate + ", please contact " + Utils.getSalesEmailAddress(true, false, false) + " to request a new license", license.evaluation, expiryDate, license.getExpiryDate().getTime());
				}
				Utils.DEFAULT_LOG.warn("License expired on " + expiryDate + ", please contact " + Utils.getSalesEmailAddress(true, false, false) + " to request a new license");
				return new License(true);
			}
			
			return license;
		} catch (LicenseException ex) {
			throw ex;
		} catch (ParseException ex) {
			throw new LicenseException("License contains an invalid date, please contact " + Utils.getSupportEmailAddress(true, false, false));
		} catch (SAXException ex) {
			throw new LicenseException("License is invalid, please contact " + Utils.getSupportEmailAddress(true, false, false));
		} catch (NoSuchAlgorithmException ex) {
			throw new LicenseException("License algorithm not found, please contact " + Utils.getSupportEmailAddress(true, false, false));
		} catch (ParserConfigurationException ex) {
			throw new LicenseException("License is invalid, please contact " + Utils.getSupportEmailAddress(true, false, false));
		} catch (IOException ex) {
			throw new LicenseException("License is invalid, please contact " + Utils.getSupportEmailAddress(true, false, false), ex);
		}

	}

	/**
	 * @param max maximum number of days to look ahead
	 * @return number of days until licence expires or -1 if the licence extends further than max days into the future.
	 */
	public int daysUntilExpiry(int max) {
		GregorianCalendar futureCalendar = new GregorianCalendar();
		futureCalendar.add(GregorianCalendar.DAY_OF_YEAR, max);
		Date future = futureCalendar.getTime();
		if(perpetual){
			return 365;
		}
		if(getExpiryDate().before(future)){
			GregorianCalendar todayCalendar = new GregorianCalendar();
			for(int i = 0; i < max; i++){
				todayCalendar.add(GregorianCalendar.DAY_OF_YEAR, 1);
				if(todayCalendar.getTime().compareTo(getExpiryDate()) > 0){
					return i+1;
				}
			}
		}
		return -1;
	}

	public boolean isC24Licensee() {
		return licensee.equals(C24_TECHNOLOGIES)
				|| licensee.equals("Progress Software")
				|| licensee.equals("IONA Technologies")
				|| licensee.equals("Century 24 Solutions Ltd");
	}

	public String getLicensee() {
		return licensee;
	}

	public String getLicenseeDescription() {
		return licenseeDescription;
	}

	public Date getExpiryDate() {
		return (Date) expiryDate.clone();
	}

	public String getExpiryDateStr() {
		if (OPEN_EDITION_LICENSEE_NAME.equals(licensee)) {
			return "Unlicensed";
		} else if (perpetual) {
			return "Perpetual";
		} else {
			return DATE_FORMAT.format(expiryDate);
		}
	}

	public boolean isEvaluation() {
		return evaluation;
	}

	public boolean isReferenceImplementation() {
		return referenceImplementation;
	}

	public boolean isRuntime() {
		return runtime;
	}

	public boolean isDesigntime() {
		return designtime;
	}

	public boolean isPreon() {
		return preon;
	}

	public boolean isPerpetual() {
		return perpetual;
	}

	/**
	 * Returns key used to license customers, built from the expiry date and the licensee.
	 * @return licensee key
	 */
	public String getPurchaseKey() {
		return Base64Utils.encode(new String(getExpiryDateStr() + "-" + getLicensee()).getBytes(Charset.forName("UTF-8")));		
	}
	
	public String getChecksum() {
		return checksum;
	}

	public int getProductLicenseCount() {
		return productLicenses.size();
	}

	public ProductLicense getProductLicense(int index) {
		return (ProductLicense) productLicenses.get(index);
	}

	public ProductLicense getProductLicense(ProductType type) {
		int productLicenseCount = getProductLicenseCount();
		for (int i = 0; i < productLicenseCount; i++) {
			if (getProductLicense(i).getProduct().getProductType() == type) {
				return getProductLicense(i);
			}
		}
		return null;
	}

	/**
	 * Attempt to match the supplied license number against the supplied product type.
	 * @param type
	 * @param vn
	 * @throws LicenseException if the product type/version do not match
	 */
	public void checkProductLicenseVersion(ProductType type, VersionNumber vn) throws LicenseException {
		ProductLicense pl = getProductLicense(type);
		if (pl == null) {
			throw new LicenseException("License not valid for " + type.getKey());
		}
		pl.checkVersion(vn);
	}

	public ProductLicense.ComponentLicense getProductComponentLicense(ProductType prodType, ComponentType compType) {
		ProductLicense pl = getProductLicense(prodType);
		if (pl != null) {
			return pl.getComponentLicense(compType);
		} else {
			return null;
		}
	}

	public File getFile(){
		return file;
	}
	
	public boolean isProductComponentLicenseEnabled(ProductType prodType, ComponentType compType) {
		ProductLicense.ComponentLicense cl = getProductComponentLicense(prodType, compType);
		if (cl == null) {
			return false;
		} else {
			return cl.isEnabled();
		}
	}

	public boolean isProductComponentLicenseDisabled(ProductType prodType, ComponentType compType) {
		ProductLicense.ComponentLicense cl = getProductComponentLicense(prodType, compType);
		if (cl == null) {
			return false;
		} else {
			return cl.isDisabled();
		}
	}

	public boolean isProductComponentLicenseGreyed(ProductType prodType, ComponentType compType) {
		return !isProductComponentLicenseEnabled(prodType, compType) && !isProductComponentLicenseDisabled(prodType, compType);
	}

	private static String getAttributeValue(Element e, String name) {
		Node node = e.getAttributes().getNamedItem(name);
		if (null != node) {
			return node.getNodeValue();
		} else {
			return null;
		}
	}

	private ProductLicense addProductLicense() {
		ProductLicense pl = new ProductLicense();
		productLicenses.add(pl);
		return pl;
	}


    public static boolean containsWildCard(Map licensePermissionsCache, String uniqueID) {
        Object[] keys=licensePermissionsCache.keySet().toArray();
        for(int i=0;i<keys.length;i++){
            String key = keys[i].toString();
                if(key.endsWith("*")){
                    String keyWithoutAsterisk=key.replace("*", "");
                    if(uniqueID.startsWith(keyWithoutAsterisk)){
                    	return true;
                    }
                }
        }
        return false;
    }
    
	public final class ProductLicense {
		private ProductInfo product;
		private String version;
		private EditionType edition;
		private boolean oem;
		private List componentLicenses = new ArrayList();
		private String textualLicense;

		private ProductLicense() {
		}

		/**
		 * Attempt to match the supplied library version number with the
		 * supplied product license number.
		 * @param vn
		 * @throws LicenseException if the version does not match the license version
		 */
		public void checkVersion(VersionNumber vn) throws LicenseException {
			// split the version number into major and minor
			String release = version.substring(0, version.indexOf('.'));
			String major = version.substring(version.indexOf('.') + 1, version.lastIndexOf('.'));
			String minor = version.substring(version.lastIndexOf('.') + 1, version.length());
			String build = "x";
			if (minor.indexOf('b') != -1) {
				minor = minor.substring(0, minor.indexOf('b'));
			}
			if (minor.indexOf('_') != -1) {
				build = minor.substring(minor.indexOf('_') + 1);
				minor = minor.substring(0, minor.indexOf('_'));
			}
			if (minor.indexOf("-SNAPSHOT") != -1) {
				minor = minor.substring(0, minor.indexOf("-SNAPSHOT"));
			}
			if (minor.indexOf("-RC") != -1) {
				minor = minor.substring(0, minor.indexOf("-RC"));
			}

			// perform the checks
			if (release.equals("x")) {
				return;
			} else {
				if (Integer.parseInt(release) < vn.getRelease()) {
					throw new LicenseException("License not valid for version " + vn.toString() + ", please contact " + Utils.getSupportEmailAddress(true, false, false));
				}
			}

			if (major.equals("x")) {
				return;
			} else {
				if (Integer.parseInt(major) < vn.getMajorVersion()) {
					throw new LicenseException("License not valid for version " + vn.toString() + ", please contact " + Utils.getSupportEmailAddress(true, false, false));
				}
			}

			if (minor.equals("x")) {
				return;
			} else {
				if (Integer.parseInt(minor) < vn.getMinorVersion()) {
					throw new LicenseException("License not valid for version " + vn.toString() + ", please contact " + Utils.getSupportEmailAddress(true, false, false));
				}
			}

			if (build.equals("x")) {
				return;
			}
		}

		public ProductInfo getProduct() {
			return product;
		}

		public String getVersion() {
			return version;
		}

		public EditionType getEdition() {
			return edition;
		}

		public boolean isOEM() {
			return oem;
		}

		public EulaType getEula(){
			return EulaType.GENERIC;
		}

		private ComponentLicense addComponentLicense(ComponentType component) {
			if (getComponentLicense(component) != null) {
				throw new RuntimeException("License already added");
			}
			ComponentLicense cl = new ComponentLicense(component);
			componentLicenses.add(cl);
			return cl;
		}

		public int getComponentLicenseCount() {
			return componentLicenses.size();
		}

		public ComponentLicense getComponentLicense(int index) {
			return (ComponentLicense) componentLicenses.get(index);
		}

		public ComponentLicense getComponentLicense(ComponentType type) {
			int componentLicenseCount = getComponentLicenseCount();
			for (int i = 0; i < componentLicenseCount; i++) {
				if (getComponentLicense(i).getComponent() == type) {
					return getComponentLicense(i);
				}
			}
			return null;

		}

		public boolean isComponentLicenseEnabled(ComponentType type) {
			ComponentLicense cl = getComponentLicense(type);
			if (cl == null) {
				return false;
			} else {
				return cl.isEnabled();
			}
		}

		public boolean isComponentLicenseDisabled(ComponentType type) {
			ComponentLicense cl = getComponentLicense(type);
			if (cl == null) {
				return false;
			} else {
				return cl.isDisabled();
			}
		}

		public boolean isComponentLicenseGreyed(ComponentType type) {
			return !isComponentLicenseEnabled(type) && !isComponentLicenseDisabled(type);
		}

		public String getTextualLicense() {
			return textualLicense;
		}

		public String toString() {
			return product.getProductType().getKey();
		}

		/**
		 * Returns the permissions of this license. No permissions are read from the textual license,
		 * so the returned map is always empty.
		 * @return map of permissions
		 */
		public Map permissions(){
			Map licensePermissionsCache=new HashMap();
			if(Utils.empty(getTextualLicense())){
				return licensePermissionsCache;
			}
			new StringTokenizer(getTextualLicense(), "\r\n");
			return licensePermissionsCache;
		}
		
		public final class ComponentLicense {
			private ComponentType component;
			private Date expiryDate;
			private int status = STATUS_GREYED;
			private String checksum;

			private ComponentLicense(ComponentType component) {
				if (component == null) {
					throw new NullPointerException();
				}
				this.component = component;
			}

			public ComponentType getComponent() {
				return component;
			}

			public Date getExpiryDate() {
				if (expiryDate == null) {
					return License.this.expiryDate; // failing to specify an expiry date on the component means it will match the general expiry date
				} else {
					return expiryDate;
				}
			}

			public String getExpiryDateStr() {
				if (expiryDate == null) {
					return License.this.getExpiryDateStr(); // failing to specify an expiry date on the component means it will match the general expiry date
				} else {
					return DATE_FORMAT.format(expiryDate);
				}
			}

			public int getStatus() {
				return status;
			}

			public String getStatusString() {
				if (status == STATUS_ENABLED) return "Enabled";
				else if (status == STATUS_DISABLED) return "Disabled";
				else return "Greyed Out";
			}

			public String getChecksum() {
				return checksum;
			}

			public boolean isEnabled() {
				return status == STATUS_ENABLED
					&& (License.this.perpetual || new Date().compareTo(getExpiryDate()) <= 0);
			}

			public boolean isDisabled() {
				return status == STATUS_DISABLED;
			}

			public boolean isGreyed() {
				return !isEnabled() && !isDisabled();
			}

			public String toString() {
				return component.getKey();
			}
		}
	}
}
