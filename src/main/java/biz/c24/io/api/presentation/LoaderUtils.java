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

public class LoaderUtils
{
    public static Element createFakeSimpleElement(TagName a0) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public static Element createFakeElement(TagName a0) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public static String formatObjectAsXML(DataType a0, Object a1) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public static String formatObjectAsXML(SimpleDataType a0, Object a1) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public static Element createAnyElement(TagName a0) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public static boolean isComplexObject(Element a0) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public static boolean isAnyObject(Element a0) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public static boolean isInstanceOf(Element a0, String a1, String a2) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public static Object parseObjectAsXML(SimpleDataType a0, String a1) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public static Attribute createFakeAttribute(TagName a0) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public static String toXMLAttributeType(DataType a0) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public LoaderUtils() { }
}
