package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserError;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.ComplexDataObject;

import org.apache.log4j.Level;
import org.xml.sax.SAXException;

/**
 * Loader that hands the entries of a batch to the parse listener, last in the chain.
 * <p>
 * A batch is an object whose type is processed as a batch, or whose declaration the listener
 * reports as an additional batch. The listener is told when a batch starts and ends. Each child of
 * a batch is an entry: if failures were recorded while it was read they are taken from the parse
 * and passed to {@link ParseListener#onBatchEntryFailed(Object, ParserException)}; otherwise the
 * entry is passed to {@link ParseListener#onBatchEntryParsed(Object)} and added to the batch unless
 * the listener returns null. Nothing happens without a listener.
 */
class BatchLoader extends ChainedLoader {

    /**
     * Creates the loader.
     *
     * @param listener
     *                The listener that receives the batch entries, or null
     */
    public BatchLoader(ParseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStartElement(TagName name) throws SAXException {
        DefaultContext context = DefaultContext.getContext();
        if (isBatch(context.getTarget(), listener)) {
            listener.onStartBatch(context.getExpectedType());
        }
        DefaultContext parent = context.getParent();
        if (parent != null && isBatch(parent.getTarget(), listener)) {
            parent.setBatchMark(context.getFailureCount());
        }
        super.onStartElement(name);
    }

    @Override
    public void onEndElement(TagName name) throws SAXException {
        DefaultContext context = DefaultContext.getContext();
        if (isBatch(context.getTarget(), listener)) {
            listener.onEndBatch(context.getExpectedType());
        }
        super.onEndElement(name);
    }

    /**
     * Hands an entry of the current batch to the listener.
     */
    @Override
    public void receive(TagName name, Object data) throws SAXException {
        DefaultContext context = DefaultContext.getContext();
        ComplexDataObject batch = context.getTarget();
        if (!isBatch(batch, listener)) {
            super.receive(name, data);
            return;
        }
        Object entry = data instanceof SimpleDataObject ? ((SimpleDataObject) data).getData() : data;
        if (context.getFailureCount() > context.getBatchMark()) {
            ParserError[] errors = context.takeFailures(context.getBatchMark());
            if (context.getLog().isEnabledFor(Level.DEBUG)) {
                debug("Batch entry '" + name + "' failed to parse");
            }
            try {
                listener.onBatchEntryFailed(entry,
                        new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, name.getName(), errors));
            } catch (ParserException e) {
                // The listener abandons the parse.
                throw new SAXException(e);
            }
        } else if (null != listener.onBatchEntryParsed(entry)) {
            String elementName = data instanceof SimpleDataObject ? ((SimpleDataObject) data).getElement().getName()
                    : ((ComplexDataObject) data).getName();
            try {
                batch.addElement(elementName, entry);
            } catch (IllegalArgumentException e) {
                onError(e.getMessage() + ": unexpected '" + name + "' found on '" + context.getName() + "'");
            }
        } else if (context.getLog().isEnabledFor(Level.DEBUG)) {
            debug("Batch entry '" + name + "' flushed on client request");
        }
    }

    /**
     * @return true if the children of the object are batch entries for the listener.
     */
    static boolean isBatch(ComplexDataObject object, ParseListener listener) {
        return object != null && listener != null && (object.getType().isProcessAsBatch()
                || listener.isAdditionalBatch(object.getDefiningElementDecl()));
    }
}
