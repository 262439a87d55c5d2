package biz.c24.io.api.presentation;

import java.io.Writer;

/**
 * The SwiftSink class writes SWIFT messages: the initiators, delimiters and terminators of the
 * model's blocks and fields are written by {@link TextualSink}; this class marks a model's sink as
 * a SWIFT one and keeps that kind when cloned.
 */
public class SwiftSink extends TextualSink {

    /**
     * Constructs a SwiftSink with no output.
     */
    public SwiftSink() {
    }

    /**
     * Constructs a SwiftSink with the settings of another one.
     *
     * @param clone the sink to copy
     */
    public SwiftSink(SwiftSink clone) {
        super(clone);
    }

    /**
     * Constructs a SwiftSink writing to the supplied writer.
     *
     * @param writer the writer to write to
     */
    public SwiftSink(Writer writer) {
        super(writer);
    }

    /**
     * Creates a new SwiftSink with the settings of this sink.
     */
    public Object clone() {
        return new SwiftSink(this);
    }
}
