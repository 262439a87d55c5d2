package biz.c24.api;

/**
 * Thrown when a licence cannot be found, read or accepted.
 */
public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
