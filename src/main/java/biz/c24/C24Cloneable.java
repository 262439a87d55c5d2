package biz.c24;

/**
 * Marks the objects of the library that may be copied with a public <code>clone()</code>.
 */
public interface C24Cloneable {
}
