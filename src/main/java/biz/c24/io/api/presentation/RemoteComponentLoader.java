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

public class RemoteComponentLoader extends ChainedLoader
{
    public RemoteComponentLoader(boolean a0, boolean a1) {  }
    public boolean hasRemoteComponent() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public Element getRemoteElement(String a0, String a1, boolean a2) { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public boolean allowedAny() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public RemoteComponentLoader() { }
}
