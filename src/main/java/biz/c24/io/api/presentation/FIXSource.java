package biz.c24.io.api.presentation;

/**
 * The FIXSource class parses FIX messages, whose fields are "tag=value" pairs ended by SOH and
 * described in the model by initiators and terminators, read by {@link TextualSource}. It holds the
 * FIX settings of a project file and keeps them, and its kind, when cloned. The parse does not act
 * on them: TextualSource reads fields as the model's content model lays them out, with no hook to
 * skip unknown fields, reorder them or accept empty values, so honouring them would take a FIX
 * parser.
 */
public class FIXSource extends TextualSource {

    private boolean allowFieldsOutOfOrder;

    private boolean allowNoData;

    private boolean ignoreRepeatingGroupOrder;

    private boolean ignoreUnknownFields;

    /**
     * Constructs a FIXSource with no input.
     */
    public FIXSource() {
    }

    /**
     * Constructs a FIXSource with the settings of another one and no input.
     *
     * @param clone the source to copy
     */
    public FIXSource(FIXSource clone) {
        super(clone);
        this.allowFieldsOutOfOrder = clone.allowFieldsOutOfOrder;
        this.allowNoData = clone.allowNoData;
        this.ignoreRepeatingGroupOrder = clone.ignoreRepeatingGroupOrder;
        this.ignoreUnknownFields = clone.ignoreUnknownFields;
    }

    /**
     * @return whether fields may come in another order than the model's
     */
    public boolean isAllowFieldsOutOfOrder() {
        return allowFieldsOutOfOrder;
    }

    /**
     * @param allowFieldsOutOfOrder whether fields may come in another order than the model's
     */
    public void setAllowFieldsOutOfOrder(boolean allowFieldsOutOfOrder) {
        this.allowFieldsOutOfOrder = allowFieldsOutOfOrder;
    }

    /**
     * @return whether a field may have an empty value
     */
    public boolean isAllowNoData() {
        return allowNoData;
    }

    /**
     * @param allowNoData whether a field may have an empty value
     */
    public void setAllowNoData(boolean allowNoData) {
        this.allowNoData = allowNoData;
    }

    /**
     * @return whether the fields of a repeating group may come in any order
     */
    public boolean isIgnoreRepeatingGroupOrder() {
        return ignoreRepeatingGroupOrder;
    }

    /**
     * @param ignoreRepeatingGroupOrder whether the fields of a repeating group may come in any
     *            order
     */
    public void setIgnoreRepeatingGroupOrder(boolean ignoreRepeatingGroupOrder) {
        this.ignoreRepeatingGroupOrder = ignoreRepeatingGroupOrder;
    }

    /**
     * @return whether fields unknown to the model are skipped
     */
    public boolean isIgnoreUnknownFields() {
        return ignoreUnknownFields;
    }

    /**
     * @param ignoreUnknownFields whether fields unknown to the model are skipped
     */
    public void setIgnoreUnknownFields(boolean ignoreUnknownFields) {
        this.ignoreUnknownFields = ignoreUnknownFields;
    }

    /**
     * Creates a new FIXSource with the same settings as this source and no input.
     */
    public Object clone() {
        return new FIXSource(this);
    }
}
