package biz.c24.io.api.presentation.lazy;

import biz.c24.io.api.presentation.Sink;
import biz.c24.io.api.presentation.XMLSink;

/**
 * Marks a model whose default sink is an {@link XMLSink} created only when the model's sink is
 * asked for. A model holds {@link #INSTANCE} as its sink, and
 * {@link biz.c24.io.api.data.DataModel#sink()} answers a new XMLSink for it.
 */
public class LazyXMLSink extends XMLSink {

    private static final long serialVersionUID = 1L;

    /**
     * The marker a model holds as its sink.
     */
    public static final Sink INSTANCE = new LazyXMLSink();

    /**
     * Creates the marker.
     */
    private LazyXMLSink() {
        super();
    }
}
