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

public class ValidationEventCollector implements ValidationListener
{
    public ValidationEvent[] getFailEvents() { throw new UnsupportedOperationException("not yet: Validation: ValidationManager, rules, enumerations and the code-list validators"); }
    public ValidationEventCollector() { }
}
