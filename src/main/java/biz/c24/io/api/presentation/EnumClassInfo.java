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

public class EnumClassInfo
{
    public EnumClassInfo(Class a0) {  }
    public static boolean isEnum(Class a0) { throw new UnsupportedOperationException("not yet: Binary, tag-value and Java-bean formats"); }
    public Map getNameToValueMap() { throw new UnsupportedOperationException("not yet: Binary, tag-value and Java-bean formats"); }
    public EnumClassInfo() { }
}
