package biz.c24.io.api.data;

import java.util.List;

/**
 * A compiled XPath expression that is evaluated against a ComplexDataObject tree. Instances are
 * created by {@link IOXPathFactory}.
 */
public interface IOXPath {
    /**
     * Evaluates the expression and converts the result to a number as the XPath number() function
     * does.
     *
     * @param context the object the expression is evaluated from
     * @return the number (NaN when the result is not numeric)
     * @throws IOXPathException if the evaluation fails
     */
    Number getNumber(ComplexDataObject context) throws IOXPathException;

    /**
     * Evaluates the expression and converts the result to a boolean as the XPath boolean() function
     * does.
     *
     * @param context the object the expression is evaluated from
     * @return the boolean
     * @throws IOXPathException if the evaluation fails
     */
    boolean getBoolean(ComplexDataObject context) throws IOXPathException;

    /**
     * Evaluates the expression. A node-set gives the value behind its first node in document
     * order: the element's ComplexDataObject or simple value, the attribute's value, a text string,
     * or the root object for the document node; an empty node-set gives null. Any other result is
     * returned as the String, Double or Boolean it is.
     *
     * @param context the object the expression is evaluated from
     * @return the object found, or null
     * @throws IOXPathException if the evaluation fails
     */
    Object getObject(ComplexDataObject context) throws IOXPathException;

    /**
     * Evaluates the expression and returns the string value of each node of the resulting
     * node-set in document order. Any other result gives a single string.
     *
     * @param context the object the expression is evaluated from
     * @return the string values
     * @throws IOXPathException if the evaluation fails
     */
    List<String> getStringValues(ComplexDataObject context) throws IOXPathException;
}
