package biz.c24.io.api.data;

/**
 * Thrown when an XPath expression cannot be compiled or evaluated.
 */
public class IOXPathException extends Exception {

    /**
     * @param message which expression failed
     * @param cause the failure of the XPath engine
     */
    public IOXPathException(String message, Exception cause) {
        super(message, cause);
    }
}
