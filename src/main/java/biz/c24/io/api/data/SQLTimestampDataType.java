package biz.c24.io.api.data;

import java.sql.Timestamp;

/**
 * A date type for an SQL TIMESTAMP, held as <code>java.sql.Timestamp</code> and written in its JDBC escape form,
 * yyyy-mm-dd hh:mm:ss[.f...].
 */
public class SQLTimestampDataType extends SQLDateTimeDataType {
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
    Object valueOf(String str) {
        return Timestamp.valueOf(str);
    }
}
