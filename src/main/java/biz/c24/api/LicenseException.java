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

public class LicenseException extends Exception
{
    public LicenseException(String a0) { super(a0); }
    public LicenseException(String a0, Throwable a1) { super(a0, a1); }
    public LicenseException() { }
}
