package biz.c24.io.api.data;

import java.io.Serializable;

/**
 * A namespace URI bound to a prefix; the empty prefix makes it the default namespace.
 */
public class NamespaceMapping implements Serializable {
    private final String uri;

    private final String prefix;

    /**
     * @param uri the namespace URI
     * @param prefix the prefix, "" for the default namespace
     */
    public NamespaceMapping(String uri, String prefix) {
        this.uri = uri;
        this.prefix = prefix;
    }

    /**
     * @return the namespace URI
     */
    public String getUri() {
        return uri;
    }

    /**
     * @return the prefix, "" for the default namespace
     */
    public String getPrefix() {
        return prefix;
    }
}
