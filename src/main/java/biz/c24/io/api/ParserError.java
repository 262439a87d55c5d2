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

public class ParserError
{
    public ParserError(ValidationResultEnum a0, ComplexDataObject a1, Element a2, String a3, String a4, int a5, int a6, int a7) {  }
    public ParserError(ValidationResultEnum a0, ComplexDataObject a1, Element a2, EventMessage a3, StringBuffer a4, int a5, int a6, int a7) {  }
    public ParserError(ValidationResultEnum a0, ComplexDataObject a1, Element a2, Exception a3, StringBuffer a4, int a5, int a6, int a7) {  }
    public String getFieldName() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public DataComponent getComponent() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public ParserError() { }
}
