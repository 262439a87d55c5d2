package biz.c24.io.api.presentation;

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.text.*;
import java.util.*;
import org.apache.log4j.Logger;
import biz.c24.io.api.*;
import biz.c24.io.api.data.*;
import biz.c24.io.api.data.Annotation;
import biz.c24.io.api.data.Enumeration;
import biz.c24.io.api.presentation.*;
import biz.c24.api.*;

public class SAXSource extends Source
{
    public void setUnknownComponentsAllowed(boolean a0) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public void setRootDir(File a0) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public File getRootDir() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public boolean isUnknownComponentsAllowed() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public void setElementOrderValidationEnabled(boolean a0) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public boolean isElementOrderValidationEnabled() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public void setStrictNamespaces(boolean a0) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public boolean isStrictNamespaces() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public void registerRemoteComponent(Element a0) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public SAXSource() { }
}
