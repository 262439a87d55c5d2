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

public class RewindableInputStream extends InputStream
{
    public int read() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public void rewind() { throw new UnsupportedOperationException("not yet: XML: XMLSource reading through the loader chain, XMLSink and SAXSink writing"); }
    public RewindableInputStream() { }
}
