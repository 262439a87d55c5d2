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

public class TagValuePairSink extends TextualSink
{
    public void setIndenting(boolean a0) { throw new UnsupportedOperationException("not yet: Binary, tag-value and Java-bean formats"); }
    public boolean isIndenting() { throw new UnsupportedOperationException("not yet: Binary, tag-value and Java-bean formats"); }
    public TagValuePairSink() { }
}
