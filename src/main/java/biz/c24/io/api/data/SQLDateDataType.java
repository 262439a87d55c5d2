package biz.c24.io.api.data;

import java.sql.Date;

/**
 * A date type for an SQL DATE, held as <code>java.sql.Date</code> and written in its JDBC escape form,
 * yyyy-mm-dd.
 */
public class SQLDateDataType extends SQLDateTimeDataType {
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
    Object valueOf(String str) {
        return Date.valueOf(str);
    }
}
