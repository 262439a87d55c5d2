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

public class ParserException extends IOException
{
    public ParserException(String a0, String a1) { super(a0); }
    public ParserException(ValidationResultEnum a0, ParserError[] a1) {  }
    public ParserException(Throwable a0, String a1) {  }
    public ParserException(ValidationResultEnum a0, String a1, String a2) {  }
    public ParserException(ValidationResultEnum a0, String a1, ParserError[] a2) {  }
    public ParserError[] getErrors() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public ParserException() { }
}
