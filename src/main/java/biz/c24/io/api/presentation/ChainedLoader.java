/*
 * Passes SAX-style events (element start, received data, element end) along a singly linked chain
 * of loaders, where each base method just forwards to the next loader, while character data is
 * appended to the thread's DefaultContext instead. buildChainForSAX links seven loaders in a fixed
 * order and then pushes one listener down the whole chain. The shared helpers check whether
 * another child may be added, choose default or fixed values, log with the current path, record
 * failures in the context, and store data that does not fit the schema under generated fake
 * declarations.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.Element;

import org.apache.log4j.Level;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base of a chain of loaders that each handle SAX events and pass them on to the next loader.
 */
abstract class ChainedLoader
{

	/**
	 * A null next ends the chain, so the base event methods then do nothing.
	 */
	protected ChainedLoader next = null; 

	protected ParseListener listener;
	
	/**
	 * Returns this rather than next, so nested calls as in buildChainForSAX leave the outermost
	 * loader as the head.
	 */
	public ChainedLoader chain(ChainedLoader next)
	{
		this.next = next;
		return this;
	}
	
	/**
	 * Recurses down the chain so every loader shares one listener; loaders linked after this call
	 * do not receive it.
	 */
	public void setListener(ParseListener listener)
	{
		this.listener = listener;
		if(null != next) next.setListener(listener);
	}
	
	public void onStartElement(TagName name) throws SAXException
	{
		if(null != next) next.onStartElement(name);
	}
	
	public void receive(TagName name, Object data) throws SAXException
	{
		if(null != next) next.receive(name, data);
	}
	
	/**
	 * Text is not forwarded down the chain; it builds up in the thread's context for later loaders
	 * to read.
	 */
	public void receive(char[] ch, int start, int length)
	{
		DefaultContext.getContext().append(ch, start, length);
	}
	
	public void onEndElement(TagName name) throws SAXException
	{
		if(null != next) next.onEndElement(name);
	}

	/**
	 * Builds the chain of loaders used for SAX parsing.
	 * 
	 * @return The entry point ChainedLoader.
	 */
	public static ChainedLoader buildChainForSAX(boolean strictNamespaces, boolean unknownComponentsAllowed, ParseListener parseListener, boolean elementOrderValidationEnabled, boolean skipWrongData, boolean populateOptionalDefaultValues, boolean populateOptionalFixedValues, boolean forceXsdCompliantFormats, InputSource inputSource)
	{
		// Events reach the loaders in this order: ExpectedTypeLoader first, then XsiNilLoader,
		// XsiTypeLoader, AnyObjectLoader, SimpleObjectLoader, ComplexObjectLoader, and BatchLoader
		// last.
		ChainedLoader chain = new ExpectedTypeLoader(strictNamespaces, unknownComponentsAllowed, elementOrderValidationEnabled, skipWrongData, inputSource).chain(
				new XsiNilLoader().chain(
						new XsiTypeLoader().chain(
								new AnyObjectLoader(elementOrderValidationEnabled, unknownComponentsAllowed, forceXsdCompliantFormats).chain(
										new SimpleObjectLoader(populateOptionalDefaultValues, populateOptionalFixedValues, forceXsdCompliantFormats).chain(
												new ComplexObjectLoader(elementOrderValidationEnabled, unknownComponentsAllowed, populateOptionalDefaultValues, populateOptionalFixedValues, forceXsdCompliantFormats).chain(
														new BatchLoader(parseListener)
														)
										)
								)
						)
				)
		);
		
		// Called only after the chain is fully linked, so the recursion reaches all seven loaders.
		chain.setListener(parseListener);
		
		return chain;
	}

	////////// Shared utils
	
	protected ChainedLoader()
	{

	}
	
	protected static boolean isAllowedElement(ComplexDataObject object, String name)
	{
		//Check that the maximum element count is not exceeded
		//  and if dealing with choice models that only one type of elements is added
        Element eDecl = object.getElementDecl(name);
        
        // A max cardinality of -1 means unbounded. For CHOICE models the running total must not
        // exceed this name's count, so only one kind of child is added: with two "a" children, "a"
        // passes (2 <= 2) while "b" fails (2 <= 0).
        return ((eDecl.getMaxCardinality() == -1 || object.getElementCount(name) < eDecl.getMaxCardinality()) 
        	&& (object.getType().getContentModel() != ContentModelEnum.CHOICE || getCurrentTotalElementCount(object) <= object.getElementCount(name)));
	}

	/**
	 * Nil elements are counted from the context because they are not held in the object's own
	 * element count.
	 */
	private static int getCurrentTotalElementCount(ComplexDataObject object) 
	{
		//Nil elements seen so far are counted as normal elements
		int total = DefaultContext.getContext().getNilCount();
		total += object.getTotalElementCount();
		return total;
	}

	/**
	 * Returns the Optional Default or Fixed value for a given DataComponent
	 * @param component the DataComponent to use
	 * @return The fixed or default value or null if neither exists
	 */
	protected static String resolveDefault(DataComponent component, boolean populateOptionalDefaultValues, boolean populateOptionalFixedValues) {
		// The default wins when both flags are set; the fixed value is used only when the default
		// flag is off or no default exists.
		String defaultValue = populateOptionalDefaultValues ? component.getDefaultValue() : null;
		if (defaultValue == null) {
			defaultValue = populateOptionalFixedValues ? component.getFixedValue() : null;
		}
		return defaultValue;
	}

	/**
	 * Logs a debug message prefixed with the current path.
	 */
    protected void debug(String text)
    {
    	DefaultContext ctx = DefaultContext.getContext();
    	// The level is checked first so the message string is built only when it will be logged.
    	if( ctx.getLog().isEnabledFor(Level.DEBUG) )
    		ctx.getLog().debug(ctx.getCurrentPath() + ": " + text);
    }

	protected void warning(String text)
    {
    	DefaultContext ctx = DefaultContext.getContext();
    	if( ctx.getLog().isEnabledFor(Level.WARN) )
    		ctx.getLog().warn(ctx.getCurrentPath() + ": " + text);
    }
    
    protected void onError( String text )
    {
    	warning(text);
    	DefaultContext.getContext().addFailure(text);
    }

    protected void onError( ParserException pe )
    {
    	warning(pe.getMessage());
    	// The detailed error list is preferred; the message alone is recorded only when that list
    	// is null or empty.
    	if(null != pe.getErrors() && 0 < pe.getErrors().length)
    		DefaultContext.getContext().addFailure(pe.getErrors());
    	else
    		DefaultContext.getContext().addFailure(pe.getMessage());
    }

	protected void addWrongElement(final TagName name, final Element element, final Object data) {
		final ComplexDataObject object = DefaultContext.getContext().getTarget();
		int pos = object.getElementDeclIndex(element);
		
		// A negative index means the declaration is not in the object, so the fake declaration
		// goes at the end.
		if (0 > pos) {
			pos = object.getElementDeclCount();
		}
		
		// Nothing is stored for batch types, or when the listener reports an additional batch, so
		// the data is dropped.
		if(!object.getType().isProcessAsBatch() && (listener == null || !listener.isAdditionalBatch(object.getDefiningElementDecl()))) {
			final TagName newName = generateNewName(object, name);
			// An existing fake declaration is reused, so repeated wrong elements with the same
			// generated name gather under one declaration.
			if (!object.containsElementDecl(newName.getName())) {
				object.addElementDecl(LoaderUtils.createFakeElement(newName), pos);
			}
			object.addElement(newName.getName(), data);
		}
	}

	/**
	 * Same as addWrongElement, except that the fake declaration is a simple one.
	 */
	protected void addWrongSimpleElement(final TagName name, final Element element, final Object data) {
		final ComplexDataObject object = DefaultContext.getContext().getTarget();
		int pos = object.getElementDeclIndex(element);
		
		if (0 > pos) {
			pos = object.getElementDeclCount();
		}
		
		if(!object.getType().isProcessAsBatch() && (listener == null || !listener.isAdditionalBatch(object.getDefiningElementDecl()))) {
			final TagName newName = generateNewName(object, name);
			if (!object.containsElementDecl(newName.getName())) {
				object.addElementDecl(LoaderUtils.createFakeSimpleElement(newName), pos);
			}
			object.addElement(newName.getName(), data);
		}		
	}
	
	protected void addWrongContent(final TagName name, final String data) {
		final DefaultContext context = DefaultContext.getContext();
		ComplexDataObject object = context.getTarget();
		final ComplexDataObject parent = context.getParentTarget();
		final TagName newName = generateNewName(object, name);
		final Element newElement = LoaderUtils.createFakeElement(newName);
		
		if (!parent.getType().isProcessAsBatch() && (listener == null || !listener.isAdditionalBatch(parent.getDefiningElementDecl()))) {
			// The fake declaration is placed in the parent next to the target's own declaration.
			int pos = parent.getElementDeclIndex(object.getDefiningElementDecl());
			
			if (0 > pos) {
				pos = parent.getElementDeclCount();
			}
			
			if (!parent.containsElementDecl(newName.getName())) {
				parent.addElementDecl(LoaderUtils.createFakeElement(newName), pos);
			}
		}
		
		// object now refers to a fresh fake-element instance, and the text is set as its mixed
		// content.
		object = (ComplexDataObject) newElement.createObject();
		object.setMixedContent(data, object.getTotalElementCount());
		// The text is kept in the parent, under the fake declaration when one is there.
		if (parent.containsElementDecl(newName.getName())) {
			parent.addElement(newName.getName(), object);
		}
	}

	protected void addWrongAttribute(final TagName name, final int pos, final Object data) {
		final ComplexDataObject object = DefaultContext.getContext().getTarget();
		
		if(!object.getType().isProcessAsBatch() && (listener == null || !listener.isAdditionalBatch(object.getDefiningElementDecl()))) {
			final TagName newName = generateNewName(object, name);
			if (!object.containsAttrDecl(newName.getName())) {
				object.addAttrDecl(LoaderUtils.createFakeAttribute(newName));
			}
			object.setAttr(newName.getName(), data);
		}
	}

	private TagName generateNewName(ComplexDataObject parent, TagName original) {
		String result = null;
		if(null != listener)
		{
			// The listener may propose a name; when there is no listener or it returns null, the
			// name "error" is used.
			result = listener.generateFailedName(original.getName());
		}
		if(null == result)
		{
			// Fall back to a fixed name
			result = "error";
		}
		return original.clone(result);
	}
}
