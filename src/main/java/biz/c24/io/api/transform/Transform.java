package biz.c24.io.api.transform;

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

public abstract class Transform
{
    public Logger getLog() { throw new UnsupportedOperationException("not yet: Transforms, the test bases, and the library's example"); }
    public String getName() { throw new UnsupportedOperationException("not yet: Transforms, the test bases, and the library's example"); }
    public int getInputCount() { throw new UnsupportedOperationException("not yet: Transforms, the test bases, and the library's example"); }
    public Element getInput(int a0) { throw new UnsupportedOperationException("not yet: Transforms, the test bases, and the library's example"); }
    public Object[][] transform(Object[][] a0) throws ValidationException { throw new UnsupportedOperationException("not yet: Transforms, the test bases, and the library's example"); }
    public Element getOutput(int a0) { throw new UnsupportedOperationException("not yet: Transforms, the test bases, and the library's example"); }
    public Transform() { }
}
