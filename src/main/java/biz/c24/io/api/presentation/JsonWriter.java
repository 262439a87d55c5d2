package biz.c24.io.api.presentation;

import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.NumberDataType;
import biz.c24.io.api.data.SimpleDataType;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

/**
 * A class to wrap the low-level details of writing individual elements to JSON,
 * assuming you've just got the intent of the JSON document you want to write out.
 * It tracks block and array level, identation, and whether a comma is required
 * to separate an element from the previous element at the same level.
 */
public class JsonWriter
{
    private Writer writer;
    /**
     * Spaces for the indentation, 48 at first; each JsonWriter has its own.
     */
    private char[] indent;
    private int indentLevel = 0;
    
    private static String NEW_LINE = System.getProperty("line.separator");
    
    private boolean needsComma = false;

    /**
     * Creates a new JsonWriter that wraps the provided Writer.
     * @param writer
     */
    public JsonWriter(Writer writer)
    {
        this.writer = writer;
        // 48 spaces cover 24 indent levels before any growth is needed.
        setMaxIndent(48);
    }

    /**
     * Gets the writer this JSONWriter wraps.
     * @return Writer wrapped by this JSON writer
     */
    public Writer getWriter()
    {
        return writer;
    }

    private void setMaxIndent(int size)
    {
        indent = new char[size];
        Arrays.fill(indent, ' ');
    }

    /**
     * Writes a new line and the necessary indentation to place the 
     * following text at the correct indent level. Lines are assumed
     * to always have 2*indentLevel spaces preceding them - this will
     * grow as the indent level increases using a simple multiplier.
     */
    private void newLine() throws IOException
    {
        writer.write(NEW_LINE);
        // At level 25, 50 spaces exceed 48, so the array grows to 100 and covers the next 25
        // levels too.
        if (indentLevel*2 > indent.length)
        {
            // grow to twice the needed indentation to keep ahead of it
            setMaxIndent(indentLevel*4);
        }
        // Writes two spaces per level, for example 6 at level 3.
        writer.write(indent, 0, indentLevel*2);
    }
    
    /**
     * Writes out a JSON field name. This must be called after all enclosing
     * blocks and arrays have been written, e.g. to write the top level element
     * of a JSON structure, you must call:<br><P>startBlock()</P><br><P>key("mytoplevelkey")</P>
     * @param name Name of the JSON name/value pair
     * @throws IOException
     */
    public JsonWriter key(String name) throws IOException
    {
        // The comma is written before the newline so that it ends the previous line.
        if (needsComma)
        {
            writer.write(',');
        }
        newLine();
        writer.write('"');
        writer.write(name);
        writer.write("\": ");
        // A value directly after a key must not get a comma.
        needsComma = false;
        return this;
    }

    /**
     * Writes out a value. Values will be written out in quotes unless the
     * type is a number or a boolean.
     * @param value Value to write
     */
    public JsonWriter value(String value, SimpleDataType type) throws IOException
    {
        if (needsComma)
        {
            writer.write(',');
        }
        // Numbers and booleans are written bare, and everything else is quoted and escaped.
        if (type instanceof NumberDataType || type instanceof BooleanDataType)
        {
            writer.write(value);
        }
        else
        {
            writer.write('"');
            writer.write(JsonStringEncoder.getInstance().quoteAsString(value));
            writer.write('"');
        }
        needsComma = true;
        return this;
    }

    public JsonWriter value(String value) throws IOException
    {
        if (needsComma)
        {
            writer.write(',');
        }
        writer.write('"');
        writer.write(JsonStringEncoder.getInstance().quoteAsString(value));
        writer.write('"');
        needsComma = true;
        return this;
    }
    public JsonWriter value(long value) throws IOException
    {
        if (needsComma)
        {
            writer.write(',');
        }
        writer.write(Long.toString(value));
        needsComma = true;
        return this;
    }
    
    public JsonWriter value() throws IOException
    {
        if (needsComma)
        {
            writer.write(',');
        }
        writer.write("null");
        needsComma = true;
        return this;
    }
    
    public JsonWriter value(boolean value) throws IOException
    {
        if (needsComma)
        {
            writer.write(',');
        }
        writer.write(Boolean.toString(value));
        needsComma = true;
        return this;
    }
    
    public JsonWriter value(double value) throws IOException
    {
        if (needsComma)
        {
            writer.write(',');
        }
        writer.write(Double.toString(value));
        needsComma = true;
        return this;
    }

    /**
     * Starts a new JSON block. This will be written out with an opening curly bracket,
     * and then indented much like this. It's assumed that if the block is being opened,
     * that there will have to be at least one key/value pair written out inside it.
     */
    public JsonWriter startBlock() throws IOException
    {
        // A block following a sibling value gets its comma and a fresh line before the brace.
        if (needsComma)
        {
            writer.write(',');
            newLine();
        }
        // The level rises before the brace, so keys inside land one level deeper than the brace.
        indentLevel++;
        
        writer.write("{");
        needsComma = false;
        return this;
    }

    /**
     * Marks the end of a block, writing the closing curly bracket,
     * removing the indent and marking that following data must be preceded
     * by a comma separator
     */
    public JsonWriter endBlock() throws IOException
    {
        // The level drops before the newline so the closing brace lines up with the enclosing
        // content.
        indentLevel--;
        newLine();
        writer.write("}");
        needsComma = true;
        return this;
    }
    
    /**
     * Starts a new JSON array. This will be written out with an opening square bracket,
     * and then indented much like this. It's assumed that if the array is being opened,
     * that there will have to be at least one key/value pair written out inside it.
     */
    public JsonWriter startArray() throws IOException
    {
        writer.write("[");
        indentLevel++;
        // The first item starts on its own line, already indented.
        newLine();
        needsComma = false;
        return this;
    }

    /**
     * Marks the end of an array, writing the closing square bracket,
     * removing the indent and marking that following data must be preceded
     * by a comma separator
     */
    public JsonWriter endArray() throws IOException
    {
        indentLevel--;
        newLine();
        writer.write("]");
        needsComma = true;
        return this;
    }

    public JsonWriter flush() throws IOException
    {
        writer.flush();
        return this;
    }
    
    public void close() throws IOException
    {
        writer.close();
    }
}
