package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.Element;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The Source class is the base of every reader of a presentation format: it holds the input (a
 * Reader or an InputStream), the character encoding of that input, its system id and the
 * listener told about batch entries while parsing.
 * <p>
 * Input given as an InputStream is decoded with the encoding of the source (UTF-8 when none is
 * set). The encoding may also be set after the stream: the data already decoded is then decoded
 * again with the new encoding, as long as no more than 256 KiB of the stream have been read.
 */
public abstract class Source implements Cloneable, Serializable {

    /**
     * The number of bytes of an InputStream kept (through its mark at the start) so that a later
     * change of encoding can decode them again.
     */
    private static final int REPLAY_LIMIT = 256 * 1024;

    private transient Reader reader;

    private transient InputStream inputStream;

    /** The reader decoding {@link #inputStream}, made by {@link #reader()}. */
    private transient Reader streamReader;

    private String encoding;

    private URI systemId;

    private transient ParseListener parseListener;

    /**
     * Constructs a Source with no input.
     */
    public Source() {
    }

    /**
     * Constructs a Source reading the supplied stream.
     *
     * @param stream the stream to read
     */
    public Source(InputStream stream) {
        setInputStream(stream);
    }

    /**
     * Constructs a Source reading the supplied reader.
     *
     * @param reader the reader to read
     */
    public Source(Reader reader) {
        setReader(reader);
    }

    /**
     * Sets the stream to read, keeping the current system id. Equivalent to
     * <code>setInputStream(stream, getSystemId())</code>.
     *
     * @param stream the stream to read
     */
    public void setInputStream(InputStream stream) {
        setInputStream(stream, systemId);
    }

    /**
     * Sets the stream to read. A non-null stream replaces any Reader set before.
     *
     * @param stream the stream to read
     * @param systemId the URI the data comes from, may be null
     */
    public void setInputStream(InputStream stream, URI systemId) {
        if (stream != null && stream != inputStream) {
            stream = new BufferedInputStream(stream);
            stream.mark(REPLAY_LIMIT);
        }
        this.inputStream = stream;
        if (stream != null) {
            this.reader = null;
        }
        this.streamReader = null;
        this.systemId = systemId;
    }

    /**
     * Sets the reader to read, keeping the current system id. Equivalent to
     * <code>setReader(reader, getSystemId())</code>.
     *
     * @param reader the reader to read
     */
    public void setReader(Reader reader) {
        setReader(reader, systemId);
    }

    /**
     * Sets the reader to read. A non-null reader replaces any InputStream set before.
     *
     * @param reader the reader to read
     * @param systemId the URI the data comes from, may be null
     */
    public void setReader(Reader reader, URI systemId) {
        this.reader = reader;
        if (reader != null) {
            this.inputStream = null;
            this.streamReader = null;
        }
        this.systemId = systemId;
    }

    /**
     * Gets the reader set on this source.
     *
     * @return the reader, or null when none is set
     */
    public Reader getReader() {
        return reader;
    }

    /**
     * Gets the stream set on this source.
     *
     * @return the stream, or null when none is set
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Gets the characters to parse: the reader if one is set, otherwise the stream decoded with
     * the encoding of this source. The same decoding reader is returned until the input or the
     * encoding changes.
     *
     * @return the characters of the input, or null when no input is set
     */
    protected Reader reader() {
        if (reader != null) {
            return reader;
        }
        if (inputStream != null && streamReader == null) {
            streamReader = new InputStreamReader(inputStream, charset());
        }
        return streamReader;
    }

    /**
     * Gets the character encoding of the input stream.
     *
     * @return the encoding name, or null meaning UTF-8
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * Sets the character encoding of the input stream; null means UTF-8. When the stream has
     * already been decoded with another encoding (TextualSource fills its buffer as soon as the
     * stream is set), it is reset to its start and set again so that the data is decoded with the
     * new one.
     *
     * @param encoding the encoding name, or null for UTF-8
     * @throws IllegalStateException if more than 256 KiB of the stream have been decoded with the
     *             previous encoding
     */
    public void setEncoding(String encoding) {
        Charset previous = charset();
        this.encoding = encoding;
        if (streamReader != null && !previous.equals(charset())) {
            try {
                inputStream.reset();
            } catch (IOException e) {
                throw new IllegalStateException("The encoding cannot change after " + REPLAY_LIMIT + " bytes of the stream have been read", e);
            }
            setInputStream(inputStream, systemId);
        }
    }

    private Charset charset() {
        return encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    }

    /**
     * Gets the URI the data comes from.
     *
     * @return the system id, or null
     */
    public URI getSystemId() {
        return systemId;
    }

    /**
     * Sets the URI the data comes from. The input is not opened from it.
     *
     * @param systemId the system id
     */
    public void setSystemId(URI systemId) {
        this.systemId = systemId;
    }

    /**
     * Gets the listener told about batch entries.
     *
     * @return the listener, or null
     */
    public ParseListener getParseListener() {
        return parseListener;
    }

    /**
     * Sets the listener told about batch entries.
     *
     * @param parseListener the listener
     */
    public void setParseListener(ParseListener parseListener) {
        this.parseListener = parseListener;
    }

    /**
     * Checks whether there is data left to parse. This implementation asks the reader, or the
     * stream for bytes available without blocking; sources that buffer their input override it.
     *
     * @return true if a further object may be read
     */
    public boolean ready() {
        try {
            if (reader != null) {
                return reader.ready();
            }
            return inputStream != null && inputStream.available() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Parses the next object from the input into the supplied object.
     *
     * @param object the object to fill; its defining element describes the data
     * @throws IOException if the data cannot be read or parsed
     */
    public abstract void readObject(ComplexDataObject object) throws IOException;

    /**
     * Parses the next object from the input as an instance of the supplied element. This
     * implementation creates the object from the element and fills it through
     * {@link #readObject(ComplexDataObject)}.
     *
     * @param element the element describing the data
     * @return the parsed object
     * @throws IOException if the data cannot be read or parsed
     */
    public ComplexDataObject readObject(Element element) throws IOException {
        if (element == null) {
            throw new ParserException("An element must be supplied for parsing", "");
        }
        ComplexDataObject object = (ComplexDataObject) element.createObject();
        readObject(object);
        return object;
    }

    /**
     * Returns a copy of this source with the same settings and input.
     *
     * @return the copy
     */
    public Object clone() {
        try {
            Source copy = (Source) super.clone();
            copy.streamReader = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
