package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The Sink class is the base of every writer of a presentation format: it holds the output (a
 * Writer or an OutputStream), the character encoding used on an OutputStream (UTF-8 when none is
 * set) and the iterators that supply further entries of batches while writing.
 */
public abstract class Sink implements Cloneable, Serializable {

    private transient Writer writer;

    private transient OutputStream outputStream;

    /** The writer encoding onto {@link #outputStream}, made by {@link #writer()}. */
    private transient Writer streamWriter;

    private String encoding;

    private transient Map<Class, Iterator> batchIterators;

    /**
     * Constructs a Sink with no output.
     */
    public Sink() {
    }

    /**
     * Constructs a Sink writing to the supplied stream, through {@link #setOutputStream}.
     *
     * @param stream the stream to write to
     */
    public Sink(OutputStream stream) {
        setOutputStream(stream);
    }

    /**
     * Constructs a Sink writing to the supplied writer, through {@link #setWriter}.
     *
     * @param writer the writer to write to
     */
    public Sink(Writer writer) {
        setWriter(writer);
    }

    /**
     * Sets the stream to write to. It replaces any writer set before.
     *
     * @param stream the stream to write to
     */
    public void setOutputStream(OutputStream stream) {
        this.outputStream = stream;
        this.writer = null;
        this.streamWriter = null;
    }

    /**
     * Sets the writer to write to. It replaces any stream set before.
     *
     * @param writer the writer to write to
     */
    public void setWriter(Writer writer) {
        this.writer = writer;
        this.outputStream = null;
        this.streamWriter = null;
    }

    /**
     * Gets the writer set on this sink.
     *
     * @return the writer, or null when none is set
     */
    public Writer getWriter() {
        return writer;
    }

    /**
     * Gets the stream set on this sink.
     *
     * @return the stream, or null when none is set
     */
    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Gets the character encoding used on the output stream.
     *
     * @return the encoding name, or null meaning UTF-8
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * Sets the character encoding used on the output stream; null means UTF-8. A change drops the
     * writer made for the previous encoding (the sinks flush it after each object).
     *
     * @param encoding the encoding name, or null for UTF-8
     */
    public void setEncoding(String encoding) {
        if (!Objects.equals(encoding, this.encoding)) {
            streamWriter = null;
        }
        this.encoding = encoding;
    }

    /**
     * Checks that an output has been set.
     *
     * @throws IllegalStateException if neither a writer nor a stream is set
     */
    public void checkInit() {
        if (writer == null && outputStream == null) {
            throw new IllegalStateException("No output set on " + getClass().getSimpleName() + ": call setWriter or setOutputStream first");
        }
    }

    /**
     * Gets the writer to write characters to: the writer if one is set, otherwise a writer
     * encoding onto the stream with the encoding of this sink. The same writer is returned until
     * the output or the encoding changes.
     *
     * @return the writer
     * @throws UnsupportedEncodingException if the encoding is not supported
     */
    protected Writer writer() throws UnsupportedEncodingException {
        if (writer != null) {
            return writer;
        }
        if (streamWriter == null) {
            checkInit();
            streamWriter = new OutputStreamWriter(outputStream, encoding == null ? "UTF-8" : encoding);
        }
        return streamWriter;
    }

    /**
     * Gets the stream to write bytes to.
     *
     * @return the stream
     * @throws IllegalStateException if no stream is set
     */
    public OutputStream stream() {
        if (outputStream == null) {
            throw new IllegalStateException("No output stream set on " + getClass().getSimpleName());
        }
        return outputStream;
    }

    /**
     * Writes the object to the output.
     *
     * @param object the object to write
     * @throws IOException if the object cannot be written
     */
    public abstract void writeObject(ComplexDataObject object) throws IOException;

    /**
     * Registers an iterator supplying further entries of a batch: while writing an element whose
     * objects are instances of the batch entry class, the entries of the iterator are written after
     * those held by the parent object.
     *
     * @param batchEntry the class of the batch entries
     * @param batchIterator the iterator supplying them
     */
    public void registerBatchIterator(Class batchEntry, Iterator batchIterator) {
        if (batchIterators == null) {
            batchIterators = new LinkedHashMap<Class, Iterator>();
        }
        batchIterators.put(batchEntry, batchIterator);
    }

    /**
     * Removes the iterator registered for the batch entry class.
     *
     * @param batchEntry the class of the batch entries
     */
    public void unregisterBatchIterator(Class batchEntry) {
        if (batchIterators != null) {
            batchIterators.remove(batchEntry);
        }
    }

    /**
     * Removes every registered batch iterator.
     */
    public void clearBatchIterators() {
        if (batchIterators != null) {
            batchIterators.clear();
        }
    }

    /**
     * Finds the iterator registered for the objects of an element.
     *
     * @param element the element being written
     * @return the registered iterator, or an empty iterator; never null
     */
    Iterator locateIterator(Element element) {
        if (batchIterators != null && !batchIterators.isEmpty()) {
            Class entryClass = element.getType().getValidObjectClass();
            for (Map.Entry<Class, Iterator> entry : batchIterators.entrySet()) {
                if (entryClass != null && entry.getKey().isAssignableFrom(entryClass)) {
                    return entry.getValue();
                }
            }
        }
        return Collections.emptyIterator();
    }

    /**
     * Returns a copy of this sink with the same settings and output.
     *
     * @return the copy
     */
    public Object clone() {
        try {
            Sink copy = (Sink) super.clone();
            copy.streamWriter = null;
            copy.batchIterators = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
