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

public class ClassInfo
{
    public Constructor getDefaultConstructor() { throw new UnsupportedOperationException("not yet: Binary, tag-value and Java-bean formats"); }
    public Method getSetterMethod(String a0) { throw new UnsupportedOperationException("not yet: Binary, tag-value and Java-bean formats"); }
    public Field getField(String a0) { throw new UnsupportedOperationException("not yet: Binary, tag-value and Java-bean formats"); }
    public Class[] getGenericTypes(String a0) { throw new UnsupportedOperationException("not yet: Binary, tag-value and Java-bean formats"); }
    public ClassInfo(Class a0) {  }
    public ClassInfo() { }
}
