package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

import java.sql.Blob;
import java.sql.SQLException;

import javax.sql.rowset.serial.SerialBlob;

/**
 * A binary type for SQL BLOB values, held as <code>java.sql.Blob</code> and written as hex
 * digits, as hexBinary is.
 */
public class SQLBlobDataType extends BinaryDataType {
    private static SQLBlobDataType instance;

    /**
     * Creates the type.
     */
    public SQLBlobDataType() {
        this(false);
    }

    SQLBlobDataType(boolean singleton) {
        super(singleton);
    }

    /**
     * Returns the shared, unmodifiable instance.
     *
     * @return the shared instance
     */
    public static DataType getInstance() {
        if (instance == null) {
            instance = new SQLBlobDataType(true);
        }
        return instance;
    }

    Object createObject(DataComponent definingDataComponentDecl) {
        return toBlob(new byte[0]);
    }

    /**
     * @return Blob.class
     */
    public Class getValidObjectClass() {
        return Blob.class;
    }

    /**
     * Reads hex digits, two per byte.
     */
    Object parseObjectOverride(String str) throws ParserException {
        return toBlob((byte[]) ((SimpleDataType) HexBinaryDataType.getInstance()).parseObject(str));
    }

    /**
     * @return the bytes of the Blob as upper-case hex digits
     */
    public String formatObjectOverride(Object obj) {
        return ((SimpleDataType) HexBinaryDataType.getInstance()).formatObject(toBytes((Blob) obj));
    }

    /**
     * The length limits apply to the bytes of the Blob.
     *
     * @see BinaryDataType#validateProperties(Object, DataComponent, ComplexDataObject, ValidationManager)
     */
    public boolean validateProperties(Object object, DataComponent comp, ComplexDataObject context,
            ValidationManager manager) throws ValidationException {
        return super.validateProperties(toBytes((Blob) object), comp, context, manager);
    }

    private static Blob toBlob(byte[] bytes) {
        try {
            return new SerialBlob(bytes);
        } catch (SQLException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    private static byte[] toBytes(Blob blob) {
        try {
            return blob.getBytes(1, (int) blob.length());
        } catch (SQLException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }
}
