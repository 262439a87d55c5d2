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

public abstract class DefaultValidationRule implements ValidationRule
{
    public void setName(String a0) { throw new UnsupportedOperationException("not yet: Validation: ValidationManager, rules, enumerations and the code-list validators"); }
    public void setSeverity(ValidationSeverityEnum a0) { throw new UnsupportedOperationException("not yet: Validation: ValidationManager, rules, enumerations and the code-list validators"); }
    public boolean validate(Object a0, DataComponent a1, ComplexDataObject a2, ValidationManager a3) throws ValidationException { throw new UnsupportedOperationException("not yet: Validation: ValidationManager, rules, enumerations and the code-list validators"); }
    protected ComplexDataObject getContextForPredicateChecking(Object a0, ComplexDataObject a1) { throw new UnsupportedOperationException("not yet: Validation: ValidationManager, rules, enumerations and the code-list validators"); }
    public DefaultValidationRule() { }
}
