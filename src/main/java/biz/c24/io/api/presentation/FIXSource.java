package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The FIXSource class parses FIX messages, whose fields are "tag=value" pairs ended by SOH and
 * described in the model by initiators and terminators, read by {@link TextualSource}. It holds the
 * FIX settings of a project file and keeps them, and its kind, when cloned. When any of them is on,
 * the fields of the message (up to its checksum field, tag 10, or the end of the data) are reworked
 * as they say, by the model's initiators, before TextualSource parses them.
 */
public class FIXSource extends TextualSource {

    private boolean allowFieldsOutOfOrder;

    private boolean allowNoData;

    private boolean ignoreRepeatingGroupOrder;

    private boolean ignoreUnknownFields;

    private static final String SOH = "\u0001";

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

    /**
     * Reads the next message into the context object, first reworking its fields as the settings
     * say.
     */
    public void readObject(ComplexDataObject context) throws IOException {
        if (allowFieldsOutOfOrder || allowNoData || ignoreRepeatingGroupOrder || ignoreUnknownFields) {
            StringBuilder text = new StringBuilder();
            InputStream in = getMarkableInputStream();
            for (int c; (c = in.read()) != -1;) {
                text.append((char) c);
            }
            List<String> fields = new ArrayList<String>();
            int end = 0;
            while (end < text.length() && (fields.isEmpty() || !fields.get(fields.size() - 1).startsWith("10="))) {
                int next = text.indexOf(SOH, end) + 1;
                next = next == 0 ? text.length() : next;
                fields.add(text.substring(end, next));
                end = next;
            }
            setReader(new StringReader(rework(fields, order(context.getType(), new ArrayList<Element>()), allowFieldsOutOfOrder) + text.substring(end)));
        }
        super.readObject(context);
    }

    /**
     * Drops the unknown and the empty optional fields as the settings say and, when sorting, puts
     * the others into the order of the declarations. The fields of a repeating group stay
     * together, and each repeat is reworked in turn by the group's declarations.
     */
    private String rework(List<String> fields, List<Element> order, boolean sort) {
        Map<Integer, StringBuilder> units = new TreeMap<Integer, StringBuilder>();
        Integer last = -1;
        for (int i = 0; i < fields.size();) {
            String field = fields.get(i++);
            int rank = rank(field, order);
            if (rank >= 0 && order.get(rank).getType() instanceof ComplexDataType) {
                List<Element> group = order(order.get(rank).getType(), new ArrayList<Element>());
                int from = i - 1;
                while (i < fields.size() && rank(fields.get(i), order) == rank && rank(fields.get(i), group) != 0) {
                    i++;
                }
                field = rework(fields.subList(from, i), group, ignoreRepeatingGroupOrder);
            } else if (rank < 0 ? ignoreUnknownFields : allowNoData && order.get(rank).isOptional() && field.matches("[^=]*=" + SOH + "?")) {
                continue;
            }
            Integer key = sort ? (rank >= 0 ? rank : last) : i;
            last = key;
            if (!units.containsKey(key)) {
                units.put(key, new StringBuilder());
            }
            units.get(key).append(field);
        }
        return String.join("", units.values());
    }

    /**
     * Lists the declarations of a type in model order, with those of a complex declaration that
     * does not repeat in its place, so that only simple fields and repeating groups remain.
     */
    private static List<Element> order(DataType type, List<Element> order) {
        ComplexDataType complex = (ComplexDataType) type;
        for (int i = 0; i < complex.getElementDeclCount(); i++) {
            Element decl = complex.getElementDecl(i);
            if (decl.getType() instanceof ComplexDataType && !decl.isRepeating()) {
                order(decl.getType(), order);
            } else {
                order.add(decl);
            }
        }
        return order;
    }

    /**
     * @return the index of the declaration in order whose initiator starts the field, or whose
     *         repeating group holds one that does; -1 for none
     */
    private static int rank(String field, List<Element> order) {
        for (int i = 0; i < order.size(); i++) {
            DataType type = order.get(i).getType();
            if (type instanceof ComplexDataType && rank(field, order(type, new ArrayList<Element>())) >= 0) {
                return i;
            }
            for (int j = 0; type.getInitiator() != null && j < type.getInitiator().length; j++) {
                if (field.startsWith(type.getInitiator()[j])) {
                    return i;
                }
            }
        }
        return -1;
    }
}
