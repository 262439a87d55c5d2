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

public class ValidationMechanismEnum
{
    private final String name;
    private ValidationMechanismEnum(String name) { this.name = name; }
    public String toString() { return name; }
    public static final ValidationMechanismEnum VALIDATION_MECHANISM_EXCEPTION = new ValidationMechanismEnum("VALIDATION_MECHANISM_EXCEPTION");
    public static final ValidationMechanismEnum VALIDATION_MECHANISM_SYNCHRONOUS_EVENT = new ValidationMechanismEnum("VALIDATION_MECHANISM_SYNCHRONOUS_EVENT");
    public static final ValidationMechanismEnum VALIDATION_MECHANISM_PARENT = new ValidationMechanismEnum("VALIDATION_MECHANISM_PARENT");
}
