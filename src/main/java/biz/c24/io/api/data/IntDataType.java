package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;

import java.nio.CharBuffer;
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
            } else if (n.doubleValue() == n.intValue()) {
                return new Integer(n.intValue());
            }
        }

        return null;
    }

    Object parseObjectOverride(char[] data, int startIndex, int size) throws ParserException {
        // Formatted values, and subtypes holding narrower values (Short, Byte), take the String
        // path. An empty range, a misplaced sign, a non-digit or an overflow is a ParserException.
        if (isFormatUsed() || getValidObjectClass() != Integer.class) {
            return parseObjectOverride(Utils.whitespace(new String(data, startIndex, size), getWhiteSpace()));
        }
        try {
            return Integer.valueOf(charArrayToInt(data, startIndex, startIndex + size));
        } catch (NumberFormatException nfe) {
            throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, getName(),
                    "Unparseable number '" + new String(data, startIndex, size) + "'");
        }
    }

    private int charArrayToInt(char[] data, int start, int end) throws NumberFormatException {
        // An optional leading sign, then digits: "-42" gives -42.
        return Integer.parseInt(CharBuffer.wrap(data), start, end, 10);
    }
}
