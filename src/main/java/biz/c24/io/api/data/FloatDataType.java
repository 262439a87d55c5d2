package biz.c24.io.api.data;

/**
 * The XML Schema <code>float</code> type, whose values are held as Float. It parses as the double
 * type does, into Floats.
 */
public class FloatDataType extends DoubleDataType {
    private static FloatDataType instance;

    /**
     * Creates a float type with no format.
     */
    public FloatDataType() {
        this(false);
    }

    FloatDataType(boolean singleton) {
        super(singleton);
    }

    /**
     * Returns the shared, unmodifiable instance.
     *
     * @return the shared instance
     */
    public static DataType getInstance() {
        if (instance == null) {
            instance = new FloatDataType(true);
        }
        return instance;
    }

    Object createObject(DataComponent definingDataComponentDecl) {
        return Float.valueOf(0);
    }

    /**
     * @return Float.class
     */
    public Class getValidObjectClass() {
        return Float.class;
    }

    Number valueOf(String str) {
        return Float.valueOf(str);
    }

    Number valueOf(Number num) {
        return Float.valueOf(num.floatValue());
    }

    /**
     * Formats the number with the first format. A Float goes through its shortest decimal form,
     * so 0.1f gives "0.1" rather than the digits of its double widening.
     *
     * @param obj a Number
     * @return the formatted number
     */
    public String formatObjectOverride(Object obj) {
        return super.formatObjectOverride(obj instanceof Float ? Double.valueOf(obj.toString()) : obj);
    }
}
