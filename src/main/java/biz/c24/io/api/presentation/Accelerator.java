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

public class Accelerator
{
    public int computeFixedSize(ComplexDataObject a0, Element a1, TextualSource a2, Element a3, ComplexDataObject a4, ValidationManager a5) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public int computeMinSize(ComplexDataObject a0, Element a1, TextualSource a2, Element a3, ComplexDataObject a4, ValidationManager a5) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public List getList(ComplexDataObject a0) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public long computeMaxCardinality(ComplexDataObject a0, Element a1, TextualSource a2, Element a3, ComplexDataObject a4, ValidationManager a5) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public String[] findNextInitiator(ComplexDataObject a0, Element a1, ValidationManager a2) { throw new UnsupportedOperationException("not yet: Text formats: Source, Sink and the delimited, fixed-width and CSV readers and writers"); }
    public Accelerator() { }
}
