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

public class DatePatternInstanceEnum
{
    private final String name;
    private DatePatternInstanceEnum(String name) { this.name = name; }
    public String toString() { return name; }
    public static final DatePatternInstanceEnum DATE = new DatePatternInstanceEnum("DATE");
    public static final DatePatternInstanceEnum TIME = new DatePatternInstanceEnum("TIME");
    public static final DatePatternInstanceEnum DATE_TIME = new DatePatternInstanceEnum("DATE_TIME");
}
