package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * The position of an element's presence bit in its parent's {@link BitMap}.
 */
public class BitMapIndex implements Serializable {
    private final int partNo;

    private final int index;

    /**
     * @param partNo the number of the bit map part holding the bit
     * @param index the index of the bit within the part
     */
    public BitMapIndex(int partNo, int index) {
        this.partNo = partNo;
        this.index = index;
    }

    /**
     * @return the number of the bit map part holding the bit
     */
    public int getPartNo() {
        return partNo;
    }

    /**
     * @return the index of the bit within the part
     */
    public int getIndex() {
        return index;
    }
}
