package biz.c24.io.api.presentation;

import biz.c24.io.api.data.ComplexDataObject;

/**
 * The MarshalListener interface provides a means for subscribing to the Marshal event during the creation of a 
 * document in a given presentation medium.
 */
public interface MarshalListener
{
    /**
     * Callback interface for the Marshal event.
     * 
     * @param object
     *            The {@link biz.c24.io.api.data.ComplexDataObject ComplexDataObject} being marshalled.
     * @param output
     *            The current sink being written to.
     * 
     * @return true if the object has been marshalled, false otherwise.
     * @throws Exception
     *             if an error occurs during marshal
     */
    public boolean marshal(final ComplexDataObject object, final StreamingSink output) throws Exception;
}
