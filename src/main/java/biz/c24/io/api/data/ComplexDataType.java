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

public class ComplexDataType extends DataType
{
    public Element getNullDefiningElementDecl() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public Element lookupExpectedElement(InputStream a0, Element a1, ComplexDataType a2) { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public int getElementDeclCount() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public Element getElementDecl(int a0) { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public Element getElementDecl(String a0) { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public boolean isProcessAsBatch() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public int getElementDeclIndex(Element a0) { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public ContentModelEnum getContentModel() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public String[] getDelimiter() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public String[] getDelimiterFieldWrapper() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public DelimiterLocationEnum getDelimiterLocation() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public boolean isDelimiterPlaceholder() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public AlignToBorder getAlignToBorder() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public boolean containsAttrDecl(String a0) { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public boolean containsElementDecl(String a0) { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public int getAttrDeclCount() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public Attribute getAttrDecl(int a0) { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public Attribute getAttrDecl(String a0) { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public SimpleDataType getContentType() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public boolean isExtension() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public boolean isRestriction() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public boolean isVirtualType() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public boolean hasVirtualTypeElements() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public boolean containsElementDeclWithOriginalName(String a0) { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public Element getElementDeclbyOriginalName(String a0) { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public boolean isMixed() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public boolean isElementGroup() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public boolean isAttributeGroup() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public int getValidatorCount() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public Object getValidator(int a0) { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public boolean isAbstract() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public Element getElementDeclImpl(String a0) { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public int getAttrDeclIndex(Attribute a0) { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public ComplexDataType getOrderingType() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public void setModel(DataModel a0) { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public void setMixed(boolean a0) { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public void setUrType(boolean a0) { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public void setContentType(SimpleDataType a0) { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public void addElementDecl(Element a0) { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public void addAttrDecl(Attribute a0) { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public ComplexDataType getBaseType() { throw new UnsupportedOperationException("not yet: Model objects and simple types: define a model, build its objects, parse and format values"); }
    public ComplexDataType() {  }
}
