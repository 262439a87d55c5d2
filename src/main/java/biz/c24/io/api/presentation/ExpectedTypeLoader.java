package biz.c24.io.api.presentation;

import biz.c24.io.api.RewindableInputStream;
import biz.c24.io.api.data.AnyElement;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;

import java.io.IOException;

import org.apache.log4j.Level;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Loader that keeps track of what element is expected to be parsed. Uses that
 * knowledge to deduce what element is being parsed.
 */
class ExpectedTypeLoader extends RemoteComponentLoader {

	/**
	 * When true, children are matched with the namespace URI as well as the local name; it is
	 * passed to findIn and the group loader.
	 */
	private boolean strictNamespaces;

	private boolean skipWrongData;

	/**
	 * Non-null while skipping: the name of the misplaced element whose content is being dropped.
	 * Start tags and text are ignored until an end tag equal to this name arrives.
	 */
	private TagName skippedName;

	private ChainedLoader groupLoader;
	
	private InputSource inputSource;

	/**
	 * Create a new ExpectedTypeLoader
	 * 
	 * @param strictNamespaces
	 *                The namespace awareness
	 * @param unknownComponentsAllowed
	 *                Allow unmatched data to be instantiated to AnyElements
	 * @param elementOrderValidationEnabled
	 *                Whether to validate element order
	 * @param skipWrongData
	 *                Whether to skip invalid element
	 * @param inputSource
	 *                The source being parsed, used for discrimination
	 */
	public ExpectedTypeLoader(boolean strictNamespaces,
			boolean unknownComponentsAllowed,
			boolean elementOrderValidationEnabled,
			boolean skipWrongData,
			InputSource inputSource) {
		super(unknownComponentsAllowed, elementOrderValidationEnabled);
		this.strictNamespaces = strictNamespaces;
		this.skipWrongData = skipWrongData;
		// The group loader gets the same order-validation and namespace settings, so group
		// matching follows the same rules as direct matching.
		groupLoader = new GroupLoader(elementOrderValidationEnabled,
				strictNamespaces);
		this.inputSource=inputSource;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setListener(ParseListener listener) {
		super.setListener(listener);
		// The group loader reports through the same listener, so its errors reach the same place.
		groupLoader.setListener(listener);
	}

	/**
	 * Start element handler.
	 * 
	 * @param name
	 *                The current element's name
	 * @throws SAXException
	 *                 A parsing exception occurred
	 */
	public void onStartElement(TagName name) throws SAXException {
		Element type = null;
		// Skipped start tags push no context, so onEndElement must not pop for them either.
		if (null != skippedName) {
			// we are skipping all data after incorectly placed element
			return;
		}
		DefaultContext context = DefaultContext.getContext();
		// The group loader may push a group context. The loop then retries the match against that
		// new context.
		while (null == type) {
			DefaultContext oldContext = context;
			ComplexDataObject parentObject = oldContext.getTarget();
			Element expectedType = oldContext.getExpectedType();

			if (null == parentObject) { // document-level element
				if (null != expectedType) {
					type = expectedType;
					// Only the local name of the root is compared; its namespace URI is not
					// checked.
					if (!type.getOriginalName().equals(name.getName())) {
						throw new SAXException("Parsing stopped since"
								+ " expected root: '" + type.getOriginalName()
								+ "' is not equal to actual: '" + name + "'");
					}
				} else {
					type = LoaderUtils.createAnyElement(name);
				}
			} else {
				if (LoaderUtils.isComplexObject(expectedType)) {
					// traverse expected type
					if (parentObject instanceof DocumentRoot) {
						//at document level try to discriminate the element from the raw input
						try {
							// Only at document level is the raw input read to pick the element.
							// Any failure here, including a byte stream that is not rewindable,
							// ends parsing as a SAXException.
							type = lookupElementViaDiscriminator(
								parentObject, inputSource,expectedType);
						} catch (Exception e) {
							// we had an issue getting the discriminator element
							throw new SAXException(e);
						}
					}
					if(type==null){
						type = findIn(parentObject, name, strictNamespaces);
					}
					if ((null != type)
							&& (!isAllowedElement(parentObject, name.getName()))) {
						// we matched the wrong element due to naming
						// hopefully we'll have better luck using a group
						type = null;
						// Closes the group context opened for this name before looking for a
						// wildcard or another group.
						groupLoader.onEndElement(oldContext.getName());
					}
					if (null == type) {
						type = findAsAnyIn(parentObject, name);
					}
					if (null == type) {
						groupLoader.onStartElement(name);
					}
				} else if (LoaderUtils.isAnyObject(expectedType)) {
					type = LoaderUtils.createAnyElement(name);
				}
			}
			// The loop ends once a pass leaves the current context unchanged, meaning no group was
			// opened and no further retry can help.
			if (oldContext == (context = DefaultContext.getContext())) {
				break;
			}
		}
		if (null == type) {
			// we will stop parsing this document until corect named element
			// would appear
			if (skipWrongData) {
				onError("Unexpected element '" + name + "' on '"
						+ context.getName()
						+ "'. Skipped all nested content due client demand.");
				// The context is not pushed, so nothing nested inside this element reaches the
				// model.
				skippedName = name;
				return;
			}
			// Without skipping, the unknown element is kept as an AnyElement and parsing continues
			// after the error is reported.
			type = LoaderUtils.createAnyElement(name);
			onError("Unexpected element '" + name + "' on '"
					+ context.getName() + "'");
		}
		// The new context must be in place before the superclass handler runs, because that
		// handler works on the current context.
		context = context.push();
		context.setExpectedType(type);
		context.setName(name);
		// The check avoids building the message when debug logging is off.
		if (context.getLog().isEnabledFor(Level.DEBUG)) {
			debug(name + ": Suggested type '{"
					+ type.getModel().getTargetNamespace() + "}" + type + "'");
		}
		super.onStartElement(name);
	}
	
	public void receive(char[] ch, int start, int length) {
		if (null != skippedName) {
			// we are skipping all data after incorectly placed element
			return;
		}
		super.receive(ch, start, length);
	}

	/**
	 * {@inheritDoc}
	 */
	public void onEndElement(TagName name) throws SAXException {
		if (null != skippedName) {
			// we are skipping all data after incorectly placed element
			// first check if current element closes skipped one
			if (name.equals(skippedName)) {
				skippedName = null;
			}
			return;
		}
		// groups are always ended first
		TagName currentName = DefaultContext.getContext().getName();
		// A mismatch means group contexts are still open above the element context. They are
		// closed first so that the pop below removes the element's own context.
		if (!name.equals(currentName)) {
			groupLoader.onEndElement(name);
		}
		super.onEndElement(name);
		DefaultContext.getContext().pop();
	}

	/**
	 * Search through satisfying any elements and see if you can get any remote
	 * component
	 * 
	 * @param parent
	 *                parent element
	 * @param name
	 *                element name
	 * @return element model
	 */
	private Element findAsAnyIn(ComplexDataObject parent, TagName name) {
		int eDeclCount = parent.getElementDeclCount();
		for (int i = 0; i < eDeclCount; i++) {
			Element currentElement = parent.getElementDecl(i);
			if (!(currentElement instanceof AnyElement)) {
				continue;
			}
			if (!DefaultContext.getContext().isAllowedAny(
					(AnyElement) currentElement)) {
				continue;
			}

			// A remote component with the same name is used before the bare wildcard.
			if (hasRemoteComponent()) {
				Element remoteElement = getRemoteElement(name.getUri(), name
						.getName(), strictNamespaces);
				if (null != remoteElement
						&& !parent.containsElementDecl(remoteElement
								.getOriginalName())) {
					// The remote declaration takes the wildcard's cardinality and is added to the
					// parent. Later occurrences are then found directly by findIn, and the
					// containsElementDecl check keeps it from being added twice.
					remoteElement.setMaxCardinality(currentElement.getMaxCardinality());
					remoteElement.setMinCardinality(currentElement.getMinCardinality());
					parent.addElementDecl(remoteElement);
					DefaultContext.getContext().foundAny();
					return remoteElement;
				}
			}
			// With no remote match, the wildcard declaration itself is returned, but only if
			// unknown components are allowed.
			if (allowedAny()) {
				DefaultContext.getContext().foundAny();
				return currentElement;
			}
		}
		return null;
	}
	
	private Element lookupElementViaDiscriminator(ComplexDataObject type, InputSource inputSource, Element parentElement) throws IOException{
		if(inputSource!=null){
			try{
				Element expectedElement=null;
				//use the byte stream if there is one
				if (inputSource.getByteStream() != null) {
					// The stream is rewound to the start for the lookup. The reset in the finally
					// block restores the parser's read position, even when the lookup throws.
					inputSource.getByteStream().mark(-1);
					((RewindableInputStream)inputSource.getByteStream()).rewind(); 
					expectedElement=type.getType().lookupExpectedElement(inputSource.getByteStream(), parentElement,type.getType());						
				}
				
				if(expectedElement!=null){
					//the element we've looked up may already be declared in the ComplexDataObject
					int elementDeclCount = type.getElementDeclCount();
					for (int i = 0; i < elementDeclCount; i++) {
						Element e = type.getElementDecl(i);
						// Matching by type returns the parent's own declaration, so its name and
						// cardinality are used in place of the bare discriminated element.
						if(e.getType().equals(expectedElement.getType())){
							return e;
						}
					}
					//we've discovered the expected element only in the discrimination process so return that
					return expectedElement;
				}
				//otherwise return null
				return null;
			}finally{
				//put everything back the way it was
				if (inputSource.getByteStream() != null) {
					inputSource.getByteStream().reset();
				}
			}
		
		
		}
		return null;
		
	}
	/**
	 * Converts tag name to expected element in least demanding manner
	 * 
	 * @param type
	 *                element type
	 * @param name
	 *                child element name
	 * @param namespaceAware
	 *                should I be aware of namespaces
	 * @return most likely type
	 */
	protected static Element findIn(ComplexDataObject type, TagName name,
			boolean namespaceAware) {
		String localName = name.getName();
		// With namespaces off, the URI is null and matching uses only the local name.
		String uri = namespaceAware ? name.getUri() : null;

		// first check for an element declared with the tag name
		if (type.containsElementDecl(localName)) {
			Element element = type.getElementDecl(localName);
			if (LoaderUtils.isInstanceOf(element, localName, uri)) {
				return element;
			}
		}

		int count = type.getElementDeclCount();
		for (int i = 0; i < count; i++) {
			Element element = type.getElementDecl(i);
			// check substitution groups
			if (null != element.getRef()) {
				Element newElement = element.getSubstitution(localName,
						namespaceAware && (uri.length() != 0) ? uri : null);
				if (null != newElement) {
					element = newElement;
				}
			}
			if (LoaderUtils.isInstanceOf(element, localName, uri)) {
				return element;
			}
		}
		return null;
	}
}
