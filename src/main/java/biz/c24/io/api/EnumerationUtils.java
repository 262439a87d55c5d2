package biz.c24.io.api;

import biz.c24.io.api.data.Annotation;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DefaultEnumeration;
import biz.c24.io.api.data.Enumeration;
import biz.c24.io.api.data.IOXPathException;
import biz.c24.io.api.data.IOXPathFactory;
import biz.c24.io.api.data.XPathStatement;

import java.util.Collections;
import java.util.List;

/**
 * Builds enumerations from arrays or from the values an XPath finds in an object tree. Utils
 * looks these methods up by reflection (see Utils.createEnumeration).
 */
public class EnumerationUtils {
    /**
     * Creates an enumeration from the string values of the nodes each XPath selects in the object.
     * The n-th value is paired with the n-th name and the n-th description; missing names and
     * descriptions are empty.
     *
     * @param object the object the XPaths are evaluated from
     * @param valuesXPath selects the values
     * @param namesXPath selects the names, or null for none
     * @param descriptionsXPath selects the descriptions, or null for none
     * @param trimValues true to trim leading and trailing white space from values, names and
     *        descriptions
     * @return the enumeration
     * @throws IOXPathException if an XPath is invalid or cannot be evaluated
     */
    public static Enumeration createEnumeration(ComplexDataObject object, XPathStatement valuesXPath,
        XPathStatement namesXPath, XPathStatement descriptionsXPath, Boolean trimValues) throws IOXPathException {
        boolean trim = trimValues.booleanValue();
        List<String> values = select(object, valuesXPath);
        List<String> names = select(object, namesXPath);
        List<String> descriptions = select(object, descriptionsXPath);
        DefaultEnumeration enumeration = new DefaultEnumeration();
        for (int i = 0; i < values.size(); i++) {
            enumeration.addEntry(text(values, i, trim), text(names, i, trim),
                new Annotation(text(descriptions, i, trim)));
        }
        return enumeration;
    }

    /**
     * Creates an enumeration from the values each XPath selects, without trimming. See
     * {@link #createEnumeration(ComplexDataObject, XPathStatement, XPathStatement, XPathStatement, Boolean)}.
     *
     * @param object the object the XPaths are evaluated from
     * @param valuesXPath selects the values
     * @param namesXPath selects the names, or null for none
     * @param descriptionsXPath selects the descriptions, or null for none
     * @return the enumeration
     * @throws IOXPathException if an XPath is invalid or cannot be evaluated
     */
    public static Enumeration createEnumeration(ComplexDataObject object, XPathStatement valuesXPath,
        XPathStatement namesXPath, XPathStatement descriptionsXPath) throws IOXPathException {
        return createEnumeration(object, valuesXPath, namesXPath, descriptionsXPath, Boolean.FALSE);
    }

    /**
     * Creates an enumeration from arrays of values, names and descriptions. Names and descriptions
     * may be null or shorter than the values; what is missing is empty.
     *
     * @param values the values
     * @param names the names, or null
     * @param descriptions the descriptions, or null
     * @return the enumeration
     */
    public static Enumeration createEnumeration(String[] values, String[] names, String[] descriptions) {
        DefaultEnumeration enumeration = new DefaultEnumeration();
        for (int i = 0; i < values.length; i++) {
            String name = names != null && i < names.length && names[i] != null ? names[i] : "";
            String description = descriptions != null && i < descriptions.length && descriptions[i] != null
                ? descriptions[i] : "";
            enumeration.addEntry(values[i], name, new Annotation(description));
        }
        return enumeration;
    }

    private static List<String> select(ComplexDataObject object, XPathStatement xpath) throws IOXPathException {
        if (xpath == null) {
            return Collections.emptyList();
        }
        return IOXPathFactory.getInstance(xpath).getStringValues(object);
    }

    private static String text(List<String> texts, int index, boolean trim) {
        String text = index < texts.size() ? texts.get(index) : "";
        return trim ? text.trim() : text;
    }
}
