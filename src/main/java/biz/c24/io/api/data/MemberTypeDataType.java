package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

/**
 * Base of the list and union types, whose values are made of values of their member types. As
 * for any simple type, the external parser and formatter are tried first when asked for; the rest
 * is left to the member types.
 */
abstract class MemberTypeDataType extends SimpleDataType {
    MemberTypeDataType() {
        super(false);
    }

    /**
     * @param str the text
     * @param external true to try the external parser first
     * @return the value of the external parser, or else that of the member types
     * @throws ParserException if the member types do not parse the text
     */
    public Object parseObject(String str, boolean external) throws ParserException {
        Object obj = external ? parseObjectExternal(str, null) : null;
        return obj != null ? obj : parseMembers(str);
    }

    /**
     * @param obj the value
     * @param external true to try the external formatter first
     * @return the text of the external formatter, or else that of the member types ("" for null)
     */
    public String formatObject(Object obj, boolean external) {
        String str = external ? formatObjectExternal(obj) : null;
        if (str != null) {
            return str;
        }
        return obj == null ? "" : formatMembers(obj);
    }

    /**
     * Parses the text through the member types.
     */
    abstract Object parseMembers(String str) throws ParserException;

    /**
     * Formats a value other than null through the member types.
     */
    abstract String formatMembers(Object obj);
}
