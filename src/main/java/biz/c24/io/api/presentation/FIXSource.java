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

public class FIXSource extends TextualSource
{
    public void setAllowFieldsOutOfOrder(boolean a0) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public boolean isAllowFieldsOutOfOrder() { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public void setAllowNoData(boolean a0) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public boolean isAllowNoData() { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public void setIgnoreRepeatingGroupOrder(boolean a0) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public boolean isIgnoreRepeatingGroupOrder() { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public void setIgnoreUnknownFields(boolean a0) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public boolean isIgnoreUnknownFields() { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public FIXSource() { }
}
