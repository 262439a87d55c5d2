package biz.c24.io.api.data;

import biz.c24.io.api.FactoryException;
import biz.c24.io.api.LogEntry;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.presentation.Source;

import org.apache.log4j.Level;

/**
 * An enumeration definition that pulls it's values from
 * an external data source described by an XPath query.
 * @see Enumeration
 */
public abstract class SourcedEnumeration implements Enumeration
{
    private String rootClassName;
    private Source source;
    private XPathStatement xpath;
    private boolean trim;
    private ClassLoader classLoader;
    /**
     * Set when the last init() attempt threw. validate() then stops trying to initialize, and only
     * a direct call to init() retries.
     */
    private boolean delgateFailed;
    
    /**
     * The delegate that loads and runs the enumeration data.
     * This is set into this attribute by {@link #init()}
     */
    Enumeration delegate;
    
    public SourcedEnumeration(String rootClassName, Source source, XPathStatement xpath, boolean trim, ClassLoader classLoader)
    {
        this.rootClassName = rootClassName;
        this.source = source;
        this.xpath = xpath;
        this.trim = trim;
        this.classLoader = classLoader;
    }
    
    /**
     * Determine if the {@link #init()} method has completed successfully.
     * @return true iff the enumeration has been initialized.
     */
    public boolean isInitialized()
    {
        // Success is judged by delegate alone. The failure flag is separate, so both are false
        // before any attempt.
        return delegate != null;
    }
    
    /**
     * Determine if an attempt to initialize the <code>init</code> method has been made.
     * @return true iff an atttempt to perform the initialization has been attempted and has failed.
     */
    public boolean isErrored()
    {
    	return delgateFailed;
    }
    
    /**
     * Invokes initialization of this enumeration.
     * @throws FactoryException  If an error occured establishing
     * the original connection.
     */
    public void init()
        throws FactoryException
    {
    	// Does nothing once a delegate exists. A failed attempt leaves delegate null, so calling
    	// init() again retries createEnumeration().
    	if(delegate == null)
    	{
    		try
			{
				delegate = createEnumeration();
				delgateFailed = false;
			}
			catch (FactoryException e)
			{
				// The flag is set before rethrowing so that validate() does not retry for every
				// value it checks.
				delgateFailed = true;
				throw e;
			}
    		catch (RuntimeException e)
    		{
    			delgateFailed = true;
    			throw e;
    		}
    	}
    }
    
    /**
     * Instantiates the actual Enumeration to which we are delegating.
     * 
     * @return the created instance
     * @throws FactoryException
     */
    protected abstract Enumeration createEnumeration()
            throws FactoryException;

    
    public boolean validate(Object value,
                            DataComponent component,
                            ComplexDataObject context,
                            ValidationManager manager)
        throws ValidationException
    {
    	if(manager.getLog().isEnabledFor(Level.DEBUG))
    	{
    		manager.getLog().debug(getName() + ": Evaluating sourced enumeration");
    	}
        try
        {
        	// First use triggers initialization. After a failure, later calls skip it and go to
        	// the FAILED event below.
        	if(delegate == null && !delgateFailed)
        	{
        		if(manager.getLog().isEnabledFor(Level.DEBUG))
        		{
        			manager.getLog().debug(getName() + ": Initializing...");
        		}
        		init();
        		if(manager.getLog().isEnabledFor(Level.DEBUG))
        		{
        			manager.getLog().debug(getName() + ": Initialization complete");
        		}
        	}
        	if(delegate != null)
        	{
        		if(manager.getLog().isEnabledFor(Level.DEBUG))
        		{
        			manager.getLog().debug(getName() + ": Delegating to sourced enumeration");
        		}
        		return delegate.validate(value, component, context, manager);
        	}

			// Reached only when an earlier attempt has failed, because a fresh FactoryException
			// goes to the catch below.
			if(manager.getLog().isEnabledFor(Level.ERROR))
			{
				manager.getLog().error(new LogEntry(getName() + ": Initialization of sourced enumeration incomplete, enumeration must be re-initialized manually", context));
			}
			manager.fireValidationEvent(new ValidationEvent(value,
			            							        component,
			            							        context,
			            							        ValidationResultEnum.FAILED,
			            							        new EventMessage()
			            							            .with(getName())
			            							        	.with(": Initialization of sourced enumeration incomplete, enumeration must be re-initialized manually"))
			            							        );
			return false;
        }
        catch(FactoryException ex)
        {
        	// On the failing attempt, the exception is carried in a FAILED event and false is
        	// returned instead of propagating it.
        	if(manager.getLog().isEnabledFor(Level.WARN))
        	{
        		manager.getLog().warn(new LogEntry(getName() + ": Initialization failed", context));
        	}
            manager.fireValidationEvent(new ValidationEvent(value,
						            						component,
						            						context,
						            						ValidationResultEnum.FAILED,
						            						ex));
            return false;
        }
    }
    
    /*
     * Indirection Getters
     */
    
    public String getRootClassName()
	{
		return rootClassName;
	}
    
    public ClassLoader getClassLoader()
	{
		return classLoader;
	}
    
    public Source getSource()
	{
		return source;
	}
    
    public boolean isTrim()
	{
		return trim;
	}
    
    public XPathStatement getXPath()
	{
		return xpath;
	}
    
    public Annotation getAnnotation()
    {
    	if(delegate != null)
    	{
    		return delegate.getAnnotation();
    	}
    	return null;
    }

    /**
     * Before initialization, lookups answer as if the enumeration were empty: index -1, count 0,
     * and null values, names and annotations.
     */
    public int getIndex(String value)
    {
    	if(delegate != null)
    	{
    		return delegate.getIndex(value);
    	}
    	return -1;
    }
    
    public int getCount()
    {
     	if(delegate != null)
    	{
    		return delegate.getCount();
    	}
    	return 0;
    }

    public String getValue(int index)
    {
     	if(delegate != null)
    	{
    		return delegate.getValue(index);
    	}
    	return null;
    }

    public String getName(int index)
    {
     	if(delegate != null)
    	{
    		return delegate.getName(index);
    	}
    	return null;
    }

    public Annotation getAnnotation(int index)
    {
    	if(delegate != null)
    	{
    		return delegate.getAnnotation(index);
    	}
    	return null;
    }
    
    /**
     * Return the name of this enumeration.
     * This is always <code>Enumeration</code>.
     * 
     * @return The name of this enumeration.
     */
    public String getName()
    {
        // The same fixed name for every instance. It prefixes the log and event messages in
        // validate().
        return "Enumeration";
    }
    
    public String toString()
    {
    	if(delegate == null)
    	{
    		return "(not initialized)";
    	}
    	return delegate.toString();
    }
    
}
