package biz.c24.io.api.data;

/**
 * The XML Schema <code>IDREFS</code> type: a list of references to ID values, held as a String
 * array.
 */
public class IDRefsDataType extends ListDataType {
    /**
     * Creates an IDREFS type.
     */
    public IDRefsDataType() {
        super(false, StringDataType.getInstance());
    }
}
