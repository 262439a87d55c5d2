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

public class XMLSource extends Source
{
    public XMLSource(Reader a0) {  }
    public SAXSource getWrappedSource() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public void setXmlReaderClassName(String a0) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public String getXmlReaderClassName() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public void setValidationEnabled(boolean a0) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public boolean isValidationEnabled() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public void setSchemaValidationEnabled(boolean a0) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public boolean isSchemaValidationEnabled() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public void setSchemaFullCheckingEnabled(boolean a0) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public boolean isSchemaFullCheckingEnabled() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public void setDynamicValidationEnabled(boolean a0) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public boolean isDynamicValidationEnabled() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public void setExternalGeneralEntities(boolean a0) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public boolean isExternalGeneralEntities() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public void setExternalParameterEntities(boolean a0) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public boolean isExternalParameterEntities() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public void setWarnOnDuplicateAttDef(boolean a0) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public boolean isWarnOnDuplicateAttDef() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public void setWarnOnUndeclaredElemDef(boolean a0) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public boolean isWarnOnUndeclaredElemDef() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public void setContinueAfterFatalError(boolean a0) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public boolean isContinueAfterFatalError() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public void setLoadDTDGrammer(boolean a0) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public boolean isLoadDTDGrammer() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public void setLoadExternalDTD(boolean a0) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public boolean isLoadExternalDTD() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public XMLSource() {  }
}
