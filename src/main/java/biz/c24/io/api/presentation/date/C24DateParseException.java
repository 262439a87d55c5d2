/*
 * Checked exception thrown when date text cannot be parsed, carrying a message and optionally an
 * underlying cause.
 */
package biz.c24.io.api.presentation.date;

public class C24DateParseException extends Exception {
	public C24DateParseException(String msg) {
		super(msg);
	}

	public C24DateParseException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
