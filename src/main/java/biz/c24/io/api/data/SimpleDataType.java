package biz.c24.io.api.data;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.ValidationResultEnum;

import java.text.ParsePosition;
import java.util.Comparator;

/**
 * Base for non-complex types. By default it has no ranges and no size limits, and parsing or
 * formatting falls back to the raw string or toString.
 */
public class SimpleDataType extends DataType
{
    /**
     * Default value for a new object. Its toString is the empty string, so an unset value formats
     * as nothing.
     */
    private static final Object OBJECT = new Object()
    {
        public String toString()
        {
            return "";
        }
    };
    
    private static SimpleDataType instance;
            
    SimpleDataType(boolean forCompressedString)
    {
        super(forCompressedString);
    }
    
    public static DataType getInstance()
    {
        if(instance == null)
        {
            instance = new SimpleDataType(true);
        }
        return instance;
    }    
    
    public boolean isComplex()
    {
        return false;
    }

    public boolean isSimple()
    {
        return true;
    }

    Object createObject(DataComponent definingDataComponentDecl)
    {
        return OBJECT;
    }

    public Class getValidObjectClass()
    {
        return Object.class;
    }

    /**
     * A subclass returning true must also override the inclusive and exclusive getters, since
     * validateProperties calls them and they throw here.
     */
    boolean isRanged()
    {
        return false;
    }
    
    /**
     * Returns the minimum byte size for this datatype.
     * 
     * @return the minumum byte size, or 0 if no limit is defined
     */
    public int getMinSize()
    {
        return 0;
    }

    /**
     * Returns the maximum byte size for this datatype.
     * 
     * @return the maximum byte size, or -1 if no limit is defined
     */
    public int getMaxSize()
    {
        return -1;
    }

    /**
     * Returns whether the size constraints on this DataType result in a
     * fixed size.
     * 
     * @return true if the length is fixed, false otherwise
     */
    public boolean isSizeFixed()
    {
        // The defaults are 0 and -1, so a plain SimpleDataType is never fixed size. A subclass
        // with min 4 and max 4 is fixed.
        return getMinSize() == getMaxSize();
    }
    
    /**
     * @throws UnsupportedOperationException always, ranges are not supported
     * by this type.
     */
    public Object getMaxInclusive()
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * @throws UnsupportedOperationException always, ranges are not supported
     * by this type.
     */
    public void setMaxInclusive(Object maxInclude)
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * @throws UnsupportedOperationException always, ranges are not supported
     * by this type.
     */
    public Object getMinInclusive()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * @throws UnsupportedOperationException always, ranges are not supported
     * by this type.
     */
    public void setMinInclusive(Object minInclude)
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * @throws UnsupportedOperationException always, ranges are not supported
     * by this type.
     */
    public Object getMaxExclusive()
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * @throws UnsupportedOperationException always, ranges are not supported
     * by this type.
     */
    public void setMaxExclusive(Object maxExclude)
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * @throws UnsupportedOperationException always, ranges are not supported
     * by this type.
     */
    public Object getMinExclusive()
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * @throws UnsupportedOperationException always, ranges are not supported
     * by this type.
     */
    public void setMinExclusive(Object minExclude)
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Formats an object to a string using the external formatting.
     * 
     * @param o The object to format.
     * @return The textual representation of this object.
     */
    public String formatObject(Object o)
    {
    	return formatObject(o, true);
    }
    
    /**
     * Formats an object to a string using the appropriate formatting.
     * 
     * @param o The object to format.
     * @return The textual representation of this object.
     */    
    public String formatObject(Object o, boolean useExternal)
    {
        // The external form is used when it is non-null, and toString otherwise. A null o reaches
        // toString and throws NullPointerException.
        if (useExternal) {
            String r = formatObjectExternal(o);
            if (r != null) {
                return r;
            }
        }
        return o.toString();
    }

    /**
     * Parses a string to create a data object using the external format.
     * 
     * @param s The string representing the data.
     * @return The parsed i.e. typed data.
     */
    public Object parseObject(String s) throws ParserException
    {
    	return parseObject(s, true);
    }

    public Object parseObject(char[] data, int off, int len)
    throws ParserException
    {
    	// Copies len chars starting at off into a String and parses it with the external format.
    	return parseObject(new String(data, off, len));
    }
    
    /**
     * Parses a string to create a data object using the appropriate
     * format.
     * 
     * @param s The string representing the data.
     * @return The parsed i.e. typed data.
     */
    public Object parseObject(String s, boolean strict) throws ParserException
    {
        // The strict flag only decides whether the external parser is tried. When that gives null,
        // the input string itself is returned as the value.
        if (strict) {
            Object o = parseObjectExternal(s, null);
            if (o != null) {
                return o;
            }
        }
        return s;
    }
    
    /**
     * Hook for subclasses. Null means there is no external form, and the caller falls back to
     * toString.
     */
    protected String formatObjectExternal(Object o)
    {
        return null;
    }
    
    /**
     * Hook for subclasses. Null means no external parse, and the caller falls back to the raw
     * string.
     */
    protected Object parseObjectExternal(String s, ParsePosition pp)
    {
        return null;
    }
    
    /**
     * Validate the supplied data, returning false if the 
     * data is outside the defined range and firing a validation event.
     *
     * @param data  The data found.
     * @param component The DataComponent used.
     * @param context   The ComplexDataObject in which the data appeared.
     * @param manager The ValidationManager to pass back messages to.
     * @return true iff the data was valid.
     * @throws ValidationException If an error occurs during validation
     */
    public boolean validateProperties(Object data,
                                   DataComponent component,
                                   ComplexDataObject context,
                                   ValidationManager manager)
        throws ValidationException
    {
        // Base checks run first. The range checks below can only turn a true result into false,
        // never the reverse.
        boolean validated = super.validateProperties(data, component, context, manager);

        if (isRanged())
        {
            // Inclusive bounds, so data equal to a bound passes. Data must be Comparable against
            // the bound's type.
            if ((getMinInclusive() != null
                && COMPARATOR.compare(data, getMinInclusive()) < 0
               ) || (getMaxInclusive() != null
                && COMPARATOR.compare(data, getMaxInclusive()) > 0))
            {
                validated = false;
                
                // During parsing a range miss returns false at once, with no event fired and the
                // exclusive checks skipped.
                if(isDuringParsing())
                {
                    return validated;
                }
                EventMessage message = null;
                // Compares references, so this branch is taken when both bounds are the same
                // object and gives a single-value message such as "The value must be 5".
                if (getMinInclusive() == getMaxInclusive())
                {
                    message = new EventMessage("The value must be ").with(getMinInclusive());
                }
                else if (getMinInclusive() != null && getMaxInclusive() != null)
                {
                    message = new EventMessage("The value must be between ")
                        .with(getMinInclusive()).with(" and ")
                        .with(getMaxInclusive()).with(" inclusive");
                }
                else if (getMinInclusive() != null)
                {
                    message = new EventMessage("The value must be greater than or equal to ")
                        .with(getMinInclusive());
                }
                else if (getMaxInclusive() != null)
                {
                    message = new EventMessage("The value must be less than or equal to ")
                        .with(getMaxInclusive());
                }
                else
                {
                    message = new EventMessage();
                }
                
                manager.fireValidationEvent(new ValidationEvent(data,
                                                                component,
                                                                context,
                                                                ValidationResultEnum.FAILED_INVALID_RANGE,
                                                                message));
            }

            // Exclusive bounds, so data equal to a bound fails: with min exclusive 0, the value 0
            // is rejected. This runs even after an inclusive failure, so one value can fire two
            // events.
            if ((getMinExclusive() != null
                && COMPARATOR.compare(data, getMinExclusive()) <= 0
               ) || (getMaxExclusive() != null
                && COMPARATOR.compare(data, getMaxExclusive()) >= 0))
            {
                validated = false;

                if(isDuringParsing())
                {
                    return validated;
                }
                EventMessage message = null;
                if (getMinExclusive() == getMaxExclusive())
                {
                    message = new EventMessage("The value must be ").with(getMinExclusive());
                }
                else if (getMinExclusive() != null && getMaxExclusive() != null)
                {
                    message = new EventMessage("The value must be between ")
                        .with(getMinExclusive()).with(" and ")
                        .with(getMaxExclusive()).with(" exclusive");
                }
                else if (getMinExclusive() != null)
                {
                    message = new EventMessage("The value must be strictly greater than ")
                        .with(getMinExclusive());
                }
                else if (getMaxExclusive() != null)
                {
                    message = new EventMessage("The value must be strictly less than ")
                        .with(getMaxExclusive());
                }
                else
                {
                    message = new EventMessage();
                }

                manager.fireValidationEvent(new ValidationEvent(data,
                                                                component,
                                                                context,
                                                                ValidationResultEnum.FAILED_INVALID_RANGE,
                                                                message));
            }
        }
        return validated;
    }
    
    /**
     * Casts the data to Comparable and compares it with the bound. Data that is not Comparable, or
     * not comparable to the bound's type, throws ClassCastException.
     */
    private static final Comparator COMPARATOR = new Comparator()
    {
        public int compare(Object o1, Object o2)
        {
            return (((Comparable)o1).compareTo(o2));
        }
    };


    
    private BinaryMask binaryMask;
    
    /**
     * Adds the specified <code>BinaryMask</code> to this <code>DataType</code>.
     * 
     * @param binaryMask the <code>BinaryMask</code> to add.
     * 
     * @see biz.c24.io.api.data.BinaryMask
     */
    public void addBinaryMask(BinaryMask binaryMask)
    {
    	// Only one mask is held, so this replaces any earlier one. Passing null makes
    	// getBinaryMask report that no mask is used.
    	this.binaryMask = binaryMask;
    }
    
    /**
     * Returns this <code>DataType</code>'s <code>BinaryMask</code>, if any.
     * 
     * @return this <code>DataType</code>'s <code>BinaryMask</code>, or <code>null</code>
     * if binary masks are not being used for this <code>DataType</code>.
     * 
     * @see biz.c24.io.api.data.BinaryMask
     */
    public BinaryMask getBinaryMask()
    {
    	return binaryMask;
    }

}
