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

public abstract class Sink implements Cloneable
{
    public void setWriter(Writer a0) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public void setOutputStream(OutputStream a0) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public void setEncoding(String a0) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public void writeObject(ComplexDataObject a0) throws IOException { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public Sink(OutputStream a0) {  }
    public Sink(Writer a0) {  }
    public void checkInit() { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    Iterator locateIterator(Element a0) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    protected Writer writer() throws UnsupportedEncodingException { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public OutputStream stream() { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public void registerBatchIterator(Class a0, Iterator a1) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public void unregisterBatchIterator(Class a0) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public void clearBatchIterators() { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public Writer getWriter() { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public OutputStream getOutputStream() { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public String getEncoding() { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public Sink() {  }
    public Object clone() { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
}
