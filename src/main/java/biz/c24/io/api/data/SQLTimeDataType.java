package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;

import java.sql.Time;

/**
 * A date type for an SQL TIME, held as <code>java.sql.Time</code> and written in its JDBC escape form,
 * hh:mm:ss.
 */
public class SQLTimeDataType extends DateDataType {
    private static SQLTimeDataType instance;

    /**
     * Creates the type.
     */
    public SQLTimeDataType() {
        this(false);
    }

    SQLTimeDataType(boolean singleton) {
        super(singleton);
    }

    /**
     * Returns the shared, unmodifiable instance.
     *
     * @return the shared instance
     */
    public static DataType getInstance() {
        if (instance == null) {
            instance = new SQLTimeDataType(true);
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
        return new Time(0L);
    }

    /**
     * @return Time.class
     */
    public Class getValidObjectClass() {
        return Time.class;
    }

    /**
     * Reads the JDBC escape form, hh:mm:ss.
     */
    Object parseObjectOverride(String str) throws ParserException {
        try {
            return Time.valueOf(str);
        } catch (IllegalArgumentException ex) {
            throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, getName(),
                    "Unparseable SQL TIME '" + str + "'");
        }
    }

    /**
     * @return the JDBC escape form of the value
     */
    public String formatObjectOverride(Object obj) {
        return obj.toString();
    }
}
