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

public interface Enumeration
{
    int getCount();
    String getValue(int a0);
    String getErrorCode();
    boolean validate(Object a0, DataComponent a1, ComplexDataObject a2, ValidationManager a3) throws ValidationException;
    Annotation getAnnotation();
    Annotation getAnnotation(int a0);
    int getIndex(String a0);
    String getName(int a0);
}
