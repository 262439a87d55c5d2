package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * The XML Schema union types: a value is a value of one of the member types, tried in the order
 * they were added.
 */
public class UnionDataType extends SimpleDataType {
    private final List<DataType> memberTypes = new ArrayList<DataType>();

    /**
     * Creates a union with no member types yet.
     */
    public UnionDataType() {
        super(false);
    }

    /**
     * Appends a member type.
     *
     * @param memberType a simple type
     */
    public void addMemberType(DataType memberType) {
        checkSingleton();
        memberTypes.add(memberType);
    }

    /**
     * Returns the number of member types.
     *
     * @return the number of member types
     */
    public int getMemberTypeCount() {
        return memberTypes.size();
    }

    /**
     * Returns a member type.
     *
     * @param index the index of the member type, in the order added
     * @return the member type
     */
    public DataType getMemberType(int index) {
        return memberTypes.get(index);
    }

    /**
     * Parses the text with the first member type that accepts it.
     *
     * @param str the text
     * @param external true to try the external parser first
     * @return the value of the first member type that parses the text
     * @throws ParserException if no member type parses the text
     */
    public Object parseObject(String str, boolean external) throws ParserException {
        if (external) {
            Object obj = parseObjectExternal(str, null);
            if (obj != null) {
                return obj;
            }
        }
        for (DataType memberType : memberTypes) {
            try {
                return ((SimpleDataType) memberType).parseObject(str);
            } catch (ParserException ex) {
                // try the next member type
            }
        }
        throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, getName(),
                "The value '" + str + "' is not valid for any member type");
    }

    /**
     * Formats the value with the first member type whose values are of its class.
     *
     * @param obj the value
     * @param external true to try the external formatter first
     * @return the text of the value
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
        for (DataType memberType : memberTypes) {
            if (memberType.getValidObjectClass().isInstance(obj)) {
                return ((SimpleDataType) memberType).formatObject(obj);
            }
        }
        return obj.toString();
    }
}
