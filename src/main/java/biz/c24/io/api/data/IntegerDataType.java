package biz.c24.io.api.data;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class IntegerDataType extends DecimalDataType {

    private static IntegerDataType instance;

    public IntegerDataType() {
        this(false);
    }
    
    IntegerDataType(boolean singleton) {
        super(singleton);
    }

    /**
     * The shared instance is built with singleton set to true; the public constructor always
     * builds a non-singleton.
     */
    public static DataType getInstance() {
        if (instance == null) {
            instance = new IntegerDataType(true);
        }

        return instance;
    }

    /**
     * @see biz.c24.io.api.data.DecimalDataType#getMinFractionDigits()
     */
    public int getMinFractionDigits() {
        // Integers never have fraction digits, whatever the superclass was configured with.
        return 0;
    }

    /**
     * @see biz.c24.io.api.data.DecimalDataType#getMaxFractionDigits()
     */
    public int getMaxFractionDigits() {
        return 0;
    }

    /**
     * @see biz.c24.io.api.data.DecimalDataType#getMinIntegerDigits()
     */
    public int getMinIntegerDigits() {
        // Integer digits mirror total digits, since with no fraction they are the same count.
        return getMinTotalDigits();
    }

    /**
     * @see biz.c24.io.api.data.DecimalDataType#setMinIntegerDigits(int)
     */
    public void setMinIntegerDigits(int minIntegerDigits) {
        // Integer digits and total digits are changed together
        super.setMinIntegerDigits(minIntegerDigits);
        super.setMinTotalDigits(minIntegerDigits);
    }

    /**
     * @see biz.c24.io.api.data.DecimalDataType#getMaxIntegerDigits()
     */
    public int getMaxIntegerDigits() {
        return getMaxTotalDigits();
    }

    /**
     * @see biz.c24.io.api.data.DecimalDataType#setMaxIntegerDigits(int)
     */
    public void setMaxIntegerDigits(int maxIntegerDigits) {
        // Integer digits and total digits are changed together
        super.setMaxIntegerDigits(maxIntegerDigits);
        super.setMaxTotalDigits(maxIntegerDigits);
    }

    /**
     * @see biz.c24.io.api.data.DecimalDataType#setMinTotalDigits(int)
     */
    public void setMinTotalDigits(int minTotalDigits) {
        // Integer digits and total digits are changed together
        super.setMinIntegerDigits(minTotalDigits);
        super.setMinTotalDigits(minTotalDigits);
    }

    /**
     * @see biz.c24.io.api.data.DecimalDataType#setMaxTotalDigits(int)
     */
    public void setMaxTotalDigits(int maxTotalDigits) {
        // Integer digits and total digits are changed together
        super.setMaxIntegerDigits(maxTotalDigits);
        super.setMaxTotalDigits(maxTotalDigits);
    }

    Object createObject(DataComponent definingDataComponentDecl) {
        return BigInteger.ZERO;
    }

    public Class getValidObjectClass() {
        return BigInteger.class;
    }

    Object parseObjectOverride(String s, ParsePosition pos) {
        Number n = null;
        if (!isFormatUsed()) {
            try {
                // This path runs only when no formats are used; on success the whole string counts
                // as consumed.
                n = new BigInteger(s);
                pos.setIndex(s.length());
            } catch (NumberFormatException nfe) {
            }            
        }

        if (n == null) {
            int formatsCount = this.getFormatsCount();
            for (int i = 0; i < formatsCount && n == null; i++) {
                // Formats are borrowed from the pool and returned after each attempt.
                NumberFormat f = (NumberFormat) formatPool.takeFormat(i);
                if (f instanceof DecimalFormat) {
                    // Keeps every digit instead of rounding through a double
                    ((DecimalFormat) f).setParseBigDecimal(true);
                }
                n = f.parse(s, pos);
                formatPool.giveFormat(i, f);
            } 
        }
        
        if (n == null) return null;
        if (n instanceof BigInteger) return n;
        // Other results from NumberFormat are converted exactly, e.g. a Long of 42 becomes
        // BigInteger 42; values with a fraction are not integers and give null.
        BigInteger newN;
        try {
            newN = new BigDecimal(n.toString()).toBigIntegerExact();
        } catch (ArithmeticException ae) {
            return null;
        } catch (NumberFormatException nfe) {
            return null;
        }
        return newN;
    }
}
