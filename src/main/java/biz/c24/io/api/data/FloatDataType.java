package biz.c24.io.api.data;

import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * The XML Schema <code>float</code> type, whose values are held as Float.
 */
public class FloatDataType extends NumberDataType {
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

    /**
     * Without formats canonical text is read whole; otherwise, or when it is not canonical, each
     * format is tried in turn.
     */
    Object parseObjectOverride(String str, ParsePosition pos) {
        if (!isFormatUsed() && DoubleDataType.CANONICAL.matcher(str).matches()) {
            pos.setIndex(str.length());
            return Float.valueOf(str);
        }
        Number num = null;
        for (int i = 0, count = getFormatsCount(); num == null && i < count; i++) {
            NumberFormat format = (NumberFormat) formatPool.takeFormat(i);
            num = format.parse(str, pos);
            formatPool.giveFormat(i, format);
        }
        return num == null ? null : Float.valueOf(num.floatValue());
    }

    /**
     * Formats the number with the first format. A Float goes through its shortest decimal form,
     * so 0.1f gives "0.1" rather than the digits of its double widening.
     *
     * @param obj a Number
     * @return the formatted number
     */
    public String formatObjectOverride(Object obj) {
        Object value = obj instanceof Float ? Double.valueOf(obj.toString()) : obj;
        return DecimalDataType.formatNumber(this, formatPool, value);
    }
}
