/*
 * Loads an enumeration's values from a document reached through a URI. createEnumeration opens the
 * URI as a stream and hands it to the inherited Source. It then parses the document into a
 * ComplexDataObject rooted at the element derived from the root class name and class loader.
 * Values are selected with the inherited XPath and trim setting, and the constructor rejects a
 * null URI.
 */
package biz.c24.io.api.data;

import biz.c24.io.api.EnumerationUtils;
import biz.c24.io.api.Factory;
import biz.c24.io.api.FactoryException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.presentation.Source;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * An enumeration that pulls data from a uri
 */
public class URISourcedEnumeration
    extends SourcedEnumeration
{
    private URI uri;
    
    public URISourcedEnumeration(String rootClassName, Source source, XPathStatement xpath, boolean trim, ClassLoader classLoader, URI uri)
    {
        super(rootClassName, source, xpath, trim, classLoader);
        // Null is rejected here so createEnumeration can call uri.toURL() without a check.
        if(uri == null)
        {
            throw new NullPointerException();
        }
        this.uri = uri;
    }

    protected Enumeration createEnumeration()
            throws FactoryException
    {
        InputStream is = null;
        try
        {
            // The assignment inside the call keeps the stream in is, so the finally block closes
            // it even when loading or XPath selection throws.
            getSource().setInputStream(is = uri.toURL().openStream(), uri);
            ComplexDataObject cdo = Factory.loadFromSource(Utils.deriveElement(getRootClassName(), getClassLoader()), getSource());
            return EnumerationUtils.createEnumeration(cdo, getXPath(), null, null, isTrim());
        }
        catch (IOXPathException e)
        {
            throw new FactoryException("Error loading enumeration from URI", e);
        }
        catch (IOException e) 
        {
            throw new FactoryException("Error loading enuneration from URI", e);
        }
        finally
        {
            if(is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e) 
                {
                    // A close failure is thrown as a FactoryException and replaces any exception
                    // already leaving the try.
                    throw new FactoryException("Error closing stream", e);
                }
            }
        }
    }

    /**
     * Return the endpoint this enumeration pulls data from.
     * 
     * @return The endpoint this enumeration pulls data from.
     */
    public URI getUri()
    {
        return uri;
    }
    
    public String getErrorCode()
    {
        return null;
    }
}
