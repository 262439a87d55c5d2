/*
 * Converts a Preon data object into a C24 ComplexDataObject; the entry point is readFromPreon, and
 * the ordinary Source readObject calls are rejected. Format version 2 hands the work to the
 * generated CDO class, either by parsing the raw unknown data or by calling its static toCdo
 * method. Format version 1 creates the CDO by class name and walks its type with processComplex,
 * which visits attribute and then element declarations. Each value is pulled by reflection through
 * a getter whose name javaName builds, then stored by processSimple, processAny or a recursive
 * processComplex. Elements are handled in declaration order, because bitmap-controlled elements
 * read the value of an earlier bitmap element already stored on the parent.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.C24;
import biz.c24.io.api.data.AnyAttribute;
import biz.c24.io.api.data.AnyElement;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.BinaryContentModelDataType;
import biz.c24.io.api.data.BinaryMask;
import biz.c24.io.api.data.BitMap;
import biz.c24.io.api.data.BitMapIndex;
import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.ByteDataType;
import biz.c24.io.api.data.CharDataType;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DoubleDataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.FloatDataType;
import biz.c24.io.api.data.IDRefsDataType;
import biz.c24.io.api.data.IntDataType;
import biz.c24.io.api.data.ListDataType;
import biz.c24.io.api.data.LongDataType;
import biz.c24.io.api.data.NMTokensDataType;
import biz.c24.io.api.data.NamespaceMapping;
import biz.c24.io.api.data.NormalizedStringDataType;
import biz.c24.io.api.data.ShortDataType;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.Unsigned1ByteWordDataType;
import biz.c24.io.api.data.preon.AnyUnknownPreonDataObject;
import biz.c24.io.api.data.preon.IoPreonDataObject;
import biz.c24.io.api.data.preon.PreonDataObject;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Source that allows Preon to be converted to a ComplexDataObject 
 * 
 */
public class PreonSource extends Source {

    /**
     * Prefix joined to the javaName result to form the accessor name looked up on the Preon
     * object.
     */
    private static final String GET = "get";
    /**
     * Empty parameter list for getMethod lookups of no-argument accessors.
     */
    private static final Class[] NO_PARAMS = new Class[0];

    /**
     * Neither inherited readObject entry point can convert Preon data, so both throw
     * UnsupportedOperationException and callers must go through readFromPreon.
     */
    @Override
    public void readObject(ComplexDataObject object) throws IOException {
        throw new UnsupportedOperationException("unsupported method, use readFromPreon(PreonDataObject) instead");
    }


    @Override
    public ComplexDataObject readObject(Element element) throws IOException {
        throw new UnsupportedOperationException("unsupported method, use readFromPreon(PreonDataObject) instead");
    }

    /**
     * The instance holds no state of its own (only static constants), so a fresh instance is an
     * equivalent copy.
     */
    @Override
    public Object clone(){
        return new PreonSource();
    }

    /**
     * Instantiates the CDO class named by the Preon object through its no-arg constructor, mapping
     * failures: a class that cannot be instantiated or is not found becomes InvalidClassException
     * with the cause attached, and an inaccessible constructor becomes a SecurityException.
     */
    private static ComplexDataObject createCdo(PreonDataObject preon) throws InvalidClassException {
        try {
            // The class is loaded with the Preon object's own class loader and without running
            // static initialisers, so generated classes packaged beside the Preon class are found.
            return (ComplexDataObject)Class.forName(preon.getComplexDataObjectName(), false, preon.getClass().getClassLoader()).newInstance();
        } catch(InstantiationException e) {
            throw (InvalidClassException)(new InvalidClassException("Unable to instantiate CDO " + preon.getComplexDataObjectName())).initCause(e);
        } catch(IllegalAccessException e) {
            throw new SecurityException("Unable to instantiate CDO " + preon.getComplexDataObjectName(), e);
        } catch(ClassNotFoundException e) {
            throw (InvalidClassException)(new InvalidClassException("Class definition for " + preon.getComplexDataObjectName() + " not found in current classpath. You may need to include additional C24 iO generated classes/jars with your application.")).initCause(e);
        }
    }

    /**
     * Rejects anything that is not an IoPreonDataObject, then dispatches on the format version: 2
     * delegates to the generated CDO class, 1 walks the type reflectively, and any other value
     * fails. Every failure in either path reaches the caller as an IOException or a subclass of
     * it.
     */
    public ComplexDataObject readFromPreon(PreonDataObject preon) throws IOException {


        if (!(preon instanceof IoPreonDataObject)) {
            throw new IllegalArgumentException("Only IoPreonDataObjects can be converted to CDOs. Your PREON model is supported as PREON only.");
        }
        // For example, a version of 3 or 0 falls through to the final branch.
        int version = ((IoPreonDataObject) preon).getFormatInfo().getVersion();

        if (version == 2) {
            try {
                // The class is resolved here rather than through createCdo because version 2 never
                // needs an instance before delegating.
                Class<? extends ComplexDataObject> clazz = (Class<? extends ComplexDataObject>) Class.forName(preon.getComplexDataObjectName(), false, preon.getClass().getClassLoader());

                //Just parse the data!
                if (preon instanceof AnyUnknownPreonDataObject) {
                    // Unknown content carries raw text, so the generated class parses it directly
                    // instead of converting field by field.
                    return (ComplexDataObject) C24.parse(clazz).from(((AnyUnknownPreonDataObject) preon).getUnknownData());
                }

                // The static toCdo method is matched against the exact runtime class of the Preon
                // object, so a generated method declared for a supertype is not found and gives
                // NoSuchMethodException.
                Method toCdo = clazz.getMethod("toCdo", preon.getClass());
                return (ComplexDataObject) toCdo.invoke(null, preon);

            } catch (ClassNotFoundException e) {
                // Each reflective failure is wrapped in IOException; for InvocationTargetException
                // the cause chain still holds the exception thrown inside toCdo.
                throw new IOException(e);
            } catch (SecurityException e) {
                throw new IOException(e);
            } catch (NoSuchMethodException e) {
                throw new IOException(e);
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            } catch (IllegalAccessException e) {
                throw new IOException(e);
            } catch (InvocationTargetException e) {
                throw new IOException(e);
            }
        } else if (version == 1) {
            // Version 1 needs a live instance first, because its runtime type drives the
            // declaration walk below.
            ComplexDataObject cdo = createCdo(preon);
            try {
                // Checked and unchecked failures alike from the walk are wrapped in IOException,
                // so the partly filled CDO is never returned.
                processComplex(cdo.getType(), cdo, preon);
                return cdo;
            } catch (Exception e) {
                throw new IOException(e);
            }
        } else {
            // UnsupportedEncodingException is an IOException subclass, so it fits the method's
            // declared contract.
            throw new UnsupportedEncodingException("PREON is encoded using an unsupported version: " + version);
        }

    }

    /**
     * Fills parent from preon by walking dt's attribute declarations, then its element
     * declarations, then plain content and mixed content, and returns the same parent. Only
     * ComplexDataType is accepted; any other type raises IOException. Nested complex elements
     * recurse with a newly created child CDO and the matching nested Preon object.
     */
    private ComplexDataObject processComplex(DataType dt, ComplexDataObject parent, PreonDataObject preon) throws IOException, IllegalAccessException, InstantiationException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException {
        if (dt instanceof ComplexDataType) {

            ComplexDataType cdt = (ComplexDataType) dt;

            for (int i = 0; i < cdt.getAttrDeclCount(); i++) {

                Attribute child = cdt.getAttrDecl(i);
                if (child instanceof AnyAttribute) {

                    Object preonAttribute = getDataFromPreon(child, preon);

                    // A repeating wildcard comes back as an object array; entries that are not
                    // PreonDataObjects are skipped silently, as is a non-null single value of
                    // another type.
                    if (preonAttribute != null && preonAttribute.getClass().isArray()) {
                        Object[] array = (Object[])preonAttribute;
                        for (Object simple : array) {
                            if(simple instanceof PreonDataObject){
                                processAny(parent, child, (PreonDataObject) simple);
                            }
                        }
                    } else if (preonAttribute != null && preonAttribute instanceof PreonDataObject) {
                        processAny(parent, child, ((PreonDataObject)preonAttribute));
                    }

                } else {

                    // A null accessor result means the attribute is absent, so nothing is set on
                    // parent.
                    Object preonAttribute = getDataFromPreon(child, preon);
                    if (preonAttribute != null) {
                        processSimple(child, parent, preonAttribute);
                    }
                }
            }


            // Declaration order is significant: a bitmap element must already be stored on parent
            // before later elements that depend on it are checked in presentInBitmap.
            for (int i = 0; i < cdt.getElementDeclCount(); i++) {

                Element child = cdt.getElementDecl(i);

                // The isAssignableFrom test holds only when the type's runtime class is
                // ComplexDataType itself or a supertype of it; a subclass of ComplexDataType fails
                // it and is handled by the next branch instead.
                if (child instanceof AnyElement || child.getType().getClass().isAssignableFrom(ComplexDataType.class)) {

                    Object preonElement = getDataFromPreon(child, preon);

                    if(preonElement != null && preonElement.getClass().isArray()){
                        Object[] array = (Object[])preonElement;
                        for (Object simple : array) {
                            if(simple instanceof PreonDataObject){
                                processAny(parent, child, (PreonDataObject) simple);
                            }
                        }
                    }else if (preonElement != null && preonElement instanceof PreonDataObject) {
                        processAny(parent, child, ((PreonDataObject)preonElement));
                    }

                } else if (child.getType() instanceof ComplexDataType) {

                    Object preonElement = getDataFromPreon(child, preon);
                    if (preonElement != null) {
                        // The list branch runs when the value's runtime class is ArrayList; any
                        // other non-null value is cast to a single PreonDataObject.
                        if (preonElement.getClass().isAssignableFrom(java.util.ArrayList.class)) {
                            List<PreonDataObject> list = (List<PreonDataObject>)preonElement;
                            for (PreonDataObject simple : list)
                            {
                                ComplexDataObject cdo = createCdo(simple);

                                // If a substitution element declares the created object's type,
                                // the object is rebuilt from that substitution so its element
                                // identity matches; otherwise the xsi mapping may be added for a
                                // derived type.
                                String substitution = locateSubstitution(child, cdo.getType());
                                if (child.getSubstitution(substitution) != null)
                                {
                                    cdo = (ComplexDataObject) (child.getSubstitution(substitution).createObject());
                                }
                                else
                                {
                                    addXMLSchemaNamespace(child, cdo);
                                }

                                // The child is attached to parent before recursion, so its
                                // descendants can reach the full ancestor chain, which processAny
                                // relies on through getRoot().
                                parent.addElement(child.getName(), cdo);
                                processComplex(cdo.getType(), cdo, simple);
                            }
                        } else {

                            ComplexDataObject cdo = createCdo((PreonDataObject)preonElement);

                            String substitution = locateSubstitution(child, cdo.getType());
                            if (child.getSubstitution(substitution) != null)
                            {
                                cdo = (ComplexDataObject) (child.getSubstitution(substitution).createObject());
                            }
                            else
                            {
                                addXMLSchemaNamespace(child, cdo);
                            }

                            parent.addElement(child.getName(), cdo);
                            processComplex(cdo.getType(), cdo, (PreonDataObject)preonElement);

                        }
                    }
                } else {
                    // The value is fetched under the declared child's name before child may be
                    // swapped for its substitution element, which then governs repetition and how
                    // the value is stored.
                    Object preonElement = getDataFromPreon(child, preon);

                    if (child.getSubstitutionCount() > 0) {
                        child = getSubstitutionElement(child, preon);
                    }

                    if (preonElement != null) {
                        // Repeating elements arrive as arrays or lists and are split into one
                        // processSimple call per entry.
                        if (child.isRepeating()) {
                            addSimpleArrays(child, parent, preonElement);
                        } else {
                            processSimple(child, parent, preonElement);
                        }
                    }
                }
            }
            // Simple content is read through a synthetic single-occurrence element named value, so
            // getDataFromPreon applies its usual accessor naming to it.
            if (parent.isContentAllowed()) {
                Element element = new Element("value", 1, 1, new NormalizedStringDataType(), null);

                Object preonElement = getDataFromPreon(element, preon);
                if (preonElement != null) {
                    parent.setContent(preonElement);
                }
            }

            if (parent.isMixedContentAllowed()){
                // Mixed content uses a synthetic element named mixedContent; its value is expected
                // to be a List of strings, one per text slot.
                Element element = new Element("mixedContent", 0, parent.getElementDeclCount()+1, new NormalizedStringDataType(), null);

                List<String> preonElement = (List<String>)getDataFromPreon(element, preon);
                if (preonElement != null) {
                    for (int i = 0; i < preonElement.size() ; i++)
                    {
                        String value = preonElement.get(i);
                        // Empty strings stand for absent text, so ["a", "", "b"] sets slot 0 to
                        // "a", slot 1 to null and slot 2 to "b".
                        if(value.equals("")){
                            value = null;
                        }
                        parent.setMixedContent(value, i);
                    }
                }
            }
            return parent;
        }
        else
        {
            // Reached for a simple type passed at the top level or during recursion.
            throw new IOException("Data type not recognised: '" + dt.getName() + "'.");
        }
    }

    /**
     * The mapping is added only when the declared element type lists a derived type with the
     * created object's type name.
     */
    private void addXMLSchemaNamespace(Element child, ComplexDataObject cdo)
    {
        // If we're reading an object of a sub-type, and there is no substitution element defined,
        // add an xmlns:xsi namespace mapping so that we can exhibit xsi:type attributes in the output
        if (child.getType().getDerivedType(cdo.getType().getName()) != null)
        {
            cdo.addNamespaceMapping(new NamespaceMapping("http://www.w3.org/2001/XMLSchema-instance", "xsi"));
        }
    }

    /**
     * Returns the name of the first substitution element whose type equals cdoType; if none
     * matches, it falls back to the type's own name, which the caller then looks up as a
     * substitution name.
     */
    private String locateSubstitution(Element element, DataType cdoType)
    {
        for (int i = 0; i < element.getSubstitutionCount(); i++)
        {
            if (element.getSubstitution(i).getType().equals(cdoType))
            {
                return element.getSubstitution(i).getName();
            }
        }

        return cdoType.getName() ;

    }

    /**
     * Adapts a raw Preon value to what the component's simple type stores: values of wildcard
     * elements pass through unchanged, while others may be narrowed to byte and passed through the
     * type's binary mask, element by element for arrays.
     */
    private Object convertSimple(DataComponent dataComponent, Object  preon){
        // If there's a value Then add it
        if(dataComponent instanceof AnyElement){
            return preon;
        }


        // Narrowing applies only when the value is not already a byte[] and either the type
        // rejects the value's class or the type is an unsigned one-byte word read from binary
        // data.
        boolean convertToByte = !preon.getClass().isAssignableFrom(byte[].class) && (!dataComponent.getType().isValidObjectClass(preon.getClass()) || isBinary(dataComponent.getType()));

        // Every non-wildcard component reaching here must have a SimpleDataType, otherwise this
        // cast throws ClassCastException.
        BinaryMask binaryMask = ((SimpleDataType)dataComponent.getType()).getBinaryMask() ;

        // Scalar path, taken when neither the value nor the type's accepted class is an array.
        if (!preon.getClass().isArray() && !dataComponent.getType().getValidObjectClass().isArray()) {

            if(convertToByte){
                if(!(preon instanceof String)){
                    // Number.byteValue keeps the low 8 bits, so an Integer 300 becomes the byte
                    // 44.
                    preon = ((Number)preon).byteValue();
                }else{
                    // A String is parsed as a decimal int and boxed as Integer, not narrowed to
                    // byte.
                    preon = Integer.parseInt(preon.toString());
                }
            }

            if (binaryMask != null) {
                preon = processBinaryMask(binaryMask, preon);
            }

        } else if((preon.getClass().isAssignableFrom(java.lang.Number.class) && convertToByte) || binaryMask != null) {

            // Array path: elements are read through java.lang.reflect.Array, so primitive and
            // object arrays are handled alike and gathered into a new byte[] of the same length.
            int length = Array.getLength(preon);

            byte[] objs = new byte[length];
            for(int i=0;i<length;i++){
                Object curr = Array.get(preon, i);
                if(convertToByte){
                    curr = ((Number)curr).byteValue();
                }

                if (binaryMask != null) {
                    curr = processBinaryMask(binaryMask, curr);
                }

                // Each element must be a Byte by this point, or the unboxing cast throws
                // ClassCastException.
                objs[i] = (Byte)curr;

            }

            preon  = objs;
        }
        return preon;


    }

    /**
     * Adds one wildcard entry to parent in one of three ways: raw unknown data is parsed (through
     * the declared component or as ad hoc XML), a Preon object naming a generated CDO subclass is
     * built recursively, and otherwise a simple value read through getValue is stored as a new
     * element declaration.
     */
    private void processAny(ComplexDataObject parent, DataComponent child, PreonDataObject preon) throws ClassNotFoundException, IllegalAccessException, InstantiationException, IOException, NoSuchMethodException, InvocationTargetException {

        if(preon instanceof AnyUnknownPreonDataObject){

            ComplexDataObject shell = null;
            // When the element is known, the declared component parses the raw text itself and the
            // result is added under the component's name.
            if(((AnyUnknownPreonDataObject) preon).isElementIsKnown()){

                shell = (ComplexDataObject)child.parseObject(((AnyUnknownPreonDataObject) preon).getUnknownData());
                parent.addElement(child.getName(), shell);

            }else{

                // Unknown XML is read with unknown components allowed, against a fake element
                // named after the root tag of the text.
                XMLSource source = new XMLSource(new StringReader(((AnyUnknownPreonDataObject) preon).getUnknownData()));
                source.getWrappedSource().setUnknownComponentsAllowed(true);

                // The tag name is the text between the first character and the first '>', cut at
                // the first space, so "<foo a=\"1\">…" gives "foo" and "<bar>" gives "bar".
                String elementName =((AnyUnknownPreonDataObject) preon).getUnknownData().substring(1,  ((AnyUnknownPreonDataObject) preon).getUnknownData().indexOf(">"));

                if(elementName.contains(" ")){
                    elementName = elementName.substring(0, elementName.indexOf(" "));
                }

                Element tempElement = LoaderUtils.createFakeElement(new TagName(elementName, "")) ;
                shell = source.readObject(tempElement);

                // The declaration is added only once per name, so repeated unknown elements of the
                // same tag share it.
                if(!parent.containsElementDecl(tempElement.getName())){
                    parent.addElementDecl(tempElement);
                }
                parent.addElement(tempElement.getName(), shell);
            }

        }else if(!Class.forName(preon.getComplexDataObjectName(), false, preon.getClass().getClassLoader()).isAssignableFrom(ComplexDataObject.class)){
            // This branch runs when the named class is not ComplexDataObject or one of its
            // supertypes, so a generated subclass is instantiated here.
            Object object = Class.forName(preon.getComplexDataObjectName(), false, preon.getClass().getClassLoader()).newInstance();

            ComplexDataObject cdo = (ComplexDataObject)object;
            if(!parent.containsElementDecl(cdo.getName())){
                // The new declaration takes the CDO's own name, type and model, with occurrence
                // bounds 1 and -1.
                Element realElement = new Element(cdo.getName(), 1, -1, cdo.getType(), cdo.getModel());
                parent.addElementDecl(realElement);
            }
            parent.addElement(cdo.getName(), cdo);
            processComplex(cdo.getType(), cdo, preon);
        }else{
            // The wrapper exposes its payload through a public no-arg getValue method, and the
            // element name comes from the wrapper's class name.
            Method getValue = preon.getClass().getMethod("getValue", new Class[0]);
            Object obj = getValue.invoke(preon, null);
            // Text after the first '$' becomes the name, so a.b.Outer$Inner gives "Inner"; with no
            // '$', indexOf returns -1 and the whole class name is kept.
            String elementName = preon.getClass().getName().substring(preon.getClass().getName().indexOf("$")+1);

            // The declaration is looked up by the same name on the document root, reached through
            // parent.getRoot(), so parent must already be attached to its tree.
            Element newElement = new Element(elementName, 1, -1,
                    parent.getRoot().getDocumentRoot().getElementDecl(elementName), parent.getModel());

            if(!parent.containsElementDecl(elementName)){
                parent.addElementDecl(newElement);
            }

            processSimple(newElement, parent, obj);


        }
    }

    /**
     * Converts the value with convertSimple, then stores it: elements are added only when present
     * in their bitmap, and list-like attributes given as a space-separated String are split into
     * typed arrays; every other attribute is set as is.
     */
    private void processSimple(DataComponent dataComponent,
                               ComplexDataObject parent,
                               Object preon){

        preon = convertSimple(dataComponent, preon);
        String elementName = dataComponent.getName();
        if(dataComponent instanceof Element){
            // An element whose bitmap bit is clear is dropped without error.
            if( presentInBitmap((Element) dataComponent, parent)){
                parent.addElement(elementName, preon);
            }
        }else if(((dataComponent.getType() instanceof IDRefsDataType) || (dataComponent.getType() instanceof NMTokensDataType)
                || dataComponent.getType() instanceof ListDataType) && preon instanceof String){
            // Tokens are split on a single space, so consecutive spaces give an empty token, which
            // the numeric parsers reject with NumberFormatException.
            if(dataComponent.getType() instanceof ListDataType){
                if(((ListDataType) dataComponent.getType()).getMemberType() instanceof IntDataType){
                    // For example "1 2 3" with an int member type is stored as int[]{1, 2, 3}.
                    String[] data = ((String)preon).split(" ");
                    int[] newData = new int[data.length];
                    for(int i=0;i<data.length;i++){
                        newData[i] = Integer.parseInt(data[i]);
                    }

                    parent.setAttr(elementName, newData);
                }else if(((ListDataType) dataComponent.getType()).getMemberType() instanceof LongDataType){
                    String[] data = ((String)preon).split(" ");
                    long[] newData = new long[data.length];
                    for(int i=0;i<data.length;i++){
                        newData[i] = Long.parseLong(data[i]);
                    }

                    parent.setAttr(elementName, newData);
                }else if(((ListDataType) dataComponent.getType()).getMemberType() instanceof ShortDataType){
                    // Short members are parsed with Long.parseLong and stored as a long[].
                    String[] data = ((String)preon).split(" ");
                    long[] newData = new long[data.length];
                    for(int i=0;i<data.length;i++){
                        newData[i] = Long.parseLong(data[i]);
                    }

                    parent.setAttr(elementName, newData);
                }else if(((ListDataType) dataComponent.getType()).getMemberType() instanceof CharDataType){
                    String[] data = ((String)preon).split(" ");
                    char[] newData = new char[data.length];
                    for(int i=0;i<data.length;i++){
                        // Only the first character of each token is kept, so "ab c" gives {'a',
                        // 'c'}.
                        newData[i] = data[i].charAt(0);
                    }

                    parent.setAttr(elementName, newData);
                }else if(((ListDataType) dataComponent.getType()).getMemberType() instanceof ByteDataType){
                    String[] data = ((String)preon).split(" ");
                    byte[] newData = new byte[data.length];
                    for(int i=0;i<data.length;i++){
                        newData[i] = Byte.parseByte(data[i]);
                    }

                    parent.setAttr(elementName, newData);
                }else if(((ListDataType) dataComponent.getType()).getMemberType() instanceof BooleanDataType){
                    String[] data = ((String)preon).split(" ");
                    boolean[] newData = new boolean[data.length];
                    for(int i=0;i<data.length;i++){
                        // Boolean.parseBoolean yields true only for "true" in any case; every
                        // other token becomes false.
                        newData[i] = Boolean.parseBoolean(data[i]);
                    }

                    parent.setAttr(elementName, newData);
                }else if(((ListDataType) dataComponent.getType()).getMemberType() instanceof FloatDataType){
                    String[] data = ((String)preon).split(" ");
                    float[] newData = new float[data.length];
                    for(int i=0;i<data.length;i++){
                        newData[i] = Float.parseFloat(data[i]);
                    }

                    parent.setAttr(elementName, newData);
                }else if(((ListDataType) dataComponent.getType()).getMemberType() instanceof DoubleDataType){
                    String[] data = ((String)preon).split(" ");
                    double[] newData = new double[data.length];
                    for(int i=0;i<data.length;i++){
                        newData[i] = Double.parseDouble(data[i]);
                    }

                    parent.setAttr(elementName, newData);
                }else{
                    String[] data = ((String)preon).split(" ");
                    parent.setAttr(elementName, data);
                }

            }else{
                // IDREFS and NMTOKENS values without a list type are stored as String arrays of
                // their tokens.
                parent.setAttr(elementName, ((String)preon).split(" "));
            }
        }else{
            // Also covers list types whose value is already not a String, such as an array.
            parent.setAttr(elementName, preon);
        }
    }

    /**
     * Feeds each entry of a repeating value to processSimple, so one occurrence is added per
     * entry; primitive arrays are boxed entry by entry.
     */
    private void addSimpleArrays(DataComponent dataComponent,
                                 ComplexDataObject parent,
                                 Object preon){
        if(preon instanceof byte[]){
            for(byte aByte : (byte[])preon){
                processSimple(dataComponent, parent, aByte);
            }
        }else if(preon instanceof boolean[]){
            for(boolean aBoolean : (boolean[])preon){
                processSimple(dataComponent, parent, aBoolean);
            }
        }else if(preon instanceof char[]){
            for(char aChar : (char[])preon){
                processSimple(dataComponent, parent, aChar);
            }
        }else if(preon instanceof double[]){
            for(double aDouble : (double[])preon){
                processSimple(dataComponent, parent, aDouble);
            }
        }else if(preon instanceof float[]){
            for(float aFloat : (float[])preon){
                processSimple(dataComponent, parent, aFloat);
            }
        }else if(preon instanceof int[]){
            for(int anInt : (int[])preon){
                processSimple(dataComponent, parent, anInt);
            }
        }else if(preon instanceof long[]){
            for(long aLong : (long[]) preon){
                processSimple(dataComponent, parent, aLong);
            }
        }else if(preon instanceof short[]){
            for(short aShort : (short[])preon){
                processSimple(dataComponent, parent, aShort);
            }
        }else if(preon instanceof ArrayList){
            for(Object anObject : (ArrayList)preon){
                processSimple(dataComponent, parent, anObject);
            }
        }else {
            // Any other value is cast to Object[], so a value of some other non-array type throws
            // ClassCastException.
            for(Object anObject : (Object[])preon){
                processSimple(dataComponent, parent, anObject);
            }
        }
    }

    /**
     * Derives the accessor suffix for a component name: wildcards get fixed names by repetition;
     * otherwise spaces are removed, a leading '_' is added if needed, the first character is
     * capitalised and characters that are not valid in identifiers are dropped. An empty name
     * throws IllegalArgumentException.
     */
    public static String javaName(String original, DataComponent dataComponent) {
        if (dataComponent instanceof AnyElement) {
            if (dataComponent.isRepeating())
                return "UnknownElements";
            return "UnknownElement";
        }

        if (dataComponent instanceof AnyAttribute) {
            if (dataComponent.isRepeating())
                return "UnknownAttributes";
            return "UnknownAttribute";
        }

        if (original.length() == 0)
            throw new IllegalArgumentException("The empty string is not a valid identifier");

        char[] charArr = original.replaceAll(" ", "").toCharArray();
        if (!Character.isJavaIdentifierStart(charArr[0])) {
            // Recursion prepends '_' to the original, which is a valid identifier start, so the
            // retry succeeds on the next call.
            return javaName("_" + original,dataComponent);

        }

        // Now the first letter is a character, so we can capitalize it
        charArr[0] = Character.toUpperCase(charArr[0]);
        // Invalid characters are marked with '-' and then stripped, so "order.id" gives "Orderid"
        // and "first name" gives "Firstname".
        for (int i = 1; i < charArr.length; ++i) {
            if (!Character.isJavaIdentifierPart(charArr[i])) {
                charArr[i] = '-';
            }
        }
        String newName = new String(charArr);
        newName =  newName.replaceAll("-", "");

        // Now check that the get${newName} method is unique, if not, we have to append either "Element" or 
        // "Attribute as the case may be:
        Class clazz = ComplexDataObject.class;

        Method method = null;
        // A clash with a public ComplexDataObject getter gets a suffix: an element called "name"
        // becomes "NameElement", because getName exists there; a component that is neither Element
        // nor Attribute throws RuntimeException.
        for(Method m : clazz.getMethods()){
            if(m.getName().equals("get" + newName)){
                method = m;
                break;
            }
        }

        if(method != null){
            if (dataComponent instanceof Element) {
                newName += "Element";
            } else if (dataComponent instanceof Attribute) {
                newName += "Attribute";
            } else {
                throw new RuntimeException("Unsupported component: " + dataComponent.getName());
            }
        }

        return newName;
    }

    /**
     * Resolves the substitution element actually used for a component: calls
     * get<javaName>SubstitutionElement (or the same name with an Element or Attribute suffix) to
     * obtain a class name, then loads that class and calls its static getInstance. Reflective
     * failures become IOException.
     */
    private Element getSubstitutionElement(DataComponent dataComponent, PreonDataObject preon) throws IOException {
        Method method = null;
        try{
            String methodName = GET + javaName(dataComponent.getName(), dataComponent) + "SubstitutionElement";
            try{
                method = preon.getClass().getMethod(methodName, NO_PARAMS);
            }catch(NoSuchMethodException e)
            {
                if(dataComponent instanceof Element){
                    method = preon.getClass().getMethod(methodName + "Element", NO_PARAMS);
                }else{
                    method = preon.getClass().getMethod(methodName + "Attribute", NO_PARAMS);
                }
            }

            String elementClassName = (String) method.invoke(preon, null);
            // The class is loaded through the Preon object's class loader without initialisation
            // before getInstance runs.
            Element result = (Element)Class.forName(elementClassName, false,preon.getClass().getClassLoader()).getMethod("getInstance").invoke(null);

            return result;
        }catch(InvocationTargetException e){
            throw new IOException("An error occurred while invoking the method '" + method.getName() + "'", e);
        }catch(NoSuchMethodException e){
            throw new IOException("An error occurred while locating a method.\n'" + e.getMessage() + "'", e);
        } catch (IllegalAccessException e) {
            throw new IOException(e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Reads a component's value from a Preon object by reflection, returning whatever the accessor
     * returns, including null. Bitmap binary types are read through a delegate object held in a
     * field; other binary types use a declared (possibly non-public) method; the rest use a public
     * no-arg getter, retried with an Element or Attribute suffix.
     */
    private Object getDataFromPreon(DataComponent dataComponent, PreonDataObject preon) throws IOException {
        Method method = null;
        try{
            String methodName = GET + javaName(dataComponent.getName(), dataComponent);
            if(dataComponent.getType() instanceof BinaryContentModelDataType){
                if(((BinaryContentModelDataType) dataComponent.getType()).getBitMap() != null){
                    String elementTypeName = dataComponent.getType().getName();
                    // The delegate field name is the type name with a lower-case first letter plus
                    // "Delegate", so type "Header" maps to field "headerDelegate".
                    String delegateFieldName = elementTypeName.substring(0,1).toLowerCase() + elementTypeName.substring(1) + "Delegate";
                    Field declaredField = preon.getClass().getDeclaredField(delegateFieldName);
                    declaredField.setAccessible(true);
                    Class delegateClass = declaredField.getType();
                    preon = (PreonDataObject)declaredField.get(preon);
                    // getDeclaredMethod finds only methods declared directly on that class, not
                    // inherited ones, hence setAccessible below for non-public accessors.
                    method = delegateClass.getDeclaredMethod(methodName);
                }else{
                    method = preon.getClass().getDeclaredMethod(methodName);
                }
                method.setAccessible(true);

            }else{
                try{
                    // The plain name is tried first; the suffixed form is the fallback for names
                    // that would clash with other accessors.
                    method = preon.getClass().getMethod(methodName, NO_PARAMS);
                }catch(NoSuchMethodException e)
                {
                    if(dataComponent instanceof Element){
                        method = preon.getClass().getMethod(methodName + "Element", NO_PARAMS);
                    }else{
                        method = preon.getClass().getMethod(methodName + "Attribute", NO_PARAMS);
                    }
                }

            }
            Object result = method.invoke(preon, null);
            return result;
        }catch(InvocationTargetException e){
            throw new IOException("An error occurred while invoking the method '" + method.getName() + "'", e);
        }catch(NoSuchMethodException e){
            throw new IOException("An error occurred while locating a method.\n'" + e.getMessage() + "'", e);
        } catch (IllegalAccessException e) {
            throw new IOException(e.getMessage(), e);
        } catch (NoSuchFieldException e) {
            throw new IOException("An error occurred while locating a method.\n'" + e.getMessage() + "'", e);
        }
    }

    /**
     * Decides whether a bitmap-controlled element is present: elements without a BitMapIndex
     * always are; otherwise the nearest earlier declaration with a bitmap binary type supplies an
     * Integer value whose bit for this element is tested, and with no such declaration the element
     * counts as absent.
     */
    private boolean presentInBitmap(Element element, ComplexDataObject parent) {


        BitMapIndex bitMapIndex;
        if((bitMapIndex = element.getBitMapIndex())==null){
            return true;
        }

        // Only the closest preceding bitmap is consulted; the search stops at the first match.
        for(int i = (parent.getElementDeclIndex(element) - 1);i>=0;i--){
            if(parent.getElementDecl(i).getType() instanceof BinaryContentModelDataType){
                BitMap bitMap = ((BinaryContentModelDataType)parent.getElementDecl(i).getType()).getBitMap();
                // The bitmap element's value must already be stored on parent, which the
                // declaration-order walk in processComplex ensures.
                Integer value = (Integer)parent.getElement(parent.getElementDecl(i).getName());
                // Parts are numbered from the high end: with 2 parts, part 1 and index 3, the
                // offset is (2 - 1) * 8 + 3 = 11.
                int offset = (bitMap.getParts().size() - (element.getBitMapIndex().getPartNo())) * 8 + element.getBitMapIndex().getIndex();
                return isBitSet(value, offset);

            }
        }
        return false;
    }

    /**
     * value is widened to long with sign extension, so offsets 0 to 31 test the int's own bits;
     * for example value 2048 with offset 11 returns true.
     */
    protected boolean isBitSet(int value, int bitOffset) {
        long mask = 1L << bitOffset;
        return (value & mask) != 0;
    }

    /**
     * Shifts one byte by the mask's shift count and keeps the low 8 bits; the value must be a Byte
     * or the cast throws ClassCastException.
     */
    private byte processBinaryMask(BinaryMask mask,
                                       Object preon) {

        Byte result = (Byte)preon;
        int value;
        if (mask.isShiftLeft()) {
            // When isShiftLeft is true the byte is shifted right with sign extension, so -128
            // shifted by 4 gives -8.
            value = (((byte) preon) >> mask.getNumberOfShifts());
        } else {
            value = (((byte) preon) << mask.getNumberOfShifts());
        }

        // Narrowing keeps the low 8 bits, so 19 shifted left by 4 gives 304, stored as 48.
        return Integer.valueOf(value).byteValue();
    }

    /**
     * True only for an unsigned one-byte word type whose model's source is a BinarySource; such
     * values are always narrowed to byte in convertSimple.
     */
    private boolean isBinary(DataType type){
        return (type instanceof Unsigned1ByteWordDataType) && (type.getModel().source() instanceof BinarySource);
    }
    
    /**
     * Always reports ready, since input comes from an in-memory object rather than a stream.
     */
    @Override
    public boolean ready()
    {
        return true;
    }
}
