package biz.c24.io.api;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.EventMessage;

import java.io.Serializable;

/**
 * One failure met while parsing: why, on which element of which object, where in the input, and
 * what was found.
 */
public class ParserError implements Serializable {

    private final ValidationResultEnum reason;
    private final transient Element component;
    private final String message;
    private final String fieldName;
    private final int offset;
    private final int lineNumber;
    private final int columnNumber;

    public ParserError(ValidationResultEnum reason, ComplexDataObject context, Element component, String message, String fieldName, int offset, int lineNumber, int columnNumber) {
        this.reason = reason;
        this.component = component;
        this.message = message;
        this.fieldName = fieldName;
        this.offset = offset;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
    }

    public ParserError(ValidationResultEnum reason, ComplexDataObject context, Element component, EventMessage message, StringBuffer fieldName, int offset, int lineNumber, int columnNumber) {
        this(reason, context, component, message.toString(), fieldName.toString(), offset, lineNumber, columnNumber);
    }

    public ParserError(ValidationResultEnum reason, ComplexDataObject context, Element component, Exception exception, StringBuffer fieldName, int offset, int lineNumber, int columnNumber) {
        this(reason, context, component, String.valueOf(exception.getMessage()), fieldName.toString(), offset, lineNumber, columnNumber);
    }

    /** The element that failed, or null when the failure is not an element's. */
    public DataComponent getComponent() {
        return component;
    }

    /** The path of the failed field, e.g. "Root/Row/Amount". */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * For example "Delimiter(s) not found at Root/Row/Amount (line 2, column 7, offset 15): expecting ','".
     */
    public String toString() {
        StringBuffer text = new StringBuffer(reason.toString()).append(" at ").append(fieldName);
        text.append(" (line ").append(lineNumber).append(", column ").append(columnNumber).append(", offset ").append(offset).append(')');
        if (message != null && message.length() > 0) {
            text.append(": ").append(message);
        }
        return text.toString();
    }
}
