package biz.c24.io.api.data.saxon;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.IOXPathException;
import biz.c24.io.api.presentation.SAXSink;

import java.io.IOException;

import net.sf.saxon.s9api.BuildingContentHandler;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmNode;

/**
 * An XPath expression evaluated by Saxon over the XML document a ComplexDataObject writes: the
 * object's SAX events (from a {@link SAXSink}) build a Saxon tree, and the expression is evaluated
 * with that document node as context item.
 */
public class SaxonXPath {
    private static final Processor PROCESSOR = new Processor(false);

    private final String xpath;
    private final XPathExecutable executable;

    /**
     * Compiles the expression.
     *
     * @param xpath an XPath expression
     * @throws IOXPathException if the expression is not valid XPath
     */
    public SaxonXPath(String xpath) throws IOXPathException {
        this.xpath = xpath;
        try {
            executable = PROCESSOR.newXPathCompiler().compile(xpath);
        } catch (SaxonApiException e) {
            throw new IOXPathException("Invalid XPath '" + xpath + "': " + e.getMessage(), e);
        }
    }

    /**
     * Evaluates the expression against the document the object writes and returns its effective
     * boolean value.
     *
     * @param object the object (the root of the document)
     * @return the effective boolean value of the expression
     * @throws IOXPathException if the object cannot be written or the expression fails
     */
    public boolean getBoolean(ComplexDataObject object) throws IOXPathException {
        try {
            BuildingContentHandler builder = PROCESSOR.newDocumentBuilder().newBuildingContentHandler();
            SAXSink sink = new SAXSink();
            sink.setContentHandler(builder);
            sink.writeObject(object);
            XdmNode document = builder.getDocumentNode();
            XPathSelector selector = executable.load();
            selector.setContextItem(document);
            return selector.effectiveBooleanValue();
        } catch (SaxonApiException e) {
            throw new IOXPathException("Error evaluating XPath '" + xpath + "': " + e.getMessage(), e);
        } catch (IOException e) {
            throw new IOXPathException("Error writing the object for XPath '" + xpath + "': " + e.getMessage(), e);
        }
    }
}
