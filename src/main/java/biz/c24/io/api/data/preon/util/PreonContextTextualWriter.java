package biz.c24.io.api.data.preon.util;

import biz.c24.io.api.data.preon.PreonDataObject;

import java.io.PrintStream;

/**
 * Writes out a PreonContext in a textual format
 */
public class PreonContextTextualWriter
{
	private final static String basicFormat = "%6d   %-20s%s  %s - %s";
	private final static String containerFormat = basicFormat + "%n";
	/**
	 * Strips the trailing "%n" (two characters) from containerFormat, then appends the size and
	 * value before a new line.
	 */
	private final static String elementFormat = containerFormat.substring(0, containerFormat.length() - 2) + " %d bytes (%s)%n";

	private static String format(byte[] bytes, int from, int len)
	{
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < len; i++)
		{
			// We need to ensure that results are always positive
			int val = bytes[from + i] & 0xFF;
			// Without the mask, byte -1 would print as "ffffffff" instead of "ff".
			sb.append(Integer.toHexString(val)).append(' ');
		}

		return sb.toString();
	}

	/**
	 * Requires len >= 3. For len 20, a longer string becomes its first 17 characters plus "...".
	 */
	public static String limit(String val, int len)
	{
		if (val.length() > len)
		{
			return val.substring(0, len - 3).concat("...");
		}
		else
		{
			return val;
		}
	}

	/**
	 * base is the offset into objectData. It returns the offset just past this subtree.
	 */
	private static int writeTo(PrintStream out, int base, String indent, PreonContext ctx, byte[] objectData)
	{
		String val = "";

		Object obj = ctx.getValue();
		String type = obj == null ? "null" : obj.getClass().getName();
		// A size-0 context is a container: no bytes are shown and base does not move.
		if (ctx.getSize() == 0)
		{
			out.format(containerFormat, base, val, indent, ctx.getName(), type);
		}
		else
		{
			val = obj == null ? "null" : obj.toString();
			val = limit(val, 20);
			String hexVal = limit(format(objectData, base, ctx.getSize()), 20);
			int size = ctx.getSize();
			out.format(elementFormat, base, hexVal, indent, ctx.getName(), type, size, val);

			base += size;
		}

		indent = indent + "  ";
		if (ctx.getChildren() != null)
		{
			for (PreonContext kid : ctx.getChildren())
			{
				base = writeTo(out, base, indent, kid, objectData);
			}
		}

		return base;
	}

	/**
	 * Writes the supplied (top-level) PreonContext tree to the supplied stream
	 * 
	 * @param out
	 *            the stream
	 * @param ctx
	 *            the PreonContext for a top-level PREON
	 * @return the stream written to
	 */
	public static PrintStream writeTo(PrintStream out, PreonContext ctx)
	{
		if (ctx.getPreon() == null)
		{
			throw new IllegalArgumentException("Supplied PreonContext does not have a top-level PREON");
		}

		String indent = "";
		// Byte offsets start at 0 in the top-level PREON's data.
		writeTo(out, 0, indent, ctx, ctx.<PreonDataObject> getPreon().getPreonData());

		return out;
	}
}
