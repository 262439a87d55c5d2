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

public class BitMap
{
    public List getParts() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public BitMap() { }
}
