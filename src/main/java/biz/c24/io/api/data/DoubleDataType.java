package biz.c24.io.api.data;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.regex.Pattern;

/**
 * The XML Schema <code>double</code> type, whose values are held as Double.
 */
public class DoubleDataType extends NumberDataType {
    /**
     * Text a Double is read from without formats: an optional sign, digits with an optional
     * fraction and exponent, or NaN.
     */
    static final Pattern CANONICAL = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?|NaN");

    private static DoubleDataType instance;

    /**
     * Creates a double type with no format.
     */
    public DoubleDataType() {
        this(false);
    }

    DoubleDataType(boolean singleton) {
        super(singleton);
    }

    /**
     * Returns the shared, unmodifiable instance.
     *
     * @return the shared instance
     */
    public static DataType getInstance() {
        if (instance == null) {
            instance = new DoubleDataType(true);
        }
        return instance;
    }

    Object createObject(DataComponent definingDataComponentDecl) {
        return Double.valueOf(0);
    }

    /**
     * @return Double.class
     */
    public Class getValidObjectClass() {
        return Double.class;
    }

    /**
     * Without formats canonical text is read whole; otherwise, or when it is not canonical, each
     * format is tried in turn.
     */
    Object parseObjectOverride(String str, ParsePosition pos) {
        if (!isFormatUsed() && CANONICAL.matcher(str).matches()) {
            pos.setIndex(str.length());
            return Double.valueOf(str);
        }
        Number num = null;
        for (int i = 0, count = getFormatsCount(); num == null && i < count; i++) {
            NumberFormat format = (NumberFormat) formatPool.takeFormat(i);
            num = format.parse(str, pos);
            formatPool.giveFormat(i, format);
        }
        return num == null ? null : Double.valueOf(num.doubleValue());
    }

    /**
     * Formats the number with the first format.
     *
     * @param obj a Number
     * @return the formatted number
     */
    public String formatObjectOverride(Object obj) {
        return DecimalDataType.formatNumber(this, formatPool, obj);
    }
}
