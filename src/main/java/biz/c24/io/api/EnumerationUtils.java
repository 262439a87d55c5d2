package biz.c24.io.api;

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

public class EnumerationUtils
{
    public static Enumeration createEnumeration(ComplexDataObject a0, XPathStatement a1, XPathStatement a2, XPathStatement a3, Boolean a4) throws IOXPathException { throw new UnsupportedOperationException("not yet: Factory project files, domain constraints, XPath and the database constraints"); }
    public static Enumeration createEnumeration(ComplexDataObject a0, XPathStatement a1, XPathStatement a2, XPathStatement a3) { throw new UnsupportedOperationException("not yet: Factory project files, domain constraints, XPath and the database constraints"); }
    public static Enumeration createEnumeration(String[] a0, String[] a1, String[] a2) { throw new UnsupportedOperationException("not yet: Factory project files, domain constraints, XPath and the database constraints"); }
    public EnumerationUtils() { }
}
