package biz.c24.io.api.presentation;

/**
 * The SwiftSource class parses SWIFT messages. SWIFT models describe their blocks and fields with
 * initiators (such as ":20:") and terminators (such as CR LF), which {@link TextualSource} reads;
 * this class marks a model's source as a SWIFT one and keeps that kind when cloned.
 */
public class SwiftSource extends TextualSource {

    /**
     * Constructs a SwiftSource with no input.
     */
    public SwiftSource() {
    }

    /**
     * Constructs a SwiftSource with the settings of another one and no input.
     *
     * @param clone the source to copy
     */
    public SwiftSource(SwiftSource clone) {
        super(clone);
    }

    /**
     * Creates a new SwiftSource with the same settings as this source and no input.
     */
    public Object clone() {
        return new SwiftSource(this);
    }
}
