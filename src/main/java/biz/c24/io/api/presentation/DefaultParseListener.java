package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.Element;

/**
 * The ParseListener a source uses when none is set: it leaves the result of the parse unchanged.
 * Only the batches of the model are batches, every parsed entry is kept, a failed entry fails the
 * parse, and misplaced data is held in elements named "error".
 */
public class DefaultParseListener implements ParseListener {

    /**
     * @return false: only the batches of the model are batches
     */
    public boolean isAdditionalBatch(Element element) {
        return false;
    }

    /**
     * @return the entry, so that it is kept
     */
    public Object onBatchEntryParsed(Object entry) {
        return entry;
    }

    /**
     * Rethrows the failure, so that it fails the parse.
     */
    public void onBatchEntryFailed(Object entry, ParserException exception) throws ParserException {
        throw exception;
    }

    /**
     * Nothing is needed before a batch.
     */
    public void onStartBatch(Element element) {
    }

    /**
     * Nothing is needed after a batch.
     */
    public void onEndBatch(Element element) {
    }

    /**
     * @return null, so that the default name "error" is used
     */
    public String generateFailedName(String original) {
        return null;
    }
}
