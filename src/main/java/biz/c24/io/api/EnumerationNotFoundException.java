package biz.c24.io.api;

/**
 * A <code>ParserException</code> that represents a failure due
 * to an enumeration value that passed structural validation but failed
 * the application validation due to no Enumeration/SourcedEnumeration
 * being found at expected time of test.
 */
public class EnumerationNotFoundException extends ParserException {
    /**
     * Every constructor only forwards to ParserException. The separate type lets callers catch a
     * missing enumeration apart from other parser failures.
     */
    public EnumerationNotFoundException(String error, String relURL) {
        super(error,relURL);
    }

    public EnumerationNotFoundException(Throwable t, String relURL) {
        super(t,relURL);
    }

    public EnumerationNotFoundException(ValidationResultEnum validationResult, String relURL, String errorCode) {
        super(validationResult, relURL, errorCode);
    }

    public EnumerationNotFoundException(ValidationResultEnum validationResult, String relURL, ParserError[] pes) {
        super(validationResult, relURL, pes);
    }

    public EnumerationNotFoundException(ValidationResultEnum validationResult, ParserError[] pes) {
        super(validationResult, pes);
    }
}
