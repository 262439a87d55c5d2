package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;

/**
 * A StreamingSink writes an object piece by piece, so that a {@link MarshalListener} may take over
 * the writing of batch objects: it can write text of its own and hand objects back to the sink
 * to be written as usual.
 */
public interface StreamingSink {

    /**
     * Writes the object to the output without consulting the marshal listener for it.
     *
     * @param object the object to write
     * @throws Exception if the object cannot be written
     */
    void marshal(ComplexDataObject object) throws Exception;

    /**
     * Writes text to the output at the current position.
     *
     * @param text the text to write
     * @param escape whether characters special to the format are to be escaped
     * @throws Exception if the text cannot be written
     */
    void writeText(String text, boolean escape) throws Exception;

    /**
     * Writes text to the output at the current position.
     *
     * @param text the characters to write
     * @param escape whether characters special to the format are to be escaped
     * @throws Exception if the text cannot be written
     */
    void writeText(char[] text, boolean escape) throws Exception;

    /**
     * Sets the listener asked to write batch objects.
     *
     * @param listener the listener, or null to write every object directly
     */
    void setMarshalListener(MarshalListener listener);
}
