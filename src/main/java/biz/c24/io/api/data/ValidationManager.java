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

public class ValidationManager
{
    public void addValidationListener(ValidationListener a0) { throw new UnsupportedOperationException("not yet: Validation: ValidationManager, rules, enumerations and the code-list validators"); }
    public boolean validateByEvents(ComplexDataObject a0) { throw new UnsupportedOperationException("not yet: Validation: ValidationManager, rules, enumerations and the code-list validators"); }
    public void removeValidationListener(ValidationListener a0) { throw new UnsupportedOperationException("not yet: Validation: ValidationManager, rules, enumerations and the code-list validators"); }
    public void validateByException(ComplexDataObject a0) { throw new UnsupportedOperationException("not yet: Validation: ValidationManager, rules, enumerations and the code-list validators"); }
    public ValidationConstraints getConstraints() { throw new UnsupportedOperationException("not yet: Validation: ValidationManager, rules, enumerations and the code-list validators"); }
    public ValidationManager(ValidationManager a0) {  }
    public void setConstraints(ValidationConstraints a0) { throw new UnsupportedOperationException("not yet: Validation: ValidationManager, rules, enumerations and the code-list validators"); }
    public ValidationListener[] getValidationListeners() { throw new UnsupportedOperationException("not yet: Validation: ValidationManager, rules, enumerations and the code-list validators"); }
    public void setLog(Logger a0) { throw new UnsupportedOperationException("not yet: Validation: ValidationManager, rules, enumerations and the code-list validators"); }
    public boolean checkPredicates(ValidationRule a0, ComplexDataObject a1) { throw new UnsupportedOperationException("not yet: Validation: ValidationManager, rules, enumerations and the code-list validators"); }
    public void fireValidationEvent(ValidationEvent a0) throws ValidationException { throw new UnsupportedOperationException("not yet: Validation: ValidationManager, rules, enumerations and the code-list validators"); }
    public ValidationStatistics getStatistics() { throw new UnsupportedOperationException("not yet: Validation: ValidationManager, rules, enumerations and the code-list validators"); }
    public Logger getLog() { throw new UnsupportedOperationException("not yet: Validation: ValidationManager, rules, enumerations and the code-list validators"); }
    public ValidationManager() {  }
}
