package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;

import java.sql.Date;

/**
 * A date type for an SQL DATE, held as <code>java.sql.Date</code> and written in its JDBC escape form,
 * yyyy-mm-dd.
 */
public class SQLDateDataType extends DateDataType {
    private static SQLDateDataType instance;

    /**
     * Creates the type.
     */
    public SQLDateDataType() {
        this(false);
    }

    SQLDateDataType(boolean singleton) {
        super(singleton);
    }

    /**
     * Returns the shared, unmodifiable instance.
     *
     * @return the shared instance
     */
    public static DataType getInstance() {
        if (instance == null) {
            instance = new SQLDateDataType(true);
        }
        return instance;
    }

    /**
     * @return false
     */
    public boolean isISO8601Based() {
        return false;
    }

    Object createObject(DataComponent definingDataComponentDecl) {
        return new Date(0L);
    }

    /**
     * @return Date.class
     */
    public Class getValidObjectClass() {
        return Date.class;
    }

    /**
     * Reads the JDBC escape form, yyyy-mm-dd.
     */
    Object parseObjectOverride(String str) throws ParserException {
        try {
            return Date.valueOf(str);
        } catch (IllegalArgumentException ex) {
            throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, getName(),
                    "Unparseable SQL DATE '" + str + "'");
        }
    }

    /**
     * @return the JDBC escape form of the value
     */
    public String formatObjectOverride(Object obj) {
        return obj.toString();
    }
}
