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

public class DefaultParseListener implements ParseListener
{
    public boolean isAdditionalBatch(Element a0) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public Object onBatchEntryParsed(Object a0) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public void onBatchEntryFailed(Object a0, ParserException a1) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public void onStartBatch(Element a0) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public void onEndBatch(Element a0) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public String generateFailedName(String a0) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public DefaultParseListener() { }
}
