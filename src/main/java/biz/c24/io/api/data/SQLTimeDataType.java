package biz.c24.io.api.data;

import java.sql.Time;

/**
 * A date type for an SQL TIME, held as <code>java.sql.Time</code> and written in its JDBC escape form,
 * hh:mm:ss.
 */
public class SQLTimeDataType extends SQLDateTimeDataType {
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
    Object valueOf(String str) {
        return Time.valueOf(str);
    }
}
