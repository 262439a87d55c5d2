package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.VirtualElement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Iterator;
import java.util.Stack;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 *  
 * This Source class is for reading DataComponents from a CSV format stream. 
 */
public class CSVSource extends Source
{   
    /**
     * One FieldProperties per thread is reused by every iterator call, so each result is
     * overwritten by the next call to next(). parseLine uses each field before it asks for the
     * next one.
     */
    private static ThreadLocal<FieldProperties> fieldPropertiesThreadLocal = new ThreadLocal<FieldProperties>()
    {
        @Override
        protected FieldProperties initialValue()
        {
            return new FieldProperties();
        }
    };

    /**
     *  CSVSource constructor.
     */
    public CSVSource()
    {
    }

    /**
     *  CSVSource constructor initialised with a {@link Reader}.
     * 
     * @param in {@link Reader} to pull the content from.
     */
    public CSVSource(Reader in)
    {
        this();
        setReader(in);       
    }
    
    /**
     *  CSVSource constructor initialised with an {@link InputStream}.
     * 
     * @param in {@link InputStream} to pull the content from.
     */
    public CSVSource(InputStream in)
    {
        this();
        setInputStream(in);
    }

    /**
     * Used only by clone().
     */
    private CSVSource(CSVSource original)
    {
        this();
        setReader(original.getReader());
        setInputStream(original.getInputStream());
    }    

    /**
     * The <code>ready()</code> method always returns <code>true</code>.
     *
     * @return <code>true</code>
     */
    @Override
    public boolean ready()
    {
        return true;
    }

    /**
     * Read a CSV formatted representation of a DataComponent into the supplied 
     * ComplexDataObject.
     * <br />
     * The target object should be the parsed result of the definition for a 
     * complete file. Each child element declaration under this is read from
     * one or more lines of the input.
     * 
     * @param object ComplexDataObject to be populated with the parsed data
     * @throws IOException if an error occurs whilst reading from the Reader
     */
    @Override
    public void readObject(ComplexDataObject object) throws IOException
    {
		// Only SEQUENCE is handled, because declarations are matched against lines strictly in
		// declaration order.
		if(object.getType().getContentModel() != ContentModelEnum.SEQUENCE)
		{
			throw new UnsupportedOperationException("CSVSource does not support ALL and CHOICE content models");
		}
        // Holds the path of names that prefixes debug messages, with the root object name at the
        // bottom.
        Stack<String> parseLevels = new Stack<>();
        parseLevels.add(object.getName());
		// An attached Reader takes precedence over the InputStream, which is decoded with the
		// encoding of the source.
		BufferedReader bufferedReader = new BufferedReader(reader());
		// Counts only lines that produced a row. Lines that were not added do not advance it, and
		// the unexpected-data message reports this count.
		int line = 0;
        try
        {
            ComplexDataType objectType = object.getType();
            String line_data = null;

    		// Check complex object structure to see what data types need to be read
            for (int i = 0; i < objectType.getElementDeclCount(); i++)
            {
                Element elementDecl = objectType.getElementDecl(i);           
                parseLevels.push(elementDecl.getName());
                Object result = null;
                
                // A line left over from the previous element is tried against this element first
                if (line_data != null)
                {
                    if( isEnabledLogFor( object, Level.DEBUG ) )
                    	debug(parseLevels, object, "Parsing line of data: " + line_data);           
                    result = parseLine(parseLevels, object, line_data, (ComplexDataType)elementDecl.getType(), elementDecl);
                    // Swallow resulting null
                    if (result == null)
                    {
                        parseLevels.pop();
                        continue;
                    }
                    object.addElement(elementDecl.getName(), result);
					if( isEnabledLogFor( object, Level.DEBUG ) )
						debug(parseLevels, object, "Adding instance of "+elementDecl.getName() );
                    line++;
                    line_data = null;
                }
                
                // The cardinality test comes before readLine(), so once a non-repeating element is
                // full no further line is consumed and the next declaration starts reading. A line
                // that does not parse ends the loop with line_data still set, so it is offered to
                // the following declaration rather than dropped.
                while ((object.getElementCount(elementDecl.getName()) < elementDecl.getMaxCardinality() || elementDecl
                        .isRepeating())
                        && (line_data = bufferedReader.readLine()) != null)
                {
                    if( isEnabledLogFor( object, Level.DEBUG ) )
                    	debug(parseLevels, object, "Parsing line of data: " + line_data);           
                    result = parseLine(parseLevels, object, line_data, (ComplexDataType)elementDecl.getType(), elementDecl);
                    if (result != null)
                    {
                        object.addElement(elementDecl.getName(), result);
    					if( isEnabledLogFor( object, Level.DEBUG ) )
    						debug(parseLevels, object, "Adding instance of "+elementDecl.getName() );
                        line++;
                        line_data = null;
                    }
                    else
                    {
						if( isEnabledLogFor( object, Level.DEBUG ) )
							debug(parseLevels, object, "Correct data not fund for '" + elementDecl.getName() + "', so rolling back");
	                   	break;
                    }
                }
                
                parseLevels.pop();
            }
            
			// We have read all we can for all the defined elements in the structure
			// Any line still left unparsed, or not yet read, is unexpected data
            if (line_data == null)
                line_data = bufferedReader.readLine();
            if (line_data != null)
               	throw new ParserException("Found unexpected data '"+line_data+"' at line "+line, object.getName());
        }
        catch (IOException e)
        {
            throw e;
        }
        finally
        {
         	// Closing the BufferedReader also closes the wrapped Reader or stream, so the attached
         	// input is closed after one call, even on failure.
         	bufferedReader.close();
        }
	}

 
    /**
     * Returns null when the line does not fit rowType: there are fewer fields than non-virtual
     * declarations, or every field is empty. Fields beyond the last declaration are ignored.
     */
    private Object parseLine(Stack<String> parseLevels, ComplexDataObject parent, String line, ComplexDataType rowType, Element rowDeclaration)
			throws ParserException 
	{
		//Ensure the row type has a defined delimiter.  Error if not
		if (rowType.getDelimiter() == null)
			throw new ParserException("Parsing of non-delimited type, '"+rowType.getName()+"' is not supported - use the TextualSource instead", rowType.getName());
		
		CSVIterator iterator;
		
		if (rowType.getDelimiterFieldWrapper() == null) {
			// Only the first character of the first delimiter string is used, so a multi-character
			// delimiter is matched by its first character alone.
			iterator = new CSVIterator(CsvRecordMode.DELIMITERS_ONLY, line, rowType.getDelimiter()[0].charAt(0));
		} else {
			iterator = new CSVIterator(CsvRecordMode.DELIMITERS_WITH_WRAPPERS, line, rowType.getDelimiter()[0].charAt(0), rowType.getDelimiterFieldWrapper()[0].charAt(0));
		}
	
		ComplexDataObject row = null;
		
		//For each field in the row, we try to find a delimiter that subdivides this portion of the line
		//or the end of the line itself - unless we run out of input - in which case the line does not match this row
		for (int i = 0; i < rowType.getElementDeclCount(); i++)
		{
			Element fieldDecl = rowType.getElementDecl(i);
			parseLevels.push(fieldDecl.getName());
			
			// Virtual declarations take no column from the line.
			if (fieldDecl instanceof VirtualElement)
			{
				parseLevels.pop();
				continue;
			}
			// An empty line has no fields, so it never matches a row with a non-virtual field.
			if (!iterator.hasNext())
			{
				parseLevels.pop();
				return null;
			}
			FieldProperties fieldProperties = (FieldProperties) iterator.next();
			if (fieldProperties == null)
				throw new ParserException("Unterminated field wrapper in line '" + line + "'", rowType.getName());
			//If we got no data, the field is not added
			if (fieldProperties.count == 0)
			{
				parseLevels.pop();
				continue;
			}
			else if (row == null)
			{
				// The row is created lazily, so a line made only of empty fields yields null and
				// counts as no match.
				row = (ComplexDataObject)rowDeclaration.createObject();
			}		
			
			if( isEnabledLogFor( parent, Level.DEBUG ) )
				debug(parseLevels, parent, "Trying to parse data at index " + fieldProperties.startIndex );

			// The field is parsed straight from the slice [startIndex, startIndex+count) of the
			// line's char array, and no substring is built here.
			Object field = ((SimpleDataType)fieldDecl.getType()).parseObject(fieldProperties.theDataArray, fieldProperties.startIndex, fieldProperties.count);
			
			row.addElement(fieldDecl.getName(), field);

			if( isEnabledLogFor( parent, Level.DEBUG ) )
				debug(parseLevels, parent, "Assigning value '"+field+"'");
			
			parseLevels.pop();
		}
				
		return row;
	}
	
    /**
     * Load CSV from the attached Reader and return it as a ComplexDataObject.
     * <br />
     * The element provided will be used as the root element for parsing.
     * 
     * @param element Element to be used as the root element for parsing.
     * @return ComplexDataObject the parsed object.
     * @throws IOException if an error occurs whilst reading from the Reader
     */
    @Override
    public ComplexDataObject readObject(Element element) throws IOException
    {
        if (null != element)
        {
            ComplexDataObject object = (ComplexDataObject)element.createObject();

            readObject(object);
            return object;
        }
        
        // A null element is rejected with an empty component name.
        throw new ParserException("An element must be supplied for parsing", "");
    }

	@Override
	public Object clone()
	{
		// The copy is given the reader and stream returned by this source's getters.
		return new CSVSource(this);
	}
	
	/**
	 * Splits one line into fields and returns each field as a FieldProperties slice of the line's
	 * chars. hasNext() is false once the last field has been given, which is an empty one when
	 * the line ends with a delimiter.
	 */
	private class CSVIterator implements Iterator
	{
		private int startIndex = 0, endIndex = 0;
		private char[] chars;
		private char delimiter, fieldWrapper;
		private CsvRecordMode csvRecordMode;
		
		public CSVIterator(CsvRecordMode csvRecordMode, String line, char delimiter)
		{
			this.chars = line.toCharArray();
			this.delimiter = delimiter;
			this.csvRecordMode = csvRecordMode;
		}
		
		public CSVIterator(CsvRecordMode csvRecordMode, String line, char delimiter, char fieldWrapper)
		{
			this.chars = line.toCharArray();
			this.delimiter = delimiter;
			this.fieldWrapper = fieldWrapper;
			this.csvRecordMode = csvRecordMode;
		}
		
		public boolean hasNext()
		{
			// A line that ends with a delimiter still has its empty last field to give.
			return (chars == null || endIndex > chars.length || endIndex == chars.length && (endIndex == 0 || chars[endIndex - 1] != delimiter)) ? false : true;
		}

		public Object next() 
		{
			// The empty field after a delimiter that ends the line
			if (endIndex == chars.length)
			{
				FieldProperties newFieldData = fieldPropertiesThreadLocal.get();
				newFieldData.setTheDataArray(chars);
				newFieldData.setStartIndex(startIndex);
				newFieldData.setCount(0);
				endIndex++;
				return newFieldData;
			}
			if (csvRecordMode == CsvRecordMode.DELIMITERS_ONLY) {
				return nextDelimiter();
			}
			return nextDelimiterWithWrappers();
		}
		
		private Object nextDelimiter() 
		{
			// Look for the first index of the delimiter or the end of the line
			while (endIndex < chars.length) 
			{
				//If we find a delimiter, return the first node before it
				if (chars[endIndex] == delimiter)
				{
					FieldProperties newFieldData = fieldPropertiesThreadLocal.get();
					newFieldData.setTheDataArray(chars);
					newFieldData.setStartIndex(startIndex);
					newFieldData.setCount(0);
					
					endIndex++;
					startIndex = endIndex;
					
					return newFieldData;
				}
				else if(startIndex == endIndex && endIndex == chars.length - 1)
				{
					// Only the last character of the line remains
					// Return this as a node and end the iteration.

					FieldProperties newFieldData = fieldPropertiesThreadLocal.get();
					newFieldData.setTheDataArray(chars);
					newFieldData.setStartIndex(startIndex);
					newFieldData.setCount(1);
					endIndex++;
					
					return newFieldData;
				}					
				else
				{
					endIndex++;
				
					// Reaching the last index extends the field to the end of the line, unless the
					// line ends with a delimiter, which the next test handles. For "abc",
					// startIndex 0 gives count 3 and endIndex becomes 3, which ends the iteration.
					if (endIndex == chars.length - 1 && chars[endIndex] != delimiter) 
					{		
						// We have reached the end of the line given that the nodes that can be returned are [start..end)	
						// Return this as a node.
						
						
						endIndex++;
						
						FieldProperties newFieldData = fieldPropertiesThreadLocal.get();
						newFieldData.setTheDataArray(chars);
						newFieldData.setStartIndex(startIndex);
						newFieldData.setCount(endIndex - startIndex);
						
						startIndex = endIndex;

						return newFieldData;
					}				
					else if(chars[endIndex] == delimiter)
					{
						// Found the delimiter, return the current node without the delimiter and set the start/end pointers
						// to be used in the next request from the iterator.
	
						FieldProperties newFieldData = fieldPropertiesThreadLocal.get();
						newFieldData.setTheDataArray(chars);
						newFieldData.setStartIndex(startIndex);
						newFieldData.setCount(endIndex - startIndex);
						
						endIndex++;
						startIndex = endIndex;
	
						return newFieldData;
					}
				}
			}
			return null;
		}
			
		public Object nextDelimiterWithWrappers() 
		{
			// This is reset for each field, so a wrapper opened in one field never carries over
			// into the next.
			boolean insideWrapper = false;

			// Look for the first index of the delimiter or the end of the line
			while (endIndex < chars.length) 
			{
				// If we find a delimiter, and it is not inside a wrapper, return the node before it
				if (!insideWrapper && chars[endIndex] == delimiter)
				{
					FieldProperties newFieldData = fieldPropertiesThreadLocal.get();
					newFieldData.setTheDataArray(chars);
					newFieldData.setStartIndex(startIndex);
					newFieldData.setCount(0);
					
					endIndex++;
					startIndex = endIndex;
					
					return newFieldData;
				}
				else if (chars[endIndex] == fieldWrapper)
				{
					// Every wrapper character toggles the state, so a doubled wrapper is not read
					// as an escaped one.
					insideWrapper = !insideWrapper;
					
					if(!insideWrapper)
					{
						// Found the closing wrapper, return the current node without the wrapper and set the start/end pointers
						// to be used in the next request from the iterator.
						
						FieldProperties newFieldData = fieldPropertiesThreadLocal.get();
						newFieldData.setTheDataArray(chars);
						newFieldData.setStartIndex(startIndex);
						// For the line "a,b",c the opening wrapper at 0 moves startIndex to 1, the
						// closing one at 4 gives count 3 ("a,b"), and the next field starts at 6.
						newFieldData.setCount(endIndex - startIndex);
						
						// Move through enclosing field 
						endIndex++;
						
						// Move through the character following the closing wrapper
						endIndex++;
						
						startIndex = endIndex;
	
						return newFieldData;
					}
					else
					{
						// We found the opening wrapper, so move forward by 1 to skip it
						startIndex++;
					}
				}
				
				endIndex++;
			
				// The end-of-line test comes first so chars[endIndex] is never read past the
				// array. Delimiters inside a wrapper do not end the field.
				if (!insideWrapper && (endIndex == chars.length || chars[endIndex] == delimiter))
				{
					FieldProperties newFieldData = null;
					
					newFieldData = fieldPropertiesThreadLocal.get();
					newFieldData.setTheDataArray(chars);
					newFieldData.setStartIndex(startIndex);
					newFieldData.setCount(endIndex - startIndex);
					
					endIndex++;
					startIndex = endIndex;
					
					return newFieldData;
				}
			}
			
			return null;
		}
		
		public void remove() 
		{
			throw new UnsupportedOperationException("'remove()' not supported");			
		}		
	}
	
	private enum CsvRecordMode
	{
		DELIMITERS_ONLY, DELIMITERS_WITH_WRAPPERS
	}
	
	/**
	 * Describes a slice of a line: count characters of theDataArray starting at startIndex, where
	 * a count of 0 means an empty field.
	 */
	private static class FieldProperties
	{
		private char[] theDataArray;
		private int startIndex;
		private int count;
		
		public FieldProperties(){}
		
		public FieldProperties(char[] theDataArray, int startIndex, int count)
		{
			this.theDataArray = theDataArray;
			this.startIndex = startIndex;
			this.count = count;
		}

		/**
		 * @param theDataArray the theDataArray to set
		 */
		public void setTheDataArray(char[] theDataArray)
		{
			this.theDataArray = theDataArray;
		}

		/**
		 * @param startIndex the startIndex to set
		 */
		public void setStartIndex(int startIndex)
		{
			this.startIndex = startIndex;
		}

		/**
		 * @param count the count to set
		 */
		public void setCount(int count)
		{
			this.count = count;
		}
	}
	
    /**
     * Callers check this before building debug strings, so the concatenation is skipped when DEBUG
     * is off.
     */
    final boolean isEnabledLogFor( ComplexDataObject cdo, Level level )
    {
    	return getLog( cdo ).isEnabledFor( level );    	
    }
    
    private Logger getLog( ComplexDataObject backup )
    {
    	return backup.getLog();
    }
  
    
    void warn( Stack parseLevels, ComplexDataObject cdo, String text )
    {
    	String message = constuctPath( parseLevels ) + ": " + text;
    	getLog( cdo ).warn( message );
    }
    
    void info( Stack parseLevels, ComplexDataObject cdo, String text )
    {
    	String message = constuctPath( parseLevels ) + ": " + text;
    	getLog( cdo ).info( message );
    }
    
    void debug( Stack parseLevels, ComplexDataObject cdo, String text )
    {
    	String message = constuctPath( parseLevels ) + ": " + text;
    	getLog( cdo ).debug( message );                
    }

    /**
     * Builds the path from the bottom of the stack to the top. For example, a stack of File, Row,
     * Amount gives "/File/Row/Amount".
     */
    private String constuctPath( Stack parseLevels )
    {
    	StringBuilder sb = new StringBuilder();
    	
    	for( Iterator iter = parseLevels.iterator(); iter.hasNext(); )
    		sb.append( "/" ).append( iter.next() );
    		
    	return sb.toString();
    }
}
