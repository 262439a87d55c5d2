package biz.c24.io.api.data;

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

public class IOXPathFactory
{
    public static IOXPath getInstance(XPathStatement a0) throws IOXPathException { throw new UnsupportedOperationException("not yet: Factory project files, domain constraints, XPath and the database constraints"); }
    public static IOXPath getInstance(String a0) throws IOXPathException { throw new UnsupportedOperationException("not yet: Factory project files, domain constraints, XPath and the database constraints"); }
    public IOXPathFactory() { }
}
