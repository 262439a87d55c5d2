package biz.c24.io.api.data;

/**
 * Presence optionality.<p>
 * 
 * <code>PROHIBITED</code><p>
 * 
 * If a presence optionality element has its presence annotation set to
 * P (prohibited) within a sequence, the data it refers to will not
 * actually appear as data.
 * <p>
 * 
 * <code>OPTIONAL</code><p>
 * 
 * Presence optionality extends minOccurs and maxOccurs settings by
 * allowing the data to be prohibited. The presence has three values: 
 * required (R), optional (O) and prohibited (P).
 * <p>
 * 
 * <code>REQUIRED</code><p>
 * 
 * If a presence optionality element has its presence annotation set to
 * R (required) it must appear as data.
 */

public enum Presence
{
	/**
	 * Declaration order fixes ordinal() at 0, 1 and 2, so reordering changes ordinal and compareTo
	 * results.
	 */
	PROHIBITED,
	OPTIONAL,
	REQUIRED
}
