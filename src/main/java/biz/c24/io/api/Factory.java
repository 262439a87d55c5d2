/*
 * Builds parsing and output objects for the iO runtime from a project XML file. A static
 * newInstance reads the file, with no data model, into a generic ComplexDataObject tree and picks
 * one "configuration" child as the default. The constructor marks every attribute declared as "id"
 * with the ID type and tries to load optional database support by reflection. Public methods then
 * look up a configuration by name, falling back to the default, and build a Source, Sink,
 * Transform or Element from its child elements by matching element names. initDomainConstraints
 * registers validators and enumerations in the process-wide DomainConstraintManager singleton.
 */
package biz.c24.io.api;

import biz.c24.io.api.data.Annotation;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DefaultEnumeration;
import biz.c24.io.api.data.DomainConstraintManager;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.IDDataType;
import biz.c24.io.api.data.SourcedEnumeration;
import biz.c24.io.api.data.URISourcedEnumeration;
import biz.c24.io.api.data.ValidationRule;
import biz.c24.io.api.data.Validator;
import biz.c24.io.api.data.XPathStatement;
import biz.c24.io.api.presentation.BinarySink;
import biz.c24.io.api.presentation.BinarySource;
import biz.c24.io.api.presentation.FIXSource;
import biz.c24.io.api.presentation.JavaClassSink;
import biz.c24.io.api.presentation.JavaClassSource;
import biz.c24.io.api.presentation.Sink;
import biz.c24.io.api.presentation.Source;
import biz.c24.io.api.presentation.SwiftSink;
import biz.c24.io.api.presentation.SwiftSource;
import biz.c24.io.api.presentation.TagValuePairSink;
import biz.c24.io.api.presentation.TextualSink;
import biz.c24.io.api.presentation.TextualSource;
import biz.c24.io.api.presentation.XMLSink;
import biz.c24.io.api.presentation.XMLSource;
import biz.c24.io.api.transform.Transform;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * All fields are set in the constructor. Apart from retyping id attributes in the project tree at
 * construction, the only shared state the methods change is the DomainConstraintManager singleton.
 */
public class Factory
{
  /**
   * Target configuration specifies a Datamodel
   */
  public static final int DATAMODEL = 0;
  /**
   * Target configuration specifies a Transform
   */
  public static final int TRANSFORM = 1;
  
  /**
   * The same text is used as the element name of each configuration in the project file and as the
   * query key that picks one in a project URI, as in "?configuration=name".
   */
  private static String CONFIGURATION = "configuration";

  /**
   * Root "project" element of the parsed file. Domain constraints and the list of named
   * configurations are read from here.
   */
  private final ComplexDataObject project;
  /**
   * Configuration chosen when the file was loaded. It is returned by getConfigurationNode when the
   * name is null or matches its name attribute.
   */
  private final ComplexDataObject config;
  /**
   * Absolute parent folder of the project file, used to resolve relative url elements. It can be
   * null if the file has no parent folder, and initInputStream handles that case.
   */
  private final File basedir; 
  /**
   * Used for every class loaded by name from the project file: remote components, validators,
   * target classes and sourced enumerations.
   */
  private ClassLoader loader;
  
  /**
   * Stays null when the database implementation class is absent. Each database-backed constraint
   * checks it and throws IllegalStateException instead of failing later.
   */
  private DatabaseFactory dbFactory = null;

  /**
   * Callers reach this only through newInstance, which has already checked the root element name
   * and chosen the default configuration.
   */
  private Factory(ComplexDataObject prj, ComplexDataObject defaultConfig, File basedir, ClassLoader loader) throws FactoryException
  {
    this.project = prj;
    this.config = defaultConfig;
    this.basedir = basedir;
    this.loader = loader;
    // Without this fallback, a null loader passed to Class.forName would mean the bootstrap
    // loader, which cannot see application classes.
    if(loader == null){
      //Fall back to the loader of this class
      this.loader = getClass().getClassLoader();
    }
    
    // Runs before anything else reads the tree, so later lookups see the retyped id attributes.
    typeIDAttributes(prj);
    
    try{
      // Class.forName with one argument uses this class's own loader, not the supplied one. A
      // missing class only disables database support, but a class that is present and fails to
      // instantiate stops construction.
      Class<? extends DatabaseFactory> clazz = (Class<? extends DatabaseFactory>) Class.forName("biz.c24.io.api.database.DatabaseFactoryImpl");
      dbFactory = clazz.newInstance();
    }catch(ClassNotFoundException e){
      // Absence is expected when the database jars are not deployed, so it is logged at info level
      // and not treated as an error.
      Utils.DEFAULT_LOG.info("Runtime Database library is not on the classpath - iO Database support disabled");
    }catch(InstantiationException e){
      Utils.DEFAULT_LOG.error("Failed to initialise iO Runtime Database support",e);
      throw new IllegalStateException("Failed to initialise iO Runtime Database support",e);
    }catch(IllegalAccessException e){
       Utils.DEFAULT_LOG.error("Failed to initialise iO Runtime Database support",e);
       throw new IllegalStateException("Failed to initialise iO Runtime Database support",e);
    }
  }
  
  /**
   * Walks the tree depth first. For each element declaration whose type is complex, it recurses
   * into every occurrence, then sets the IDDataType on this object's attribute declarations named
   * "id" in any case. For example, "Id" and "ID" both match. Only declarations change, not
   * attribute values.
   */
  private void typeIDAttributes(ComplexDataObject obj)
  {
    int eDeclCount = obj.getElementDeclCount();
    for (int i = 0; i < eDeclCount; i++) {
      Element e = obj.getElementDecl(i);
      int eCount = obj.getElementCount(e.getName());
      // Declarations with no occurrences are skipped, so an unused complex declaration is never
      // visited.
      if (eCount > 0) {
        DataType eType = e.getType();
        if (eType.isComplex()) {
          for (int j = 0; j < eCount; j++) {
            Object eObj = obj.getElement(e.getName(), j);
            // Only values that really are ComplexDataObjects are descended, so any other value
            // under a complex type is passed over without a cast.
            if (eObj instanceof ComplexDataObject) {
              typeIDAttributes((ComplexDataObject) eObj);
            }
          }
        }
      }
    }
    // Attributes are retyped after the children, but the two passes are independent, so the order
    // does not change the result.
    int aDeclCount = obj.getAttrDeclCount();
    for (int i = 0; i < aDeclCount; i++) {
      Attribute a = obj.getAttrDecl(i);
      if (a.getName().equalsIgnoreCase("id")) {
        a.setType(IDDataType.getInstance());
      }
    }
  }
  
  /**
   * Collects the "id" attribute of every complex child whose element name ends in "databaseInput",
   * in declaration order and then occurrence order. With no such child the result is an empty
   * array.
   */
  public String[] getDatabaseInputIds(String configName) throws FactoryException
  {
    ComplexDataObject cdo = getConfigurationNode(configName);
    
    List ret = new ArrayList();
    int elementDeclCount = cdo.getElementDeclCount();
    for(int i=0; i<elementDeclCount; i++){
      Element elementDecl = cdo.getElementDecl(i);
      if(elementDecl.getName().endsWith("databaseInput") && elementDecl.getType().isComplex()){
        int elementCount = cdo.getElementCount(elementDecl.getName());
        for(int j=0; j<elementCount; j++){
          ret.add(((ComplexDataObject) cdo.getElement(elementDecl.getName(), j)).getAttr("id"));
        }
      }
    }
    return (String[]) ret.toArray(new String[ret.size()]);
  }
  
  /**
   * Unlike the input ids, this matches only the exact name "databaseOutput".
   */
  public String[] getDatabaseOutputIds(String configName) throws FactoryException
  {
    ComplexDataObject cdo = getConfigurationNode(configName);
    
    List ret = new ArrayList();
    int elementDeclCount = cdo.getElementDeclCount();
    for(int i=0; i<elementDeclCount; i++){
      Element elementDecl = cdo.getElementDecl(i);
      if(elementDecl.getName().equals("databaseOutput") && elementDecl.getType().isComplex()){
        int elementCount = cdo.getElementCount(elementDecl.getName());
        for(int j=0; j<elementCount; j++){
          ret.add(((ComplexDataObject) cdo.getElement(elementDecl.getName(), j)).getAttr("id"));
        }
      }
    }
    return (String[]) ret.toArray(new String[ret.size()]);
  }
  
  /**
   * Any complex child whose name ends in "Source" counts, for example "xmlSource" or "fixSource".
   * Each contributes its "id" attribute, so the ids line up with what createSource can find.
   */
  public String[] getSourceIds(String configName) throws FactoryException
  {
    ComplexDataObject cdo = getConfigurationNode(configName);
    
    List ret = new ArrayList();
    int elementDeclCount = cdo.getElementDeclCount();
    for(int i=0; i<elementDeclCount; i++){
      Element elementDecl = cdo.getElementDecl(i);
      String elName = elementDecl.getName();
      if(elementDecl.getName().endsWith("Source") && elementDecl.getType().isComplex()){
        int elementCount = cdo.getElementCount(elName);
        for(int j=0; j<elementCount; j++){
          ret.add(((ComplexDataObject) cdo.getElement(elName, j)).getAttr("id"));
        }
      }
    }
    return (String[]) ret.toArray(new String[ret.size()]);
  }
  
  /**
   * Sink counterpart of getSourceIds: complex children whose names end in "Sink", read in the same
   * order.
   */
  public String[] getSinkIds(String configName) throws FactoryException
  {
    ComplexDataObject cdo = getConfigurationNode(configName);
    
    List ret = new ArrayList();
    int elementDeclCount = cdo.getElementDeclCount();
    for(int i=0; i<elementDeclCount; i++){
      Element elementDecl = cdo.getElementDecl(i);
      String elName = elementDecl.getName();
      if(elName.endsWith("Sink") && elementDecl.getType().isComplex()){
        int elementCount = cdo.getElementCount(elementDecl.getName());
        for(int j=0; j<elementCount; j++){
          ret.add(((ComplexDataObject) cdo.getElement(elName, j)).getAttr("id"));
        }
      }
    }
    return (String[]) ret.toArray(new String[ret.size()]);
  }
  
  /**
   * The Source returned here has no system id set, because initSystemId is false. The caller must
   * supply the input stream, reader or system id before reading.
   */
  public Source createSource(String id, String configName) throws FactoryException
  {
    ComplexDataObject cdo = getConfigurationNode(configName);
    // An empty id means "use the configuration's own source": the first kind found by
    // createSourceFromParent's fixed priority.
    if(Utils.empty(id)){
      return createSourceFromParent(cdo, false);
    }else{
      return createSourceFromObject(Utils.locateIdNode(cdo, id), false);
    }
  }
  
  /**
   * Returns the raw text of the node's "url" element, or null when it has none. It is not resolved
   * against the project folder, unlike initInputStream.
   */
  public String getSourceSinkURI(String id, String configName) throws FactoryException
  {
    ComplexDataObject cdo = getConfigurationNode(configName);
    ComplexDataObject sourceSinkCDO = Utils.locateIdNode(cdo, id);
    return FactoryUtils.parseStringElement(sourceSinkCDO, "url", null);
  }
  
  /**
   * Picks the first of textualSource, swiftSource, binarySource, xmlSource and javaClassSource
   * that the parent declares as a complex element. For example, a configuration with both
   * xmlSource and textualSource yields a TextualSource.
   */
  private Source createSourceFromParent(ComplexDataObject parent, boolean initSystemId) throws FactoryException
  {
    // This is a name-only check. A declaration ending in "Source" that is none of the five listed
    // kinds passes it and reaches the final throw.
    if(!containsSourceElementDecl(parent)){
      throw new FactoryException("No suitable '*Source' element found in project file.");
    }
    
    if(FactoryUtils.containsComplexElementDecl(parent, "textualSource")){
      return createSourceFromObject((ComplexDataObject) parent.getElement("textualSource"), initSystemId);
    }else if(FactoryUtils.containsComplexElementDecl(parent, "swiftSource")){
      return createSourceFromObject((ComplexDataObject) parent.getElement("swiftSource"), initSystemId);
    }else if(FactoryUtils.containsComplexElementDecl(parent, "binarySource")){
      return createSourceFromObject((ComplexDataObject) parent.getElement("binarySource"), initSystemId);
    }else if(FactoryUtils.containsComplexElementDecl(parent, "xmlSource")){
      return createSourceFromObject((ComplexDataObject) parent.getElement("xmlSource"), initSystemId);
    }else if(FactoryUtils.containsComplexElementDecl(parent, "javaClassSource")){
      return createSourceFromObject((ComplexDataObject) parent.getElement("javaClassSource"), initSystemId);
    }
    throw new FactoryException("No suitable '*Source' element found in preoject file.");
  }
  
  /**
   * Dispatches on the element's own name. Each setting reads a child element and uses the new
   * Source's current value as the default, so a missing child such as lookAhead leaves that
   * property unchanged.
   */
  private Source createSourceFromObject(ComplexDataObject source, boolean initSystemId) throws FactoryException
  {
    if(source == null){
      throw new FactoryException("No suitable '*Source' element found in project file.");
    }
    
    if("textualSource".equals(source.getName())){
      TextualSource src = new TextualSource();
      // lookAhead and lookBehind are parsed as ints. Any range check is left to the Source
      // setters.
      src.setLookAhead(FactoryUtils.parseIntElement(source, "lookAhead", src.getLookAhead()));
      src.setLookBehind(FactoryUtils.parseIntElement(source, "lookBehind", src.getLookBehind()));
      src.setEndOfDataRequired(FactoryUtils.parseBooleanElement(source, "endOfDataRequired", src.isEndOfDataRequired()));
      src.setEncoding(FactoryUtils.parseStringElement(source, "encoding", src.getEncoding()));
      // Only the domain constraint path passes true. That path needs a readable location, so the
      // url element becomes mandatory.
      if(initSystemId){
        initInputStream(source, src);
      }
      return src;
    }
    else if("swiftSource".equals(source.getName())){
      SwiftSource src = new SwiftSource();
      src.setLookAhead(FactoryUtils.parseIntElement(source, "lookAhead", src.getLookAhead()));
      src.setLookBehind(FactoryUtils.parseIntElement(source, "lookBehind", src.getLookBehind()));
      src.setEndOfDataRequired(FactoryUtils.parseBooleanElement(source, "endOfDataRequired", src.isEndOfDataRequired()));
      src.setEncoding(FactoryUtils.parseStringElement(source, "encoding", src.getEncoding()));
      if(initSystemId){
        initInputStream(source, src);
      }
      return src;
    }else if("fixSource".equals(source.getName())){
        FIXSource src = new FIXSource();
        src.setLookAhead(FactoryUtils.parseIntElement(source, "lookAhead", src.getLookAhead()));
        src.setLookBehind(FactoryUtils.parseIntElement(source, "lookBehind", src.getLookBehind()));
        src.setEndOfDataRequired(FactoryUtils.parseBooleanElement(source, "endOfDataRequired", src.isEndOfDataRequired()));
        src.setEncoding(FactoryUtils.parseStringElement(source, "encoding", src.getEncoding()));
        // Besides the textual settings, FIX sources take four tolerance flags, each defaulting to
        // the FIXSource's own value.
        src.setAllowFieldsOutOfOrder(FactoryUtils.parseBooleanElement(source, "allowFieldsOutOfOrder", src.isAllowFieldsOutOfOrder()));
        src.setAllowNoData(FactoryUtils.parseBooleanElement(source, "allowNoData", src.isAllowNoData()));
        src.setIgnoreRepeatingGroupOrder(FactoryUtils.parseBooleanElement(source, "ignoreRepeatingGroupOrder", src.isIgnoreRepeatingGroupOrder()));
        src.setIgnoreUnknownFields(FactoryUtils.parseBooleanElement(source, "ignoreUnknownFields", src.isIgnoreUnknownFields()));
        
        
        if(initSystemId){
          initInputStream(source, src);
        }
        return src;
    }else if("binarySource".equals(source.getName())){
      // Binary sources take only endOfDataRequired; there is no encoding or look-ahead to set.
      BinarySource src = new BinarySource();
      src.setEndOfDataRequired(FactoryUtils.parseBooleanElement(source, "endOfDataRequired", src.isEndOfDataRequired()));
      if(initSystemId){
        initInputStream(source, src);
      }
      return src;
    }else if("xmlSource".equals(source.getName())){
      XMLSource src = new XMLSource();
      // Some settings apply to the wrapped source (rootDir, unknownComponents,
      // elementOrderValidation, strictNamespaces) and the rest to the XMLSource itself. Moving a
      // key between them changes which object holds it.
      src.getWrappedSource().setRootDir(FactoryUtils.parseFileElement(source, "rootDir", src.getWrappedSource().getRootDir()));
      src.setXmlReaderClassName(FactoryUtils.parseStringElement(source, "xmlReaderClassName", src.getXmlReaderClassName()));
      src.setValidationEnabled(FactoryUtils.parseBooleanElement(source, "validation", src.isValidationEnabled()));
      src.setSchemaValidationEnabled(FactoryUtils.parseBooleanElement(source, "schemaValidation", src.isSchemaValidationEnabled()));
      src.setSchemaFullCheckingEnabled(FactoryUtils.parseBooleanElement(source, "schemaFullChecking", src.isSchemaFullCheckingEnabled()));
      src.setDynamicValidationEnabled(FactoryUtils.parseBooleanElement(source, "dynamicValidation", src.isDynamicValidationEnabled()));
      src.setExternalGeneralEntities(FactoryUtils.parseBooleanElement(source, "externalGeneralEntities", src.isExternalGeneralEntities()));
      src.setExternalParameterEntities(FactoryUtils.parseBooleanElement(source, "externalParameterEntities", src.isExternalParameterEntities()));
      src.setWarnOnDuplicateAttDef(FactoryUtils.parseBooleanElement(source, "warnOnDuplicateAttDef", src.isWarnOnDuplicateAttDef()));
      src.setWarnOnUndeclaredElemDef(FactoryUtils.parseBooleanElement(source, "warnOnUndeclaredElemDef", src.isWarnOnUndeclaredElemDef()));
      src.setContinueAfterFatalError(FactoryUtils.parseBooleanElement(source, "continueAfterFatalError", src.isContinueAfterFatalError()));
      src.setLoadDTDGrammer(FactoryUtils.parseBooleanElement(source, "loadDTDGrammer", src.isLoadDTDGrammer()));
      src.setLoadExternalDTD(FactoryUtils.parseBooleanElement(source, "loadExternalDTD", src.isLoadExternalDTD()));
      src.getWrappedSource().setUnknownComponentsAllowed(FactoryUtils.parseBooleanElement(source, "unknownComponents", src.getWrappedSource().isUnknownComponentsAllowed()));
      src.getWrappedSource().setElementOrderValidationEnabled(FactoryUtils.parseBooleanElement(source, "elementOrderValidation", src.getWrappedSource().isElementOrderValidationEnabled()));
      src.getWrappedSource().setStrictNamespaces(FactoryUtils.parseBooleanElement(source, "strictNamespaces", src.getWrappedSource().isStrictNamespaces()));
      src.setEncoding(FactoryUtils.parseStringElement(source, "encoding", src.getEncoding()));
      
      // Each remoteComponent value is a class name that must have a public no-argument constructor
      // and be an Element. It is registered so the XML source can recognise it.
      String[] remoteComponents = FactoryUtils.parseStringArrayElement(source, "remoteComponent");
      for(int i=0;i<remoteComponents.length;i++){
        try{
          // Loading with initialize set to true runs the class's static initialisers here. Any
          // failure, including a ClassCastException from the Element cast, becomes one
          // FactoryException naming the class.
          Class c = Class.forName(remoteComponents[i], true, loader);
          Element el = (Element) c.newInstance();
          src.getWrappedSource().registerRemoteComponent(el);
        }catch(Exception ex){
          //Rethrow
          throw new FactoryException("There was a problem locating element '" + remoteComponents[i] + "'.\r\nPlease check the class is on the class path and try again.", ex);
        }
      }
      
      if(initSystemId){
        initInputStream(source, src);
      }
      return src;
    }else if("javaClassSource".equals(source.getName())){
      // A Java class source has nothing to configure and ignores initSystemId, so no url is
      // required for it.
      return new JavaClassSource();
    }
    // Reached for any name not listed above, for example a node located by id that is actually a
    // sink.
    throw new FactoryException("No suitable '*Source' element found in project file.");
  }

  /**
   * The url element is mandatory here. Only spaces are escaped, so "data/in file.txt" becomes
   * "data/in%20file.txt", resolved against the project file's folder. Any other character that URI
   * rejects still ends in a FactoryException.
   */
  private void initInputStream(ComplexDataObject source, Source src) throws FactoryException
  {
    String urlString = FactoryUtils.parseStringElement(source, "url", null);
    if(urlString == null){
      throw new FactoryException("No required 'url' element found in project file.");
    }
    try{
      //URI is picky about its contents, so we first replace any
      //un-escaped spaces with escaped spaces.
      URI uri = new URI(urlString.replaceAll(" ", "%20"));
      // A relative url is taken from the folder of the project file.
      src.setSystemId(basedir == null ? uri : basedir.toURI().resolve(uri));
    }catch(Exception e){
      // URISyntaxException and anything thrown by setSystemId are wrapped together, with the
      // unescaped url in the message.
      throw new FactoryException("Error loading from url '" + urlString + "'", e);
    }
  }
  
  /**
   * As with sources, an empty id chooses by priority, and a given id is resolved with
   * Utils.locateIdNode against this configuration only.
   */
  public Sink createSink(String id, String configName) throws FactoryException
  { 
    ComplexDataObject cdo = getConfigurationNode(configName);
    if(Utils.empty(id)){
      return createSinkFromParent(cdo);
    }else{
      return createSinkFromObject(Utils.locateIdNode(cdo, id));
    }
  }
  
  /**
   * Priority is textualSink, xmlSink, javaClassSink, tagValuePairSink, binarySink. A swiftSink is
   * not in this list, so it is built only when located by id.
   */
  private Sink createSinkFromParent(ComplexDataObject parent) throws FactoryException
  {
    if(!containsSinkElementDecl(parent)){
      throw new FactoryException("No suitable '*Sink' element found in project file.");
    }
    
    // As in createSourceFromParent, a "*Sink" name outside this list passes the first check and
    // ends in the final throw.
    if(FactoryUtils.containsComplexElementDecl(parent, "textualSink")){
      return createSinkFromObject((ComplexDataObject) parent.getElement("textualSink"));
    }else if(FactoryUtils.containsComplexElementDecl(parent, "xmlSink")){
      return createSinkFromObject((ComplexDataObject) parent.getElement("xmlSink"));
    }else if(FactoryUtils.containsComplexElementDecl(parent, "javaClassSink")){
      return createSinkFromObject((ComplexDataObject) parent.getElement("javaClassSink"));
    }else if(FactoryUtils.containsComplexElementDecl(parent, "tagValuePairSink")){
      return createSinkFromObject((ComplexDataObject) parent.getElement("tagValuePairSink"));
    }else if(FactoryUtils.containsComplexElementDecl(parent, "binarySink")){
      return createSinkFromObject((ComplexDataObject) parent.getElement("binarySink"));
    }
    
    throw new FactoryException("No suitable '*Sink' element found in project file.");
  }

  /**
   * Each branch returns as soon as the name matches. Properties default to the new sink's current
   * values, so missing child elements keep the sink's own defaults.
   */
  private Sink createSinkFromObject(ComplexDataObject sink) throws FactoryException
  {
    if(sink == null){
      throw new FactoryException("No suitable '*Sink' element found in project file.");
    }
    
    if(sink.getName().equals("textualSink")){
      TextualSink snk = new TextualSink();
      snk.setEncoding(FactoryUtils.parseStringElement(sink, "encoding", snk.getEncoding()));
      return snk;
    }
    if(sink.getName().equals("swiftSink")){
      SwiftSink snk = new SwiftSink();
      snk.setEncoding(FactoryUtils.parseStringElement(sink, "encoding", snk.getEncoding()));
      return snk;
    }
    if(sink.getName().equals("xmlSink")){
      XMLSink snk = new XMLSink();
      // Layout options go on the sink's format object, while optional-value writing and the number
      // format go on the wrapped sink.
      snk.getFormat().setIndenting(FactoryUtils.parseBooleanElement(sink, "indenting", snk.getFormat().getIndenting()));
      snk.getFormat().setIndent(FactoryUtils.parseIntElement(sink, "indent", snk.getFormat().getIndent()));
      snk.getFormat().setLineSeparator(FactoryUtils.parseStringElement(sink, "lineSeparator", snk.getFormat().getLineSeparator()));
      snk.getFormat().setLineWidth(FactoryUtils.parseIntElement(sink, "lineWidth", snk.getFormat().getLineWidth()));
      snk.getFormat().setOmitComments(FactoryUtils.parseBooleanElement(sink, "omitComments", snk.getFormat().getOmitComments()));
      snk.getFormat().setOmitDocumentType(FactoryUtils.parseBooleanElement(sink, "omitDocumentType", snk.getFormat().getOmitDocumentType()));
      snk.getFormat().setOmitXMLDeclaration(FactoryUtils.parseBooleanElement(sink, "omitXmlDeclaration", snk.getFormat().getOmitXMLDeclaration()));
      snk.getFormat().setPreserveEmptyAttributes(FactoryUtils.parseBooleanElement(sink, "preserveEmptyAttributes", snk.getFormat().getPreserveEmptyAttributes()));
      snk.getFormat().setPreserveSpace(FactoryUtils.parseBooleanElement(sink, "preserveSpace", snk.getFormat().getPreserveSpace()));
      snk.getWrappedSink().setWriteOptionalDefaultValues(FactoryUtils.parseBooleanElement(sink, "writeOptionalDefaultValues", snk.getWrappedSink().isWriteOptionalDefaultValues()));
      snk.getWrappedSink().setWriteOptionalFixedValues(FactoryUtils.parseBooleanElement(sink, "writeOptionalFixedValues", snk.getWrappedSink().isWriteOptionalFixedValues()));
      
      // The text is a DecimalFormat pattern. For example, "#,##0.00" would render 1234.5 as
      // "1,234.50". A bad pattern raises DecimalFormat's IllegalArgumentException, which is not
      // caught here.
      String numberFormat = FactoryUtils.parseStringElement(sink, "numberFormat", null);
      if(numberFormat != null){
        snk.getWrappedSink().setNumberFormat(new DecimalFormat(numberFormat));
      }
      
      // The default encoding comes from the format object, not from the sink itself.
      snk.setEncoding(FactoryUtils.parseStringElement(sink, "encoding", snk.getFormat().getEncoding()));
      return snk;
    }
    // Like javaClassSource, this needs no settings.
    if(sink.getName().equals("javaClassSink")){
      return new JavaClassSink();
    }
    // Tag/value sinks take only indenting and encoding.
    if(sink.getName().equals("tagValuePairSink")){
      TagValuePairSink snk = new TagValuePairSink();
      snk.setIndenting(FactoryUtils.parseBooleanElement(sink, "indenting", snk.isIndenting()));
      snk.setEncoding(FactoryUtils.parseStringElement(sink, "encoding", snk.getEncoding()));
      return snk;
    }
    if(sink.getName().equals("binarySink")){
      BinarySink snk = new BinarySink();
      snk.setEncoding(FactoryUtils.parseStringElement(sink, "encoding", snk.getEncoding()));
      return snk;
    }
    
    throw new FactoryException("No suitable '*Sink' element found in project file.");
  }
  
  /**
   * Replaces everything registered before, since it clears the shared manager.
   */
  public void initDomainConstraints() throws FactoryException
  {
    initDomainConstraints(true);
  }

  /**
   * Reads domainConstraint children of the project root, not of a configuration, so every
   * configuration shares them. Each constraint is registered as soon as it is built. An exception
   * partway through leaves the earlier ones registered, and if clear was set, the previous set is
   * already gone.
   */
  public void initDomainConstraints(boolean clear) throws FactoryException
  {
    // The manager is a process-wide singleton, so clearing affects every Factory and every user of
    // it in the JVM.
    if(clear){
      DomainConstraintManager.getInstance().clear();
    }
    // With no domainConstraint declaration the method does nothing beyond the optional clear.
    if(FactoryUtils.containsComplexElementDecl(project, "domainConstraint")){
      int elementCount = project.getElementCount("domainConstraint");
      for(int i=0;i<elementCount;i++){
        ComplexDataObject dc = (ComplexDataObject) project.getElement("domainConstraint", i);
        String identifier = FactoryUtils.parseStringElement(dc, "identifier", null);
        // The identifier is the key under which the constraint is registered. A later constraint
        // with the same identifier is passed to register again, and what that does is up to the
        // manager.
        if(identifier == null){
          throw new FactoryException("No required 'identifier' element found in domain constraint");
        }
        // The kinds are checked in this order: validatorClass, defaultEnumeration,
        // sourcedEnumeration, databaseLookupValidator. A constraint holding several uses only the
        // first.
        if(FactoryUtils.containsComplexElementDecl(dc, "validatorClass")){
          String className = FactoryUtils.parseStringElement(dc, "validatorClass", null);
          // A validatorClass element whose text parses to null registers nothing and raises no
          // error.
          if(className != null){
            Object validator = createObject(className);
            if(!(validator instanceof Validator)){
              throw new FactoryException("Error loading " + Validator.class.getName() + " from class " + className);
            }
            DomainConstraintManager.getInstance().register(identifier, (Validator) validator);
          }
        }
        else if(FactoryUtils.containsComplexElementDecl(dc, "defaultEnumeration")){
          // Builds the enumeration entry by entry and registers it only after all entries are
          // read, so a bad entry registers nothing for this identifier.
          ComplexDataObject de = (ComplexDataObject) dc.getElement("defaultEnumeration");
          if(!FactoryUtils.containsComplexElementDecl(de, "entry")) {
            throw new FactoryException("No required 'entry' elements found in default enumeration domain constraint");
          }
          
          int entryCount = de.getElementCount("entry");
          DefaultEnumeration defaultEnumeration = new DefaultEnumeration();
          for(int j=0;j<entryCount;j++){
            ComplexDataObject e = (ComplexDataObject) de.getElement("entry", j);
            String value = null;
            // The value comes from simple String content or else from the first mixed-content
            // piece. For example, <entry name="A" description="first">1</entry> gives value "1",
            // name "A" and annotation "first".
            if(e.isContentAllowed() && e.getContent() instanceof String) {
              value = (String) e.getContent();
            } else if(e.isMixedContentAllowed() && e.getMixedContentCount() > 0) {
              value = e.getMixedContent(0);
            } else {
              throw new FactoryException("No required 'entry' content found in default enumeration domain constraint");
            }

            // Name and description fall back to "" when the attribute is undeclared, absent or not
            // a String.
            String name = "";
            if(e.containsAttrDecl("name") && e.isAttrPresent("name") && e.getAttr("name") instanceof String) {
              name = (String) e.getAttr("name");
            }

            String description = "";
            if(e.containsAttrDecl("description") && e.isAttrPresent("description") && e.getAttr("description") instanceof String) {
              description = (String) e.getAttr("description");
            }
            defaultEnumeration.addEntry(value, name, new Annotation(description));
          }
          DomainConstraintManager.getInstance().register(identifier, defaultEnumeration);
        }
        else if(FactoryUtils.containsComplexElementDecl(dc, "sourcedEnumeration")){
          ComplexDataObject se = (ComplexDataObject) dc.getElement("sourcedEnumeration");  
          
          // The xpath is optional. When given, ignoreDocumentNode defaults to true and
          // namespaceAware to false. Without readable content, xpathStmt stays null.
          XPathStatement xpathStmt = null;
          if(FactoryUtils.containsComplexElementDecl(se, "xpath")){
            ComplexDataObject xpath = (ComplexDataObject) se.getElement("xpath");
            String value = null;
            if(xpath.isContentAllowed() && xpath.getContent() instanceof String) {
              value = (String) xpath.getContent();
            } else if(xpath.isMixedContentAllowed() && xpath.getMixedContentCount() > 0) {
              value = xpath.getMixedContent(0);
            }
            if(value != null){
              // The two flags are read as child elements of the xpath element, not as attributes.
              xpathStmt = new XPathStatement(value, 
                  FactoryUtils.parseBooleanElement(xpath, "ignoreDocumentNode", true),
                  FactoryUtils.parseBooleanElement(xpath, "namespaceAware", false));
            }
          }
          
          String rootClassName = FactoryUtils.parseStringElement(se, "rootClass", null);
          
          // Trimming defaults to off when no trim element is present.
          boolean trim = false;
          if(FactoryUtils.containsComplexElementDecl(se, "trim")){
            // Compared in lower case, so "TRUE" and "True" turn trimming on. Any other text leaves
            // it off.
            trim = ((ComplexDataObject) se.getElement("trim")).getMixedContent(0).toLowerCase().equals("true");
          }
          
          SourcedEnumeration enumeration = null;
          // Any "*Source" child makes the enumeration URI-based. Otherwise it is built by the
          // database factory from the same element.
          if(containsSourceElementDecl(se)){
            Source src = createSourceFromParent(se, true);
            // The source is built with initSystemId set to true, so its url is mandatory and
            // resolved against the project folder. The resulting system id is passed on as the
            // enumeration's location.
            enumeration = new URISourcedEnumeration(rootClassName, src, xpathStmt, trim, loader, src.getSystemId());
          }else{
            // Fails before building anything, so this identifier is not registered.
            if(dbFactory == null){
              throw new IllegalStateException("Attempt to use a database constraint without the C24.iO Database Jars in the classpath");
            }
            //Create a database sourced enumeration
            enumeration = dbFactory.createDataSourcedEnumeration(se, rootClassName, xpathStmt, trim, loader);
          }
          
          // Registered before init, so the identifier stays bound even when init then throws a
          // FactoryException.
          DomainConstraintManager.getInstance().register(identifier, enumeration);
          
          // initialise the enumeration now; failures are ignored here
          try {
        	  enumeration.init();
          }
          catch (FactoryException ignore) {
          }
        } else if(FactoryUtils.containsComplexElementDecl(dc, "databaseLookupValidator")){
          ComplexDataObject dl = (ComplexDataObject) dc.getElement("databaseLookupValidator");
          
          // The query is the first mixed-content piece of sqlQuery, or "" when that element is
          // absent. Either way it is handed to the database factory.
          String query = "";
          if(FactoryUtils.containsComplexElementDecl(dl, "sqlQuery")) {
            query = ((ComplexDataObject) dl.getElement("sqlQuery")).getMixedContent(0);
          }
          
          if(dbFactory == null){
            throw new IllegalStateException("Attempt to use a Database Lookup Validation Rule without the C24.iO Database jars in the classpath");
          }
          
          // Building the rule is left entirely to the database factory, which receives the raw
          // element and the query text.
          ValidationRule databaseLookupValidator = dbFactory.createDatabaseLookupValidationRules(dl, query);
          
          DomainConstraintManager.getInstance().register(identifier, databaseLookupValidator);
        }
        else {
          // A domainConstraint with none of the four known kinds stops the whole loop here.
          throw new FactoryException("No suitable domain constraint content found in project.");
        }
      }
    }
  }
  
  /**
   * Static, so it does not need a Factory: it reads one object for the given element from an
   * already prepared Source.
   */
  public static ComplexDataObject loadFromSource(Element element, Source src) throws FactoryException
  {
    try{
      // With neither an input stream nor a reader, an empty object of the element's type is
      // returned instead of reading.
      if(src.getInputStream() == null && src.getReader() == null){
        // Nothing to read from - create an empty element
        return (ComplexDataObject) element.createObject();
      }else{
        return src.readObject(element);
      }
    }catch(IOException ioe){
      throw new FactoryException("Error loading from source", ioe);
    }
  }
  
  /**
   * Returns DATAMODEL or TRANSFORM. It returns -1 when the configuration has no target or the
   * target has neither child, and dataModel wins when both are present.
   */
  public int getTargetType(String configName) throws FactoryException
  {
    int targetType = -1;
    ComplexDataObject configuration = getConfigurationNode(configName);
    if(FactoryUtils.containsComplexElementDecl(configuration, "target")){
        ComplexDataObject target = (ComplexDataObject) configuration.getElement("target");
        if(FactoryUtils.containsComplexElementDecl(target, "dataModel")){
          // The literals match the public constants DATAMODEL and TRANSFORM.
          targetType = 0;
        }else if(FactoryUtils.containsComplexElementDecl(target, "transform")){
          targetType = 1;
        }
    }
    return targetType;
  }
  
  /**
   * With no targetClass, createTargetObject returns null, which fails the instanceof and falls
   * through to the exception.
   */
  public Transform createTransform(String configName) throws FactoryException
  {
    Object targetObj = createTargetObject(configName);
    if(targetObj instanceof Transform)
    {
      return ((Transform) targetObj);
    }
    else
    {
      throw new FactoryException("Error loading " + Transform.class.getName() + " from configuration " + configName);
    }
  }
  
  /**
   * Accepts an Element instance directly, or a data object whose defining element declaration is
   * returned. A null or any other type throws.
   */
  public Element createElement(String configName) throws FactoryException
  {
    Object targetObj = createTargetObject(configName);
    if(targetObj instanceof Element)
    {
      return ((Element) targetObj);
    }
    else if(targetObj instanceof ComplexDataObject){
      // For a data object, the element describing its type is returned instead of the object.
      return ((ComplexDataObject) targetObj).getDefiningElementDecl();
    }
    else
    {
      throw new FactoryException("Error loading " + Element.class.getName() + " for configuration " + configName);
    }
  }
  
  /**
   * Instantiates the configuration's targetClass through the factory's loader with its no-argument
   * constructor.
   */
  private Object createTargetObject(String configName) throws FactoryException
  { 
    ComplexDataObject targetConfig = getConfigurationNode(configName);
    
    String className = FactoryUtils.parseStringElement(targetConfig, "targetClass", null);
    // A null result tells the callers to raise their own type-specific error.
    if(className == null) {
      return null; // Trying to create an element that isn't mapped to a Java Class
    }
    return createObject(className);
  }
  
  /**
   * Resolution order: a null name or the default configuration's name gives the default; otherwise
   * the first project configuration whose name attribute matches; otherwise a FactoryException.
   */
  protected ComplexDataObject getConfigurationNode(String configName) throws FactoryException {
    ComplexDataObject targetConfig = null;
    // Checking the default first means a name shared by several configurations resolves to the
    // default one if it carries that name.
    if(configName == null || configName.equals(config.getAttr("name"))){
      targetConfig = config;
    }else{
      // getElements is only reached after newInstance has confirmed at least one configuration, so
      // the project declares this element.
      Object[] configElements = project.getElements(CONFIGURATION);
      for(int idx=0;idx<configElements.length;idx++){
        ComplexDataObject c = (ComplexDataObject) configElements[idx];
                                
        if(configName.equals(c.getAttr("name"))){
          targetConfig = c;
          break;
        }
      }
    }
    // Reached only when a non-null name matches no configuration.
    if(targetConfig == null){
      //unrecognised configuration
      throw new FactoryException("Unrecognised configuration element '" + configName + "'");
    }
    return targetConfig;
  }
  
  /**
   * Shared by validator and target creation. A missing class name is reported with its own message
   * before any loading is tried.
   */
  private Object createObject(String className) throws FactoryException 
  {
    if(className == null){
      throw new FactoryException("No required 'className' element found in configuration element.");
    }
    
    try{
      // Loads with initialize set to true using the factory's loader, then calls the no-argument
      // constructor. The three reflective failures each get a distinct message.
      Class cls = Class.forName(className,true,loader);
      return cls.newInstance();
    }catch(ClassNotFoundException cnfe){
      throw new FactoryException("Error locating class " + className, cnfe);
    }catch(InstantiationException ie){
      throw new FactoryException("Error instantiating class " + className, ie);
    }catch(IllegalAccessException iae){
      throw new FactoryException("Error accessing class " + className, iae);
    }
  }
  
  /**
   * Checks declaration names only, not the declared type and not whether an element is present.
   * This is enough to decide whether any source kind applies.
   */
  private boolean containsSourceElementDecl(ComplexDataObject obj){
    int elementDeclCount = obj.getElementDeclCount();
    for(int i=0; i<elementDeclCount; i++){
      if(obj.getElementDecl(i).getName().endsWith("Source")){
        return true;
      }
    }
    return false;
  }
  
  /**
   * Sink twin of containsSourceElementDecl, with the same name-only rule.
   */
  private boolean containsSinkElementDecl(ComplexDataObject obj){
    int elementDeclCount = obj.getElementDeclCount();
    for(int i=0; i<elementDeclCount; i++){
      if(obj.getElementDecl(i).getName().endsWith("Sink")){
        return true;
      }
    }
    return false;
  }
  
   /**
   * Create a new factory object from the specified file-based Universal Resource Indicator.
   * This version of newInstance uses the Factory's own classloader to load 
   * classes.
   * @param uri - a File-Based URI
   * @return a correctly configured Factory instance
   * @throws FactoryException if there is an error creating the Factory instance from the URI  
   */
  public static Factory newInstance(URI uri) throws FactoryException
  {
    // Passing null makes the constructor fall back to this class's loader.
    return newInstance(uri, null);
  }
  
  /**
   * Create a new factory object from the specified file-based Universal Resource Indicator.
   * @param uri - a File-Based URI
   * @param loader - the classloader to use to load any additional classes
   * @return a correctly configured Factory instance
   * @throws FactoryException if there is an error creating the Factory instance from the URI  
   */
  public static Factory newInstance(URI uri, ClassLoader loader) throws FactoryException
  {
    // Only file: URIs are accepted; a project cannot be loaded from another scheme here.
    if(!"file".equals(uri.getScheme())){
      throw new FactoryException("Project file should be specified as file: URI.");
    }
    
    Map nvPair = new HashMap();
    // The query holds name=value pairs split on ';' and then at the first '='. For example,
    // "?configuration=live;x=1" gives {configuration=live, x=1}. Only the configuration key is
    // used later.
    StringTokenizer queryTokens = new StringTokenizer(uri.getQuery() == null ? "" : uri.getQuery(), ";");
    while(queryTokens.hasMoreTokens()){
      String nvStr = queryTokens.nextToken();
      // A value may itself contain '=', since only the first one splits the pair.
      int idx = nvStr.indexOf("=");
      String name = nvStr.substring(0, idx);
      String value = nvStr.substring(idx+1);
      nvPair.put(name, value);
    }
    
    File project = null;
    try{
      // getPath returns the decoded path, so "%20" in the URI becomes a space in the file name.
      project = new File(uri.getPath());
    }catch(Exception ex){
      throw new FactoryException("Invalid uri specified",ex);
    }

    // The query map is passed on so the configuration can be chosen when the file holds several.
    return newInstance(project, loader, nvPair);
  }
  
  /**
   * Create a new factory object from the specified project file using the 
   * default configuration. If no configuration exists, or multiple
   * configurations are in the file a FactoryException will be thrown.
   * This version of the method uses the Factory's own classloader to load all 
   * resources.
   * @param file the project file
   * @return the factory 
   * @throws FactoryException
   */
  public static Factory newInstance(File file) throws FactoryException
  {
    // A null loader makes the constructor fall back to this class's loader.
    return newInstance(file,null);
  }
  
  /**
   * Create a new factory object from the specified project file using the 
   * default configuration. If no configuration exists, or multiple
   * configurations are in the file a FactoryException will be thrown.
   * @param file the project file
   * @param loader the classloader used to load any
   * custom components needed to process the file.
   * @return the factory 
   * @throws FactoryException
   */
  public static Factory newInstance(File file, ClassLoader loader) throws FactoryException
  {
    // A null map means no configuration name is given, so a file with several configurations is
    // rejected.
    return newInstance(file,loader,null);
  }
  
  /**
   * Parses the file, checks that the root element is "project", chooses the configuration, and
   * builds the Factory. The reader is closed in all cases by the finally block.
   */
  private static Factory newInstance(File file, ClassLoader loader, Map nvMap) throws FactoryException
  {
    Reader reader = null;
    try{
      reader = new FileReader(file);
      // FileReader decodes with the platform's default charset.
      XMLSource src = new XMLSource(reader);
      
      // Be lenient when parsing the project file
      src.getWrappedSource().setElementOrderValidationEnabled(false);
      src.getWrappedSource().setStrictNamespaces(false);
      // Reading with a null element gives a generic tree without any generated data model. The
      // later checks therefore work by element name.
      ComplexDataObject project = src.readObject((Element) null);
      
      // Reading fails unless the root element is named "project".
      if(!"project".equals(project.getName())){
        throw new FactoryException("Unrecognised root element of project file: '" + project.getName() +"'");
      }
    
      // Read with no model, the project declares only the elements that the file uses.
      Object[] configElements = project.containsElementDecl(CONFIGURATION) ? project.getElements(CONFIGURATION) : new Object[0];
      // A project without any configuration element is rejected, as no default could be chosen.
      if(configElements.length == 0) {
        throw new FactoryException("At least one configuration should be specified.");
      }
      
      ComplexDataObject config = null;
      // With exactly one configuration it becomes the default, and any configuration value in the
      // query is ignored.
      if(configElements.length == 1){
        config = (ComplexDataObject) configElements[0];
      }else{
        // A name from the query is only consulted when there are several configurations.
        if(nvMap != null && nvMap.containsKey(CONFIGURATION)){
          String value = (String) nvMap.get(CONFIGURATION);
          //value is target configuration name
          for(int idx=0;idx<configElements.length;idx++){
            ComplexDataObject c = (ComplexDataObject) configElements[idx];
            // The loop does not stop at a match, so if two configurations share a name the last
            // one wins.
            if(value.equals(c.getAttr("name"))){
              config = c;
            }
          }
          
          if(config == null){
            throw new FactoryException("Unrecognised configuration element '" + value + "'");
          }
        }
        
        // Several configurations and no name in the query cannot be resolved, so loading stops.
        if(config == null){
          //No target configuration specified, and multiple target configurations exist
          throw new FactoryException("Multiple configurations found. Specify target cofiguration=<name>" +
          		" as a query part in the file uri: ");
        }
      }
      
      // The absolute path gives a bare file name the current folder as its parent.
      return new Factory(project,config,file.getAbsoluteFile().getParentFile(), loader);
      
    }catch(IOException ioe){
      throw new FactoryException("Error loading project file " + file, ioe);
    }
    finally{
      // An exception thrown while closing replaces any exception already leaving the try block,
      // following normal Java finally semantics.
      try{
        if(reader != null){
          reader.close();
        }
      }catch(IOException ioe){
        throw new FactoryException("Error closing connection to project file " + file, ioe);
      }
    }
  }
}
