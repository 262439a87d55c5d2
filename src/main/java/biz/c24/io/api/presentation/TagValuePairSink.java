package biz.c24.io.api.presentation;

import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Writes a ComplexDataObject as tag/value pairs, one line per value.
 * <p>
 * A simple attribute or element value is written as {@code name=value}, attributes first, then
 * elements in declaration order, each occurrence on its own line. A complex value is written as a
 * line holding its name followed by the lines of its members, indented one level deeper when
 * indenting is on.
 */
public class TagValuePairSink extends TextualSink {
    private static final long serialVersionUID = 1L;

    private static final String INDENT = "    ";
    private static final char SEPARATOR = '=';
    private static final char NEW_LINE = '\n';

    private boolean indenting = false;

    /**
     * Constructs a tag/value sink with no output set.
     */
    public TagValuePairSink() {
        super();
    }

    /**
     * Constructs a tag/value sink writing to the given stream.
     *
     * @param stream the stream to write to
     */
    public TagValuePairSink(final OutputStream stream) {
        super(stream);
    }

    /**
     * Constructs a tag/value sink writing to the given writer.
     *
     * @param writer the writer to write to
     */
    public TagValuePairSink(final Writer writer) {
        super(writer);
    }

    /**
     * Sets whether the members of nested objects are indented.
     *
     * @param indenting true to indent nested objects
     */
    public void setIndenting(final boolean indenting) {
        this.indenting = indenting;
    }

    /**
     * Returns whether the members of nested objects are indented.
     *
     * @return true if nested objects are indented
     */
    public boolean isIndenting() {
        return indenting;
    }

    /**
     * Writes the attributes and elements of the object as tag/value lines.
     *
     * @param obj the object to write
     * @throws IOException if writing fails
     */
    @Override
    public void marshal(final ComplexDataObject obj) throws IOException {
        final Writer w = writer();
        try {
            write(obj, 0, w);
        } finally {
            w.flush();
        }
    }

    /**
     * Returns a new sink with the same indenting and no output set.
     *
     * @return the new sink
     */
    @Override
    public Object clone() {
        final TagValuePairSink clone = new TagValuePairSink();
        clone.indenting = indenting;
        return clone;
    }

    private void write(final ComplexDataObject obj, final int level, final Writer w) throws IOException {
        for (int i = 0; i < obj.getAttrDeclCount(); i++) {
            final Attribute attr = obj.getAttrDecl(i);
            if (obj.isAttrPresent(attr.getName())) {
                final Object value = obj.getAttr(attr.getName());
                if (value instanceof ComplexDataObject) {
                    writeComplex(attr.getName(), (ComplexDataObject) value, level, w);
                } else {
                    writeLine(attr.getName(), value == null ? "" : attr.formatObject(value), level, w);
                }
            }
        }
        for (int i = 0; i < obj.getElementDeclCount(); i++) {
            final Element decl = obj.getElementDecl(i);
            final int count = obj.getElementCount(decl.getName());
            for (int j = 0; j < count; j++) {
                final Object value = obj.getElement(decl.getName(), j);
                if (value instanceof ComplexDataObject) {
                    writeComplex(decl.getName(), (ComplexDataObject) value, level, w);
                } else {
                    writeLine(decl.getName(), value == null ? "" : decl.formatObject(value), level, w);
                }
            }
        }
    }

    private void writeComplex(final String name, final ComplexDataObject value, final int level, final Writer w)
        throws IOException {
        indent(level, w);
        w.write(name);
        // Simple content is the value of the complex value's own line.
        final Object content = value.isContentAllowed() ? value.getContent() : null;
        if (content != null) {
            w.write(SEPARATOR);
            w.write(value.getType().getContentType().formatObject(content));
        }
        w.write(NEW_LINE);
        write(value, level + 1, w);
    }

    private void writeLine(final String name, final String value, final int level, final Writer w) throws IOException {
        indent(level, w);
        w.write(name);
        w.write(SEPARATOR);
        w.write(value);
        w.write(NEW_LINE);
    }

    private void indent(final int level, final Writer w) throws IOException {
        if (indenting) {
            for (int i = 0; i < level; i++) {
                w.write(INDENT);
            }
        }
    }
}
