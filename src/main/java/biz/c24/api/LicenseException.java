package biz.c24.api;

/**
 * Thrown when a licence cannot be found, read or accepted.
 */
public class LicenseException extends Exception {

    /**
     * @param message what is wrong with the licence
     */
    public LicenseException(String message) {
        super(message);
    }

    /**
     * @param message what is wrong with the licence
     * @param cause the failure that made the licence unreadable
     */
    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
