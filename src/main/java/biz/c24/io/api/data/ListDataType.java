package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

import java.lang.reflect.Array;

/**
 * The XML Schema list types: a value is an array of member values, written separated by single
 * spaces.
 */
public class ListDataType extends SimpleDataType {
    private DataType memberType;

    /**
     * Creates a list type; its members are strings until {@link #setMemberType(DataType)} is
     * called.
     */
    public ListDataType() {
        this(false, null);
    }

    /**
     * Creates a list of the given member type.
     *
     * @param memberType the simple type of each item
     */
    public ListDataType(DataType memberType) {
        this(false, memberType);
    }

    ListDataType(boolean singleton, DataType memberType) {
        super(singleton);
        this.memberType = memberType;
    }

    /**
     * Returns the type of the items.
     *
     * @return the member type, or null if the items are plain strings
     */
    public DataType getMemberType() {
        return memberType;
    }

    /**
     * Sets the type of the items.
     *
     * @param memberType a simple type
     */
    public void setMemberType(DataType memberType) {
        checkSingleton();
        this.memberType = memberType;
    }

    /**
     * @return the array class of the member type's values
     */
    public Class getValidObjectClass() {
        return Array.newInstance(getMemberClass(), 0).getClass();
    }

    Object createObject(DataComponent definingDataComponentDecl) {
        return Array.newInstance(getMemberClass(), 0);
    }

    /**
     * Splits the text at white space and parses each item with the member type.
     *
     * @param str the text of the list
     * @param external true to try the external parser first
     * @return an array of the member type's values
     * @throws ParserException if an item does not parse
     */
    public Object parseObject(String str, boolean external) throws ParserException {
        if (external) {
            Object obj = parseObjectExternal(str, null);
            if (obj != null) {
                return obj;
            }
        }
        String trimmed = str.trim();
        String[] items = trimmed.length() == 0 ? new String[0] : trimmed.split("\\s+");
        Object result = Array.newInstance(getMemberClass(), items.length);
        for (int i = 0; i < items.length; i++) {
            Array.set(result, i, memberType instanceof SimpleDataType
                    ? ((SimpleDataType) memberType).parseObject(items[i]) : items[i]);
        }
        return result;
    }

    /**
     * Formats each item of an array with the member type, separated by single spaces.
     *
     * @param obj an array of items
     * @param external true to try the external formatter first
     * @return the text of the list
     */
    public String formatObject(Object obj, boolean external) {
        if (external) {
            String str = formatObjectExternal(obj);
            if (str != null) {
                return str;
            }
        }
        if (obj == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0, length = Array.getLength(obj); i < length; i++) {
            Object item = Array.get(obj, i);
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(memberType instanceof SimpleDataType
                    ? ((SimpleDataType) memberType).formatObject(item) : String.valueOf(item));
        }
        return sb.toString();
    }

    private Class getMemberClass() {
        return memberType == null ? String.class : memberType.getValidObjectClass();
    }
}
