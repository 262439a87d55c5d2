package biz.c24.io.api.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The presence bit map of a binary content model: a list of parts, each one byte of presence
 * bits. Elements locate their bit through a {@link BitMapIndex}.
 */
public class BitMap implements Serializable {
    private final List parts;

    /**
     * @param parts the parts of the bit map, in order
     */
    public BitMap(List parts) {
        this.parts = Collections.unmodifiableList(new ArrayList(parts));
    }

    /**
     * @return the parts of the bit map, in order
     */
    public List getParts() {
        return parts;
    }
}
