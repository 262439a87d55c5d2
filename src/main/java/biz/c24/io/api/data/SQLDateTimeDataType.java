package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;

import java.util.Locale;

/**
 * Base of the SQL date and time types, whose values are the <code>java.sql</code> classes and are
 * read and written in their JDBC escape forms.
 */
abstract class SQLDateTimeDataType extends DateDataType {
    /**
     * @param singleton true for a shared built-in instance, whose setters throw
     */
    SQLDateTimeDataType(boolean singleton) {
        super(singleton);
    }

    /**
     * @return false
     */
    public boolean isISO8601Based() {
        return false;
    }

    /**
     * Reads the JDBC escape form.
     */
    Object parseObjectOverride(String str) throws ParserException {
        try {
            return valueOf(str);
        } catch (IllegalArgumentException ex) {
            throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, getName(), "Unparseable SQL "
                    + getValidObjectClass().getSimpleName().toUpperCase(Locale.ROOT) + " '" + str + "'");
        }
    }

    /**
     * @return the JDBC escape form of the value
     */
    public String formatObjectOverride(Object obj) {
        return obj.toString();
    }

    /**
     * @return the value of the JDBC escape form
     * @throws IllegalArgumentException if the text is not in that form
     */
    abstract Object valueOf(String str);
}
