package biz.c24.io.api.data;

/**
 * Thrown when an XPath expression cannot be compiled or evaluated.
 */
public class IOXPathException extends Exception {

    public IOXPathException(String message, Exception cause) {
        super(message, cause);
    }
}
