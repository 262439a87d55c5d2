package biz.c24.io.api;

/**
 * Thrown when a project file cannot be read, or names something that cannot be built.
 */
public class FactoryException extends Exception {

    public FactoryException(String message) {
        super(message);
    }

    public FactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
