package biz.c24.io.api.data;

import java.text.Format;

/**
 * A simple type whose values are parsed and formatted through <code>java.text.Format</code>
 * instances, one per format pattern. The formats are kept in a {@link FormatPool}, which builds
 * them through {@link #createFormat(int)}.
 */
public interface FormatableDataType {
    /**
     * Builds a new format for the pattern at the given index.
     *
     * @param index the index of the format pattern
     * @return a new, unshared format
     */
    Format createFormat(int index);
}
