package biz.c24.io.api;

/**
 * Thrown when a project file cannot be read, or names something that cannot be built.
 */
public class FactoryException extends Exception {

    /**
     * @param message what cannot be read or built
     */
    public FactoryException(String message) {
        super(message);
    }

    /**
     * @param message what cannot be read or built
     * @param cause the failure behind it
     */
    public FactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
