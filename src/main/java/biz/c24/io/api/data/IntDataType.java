package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;

import java.text.NumberFormat;
import java.text.ParsePosition;

public class IntDataType extends LongDataType {

    private static IntDataType instance;

    public IntDataType() {
        this(false);
    }
    
    IntDataType(boolean singleton) {
        super(singleton);
    }

    /**
     * The shared instance is built with singleton set to true; the public constructor always
     * builds a non-singleton.
     */
    public static DataType getInstance() {
        if (instance == null) {
            instance = new IntDataType(true);
        }

        return instance;
    }

    Object createObject(DataComponent definingDataComponentDecl) {
        return new Integer(0);
    }

    public Class getValidObjectClass() {
        return Integer.class;
    }

    Object parseObjectOverride(String s, ParsePosition pos) {
        // Without formats try a plain Integer conversion first, otherwise try each configured format.
        Number n = null;

        if (!this.isFormatUsed()) {
            try {
                // This path runs only when no formats are used; on success the whole string counts
                // as consumed.
                n = Integer.valueOf(s);
                pos.setIndex(s.length());
            } catch (NumberFormatException nfe) {

            }
        }

        if (n == null) {
            int formatsCount = this.getFormatsCount();
            for (int i = 0; i < formatsCount && n == null; i++) {
                // Formats are borrowed from the pool and returned after each attempt, since a
                // NumberFormat must not be used by two threads at once.
                NumberFormat f = (NumberFormat) formatPool.takeFormat(i);
                n = f.parse(s, pos);
                formatPool.giveFormat(i, f);
            }
        }

        // Narrow the parsed number to an Integer if it fits
        if (n != null) {
            if (n instanceof Integer) {
                return n;
            } else if (n.longValue() == n.intValue()) {
                return new Integer(n.intValue());
            }
        }

        return null;
    }

    Object parseObjectOverride(char[] data, int startIndex, int size) throws ParserException {
        // A non-digit throws NumberFormatException, not ParserException; an empty range yields 0.
        Integer value = charArrayToInt(data, startIndex, startIndex + size);
        return value;
    }

    private int charArrayToInt(char[] data, int start, int end) throws NumberFormatException {
        int retval = 0;
        boolean isNegative = false;

        for (int n = start; n < end; n++) {
            if ((data[n] == '-')) {
                isNegative = true;
            } else {
                // Subtracting 48, the code of '0', maps '0' to '9' onto 0 to 9.
                int digit = data[n] - 48;
                if (digit < 0 || digit > 9) {
                    throw new NumberFormatException();
                }
                retval *= 10;
                retval += digit;
            }
        }

        // For example "-42" accumulates 42 and returns -42.
        return (isNegative ? retval * -1 : retval);
    }
}
