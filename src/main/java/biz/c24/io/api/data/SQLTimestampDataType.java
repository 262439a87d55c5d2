package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;

import java.sql.Timestamp;

/**
 * A date type for an SQL TIMESTAMP, held as <code>java.sql.Timestamp</code> and written in its JDBC escape form,
 * yyyy-mm-dd hh:mm:ss[.f...].
 */
public class SQLTimestampDataType extends DateDataType {
    private static SQLTimestampDataType instance;

    /**
     * Creates the type.
     */
    public SQLTimestampDataType() {
        this(false);
    }

    SQLTimestampDataType(boolean singleton) {
        super(singleton);
    }

    /**
     * Returns the shared, unmodifiable instance.
     *
     * @return the shared instance
     */
    public static DataType getInstance() {
        if (instance == null) {
            instance = new SQLTimestampDataType(true);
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
        return new Timestamp(0L);
    }

    /**
     * @return Timestamp.class
     */
    public Class getValidObjectClass() {
        return Timestamp.class;
    }

    /**
     * Reads the JDBC escape form, yyyy-mm-dd hh:mm:ss[.f...].
     */
    Object parseObjectOverride(String str) throws ParserException {
        try {
            return Timestamp.valueOf(str);
        } catch (IllegalArgumentException ex) {
            throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, getName(),
                    "Unparseable SQL TIMESTAMP '" + str + "'");
        }
    }

    /**
     * @return the JDBC escape form of the value
     */
    public String formatObjectOverride(Object obj) {
        return obj.toString();
    }
}
