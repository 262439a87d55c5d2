package biz.c24.io.api;

import biz.c24.api.LicenseException;
import biz.c24.api.RuntimeManager;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.ValidationEvent;
import biz.c24.io.api.data.ValidationEventCollector;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;
import biz.c24.io.api.data.preon.PreonDataObject;
import biz.c24.io.api.presentation.BinarySink;
import biz.c24.io.api.presentation.BinarySource;
import biz.c24.io.api.presentation.CSVSource;
import biz.c24.io.api.presentation.JsonSink;
import biz.c24.io.api.presentation.JsonSinkv2;
import biz.c24.io.api.presentation.JsonSource;
import biz.c24.io.api.presentation.JsonSourcev2;
import biz.c24.io.api.presentation.MarshalListener;
import biz.c24.io.api.presentation.ParseListener;
import biz.c24.io.api.presentation.PreonSink;
import biz.c24.io.api.presentation.PreonSource;
import biz.c24.io.api.presentation.Sink;
import biz.c24.io.api.presentation.Source;
import biz.c24.io.api.presentation.StreamingSink;
import biz.c24.io.api.presentation.TagValuePairSink;
import biz.c24.io.api.presentation.TextualSink;
import biz.c24.io.api.presentation.TextualSource;
import biz.c24.io.api.presentation.XMLSink;
import biz.c24.io.api.presentation.XMLSource;
import biz.c24.io.api.transform.Transform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * C24 provides a set of similar methods for accessing library objects, especially Sources and Sinks
 *
 */
public class C24 {

    /**
     * Used to join IO_HOME and the licence path without doubling a trailing separator.
     */
    private static final String FILE_SEPARATOR = System.getProperty("file.separator");

    /**
     * Default constructor. We do not allow instances onto ourselves because a static
     * access approach is preferred. The C24 class and it's utility classes and methods
     * should be used instead.
     */
    protected C24() {
    }

    /**
     * Checks if the supplied exception represents a cause of another exception
     *
     * @param exception The exception to check the heritage of
     * @param cause     The type of exception we are looking for in the cause stack
     * @return true if the exception is derived from the caused
     */
    private static boolean isCausedBy(Throwable exception, Class<? extends Throwable> cause) {
        Throwable next = null;

        // The exception itself is tested before its causes, so an exception that is already of the
        // wanted type matches at once. The loop also stops when getCause() returns null.
        for (Throwable current = exception; current != null; current = (next == current ? null : next)) {
            if (cause.isInstance(current)) {
                return true;
            }
            // A Throwable that names itself as its cause ends the chain.
            next = current.getCause();
        }

        return false;
    }

    /**
     * Disable logging.
     */
    public C24 noLogging() {
        // This changes process-wide static loggers, so it affects every C24 instance, not just
        // this one.
        Utils.DEFAULT_LOG.setLevel(Level.OFF);
        Logger.getLogger("biz.c24.io.api.presentation.xml").setLevel(Level.OFF);
        return this;
    }

    /**
     * Searches for a licence file in the current directory.
     */
    public C24 withLicence() throws LicenseException, IOException {
        // The relative path "." is resolved against the working directory, so the directory search
        // runs there.
        return withLicence(".");
    }

    /**
     * Tries to locate a license file either given a directory to start looking or
     * the full path and filename of a particular license file.
     *
     * @param licencePath Either a directory to start the search for a license file (will look for a file matching license*.dat) or a
     *                    full path and filename for a particular license file.
     * @return A path and filename for a license file, or null if none was found.
     * @throws LicenseException Unable to uniquely identify a single license file in the specified directory
     */
    private static String findLicence(String licencePath) throws LicenseException {
        // The result is null when the path does not exist, when the directory has no license*.dat
        // file, or when listFiles returns null because the directory cannot be listed.
        File file = new File(licencePath);

        if (file.exists()) {
            // If we are given a prefectly qualified filename, use that.
            if (file.isFile()) {
                return licencePath;
            }

            // It refers to a directory
            File[] files = file.listFiles(new FilenameFilter() {
                public boolean accept(final File dir,
                                      final String name) {
                    String lower = name.toLowerCase(Locale.UK); // Fixed locale so the match does not depend on the default one.
                    return lower.startsWith("license") && lower.endsWith(".dat");
                }
            });

            if (files != null) {
                // More than one match is an error rather than a choice, so which file wins never
                // depends on listing order.
                if (files.length > 1) {
                    throw new LicenseException("Multiple licence files found in " + file.getAbsolutePath() +
                            ". To ensure that the correct file is used, please ensure that only one file matching license*.dat exists in this directory.");
                }

                if (files.length == 1) {
                    return files[0].getAbsolutePath();
                }
            }
        }
        return null; // file does not exist
    }

    /**
     * Files are searched first, then resources - which may be in the jar, and then we resort to a system environment variable.
     * <p/>
     * Finds and loads the specified licence into the RuntimeManager.
     */
    public C24 withLicence(String licencePath) throws LicenseException, IOException {
        File file = new File(licencePath);
        // The lookup order is filesystem, then classpath, then IO_HOME. A FileNotFoundException at
        // any stage lets the next stage run. Any other licence or I/O failure is rethrown at once.
        String licenceFile = findLicence(licencePath);
        if (licenceFile != null) {
            try {
                RuntimeManager.getInstance().setRuntimeLicense(licenceFile);
                return this;
            } catch (FileNotFoundException fnfEx) {
                // Swallow. We will check later if all location methods failed
            } catch (LicenseException lEx) {
                // The licence may be rejected by wrapping a missing file inside a
                // LicenseException. Only that case falls through to the classpath search.
                if (!isCausedBy(lEx, FileNotFoundException.class)) {
                    throw lEx;
                }
                // Swallow. See above.
            } catch (IOException ioEx) {
                if (!isCausedBy(ioEx, FileNotFoundException.class)) {
                    throw ioEx;
                }
                // Swallow. See above.
            }
        }
        // We didn't find it as any kind of file so maybe it is in the classpath, e.g. in the jar.
        // Only do this if the licence path is not made up of dots only, such as . or ..

        boolean isAbsolute = file.isAbsolute();
        // Dot-only paths name directories, not resources, so the classpath lookup is skipped for
        // them.
        if (!licencePath.matches("[\\.]*")) {
            // A leading slash makes Class.getResourceAsStream resolve from the classpath root
            // rather than from this class's package. For example, "license.dat" is looked up as
            // "/license.dat".
            InputStream stream = this.getClass().getResourceAsStream(isAbsolute ? licencePath : "/" + licencePath);
            if (stream == null && !isAbsolute) {
                // One last try. Try removing an implied leading slash. We will assume that an absolute path cannot be a class or package specifier
                stream = this.getClass().getResourceAsStream(licencePath);
            }
            if (stream != null) {
                try {
                    // The stream is closed here after loading, because withLicence(InputStream)
                    // never closes what it is given.
                    withLicence(stream);
                    return this;
                } finally {
                    // Can't do much if it fails to close.
                    try {
                        stream.close();
                    } catch (IOException ioex) {
                    }
                }
            }
        }

        // Try the IO_HOME environment variable
        final String IO_HOME = System.getenv("IO_HOME");
        // IO_HOME is only consulted for relative paths. An absolute path that was not found is
        // reported by the final exception instead.
        if (IO_HOME != null && !isAbsolute) {
            File ioHome = new File(IO_HOME);
            // When IO_HOME is set but points nowhere, this fails with its own message instead of
            // the generic one, so the bad variable is named.
            if (!ioHome.exists()) {
                throw new FileNotFoundException("Failed to find " + licencePath + " in the " + (isAbsolute ? "specified" : "current [" + System.getProperty("user.dir") + "]") + " directory or in the classpath. " +
                        "You may wish to set the environment variable IO_HOME to point to your C24 installation. It is set but points to an invalid location.");
            }
            // For example, IO_HOME "/opt/io" and "license.dat" give "/opt/io/license.dat".
            // "/opt/io/" gives the same result.
            String path = IO_HOME + (IO_HOME.endsWith(FILE_SEPARATOR) ? "" : FILE_SEPARATOR) + licencePath;
            licenceFile = findLicence(path);
            if (licenceFile != null) {
                try {
                    RuntimeManager.getInstance().setRuntimeLicense(licenceFile);
                    return this;
                } catch (LicenseException lEx) {
                    // FileNotFoundException is a subclass of IOException and matches itself in
                    // isCausedBy. So a missing file under IO_HOME is rethrown with a message
                    // listing every location tried.
                    if (!isCausedBy(lEx, FileNotFoundException.class)) {
                        throw lEx;
                    }
                    throw new FileNotFoundException("Failed to find " + licencePath + " in the " + (isAbsolute ? "specified" : "current [" + System.getProperty("user.dir") + "]") + " directory, " +
                            "in the classpath or beneath IO_HOME [" + IO_HOME + ']');
                } catch (IOException ioEx) {
                    if (!isCausedBy(ioEx, FileNotFoundException.class)) {
                        throw ioEx;
                    }
                    throw new FileNotFoundException("Failed to find " + licencePath + " in the " + (isAbsolute ? "specified" : "current [" + System.getProperty("user.dir") + "]") + " directory, " +
                            "in the classpath or beneath IO_HOME [" + IO_HOME + ']');
                }

            }
        }

        // All methods failed
        throw new FileNotFoundException("Failed to find " + licencePath + " in the " + (isAbsolute ? "specified" : "current [" + System.getProperty("user.dir") + "]") + " directory or in the classpath. " +
                "You may wish to set the environment variable IO_HOME to point to your C24 installation.");
    }

    /**
     * Loads the supplied licence data from an InputStream.
     *
     * @param licenceStream Licence data in InputStream form.
     * @return this instance
     * @throws LicenseException Exception when an attempt to use the provided licence fails.
     * @throws IOException      Unable to read or find the source of the licence data.
     */
    public C24 withLicence(InputStream licenceStream) throws LicenseException, IOException {
        // The stream is neither closed nor reset here. The caller keeps ownership of it.
        RuntimeManager.getInstance().setRuntimeLicense(licenceStream);
        return this;
    }

    /**
     * Return a new instance of C24's API
     */
    public static C24 init() {
        // Instance methods return this, so licensing and logging calls can be chained from here.
        return new C24();
    }

    /**
     * Cache of readers to sources used for the 'parse' statements.
     */
    private static volatile Map<Object, Source> sources = new ConcurrentHashMap<Object, Source>();

    /**
     * Parse the supplied class with the provided Reader.
     *
     * @param type   The ComplexDataObject type to parse
     * @param reader The reader to pass to the parser to read
     * @return The next parsed object, or null if the reader has no more data.
     * @throws IOException Unable to read or parse from the supplied reader.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ComplexDataObject> T parse(Class<T> type, Reader reader) throws IOException {
        // The instance is only used to reach its model and type. The returned object is a fresh
        // one produced by the Source.
        T obj;
        try {
            obj = type.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException("Failed to create ComplexDataObject", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Failed to create ComplexDataObject", e);
        }
        // The reader object itself is the key. Repeated calls with the same reader continue from
        // where the cached Source stopped, rather than starting a new parse.
        Source source = sources.get(reader);
        if (source == null) {
            // Locking on the reader stops two threads from each creating a Source for the same
            // reader. If they did, each Source would consume part of the input.
            synchronized (reader) {
                // check again - someone else may have beaten us
                source = sources.get(reader);
                if (source == null) {
                    // The model of the type passed on the first call fixes the Source. Later calls
                    // reuse it with their own element until the reader is exhausted.
                    source = obj.getModel().source();
                    source.setReader(reader);
                    sources.put(reader, source);
                }
            }
        }

        // Reads from one Source are serialised, so each call receives a whole object.
        synchronized (source) {
            try {
                if (!source.ready()) {
                    return null;
                }
                return (T) source.readObject(obj.getType().getNullDefiningElementDecl());
            } finally {

                // This runs on success and on exception. Once the source reports no more data, its
                // entry is dropped, so a finished reader is not held by the cache.
                if (!source.ready()) {
                    sources.remove(reader);
                }
            }
        }
    }

    /**
     * Parse the supplied class with the provided InputStream.
     *
     * @param type   ComplexDataObject type which you wish to parse from the stream.
     * @param stream Stream of data to pass to the parser and read
     * @return An instance of the input type filled with the read data, or null if the stream has no more data
     * @throws IOException Unable to read or parse from the supplied InputStream.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ComplexDataObject> T parse(Class<T> type, InputStream stream) throws IOException {
        T obj;
        try {
            obj = type.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException("Failed to create ComplexDataObject", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Failed to create ComplexDataObject", e);
        }
        // The stream variant follows the same caching rules as the Reader variant, keyed by the
        // stream object.
        Source source = sources.get(stream);
        if (source == null) {
            synchronized (stream) {
                // check again - someone else may have beaten us
                source = sources.get(stream);
                if (source == null) {
                    source = obj.getModel().source();
                    source.setInputStream(stream);
                    sources.put(stream, source);
                }
            }
        }
        synchronized (source) {

            try {
                if (!source.ready()) {
                    return null;
                }
                return (T) source.readObject(obj.getType().getNullDefiningElementDecl());
            } finally {

                if (!source.ready()) {
                    sources.remove(stream);
                }
            }
        }
    }

    /**
     * The validation manager for use in this class only
     */
    private static final ThreadLocal<ValidationManager> manager;

    static {
        // Each thread gets its own manager. A collector added in validateFully therefore only sees
        // validation run on that thread.
        manager = new ThreadLocal<ValidationManager>() {
            protected ValidationManager initialValue() {
                return new ValidationManager();
            }
        };
    }

    /**
     * Validates a ComplexDataObject and collects its failures.
     *
     * @param obj the ComplexDataObject to validate
     * @return null if the object is valid, otherwise the failure events
     */
    public static <T extends ComplexDataObject> ValidationEvent[] validateFully(final T obj) {
        // The collector is created per call, so failure events from one call never appear in
        // another call's result.
        final ValidationEventCollector vec = new ValidationEventCollector();
        final ValidationManager mgr = manager.get();
        mgr.addValidationListener(vec);
        try {
            if (manager.get().validateByEvents(obj)) {
                return null;
            } else {
                return vec.getFailEvents();
            }
        } finally {
            // The listener is removed in all cases. Without this, the thread's reused manager
            // would keep feeding later validations into an old collector.
            mgr.removeValidationListener(vec);
        }
    }

    /**
     * Validate a ComplexDataObject using this thread's ValidationManager
     *
     * @param obj - the ComplexDataObject to validate
     * @throws ValidationException if the ComplexDataObject fails validation
     */
    public static <T extends ComplexDataObject> void validate(final T obj) throws ValidationException {
        manager.get().validateByException(obj);
    }

    /**
     * Checks whether the supplied ComplexDataObject is valid
     *
     * @param obj The ComplexDataObject to test for validity
     * @return true if the ComplexDataObject passes validation
     */
    public static <T extends ComplexDataObject> boolean isValid(T obj) {
        // Only ValidationException becomes false. Any runtime exception from validation still
        // propagates.
        try {
            validate(obj);
            return true;
        } catch (ValidationException vEx) {
            return false;
        }
    }

    /**
     * Transformation with a single argument
     *
     * @return the first output of the transform, or null if there is none
     */
    @SuppressWarnings("unchecked")
    public static <S, T> S transform(T obj, Transform xform) throws ValidationException {
        // The single input is passed as one row with one column. The result is the first value of
        // the first output row.
        Object[][] transformedObj = xform.transform(new Object[][]{{obj}});
        // Null is returned when the transform gives no result, a null first row or an empty first
        // row.
        if ((transformedObj != null) && (transformedObj[0] != null) && (transformedObj[0].length > 0)) {
            return (S) transformedObj[0][0];
        } else {
            return null;
        }
    }

    private static PreonSource preonSource = new PreonSource();
    private static PreonSink preonSink;

    static {
        // Any failure here falls back to the base PreonSink, whether the class is not on the
        // classpath, cannot be instantiated or is not a PreonSink.
        try {
            // Prefer the Java 8 PreonSink when it is available
            preonSink = (PreonSink) Class.forName("biz.c24.io.api.presentation.java8.PreonSink").newInstance();
        } catch (Exception ex) {
            preonSink = new PreonSink();
        }
    }

    /**
     * Convert from a regular C24 IO Data Object to a Preon version
     */
    @SuppressWarnings("unchecked")
    public static <S extends PreonDataObject, C extends ComplexDataObject> S toPreon(C cdo) throws IOException {
        return (S) preonSink.writeToPreon((ComplexDataObject) cdo);
    }

    /**
     * Convert to a regular C24 IO Data Object from a Preon version
     */
    @SuppressWarnings("unchecked")
    public static <S extends PreonDataObject, C extends ComplexDataObject> C toCdo(S preon) throws IOException {
        return (C) preonSource.readFromPreon((PreonDataObject) preon);
    }

    /**
     * Writes the supplied ComplexDataObject to the Writer using the chosen model.
     *
     * @param obj    The ComplexDataObject to write to the Writer
     * @param writer The destination to write to
     * @throws IOException Unable to write data
     */
    public static <T extends ComplexDataObject> void write(T obj, Writer writer) throws IOException {
        // A new sink is made per call. The lock on the writer stops concurrent calls from this
        // class interleaving output on a shared writer.
        synchronized (writer) {
            Sink sink = obj.getModel().sink();
            sink.setWriter(writer);
            sink.writeObject(obj);
        }
    }

    /**
     * Writes the supplied ComplexDataObject to the OutputStream using the chosen model.
     *
     * @param obj    The ComplexDataObject to write to the OutputStream
     * @param stream The stream destination to write to
     * @throws IOException Unable to write data
     */
    public static <T extends ComplexDataObject> void write(T obj, OutputStream stream) throws IOException {
        write(obj, stream, obj.getModel().sink());
    }

    /**
     * Writes the supplied ComplexDataObject to the OutputStream using the chosen format.
     *
     * @param obj    The ComplexDataObject to write to the OutputStream
     * @param stream The stream destination to write to
     * @param format The presentation format to output data as
     * @throws IOException Unable to write data
     */
    public static <T extends ComplexDataObject> void write(T obj, OutputStream stream, Format format) throws IOException {
        write(obj, stream, format.getSink());
    }

    /**
     * Writes the supplied ComplexDataObject to the OutputStream using the supplied sink.
     *
     * @param obj    The ComplexDataObject to write to the OutputStream
     * @param stream The stream destination to write to
     * @param sink   The Sink used to write to the stream.
     * @throws IOException Unable to write data
     */
    private static <T extends ComplexDataObject> void write(T obj, OutputStream stream, Sink sink) throws IOException {
        synchronized (stream) {
            sink.setOutputStream(stream);
            sink.writeObject(obj);
        }
    }

    /**
     * Types of data presentationFormats available in the libraries
     */
    public static abstract class Format {
        /**
         * Every getSink and getSource call returns a new instance, so configuring one never
         * affects another caller. CSV writes through the same TextualSink type as TEXT.
         */
        public static Format CSV = new Format() {
            public Sink getSink() {
                return new TextualSink();
            }

            public Source getSource() {
                return with(new CSVSource());
            }

            public CSVSource with(CSVSource source) {
                return source;
            }
        };

        public static Format XML = new Format() {
            public Sink getSink() {
                return new XMLSink();
            }

            public Source getSource() {
                return with(new XMLSource());
            }

            public XMLSource with(XMLSource source) {
                return source;
            }
        };
        public static Format JSONv2 = new Format() {
            public Sink getSink() {
                return new JsonSinkv2();
            }

            public Source getSource() {
                return new JsonSourcev2();
            }
        };
        public static Format JSONv1 = new Format() {
            public Sink getSink() {
                return new JsonSink();
            }

            public Source getSource() {
                return new JsonSource();
            }
        };

        /**
         * JSON is an alias, so it writes and reads exactly as JSONv2 does.
         */
        public static Format JSON = JSONv2;

        public static Format BINARY = new Format() {
            public Sink getSink() {
                return new BinarySink();
            }

            public Source getSource() {
                return new BinarySource();
            }
        };

        public static Format TAG_VALUE = new Format() {
            public Sink getSink() {
                return new TagValuePairSink();
            }

            public Source getSource() {
                // TAG_VALUE is write-only. Requesting its source always throws.
                throw new RuntimeException("Reading tag-value pairs is not currently supported.");
            }
        };

        public static Format TEXT = new Format() {
            public Sink getSink() {
                return new TextualSink();
            }

            public Source getSource() {
                return new TextualSource();
            }
        };

        protected Format() {
        }

        public abstract Source getSource();

        public abstract Sink getSink();
    }

    /**
     * Returns a C24Writer from the supplied Object
     *
     * @param obj The ComplexDataObject to use for the write action
     * @return C24Writer ready to complete the write action
     */
    public static <T extends ComplexDataObject> C24Writer<T> write(T obj) {
        return new C24Writer<T>(obj);
    }

    /**
     * Returns a C24Writer from the an undefined object
     *
     * @return C24Writer ready to complete the write action
     */
    public static C24Writer write() {
        return new C24Writer();
    }

    /**
     * This allows a Preon object to be output.
     *
     * @param preon the Preon object to be written
     * @return writer in bound state
     */
    @SuppressWarnings("unchecked")
    public static <S extends PreonDataObject, T extends ComplexDataObject> C24Writer<T> write(S preon) throws IOException {
        PreonSource source = new PreonSource();
        return new C24Writer((T) source.readFromPreon((PreonDataObject) preon));
    }

    /**
     * Fluent interface to writing data.
     *
     * @param <T> The type of the ComplexDataObject to be written
     */
    public static class C24Writer<T extends ComplexDataObject> {

        /**
         * A null field means "use the default": the model's sink, the sink's own encoding, and no
         * listener.
         */
        private Format format = null;
        private String encoding = null;
        private MarshalListener listener = null;

        private T obj;

        private C24Writer(T obj) {
            this.obj = obj;
        }

        private C24Writer() {
            this.obj = null;
        }

        /**
         * Allows the object which will be written to be specified independent of the constructor.
         * This allows the writer to be re-used for many objects.
         *
         * @param obj the object to be written
         * @return The C24Writer in an updated state ready to complete the write action
         * @throws IOException Unable to convert a Preon object for writing
         */
        @SuppressWarnings("unchecked")
        public C24Writer<T> setObj(Object obj) throws IOException {
            //if the object we have passed in is a C24 IO PreonDataObject, then we might need to
            // transform it into a ComplexDataObject
            if (obj instanceof PreonDataObject) {
                PreonSource source = new PreonSource();
                this.obj = (T) source.readFromPreon((PreonDataObject) obj);
            } else {
                this.obj = (T) obj;
            }
            return this;
        }

        /**
         * Sets the presentational format
         *
         * @param format presentational format to write data as
         * @return The C24Writer in an updated state ready to complete the write action
         */
        public C24Writer<T> as(Format format) {
            this.format = format;
            return this;
        }

        /**
         * Sets the charset to use
         *
         * @param encoding encoding to write data as
         * @return The C24Writer in an updated state ready to complete the write action
         */
        public C24Writer<T> using(String encoding) {
            // An unknown charset name fails here, while the writer is being configured, rather
            // than midway through a write. Charset.isSupported itself throws for an illegal name
            // or a null.
            if (Charset.isSupported(encoding)) {
                this.encoding = encoding;
            } else {
                throw new UnsupportedCharsetException(encoding);
            }
            return this;
        }

        /**
         * Adds a listener to observe marshalling actions applied to the ComplexDataObject being written.
         *
         * @param listener listener to be added
         * @return The C24Writer in an updated state ready to complete the write action
         */
        public C24Writer<T> with(MarshalListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Creates the sink for the chosen format, or the model's default sink if no format was set.
         *
         * @return The created Sink
         */
        private Sink getSink() {
            // Without a format this reads the model from obj. A writer made by write() must
            // therefore have setObj called before any to() method.
            Sink sink = format == null ? obj.getModel().sink() : format.getSink();
            return sink;
        }


        /**
         * The utilimate accessor that writes the object to the specified stream.
         *
         * @param stream stream to write to
         * @throws IOException Unable to write data to stream
         */
        public void to(OutputStream stream) throws IOException {
            // The sink is new for each call, so it can be set up outside the lock. Only the write
            // on the shared stream is synchronised.
            Sink sink = getSink();
            sink.setOutputStream(stream);
            synchronized (stream) {
                to(sink);
            }
        }

        /**
         * The ultimate accessor that writes the object to the specified writer.
         *
         * @param writer writer to write to
         * @throws IOException Unable to write data to the writer
         */
        public void to(Writer writer) throws IOException {
            Sink sink = getSink();
            sink.setWriter(writer);
            synchronized (writer) {
                to(sink);
            }
        }

        /**
         * The utilimate accessor that writes the object to the specified file.
         *
         * @param file file to write to
         * @throws IOException Unable to write data to the file
         */
        public void to(File file) throws IOException {
            // FileOutputStream creates or truncates the file before anything is written. If
            // writing fails, the file is left empty or partly written.
            OutputStream stream = new FileOutputStream(file);
            try {
                to(stream);
            } finally {
                // Can't do much if it fails to close.
                try {
                    stream.close();
                } catch (IOException ioex) {
                }
            }
        }

        /**
         * The ultimate accessor method that writes the object to a string.
         *
         * @return Object data as a string
         * @throws IOException Unable to write data
         */
        public String toStr() throws IOException {
            // The encoding setting is still passed to the sink, but the result is a Java string of
            // characters.
            StringWriter writer = new StringWriter();
            to(writer);
            return writer.toString();
        }

        /**
         * Runs the writeObject method of the sink with the additionally configured options.
         *
         * @param sink Sink to write data with
         * @throws IOException Unable to write data
         */
        public void to(Sink sink) throws IOException {
            if (encoding != null) sink.setEncoding(encoding);
            if (listener != null) {
                // A listener needs a StreamingSink. Any other sink is rejected before a single
                // byte is written.
                if (!(sink instanceof StreamingSink)) {
                    throw new UnsupportedOperationException("MarshalListeners are not supported by Sink type " + sink.getClass().getSimpleName());
                }
                ((StreamingSink) sink).setMarshalListener(listener);
            }
            sink.writeObject(obj);
        }
    }

    /**
     * Starts the fluent pair of parse actions. Needs a Class to continue.
     *
     * @param clazz DataType defined class to parse data into
     * @return C24Reader which can now be configured
     */
    public static <T> C24Reader<T> parse(Class<T> clazz) {
        return new C24Reader<T>(clazz);
    }

    /**
     * Starts the fluent pair of parse actions. Needs a DataType to continue.
     *
     * @param type DataType defined class to parse data into
     * @return C24Reader which can now be configured
     */
    public static <T> C24Reader<T> parse(DataType type) {
        return parse(type.getNullDefiningElementDecl());
    }

    /**
     * Starts the fluent pair of parse actions. Needs an Element to continue.
     *
     * @param element Element defined class to parse data into
     * @return C24Reader which can now be configured
     */
    public static <T> C24Reader<T> parse(Element element) {
        return new C24Reader<T>(element);
    }

    /**
     * Used to setup a pre-processor which can pre-parse a message before passing it onto
     * the parser. This fixes some ill-formatted data readily.
     */
    public static interface PreProcessor {

        PreProcessor SwiftCleaner = new PreProcessor() {

            public String preprocess(String message) {
                //Normalise line breaks to CR/LF
                message = message.replaceAll("[\\r\\n]+", "\r\n");
                // Dots after a closing "-}" are only dropped when the whole message does not
                // already end in "-}". For example, "{4:...-}." becomes "{4:...-}".
                if (!message.endsWith("-}")) {
                    //drop dots that follow a closing -}
                    message = message.replaceAll("-}[.]+", "-}");
                }

                return message;
            }
        };

        String preprocess(String message);
    }

    /**
     * Fluent interface to parsing data. Can be used to build a configured sequence capable of
     * parsing the supplied data.
     *
     * @param <T> The type returned by the parse
     */
    public static class C24Reader<T> {

        private Format format = null;
        private String encoding = null;
        private Element element;
        private PreProcessor preProcessor = null;
        /**
         * When true, from(Source) turns the parsed ComplexDataObject back into a Preon object
         * before returning it.
         */
        private boolean convertToPreon = false;
        private ParseListener listener = null;

        /**
         * Copy constructor. Used to essentially setup a parse sequence and reuse it to parse multiple
         * objects.
         *
         * @param src
         */
        protected C24Reader(C24Reader<T> src) {
            this.format = src.format;
            this.encoding = src.encoding;
            this.element = src.element;
            this.preProcessor = src.preProcessor;
            this.convertToPreon = src.convertToPreon;
            this.listener = src.listener;
        }

        /**
         * Private constructor. Used by the parse method
         *
         * @param element Element type to parse data into
         */
        private C24Reader(Element element) {
            this.element = element;

        }

        /**
         * Converts the supplied class to it's ComplexDataObject equivalent and stores the
         * element equivalent.
         *
         * @param clazz Class representing a C24 defined complex definition
         */
        @SuppressWarnings("unchecked")
        private C24Reader(Class<? extends T> clazz) {
            try {
                Class<?> currClass = clazz;

                //If clazz is a Preon object, find it's associated ComplexDataObject
                if (PreonDataObject.class.isAssignableFrom(currClass)) {
                    convertToPreon = true;
                    currClass = Class.forName(((PreonDataObject) clazz.newInstance()).getComplexDataObjectName(), false, clazz.getClassLoader());
                }

                //In either case, we should now be dealing with a ComplexDataObject, otherwise then
                // the user is trying to do something illogical
                if (ComplexDataObject.class.isAssignableFrom(currClass)) {
                    ComplexDataObject obj = (ComplexDataObject) currClass.newInstance();
                    // The element is fixed at construction. Every later from() call parses into
                    // this same element.
                    this.element = obj.getType().getNullDefiningElementDecl();
                } else {
                    throw new IllegalArgumentException("Invalid class type in parse request: " + clazz.getName());
                }
            } catch (InstantiationException e) {
                throw new RuntimeException("Failed to create ComplexDataObject", e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Failed to create ComplexDataObject", e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Failed to create ComplexDataObject", e);
            }
        }

        /**
         * Sets the presentational format
         *
         * @param format presentational format to read data as
         * @return The C24Reader in an updated state ready to complete the read action
         */
        public C24Reader<T> as(Format format) {
            this.format = format;
            return this;
        }

        /**
         * Sets the charset to use
         *
         * @param encoding encoding to read data as
         * @return The C24Reader in an updated state ready to complete the read action
         */
        public C24Reader<T> using(String encoding) {
            if (Charset.isSupported(encoding)) {
                this.encoding = encoding;
            } else {
                throw new UnsupportedCharsetException(encoding);
            }
            return this;
        }

        public C24Reader<T> preprocess(PreProcessor preProcessor) {
            this.preProcessor = preProcessor;
            return this;
        }

        public C24Reader<T> with(ParseListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Creates a new source object configured using the current settings
         *
         * @return A preconfigured Source
         */
        private Source getSource() {
            // Without a format, the element's model supplies the source. The Format constants
            // always return a new source, so each from() call parses independently.
            return format == null ? element.getModel().source() : format.getSource();
        }

        /**
         * Accept data from an InputInputStream
         *
         * @param stream stream which supplies the data
         * @return Element class for which this Reader has been setup
         * @throws IOException Unable to read data
         */
        public T from(InputStream stream) throws IOException {
            //If we need to preprocess, we'll just have to
            // grab the whole stream as a string and pass it to the String method.
            if (preProcessor != null) {
                // The "\A" delimiter makes the whole stream one token, read in UTF-8 unless an
                // encoding was set. An empty stream makes next() throw NoSuchElementException. The
                // scanner is not closed, so the caller's stream stays open.
                Scanner s = new Scanner(stream, encoding == null ? "UTF-8" : encoding).useDelimiter("\\A");
                String message = s.next();
                return from(message);
            } else { //Otherwise create a source and continue the process
                Source source = getSource();
                source.setInputStream(stream);
                return from(source);
            }
        }

        /**
         * Accept data from a Reader
         *
         * @param reader reader which is streaming the data
         * @return Element class for which this Reader has been setup
         * @throws IOException Unable to read data
         */
        public T from(Reader reader) throws IOException {

            //If we need to preprocess, we'll just have to
            // grab the whole stream as a string and pass it to the String method.
            if (preProcessor != null) {
                StringBuffer buffer = new StringBuffer();

                // The reader is read in chunks of up to 1024 characters until read returns -1: a
                // reader at its end may still report ready.
                char[] chars = new char[1024];
                int count;
                while ((count = reader.read(chars)) != -1) {
                    buffer.append(chars, 0, count);
                }
                return from(buffer.toString());
            } else { //Otherwise create a source and continue the process
                Source source = getSource();
                source.setReader(reader);
                return from(source);
            }
        }

        /**
         * Accept data from a String
         *
         * @param message String containing data to be parsed
         * @return Element class for which this Reader has been setup
         * @throws IOException Unable to read data
         */
        public T from(String message) throws IOException {
            //If we need to preprocess, preprocess!
            if (preProcessor != null) {
                // The preprocessed text goes straight to a Source rather than back through
                // from(Reader). from(Reader) calls from(String) whenever a preprocessor is set, so
                // routing it there would loop.
                Source source = getSource();
                source.setReader(new StringReader(preProcessor.preprocess(message)));
                return from(source);
            } else {
                // The preprocessor is null on this branch, so from(Reader) builds a Source
                // directly and does not call back here.
                return from(new StringReader(message));
            }
        }

        /**
         * Accept data from a File.
         *
         * @param file file containing data
         * @return Element class for which this Reader has been setup
         * @throws IOException Unable to read data
         */
        public T from(File file) throws IOException {

            InputStream stream = null;
            if (file.exists()) {
                stream = new FileInputStream(file);
            } else {
                // A missing file is retried as a classpath resource. A relative path is then
                // resolved against this class's package.
                stream = getClass().getResourceAsStream(file.getPath());
            }
            if (stream == null) {
                throw new FileNotFoundException("Unable to open file " + file.getPath() + " either from the filesystem or classpath");
            }
            try {
                return from(stream);
            } finally {
                // Can't do much if it fails to close.
                try {
                    stream.close();
                } catch (IOException ioex) {
                }
            }
        }

        /**
         * Accept data from an already configured Source. This is the eventual end point for a set of calls and starts the data parsing
         * process.
         *
         * @param source Prepared source
         * @return Element class for which this Reader has been setup
         * @throws IOException Unable to read data
         */
        @SuppressWarnings("unchecked")
        public T from(Source source) throws IOException {
            // Encoding and listener are applied to the source before the read starts. A Source
            // passed in by the caller is changed in place.
            if (encoding != null) {
                source.setEncoding(encoding);
            }
            if (listener != null) {
                source.setParseListener(listener);
            }
            ComplexDataObject cdo = source.readObject(element);

            if (!convertToPreon) {
                return (T) cdo;
            } else {
                // The Preon conversion uses the shared static sink chosen when the class was
                // loaded.
                return (T) preonSink.writeToPreon(cdo);
            }
        }

    }
}
