package biz.c24.io.api.presentation;

/**
 * The name of a tag met while parsing: its local name and its namespace URI.
 * <p>
 * Two tag names are equal when both their local names and their URIs are equal. A null URI is
 * treated as the empty string, meaning no namespace.
 */
public class TagName {

    private final String name;

    private final String uri;

    /**
     * Creates a tag name.
     *
     * @param name The local name of the tag.
     * @param uri The namespace URI of the tag, or null or "" for none.
     */
    public TagName(String name, String uri) {
        this.name = name;
        this.uri = uri == null ? "" : uri;
    }

    /**
     * @return The local name of the tag.
     */
    public String getName() {
        return name;
    }

    /**
     * @return The namespace URI of the tag; "" when it has none.
     */
    public String getUri() {
        return uri;
    }

    /**
     * Creates a tag name with another local name in the same namespace.
     *
     * @param newName The local name of the new tag name.
     * @return The new tag name.
     */
    public TagName clone(String newName) {
        return new TagName(newName, uri);
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TagName)) {
            return false;
        }
        TagName other = (TagName) obj;
        return (name == null ? other.name == null : name.equals(other.name)) && uri.equals(other.uri);
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        return (name == null ? 0 : name.hashCode()) * 31 + uri.hashCode();
    }

    /**
     * @return The local name, as used in messages.
     */
    public String toString() {
        return name;
    }
}
