package biz.c24.api;

/**
 * Thrown by every licence check once the time allowed to an unlicensed run has passed. It is
 * unchecked, as the checks are made from code that declares no licence failure.
 */
public class LicenseTimedOutException extends RuntimeException {

    public LicenseTimedOutException(String message) {
        super(message);
    }
}
