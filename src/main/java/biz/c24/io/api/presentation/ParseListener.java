package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.Element;

/**
 * A ParseListener is told by a {@link Source} about the entries of batches while they are parsed.
 * A batch is an element whose type is processed as a batch, or one the listener declares an
 * additional batch. The listener decides whether each parsed entry is kept in its parent, and
 * what happens to entries that fail.
 */
public interface ParseListener {

    /**
     * Tells whether an element not marked as a batch in the model is to be treated as one.
     *
     * @param element the element about to be parsed
     * @return true to treat the element as a batch
     */
    boolean isAdditionalBatch(Element element);

    /**
     * Called with each batch entry once it has been parsed.
     *
     * @param entry the parsed entry
     * @return the entry to add to its parent, or null to drop it
     */
    Object onBatchEntryParsed(Object entry);

    /**
     * Called with each batch entry that failed to parse.
     *
     * @param entry the part of the entry that was parsed
     * @param exception the failure
     * @throws ParserException to abandon the parse
     */
    void onBatchEntryFailed(Object entry, ParserException exception) throws ParserException;

    /**
     * Called before a batch is parsed.
     *
     * @param element the batch element
     */
    void onStartBatch(Element element);

    /**
     * Called after a batch has been parsed.
     *
     * @param element the batch element
     */
    void onEndBatch(Element element);

    /**
     * Names the element that holds data which could not be placed in the model.
     *
     * @param original the name of the element the data was expected for
     * @return the name to use, or null for "error"
     */
    String generateFailedName(String original);
}
