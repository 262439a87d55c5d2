/*
 * Reads typed settings out of a ComplexDataObject and builds a holder object for a list of
 * retrieved objects. parseStringElement is the base reader. The int, boolean, file and password
 * readers call it with a null default and then convert its text, so a value it cannot read as text
 * falls back to the caller's default (or null for passwords). The last method either creates a new
 * "Row" object in its own DataModel or reuses a given container, then adds the retrieved objects
 * under the first one's name.
 */
package biz.c24.io.api;

import biz.c24.io.api.data.Base64Utils;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.Element;

import java.io.File;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class for implementing C24 Factory methods.
 * 
 */
public class FactoryUtils {

    /**
     * True only when the name is declared as an element, its declared type is complex, and at
     * least one instance is present, so a declared but empty complex element gives false.
     */
    public static boolean containsComplexElementDecl(ComplexDataObject obj,
            String name) {
        return obj.containsElementDecl(name)
                && obj.getElementDecl(name).getType().isComplex()
                && obj.getElementCount(name) > 0;
    }

    public static String parseStringElement(ComplexDataObject obj, String name,
            String def) {

        // If the element is undeclared, or declared with zero instances, an attribute of the same
        // name is tried instead.
        if (obj.containsElementDecl(name) && obj.getElementCount(name) > 0) {
            // Only the first instance is read; any later instances of the element are ignored
            // here.
            Object value = obj.getElement(name);

            if (value instanceof String) {
                return (String) value;
            }

            if (value instanceof ComplexDataObject) {
                ComplexDataObject valueComplex = (ComplexDataObject) value;
                // Simple string content is preferred over mixed content, and for mixed content
                // only the segment at index 0 is returned.
                if (valueComplex.isContentAllowed() && valueComplex.getContent() instanceof String) {
                    return (String) valueComplex.getContent();
                }
                else if (valueComplex.isMixedContentAllowed() && valueComplex.getMixedContentCount() > 0){
                    return valueComplex.getMixedContent(0);
                }                       
            }
            
            if (obj.getElement(name) instanceof ComplexDataObject && 
            		((ComplexDataObject)obj.getElement(name)).isContentAllowed() &&
            		(((ComplexDataObject)obj.getElement(name)).getContent() instanceof String))
            {
            	return (String) ((ComplexDataObject)obj.getElement(name)).getContent();
        	}
        } else if (obj.containsAttrDecl(name)) {
            // The attribute value is turned into text with toString, so a non-string attribute
            // comes back as its string form.
            return obj.getAttr(name).toString();
        }

        // Also reached when the element's value is neither a String nor a complex object holding
        // string content.
        return def;
    }
    
    public static String[] parseStringArrayElement(ComplexDataObject obj,
            String name) {
        
        // Returns an empty array rather than null when the element is undeclared or has no
        // instances.
        if (obj.containsElementDecl(name)) {
            int n = obj.getElementCount(name);
            
            if (n > 0) {
                List result = new ArrayList();
                // Each instance adds zero, one or two strings. A complex instance allowing both
                // content and mixed content adds its string content and its first mixed segment,
                // so the result length need not equal n.
                for (int i = 0; i < n; i++ ) {
                    Object value = obj.getElement(name, i);
                    
                    if (value instanceof String) {
                        result.add(value);
                    }
                    
                    if (value instanceof ComplexDataObject) {
                        ComplexDataObject valueComplex = (ComplexDataObject)value;
                        if (valueComplex.isContentAllowed() && valueComplex.getContent() instanceof String) {
                            result.add(valueComplex.getContent());
                        }
                        if (valueComplex.isMixedContentAllowed() && valueComplex.getMixedContentCount() > 0){
                            result.add(valueComplex.getMixedContent(0));
                        }
                    }
                }
                
                return (String[])result.toArray(new String[result.size()]);
                
            }
        }
        
        return new String[0];
    }

    public static String parsePassword(ComplexDataObject obj, String name)
            throws FactoryException {

        // A missing password gives null, with no default parameter.
        String raw = parseStringElement(obj, name, null);
        
        if (null==raw)
            return null;

        // Fixed 8-byte initialization vector, used together with the key for decryption.
        byte[] iv = new byte[] { (byte) 0x8E, 0x12, 0x39, (byte) 0x9C, 0x07, 0x72,
                0x6F, 0x5A };

        AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);

        try {
            // The key bytes and the algorithm name are both decoded from Base64 text, and so is
            // the cipher transformation on the next statement.
            SecretKey key = new SecretKeySpec(Base64Utils.decode("tryuiHnrihyGTRAb09HndlYtergmnxMh"),
                    new String(Base64Utils.decode("REVTZWRl")));

            String cipherType = new String(Base64Utils.decode("REVTZWRlL0NCQy9QS0NTNVBhZGRpbmc="));
            Cipher decryptor = Cipher.getInstance(cipherType);

            // Initialize the cipher for decryption
            decryptor.init(Cipher.DECRYPT_MODE, key, paramSpec);

            // The stored value must be Base64 of the ciphertext. A decoding, key, padding or
            // algorithm failure is caught below and reported as one FactoryException without its
            // cause.
            byte[] inputBytes = Base64Utils.decode(raw);
            byte[] outputBytes = decryptor.doFinal(inputBytes);

            // Bytes become text with the platform default charset.
            return new String(outputBytes);

        } catch (Exception e) {
            throw new FactoryException("Can't read password");
        }
    }

    public static int parseIntElement(ComplexDataObject obj, String name,
            int def) throws FactoryException {

        String str = parseStringElement(obj, name, null);

        if (str != null) {
            try {
                // Surrounding whitespace is not trimmed, so " 5" fails and is reported with the
                // element name and raw text.
                return Integer.parseInt(str);
            } catch (NumberFormatException nfe) {
                throw new FactoryException("Invalid integer '" + name
                        + "' value: '" + str + "'");
            }
        }

        return def;
    }

    public static boolean parseBooleanElement(ComplexDataObject obj,
            String name, boolean def) throws FactoryException {

        String str = parseStringElement(obj, name, null);

        if (str != null) {
            // Case-insensitive, so "TRUE" and "False" are accepted, while "yes" or "1" raise a
            // FactoryException.
            if (str.equalsIgnoreCase("true")) {
                return true;
            } else if (str.equalsIgnoreCase("false")) {
                return false;
            }

            throw new FactoryException("Invalid boolean '" + name + "' value: '"
                    + str + "'");
        }

        return def;
    }

    public static File parseFileElement(ComplexDataObject obj, String name,
            File def) {

        String str = parseStringElement(obj, name, null);

        if (str != null) {
            // The path is wrapped as given; existence is not checked.
            return new File(str);
        }

        return def;
    }
    
    /**
     * <p>Creates a dummy container */
    public static ComplexDataObject createDummyOrUseNonDBContainerObject(List retrievedObjects, ComplexDataObject container) throws FactoryException {
        DataModel model = null;
        Element dummyElement = null;
        ComplexDataObject dummyObject = container;
        
        // The new holder is a "Row" element with cardinality 1..1 and an empty complex type in a
        // fresh DataModel.
        if(container == null) {
            model = new DataModel();
            dummyElement =
                new Element("Row", 1, 1, new ComplexDataType(), model);
            dummyObject = (ComplexDataObject)dummyElement.createObject();
        }
        
        // Only the first entry is checked to be a ComplexDataObject, and its name and type define
        // the child element. An empty list returns the holder with no children.
        if(retrievedObjects.size() > 0 && retrievedObjects.get(0) instanceof ComplexDataObject) {
            
            String objectName = ((ComplexDataObject)retrievedObjects.get(0)).getName();
            
            // For a new holder the child is declared with minimum 0 and maximum -1 using the first
            // object's type.
            if(container == null)
                dummyObject.addElementDecl(new Element(objectName, 0, -1, 
                    ((ComplexDataObject)retrievedObjects.get(0)).getType(), model));
            
            for(Iterator i = retrievedObjects.iterator(); i.hasNext();) {
                // The declaration check does not change between iterations, so with a supplied
                // container either every object is added or the first iteration throws and none
                // is.
                if(dummyObject.containsElementDecl(objectName)) {
                    dummyObject.addElement(objectName, i.next());
                } else {
                    throw new FactoryException("Found '" + objectName + "', but it is not a child element of '" + 
                        dummyObject.getName() + "'");
                }
            }
        }
        return dummyObject;
    }
}
