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

public class ComplexObjectLoader extends AbstractComplexObjectLoader
{
    public ComplexObjectLoader(boolean a0, boolean a1, boolean a2, boolean a3, boolean a4) { super(a0); }
}
