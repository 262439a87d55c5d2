package biz.c24.io.api.data;

/**
 * A complex type of a binary format whose optional members are flagged in a presence bit map.
 */
public class BinaryContentModelDataType extends ComplexDataType {
    private BitMap bitMap;

    /**
     * @return the presence bit map, or null
     */
    public BitMap getBitMap() {
        return bitMap;
    }

    /**
     * @param bitMap the presence bit map, or null
     */
    public void setBitMap(BitMap bitMap) {
        checkSingleton();
        this.bitMap = bitMap;
    }
}
