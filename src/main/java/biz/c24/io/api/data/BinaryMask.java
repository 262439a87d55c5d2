package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * A bit shift applied to a simple value read from binary data.
 */
public class BinaryMask implements Serializable {
    private final boolean shiftLeft;

    private final int numberOfShifts;

    /**
     * @param shiftLeft true if the value was shifted left when written
     * @param numberOfShifts the number of bits shifted
     */
    public BinaryMask(boolean shiftLeft, int numberOfShifts) {
        this.shiftLeft = shiftLeft;
        this.numberOfShifts = numberOfShifts;
    }

    /**
     * @return true if the value was shifted left when written
     */
    public boolean isShiftLeft() {
        return shiftLeft;
    }

    /**
     * @return the number of bits shifted
     */
    public int getNumberOfShifts() {
        return numberOfShifts;
    }
}
