package biz.c24.io.api.data;

import java.text.Format;
import java.util.ArrayList;
import java.util.List;

/**
 * Pool of the formats of one formatable type. A <code>java.text.Format</code> must not be used by
 * two threads at once, so a caller takes a format for an index, uses it and gives it back. When no
 * free format is left for that index, the pool builds a new one through the type's
 * {@link FormatableDataType#createFormat(int)}. Formats are built lazily, so a pool may be created
 * in the type's constructor before the type is fully set up.
 */
public class FormatPool {
    private final FormatableDataType type;

    /**
     * Free formats per pattern index.
     */
    private final List<List<Format>> freeFormats = new ArrayList<List<Format>>();

    /**
     * Creates the pool of a number type.
     *
     * @param type the type that builds the formats
     */
    public FormatPool(NumberDataType type) {
        this.type = type;
    }

    /**
     * Creates the pool of a date type.
     *
     * @param type the type that builds the formats
     */
    public FormatPool(GenericDateDataType type) {
        this.type = type;
    }

    /**
     * Takes a format for the pattern at the given index, building one if none is free. The caller
     * owns it until it gives it back with {@link #giveFormat(int, Format)}.
     *
     * @param index the index of the format pattern
     * @return a format no other caller is using
     */
    public synchronized Format takeFormat(int index) {
        List<Format> formats = getFreeFormats(index);
        if (formats.isEmpty()) {
            return type.createFormat(index);
        }
        return formats.remove(formats.size() - 1);
    }

    /**
     * Gives back a format taken with {@link #takeFormat(int)} so that later callers can reuse it.
     *
     * @param index the index the format was taken for
     * @param format the format, which the caller must no longer use
     */
    public synchronized void giveFormat(int index, Format format) {
        if (format != null) {
            getFreeFormats(index).add(format);
        }
    }

    private List<Format> getFreeFormats(int index) {
        while (freeFormats.size() <= index) {
            freeFormats.add(new ArrayList<Format>());
        }
        return freeFormats.get(index);
    }
}
