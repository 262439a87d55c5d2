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

public class NumberPatternInstanceEnum
{
    private final String name;
    private NumberPatternInstanceEnum(String name) { this.name = name; }
    public String toString() { return name; }
    public static final NumberPatternInstanceEnum INTEGER = new NumberPatternInstanceEnum("INTEGER");
    public static final NumberPatternInstanceEnum NUMBER = new NumberPatternInstanceEnum("NUMBER");
    public static final NumberPatternInstanceEnum CURRENCY = new NumberPatternInstanceEnum("CURRENCY");
    public static final NumberPatternInstanceEnum PERCENT = new NumberPatternInstanceEnum("PERCENT");
}
