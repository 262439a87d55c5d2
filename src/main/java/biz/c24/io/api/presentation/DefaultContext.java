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

public class DefaultContext
{
    public static DefaultContext getContext() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public ComplexDataObject getTarget() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public Element getExpectedType() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public TagName getName() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public DefaultContext push() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public void setExpectedType(Element a0) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public void setName(TagName a0) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public Logger getLog() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public String getCurrentPath() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public ComplexDataObject getParentTarget() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public void setTarget(ComplexDataObject a0) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public void setLoader(AnyObjectLoader a0) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public void addNilOf(Element a0) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public Map namespaceMappings;
    public void pop() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public boolean isAllowedAny(AnyElement a0) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public void foundAny() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public void append(char[] a0, int a1, int a2) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public int getNilCount() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public void addFailure(String a0) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public void addFailure(ParserError[] a0) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public boolean hasNilOf(Element a0) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public DefaultContext() { }
}
