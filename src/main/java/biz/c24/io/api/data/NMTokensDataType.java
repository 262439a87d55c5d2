package biz.c24.io.api.data;

/**
 * The XML Schema <code>NMTOKENS</code> type: a list of name tokens, held as a String array.
 */
public class NMTokensDataType extends ListDataType {
    /**
     * Creates an NMTOKENS type.
     */
    public NMTokensDataType() {
        super(false, StringDataType.getInstance());
    }
}
