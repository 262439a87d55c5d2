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

public interface ParseListener
{
    boolean isAdditionalBatch(Element a0);
    Object onBatchEntryParsed(Object a0);
    void onBatchEntryFailed(Object a0, ParserException a1);
    void onStartBatch(Element a0);
    void onEndBatch(Element a0);
    String generateFailedName(String a0);
}
