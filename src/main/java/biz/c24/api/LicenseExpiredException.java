package biz.c24.api;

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
import biz.c24.*;
import biz.c24.api.*;

public class LicenseExpiredException extends LicenseException
{
    public LicenseExpiredException(String a0, boolean a1, String a2, long a3) { super(a0); }
    public boolean isEvaluation() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public int daysSinceExpiry(int a0) { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public long getExpiryMillis() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public LicenseExpiredException() { }
}
