package biz.c24.io.api.data.preon.util;

import biz.c24.io.api.data.preon.PreonDataObject;

import java.util.LinkedList;
import java.util.List;

/**
 * Contextual information about a PREON and its components
 */
public class PreonContext
{
	/**
	 * The parent PREON, undefined if not a top-level context
	 */
	private PreonDataObject preon = null;

	/**
	 * Size of the particular component of the PREON
	 */
	private int size = 0;

	private String name = null;

	private Object value = null;

	/**
	 * Stays null until the first add, so getChildren returns null for a context with no children.
	 */
	private List<PreonContext> children = null;

	public PreonContext(String name, Object val, int size)
	{
		this.name = name;
		this.value = val;
		this.size = size;
	}

	/**
	 * Size 0 makes the textual writer print this as a container that takes no bytes.
	 */
	public PreonContext(String name, Object val)
	{
		this(name, val, 0);
	}

	/**
	 * Gets the parent PreonDataObject. Generic shortcut method for saving casts
	 * 
	 * @param <S> the PreonDataObject
	 * @return the preon if this is a top-level context, null otherwise
	 */
	@SuppressWarnings("unchecked")
	public <S extends PreonDataObject> S getPreon()
	{
		// Unchecked cast: a wrong S fails only at the caller's assignment, with a
		// ClassCastException.
		return (S) preon;
	}

	/**
	 * Sets the parent PreonDataObject
	 * 
	 * @param preon
	 *            the parent PreonDataObject
	 */
	public void setPreon(PreonDataObject preon)
	{
		this.preon = preon;
	}

	/**
	 * Gets the size of data represented by this context
	 * 
	 * @return size of data represented by this context
	 */
	public int getSize()
	{
		return size;
	}

	public String getName()
	{
		return name;
	}

	public Object getValue()
	{
		return value;
	}

	/**
	 * Gets all children (sub-elements/ attributes) of this PREON, may be null
	 * 
	 * @return all child elements or null
	 */
	public List<PreonContext> getChildren()
	{
		return children;
	}

	/**
	 * Adds a child to this context
	 * 
	 * @param name
	 * @param val
	 * @param size
	 */
	public void add(String name, Object val, int size)
	{
		if (children == null)
		{
			children = new LinkedList<PreonContext>();
		}
		// Insertion order matters, because the textual writer walks children in this order and
		// advances the byte offset for each.
		children.add(new PreonContext(name, val, size));
	}

	/**
	 * Adds a child to this context
	 * 
	 * @param child
	 */
	public void add(PreonContext child)
	{
		if (children == null)
		{
			children = new LinkedList<PreonContext>();
		}
		children.add(child);
	}
}
