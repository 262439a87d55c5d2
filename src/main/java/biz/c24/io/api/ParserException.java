package biz.c24.io.api;

import java.io.IOException;

/**
 * Thrown when input cannot be parsed. It names what failed and where: a location (a path, a type
 * name or a file), the validation result and the parser errors met, if any.
 */
public class ParserException extends IOException {

    private final ParserError[] errors;

    public ParserException(String message, String location) {
        this(null, location, message, null, null);
    }

    public ParserException(Throwable cause, String location) {
        this(null, location, String.valueOf(cause.getMessage()), null, cause);
    }

    public ParserException(ValidationResultEnum result, String location, String message) {
        this(result, location, message, null, null);
    }

    public ParserException(ValidationResultEnum result, ParserError[] errors) {
        this(result, null, null, errors, null);
    }

    public ParserException(ValidationResultEnum result, String location, ParserError[] errors) {
        this(result, location, null, errors, null);
    }

    private ParserException(ValidationResultEnum result, String location, String message, ParserError[] errors, Throwable cause) {
        super(describe(result, location, message, errors), cause);
        this.errors = errors;
    }

    /**
     * The message, else the result, then the location in brackets, then one line a parser error;
     * for example "Unparseable number 'x' [Amount]".
     */
    private static String describe(ValidationResultEnum result, String location, String message, ParserError[] errors) {
        StringBuffer text = new StringBuffer();
        if (message != null) {
            text.append(message);
        } else if (result != null) {
            text.append(result);
        }
        if (location != null && location.length() > 0) {
            text.append(" [").append(location).append(']');
        }
        if (errors != null) {
            for (int i = 0; i < errors.length; i++) {
                text.append(System.getProperty("line.separator")).append(errors[i]);
            }
        }
        return text.toString();
    }

    /** The parser errors met, or null if there were none. */
    public ParserError[] getErrors() {
        return errors;
    }
}
