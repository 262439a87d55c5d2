package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

import java.lang.reflect.Array;

/**
 * The XML Schema list types: a value is an array of member values, written separated by single
 * spaces.
 */
public class ListDataType extends MemberTypeDataType {
    private final DataType memberType;

    /**
     * Creates a list of the given member type.
     *
     * @param memberType the simple type of each item, or null for plain strings
     */
    public ListDataType(DataType memberType) {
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
     * @return the array class of the member type's values
     */
    public Class getValidObjectClass() {
        return Array.newInstance(getMemberClass(), 0).getClass();
    }

    Object createObject(DataComponent definingDataComponentDecl) {
        return Array.newInstance(getMemberClass(), 0);
    }

    /**
     * Splits the text at white space and parses each item with the member type into an array of
     * the member type's values.
     */
    Object parseMembers(String str) throws ParserException {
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
     */
    String formatMembers(Object obj) {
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
