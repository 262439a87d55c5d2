package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * The XML Schema union types: a value is a value of one of the member types, tried in the order
 * they were added.
 */
public class UnionDataType extends MemberTypeDataType {
    private final List<DataType> memberTypes = new ArrayList<DataType>();

    /**
     * Creates a union with no member types yet.
     */
    public UnionDataType() {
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
     */
    Object parseMembers(String str) throws ParserException {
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
     * Formats the value with the first member type whose values are of its class, or else as its
     * toString.
     */
    String formatMembers(Object obj) {
        for (DataType memberType : memberTypes) {
            if (memberType.getValidObjectClass().isInstance(obj)) {
                return ((SimpleDataType) memberType).formatObject(obj);
            }
        }
        return obj.toString();
    }
}
