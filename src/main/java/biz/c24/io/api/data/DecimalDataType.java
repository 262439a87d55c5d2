package biz.c24.io.api.data;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * The XML Schema <code>decimal</code> type, whose values are held as BigDecimal. It is also the
 * base of the integer types, which share its formatting.
 */
public class DecimalDataType extends NumberDataType {
    private static DecimalDataType instance;

    /**
     * Creates a decimal type with no format.
     */
    public DecimalDataType() {
        this(false);
    }

    /**
     * @param singleton true for a shared built-in instance, whose setters throw
     */
    protected DecimalDataType(boolean singleton) {
        super(singleton);
    }

    /**
     * Returns the shared, unmodifiable instance.
     *
     * @return the shared instance
     */
    public static DataType getInstance() {
        if (instance == null) {
            instance = new DecimalDataType(true);
        }
        return instance;
    }

    Object createObject(DataComponent definingDataComponentDecl) {
        return BigDecimal.ZERO;
    }

    /**
     * @return BigDecimal.class
     */
    public Class getValidObjectClass() {
        return BigDecimal.class;
    }

    /**
     * Without formats the text must be a canonical BigDecimal, which then counts as fully
     * consumed; otherwise, or when that fails, each format is tried in turn.
     */
    Object parseObjectOverride(String str, ParsePosition pos) {
        Number num = null;
        if (!isFormatUsed()) {
            try {
                num = new BigDecimal(str);
                pos.setIndex(str.length());
            } catch (NumberFormatException ex) {
            }
        }
        for (int i = 0, count = getFormatsCount(); num == null && i < count; i++) {
            NumberFormat format = (NumberFormat) formatPool.takeFormat(i);
            if (format instanceof DecimalFormat) {
                // Keeps every digit instead of rounding through a double
                ((DecimalFormat) format).setParseBigDecimal(true);
            }
            num = format.parse(str, pos);
            formatPool.giveFormat(i, format);
        }
        if (num == null || num instanceof BigDecimal) {
            return num;
        }
        try {
            // Other formats give a Long, or a Double; NaN and infinities have no BigDecimal form
            return new BigDecimal(num.toString());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Formats the number with the first format, as the integer subtypes do too.
     *
     * @param obj a Number
     * @return the formatted number
     */
    public String formatObjectOverride(Object obj) {
        return formatNumber(this, formatPool, obj);
    }

    /**
     * Formats a number with the first format of the pool. Without a pattern that format is a plain
     * ungrouped one. When the decimal separator is never shown, it is dropped from the text, as
     * parsing puts it back from the fraction digits.
     */
    static String formatNumber(NumberDataType type, FormatPool pool, Object obj) {
        NumberFormat format = (NumberFormat) pool.takeFormat(0);
        try {
            String str = format.format(obj);
            if (type.isDecimalSeparatorNeverShown() && format instanceof DecimalFormat) {
                DecimalFormatSymbols symbols = ((DecimalFormat) format).getDecimalFormatSymbols();
                str = str.replace(String.valueOf(symbols.getDecimalSeparator()), "");
            }
            return str;
        } finally {
            pool.giveFormat(0, format);
        }
    }
}
