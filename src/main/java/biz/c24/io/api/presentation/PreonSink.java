/*
 * Turns a ComplexDataObject into PREON binary data, either as a PreonDataObject or as a
 * PreonContext that records which bytes each field produced. Both public entry points first look
 * for a generated toPreon/toPreonWithContext method through reflection. Only when no such method
 * exists do they build the bytes here: the identifier of format info 1, then the output of
 * persist. persist walks one object in a fixed order: choice index, bitmap, declared attributes,
 * any attributes, elements, any elements, content, then mixed content. Complex children are
 * persisted recursively into their own buffers and written with a length prefix. The V1 and V2
 * type utilities are loaded once per class and chosen per type handler.
 */
package biz.c24.io.api.presentation;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.AnyAttribute;
import biz.c24.io.api.data.AnyElement;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.IOContext;
import biz.c24.io.api.data.StringDataType;
import biz.c24.io.api.data.UnionDataType;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;
import biz.c24.io.api.data.VirtualElement;
import biz.c24.io.api.data.preon.PreonDataObject;
import biz.c24.io.api.data.preon.format.PreonFormatInfo;
import biz.c24.io.api.data.preon.format.PreonSpecRegistryV2;
import biz.c24.io.api.data.preon.typeHandler.PreonTypeHandler;
import biz.c24.io.api.data.preon.util.PreonContext;
import biz.c24.io.api.data.preon.util.PreonTypeUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * Sink for the PREON specification. This data format is not self-describing and therefore
 * requires the data model to be used to generate the output stream. In the case
 * of PREON, if a {@link ComplexDataObject} has had information read into it
 * from a PREON data file, this data is available in a basic form via the
 * toPreon() method in a generated interface.
 * </p>
 * <p>
 * To persist the data in a previously loaded {@link ComplexDataObject} the
 * <code>writeToPreon</code> method should be called on the sink object:
 *
 * <pre>
 * <code>PreonSink ps = new PreonSink();
 * PreonDataObject preon = ps.writeToPreon(cdo);</code>
 * </pre>
 *
 * </p>
 *
 *
 * @see Sink
 *
 */
@SuppressWarnings("deprecation")
public class PreonSink extends Sink {
	/**
	 * Starting capacity, 128 bytes, for every temporary buffer; a ByteArrayOutputStream grows past
	 * it as needed, so this only sets the first allocation.
	 */
	private static final int BYTE_ARRAY_OUTPUT_STREAM_ALLOC_SIZE = 8 * 16;
	public static final int PREON_CURRENT_TYPEHANDER_VERSION =	2;
	public static final int PREON_CURRENT_FORMATINFO_VERSION =	2;
	/**
	 * One ValidationManager per thread, created on the first get(); persistUnionIndex uses it when
	 * trial-validating a value against each union member type, so sinks on different threads never
	 * share it.
	 */
	private static ThreadLocal<ValidationManager> validationManager = new ThreadLocal<ValidationManager>() { @Override  protected ValidationManager initialValue() { return new ValidationManager(); } };

	/**
	 * Both utilities are set once by the static block below and stay null when their class cannot
	 * be loaded; persist picks one per type handler.
	 */
	private static PreonTypeUtils preonTypeUtilsV1 = null;
	private static PreonTypeUtils preonTypeUtilsV2 = null;

	static {
		// The class is loaded by name so the sink still loads without it; any exception, including
		// a failed cast or instantiation, leaves the field null.
		try {
			Class preonTypeUtilsV1Class = Class.forName("biz.c24.io.api.preon.util.PreonTypeUtilsV1");
			preonTypeUtilsV1 = (PreonTypeUtils) preonTypeUtilsV1Class.newInstance();
		} catch (Exception e) {
			preonTypeUtilsV1 = null; // there must be no V1 type handlers on the class path - perfectly valid
		}
		try {
			Class preonTypeUtilsV2Class = Class.forName("biz.c24.io.api.preon.util.PreonTypeUtilsV2");
			preonTypeUtilsV2 = (PreonTypeUtils) preonTypeUtilsV2Class.newInstance();
		} catch (Exception e) {
			preonTypeUtilsV2 = null; // there must be no V2 type handlers on the class path - perfectly valid
		}
	}

	/**
	 * Creates a new PreonSink with default settings
	 */
	public PreonSink() {
	}

	/**
	 * Returns a new default instance rather than calling super.clone().
	 */
	@Override
	public Object clone() {
		return new PreonSink();
	}

	/**
	 * PREON output is handed back as an object, not streamed, so this Sink method always throws.
	 */
	@Override
	public void writeObject(ComplexDataObject obj) throws IOException {
		throw new UnsupportedOperationException(
				"unsupported method, use writeToPreon(ComplexDataObject) instead");
	}
	
	/**
	 * getMethod finds only a public no-argument toPreon, inherited or declared; every reflection
	 * failure becomes an IOException, and InvocationTargetException carries whatever toPreon
	 * itself threw. Only NoSuchMethodException leads to building the bytes here.
	 */
	public PreonDataObject writeToPreon(final ComplexDataObject complexDataObject) throws IOException {
		try {
			Method method = complexDataObject.getClass().getMethod("toPreon",(Class[])null);
			return (PreonDataObject) method.invoke(complexDataObject, (Object[])null);
		} catch (SecurityException e) {
			throw new IOException(e);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		} catch (IllegalAccessException e) {
			throw new IOException(e);
		} catch (InvocationTargetException e) {
			throw new IOException(e);
		} catch (NoSuchMethodException e) {
			// Fallback output is the identifier bytes of format info 1 from the V2 registry,
			// followed by the body from persist, wrapped by createPREON.
			ByteArrayOutputStream tempPREONStream = new ByteArrayOutputStream(BYTE_ARRAY_OUTPUT_STREAM_ALLOC_SIZE);
			//not a generated type so write the data out to the stream for this object...
			PreonFormatInfo preonFormatInfo = PreonSpecRegistryV2.getFormatInfo(1);
			byte[] identifier = preonFormatInfo.getIdentifier();
			tempPREONStream.write(identifier);
			persist(complexDataObject, tempPREONStream, false);
			// Closing a ByteArrayOutputStream has no effect, so toByteArray afterwards still
			// returns all bytes written.
			tempPREONStream.close();
			return complexDataObject.createPREON(tempPREONStream.toByteArray());
		}
	}

	/**
	 * Same lookup and fallback as writeToPreon, but the result also describes each written field
	 * and how many bytes it took.
	 */
	public PreonContext writeToPreonWithContext(final ComplexDataObject complexDataObject) throws IOException {
		try {
			Method method = complexDataObject.getClass().getMethod("toPreonWithContext",(Class[])null);
			return (PreonContext) method.invoke(complexDataObject, (Object[])null);
		} catch (final SecurityException e) {
			throw new IOException("Failed to created PREON",e);
		} catch (IllegalAccessException e) {
			throw new IOException(e);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		} catch (InvocationTargetException e) {
			throw new IOException(e);
		} catch (NoSuchMethodException e) {
			ByteArrayOutputStream tempPREONStream = new ByteArrayOutputStream(BYTE_ARRAY_OUTPUT_STREAM_ALLOC_SIZE);
			//not a generated type so write the data out to the stream for this object...
			PreonFormatInfo preonFormatInfo = PreonSpecRegistryV2.getFormatInfo(1);
			byte[] identifier = preonFormatInfo.getIdentifier();
			tempPREONStream.write(identifier);
			// The identifier is the first context entry, so the entries follow output order:
			// identifier, then the tree from persist, then the finished PREON object attached with
			// setPreon.
			final PreonContext context = new PreonContext("PREON Format Identifier",identifier,identifier.length);
			context.add(persist(complexDataObject,tempPREONStream, true));
			tempPREONStream.close();
			PreonDataObject preon = complexDataObject.createPREON(tempPREONStream.toByteArray());
			context.setPreon(preon);
			return context;
		}
	}
	
	/**
	 * Writes one object's body to the given buffer and returns its context node, or null when
	 * generateContext is false. The V2 handler class must be loadable even for V1 handlers,
	 * otherwise an IOException ends the write before any byte is produced.
	 */
	private PreonContext persist(final ComplexDataObject cdo,
			final ByteArrayOutputStream tempPREONStream, final boolean generateContext)
			throws IOException {
		// A null context turns off all recording below; every context.add in this class is guarded
		// by a null check.
		final PreonContext context = generateContext ? new PreonContext(cdo.getName(),cdo) : null;
		PreonTypeHandler typeHandler = cdo.getPreonTypeHandler();
		Class preonTypeHandlerV2Class = null;
		try {
			// This always requires the V2 handler class on the class path, even for V1 handlers;
			// without it an IOException is thrown.
			preonTypeHandlerV2Class = Class.forName("biz.c24.io.api.preon.typeHandler.PreonTypeHandlerV2");
		} catch (ClassNotFoundException e) {
			throw  new IOException(e);
		}
		// V2 handlers use the V2 utilities. Other handlers use the V1 utilities, which are null
		// when V1 could not be loaded.
		PreonTypeUtils typeUtils = preonTypeHandlerV2Class.isInstance(typeHandler)
			? preonTypeUtilsV2 : preonTypeUtilsV1;

		// The bitmap is written at most once per object, at the moment the first optional
		// attribute, element, content or mixed content is reached, so it always precedes the data
		// it describes.
		boolean bitMapWritten = false;

	    // See if we have a CHOICE model to persist
		if(cdo.getType().getContentModel().equals(ContentModelEnum.CHOICE)){
			// For a CHOICE model the index of the chosen branch is written first, ahead of any
			// bitmap or attribute data.
			int choiceIndex = typeUtils.getChoiceNum(cdo);
			int written = typeHandler.write(tempPREONStream, choiceIndex);
			if(context != null){
				context.add("Choice", Integer.valueOf(choiceIndex), written);
			}
		}

		// Handle attributes here
		boolean hasAnyAttributes = false;
		int anyAttributeCount = 0;
		// For an ALL model the loop runs over the type's declarations, otherwise over the
		// instance's, so it can visit attributes held by the instance but not declared on the
		// type; those are only counted here.
		for (int i = 0; i < getAttributeCount(cdo); i++) {
			Attribute a = getAttributeDeclAtIndex(cdo,i);
			// Do we need to write the bitmap?
			if ((typeUtils.isOptionalCardinality(cdo.getType(),a) || Utils.isGroupOptional(a) ) && !bitMapWritten) {
				writeBitmap(cdo, tempPREONStream,typeUtils, typeHandler, context);
				bitMapWritten = true;
			}
			if (a instanceof AnyAttribute) {
				// handle at end
			} else {
				// Undeclared attributes are written later, in the any-attribute pass, after every
				// declared attribute.
				if (!cdo.getType().containsAttrDecl(a.getName())) {
					hasAnyAttributes = true;
					anyAttributeCount++;
				} else {
					Object data = cdo.getAttr(a.getName());
					// A value for which needsPersisted is false is treated as absent and nothing
					// is written; writeBitmap uses the same test, so its bit stays clear.
					if(!typeUtils.needsPersisted(a,data)) data = null;
					if (data != null) {
						// Handle known attributes here
						if (a.getType() instanceof UnionDataType) {
							// persistUnionIndex writes the index of the first member type the
							// value validates against and returns a component typed with that
							// member, so serialiseData encodes with the member type; if none
							// validates, no index is written and the original attribute is kept.
							a = (Attribute) persistUnionIndex(data, a, cdo,tempPREONStream,typeUtils, typeHandler, context);
						}
				    	if (cdo.getLog().isEnabledFor(org.apache.log4j.Level.DEBUG)) debug(cdo, "Writing attribute '" + a.getName() + "' with value '" + data);
						final int written = serialiseData(tempPREONStream, data, a.getType(), a,typeUtils, typeHandler);
						if(context != null){
							context.add(a.getName(), data, written);
						}
					}
				}
			}
		}

		// Handle Any attributes here
		if (hasAnyAttributes) {
			// A count prefix is written only for two or more undeclared attributes; with 3 the
			// stream gets 3 and then three entries, with 1 it gets just the entry.
			if (anyAttributeCount > 1) {
				int cardinality = anyAttributeCount;
				final int written = typeHandler.write(tempPREONStream, cardinality);
				if(context != null){
					context.add("Any Attribute Cardinality", Integer.valueOf(cardinality),written);
				}
			}
			// Second pass over the attribute instances actually held, writing only those not
			// declared on the type, each either as unknown text or as a document-root index plus
			// value.
			Iterator<IOContext> i = Utils.attrIterator(cdo);
			while (i.hasNext()) {
				IOContext io = i.next();
				if (!cdo.getType().containsAttrDecl(io.getComponent().getName())) {
					writeAnyAttributeData(cdo, (Attribute) io.getComponent(), tempPREONStream,typeUtils, typeHandler, context, containsUnknownData(cdo,io.getComponent()),io.getInstance());

				}
			}
		}
		// Handle Elements here
		boolean hasAnyElements = false;
		int anyElementCount = 0;
		// Virtual elements are skipped, undeclared ones add their occurrence count to
		// anyElementCount (an element held twice adds 2), and declared ones are written here.
		for (int i = 0; i < getElementCount(cdo); i++) {
			Element e = getElementDeclAtIndex(cdo,i);

			// Not worried about virtual elements
			if(e instanceof VirtualElement) continue;
			
			// Do we need to write a bitmap here?
			if (cdo.getType().containsElementDecl(e.getName()) && (typeUtils.isOptionalCardinality(cdo.getType(),e) || Utils.isGroupOptional(e) ) && !bitMapWritten) {
				writeBitmap(cdo, tempPREONStream,typeUtils, typeHandler, context);
				bitMapWritten = true;
			}

			if (e instanceof AnyElement) {
				// handle at end
			} else {
				if (!cdo.getType().containsElementDecl(e.getName())) {
					hasAnyElements = true;
					// add these are going to be written out using the Anys call
					anyElementCount += cdo.getElementCount(e.getName());
				} else {   // Was a known element
					final int cardinality = cdo.getElementCount(e.getName());
			    	// Nothing is written for zero occurrences; more than one is always written,
			    	// and exactly one only when needsPersisted accepts its value, matching the bit
			    	// writeBitmap sets.
			    	if(cardinality > 0 && (cardinality != 1 || typeUtils.needsPersisted(e, cdo.getElement(e.getName())))){
			    		writeElementData(cdo, e,tempPREONStream,typeUtils, typeHandler, context);
			    	}
				}
			}
		}

		// Handle "any" elements here
		if (hasAnyElements) {
			// As for attributes, the count prefix appears only for more than one undeclared
			// element occurrence.
			if(anyElementCount > 1) {
				// Write out cardinality
				final int written = typeHandler.write(tempPREONStream, anyElementCount);
				if(context != null){
					context.add("Any Cardinality", Integer.valueOf(anyElementCount),written);
				}
			}

		    // Writes each held element that the type does not declare, with its own indicator byte
		    // and index or text.
		    Iterator<IOContext> iter = Utils.elementIterator(cdo);
		    while (iter.hasNext()) {
			IOContext io = iter.next();

			if (!cdo.getType().containsElementDecl(io.getComponent().getName())) {

			    writeAnyElementData(cdo, (Element) io.getComponent(), tempPREONStream,typeUtils, typeHandler, context, containsUnknownData(cdo,io.getComponent()),io.getInstance());

			}
		    }
		}
		// Simple content goes after all members; a bitmap is written first if no optional member
		// caused one yet.
		if(cdo.isContentAllowed() && cdo.getContent() != null) {
			//Do we need to write a bitmap?
			if (!bitMapWritten) {
				writeBitmap(cdo, tempPREONStream,typeUtils, typeHandler, context);
				bitMapWritten = true;
			}
			writeContent(cdo, tempPREONStream,typeUtils, typeHandler, context);
		}
		// Mixed content is last in the body, written as a count followed by that many strings.
		if(cdo.isMixedContentAllowed() && cdo.getMixedContentCount() > 0) {
			//Do we need to write a bitmap?
			if (!bitMapWritten) {
				writeBitmap(cdo, tempPREONStream,typeUtils, typeHandler, context);
			}
			writeMixedContent(cdo, tempPREONStream,typeUtils, typeHandler, context);
		}

		// Null when generateContext is false; callers that ask for a context add this node to
		// their own.
		return context;
	}

	/**
	 * For an ALL model the type's declarations are used, otherwise the instance's; a null content
	 * model falls to the instance, as in the three methods below.
	 */
	private int getAttributeCount(final ComplexDataObject cdo) {
		if (cdo.getType().getContentModel() != null && cdo.getType().getContentModel().equals(ContentModelEnum.ALL)) {
			return cdo.getType().getAttrDeclCount();
		} else {
			return cdo.getAttrDeclCount();
		}
	}
	
	private Attribute getAttributeDeclAtIndex(final ComplexDataObject cdo, final int index) {
		if (cdo.getType().getContentModel() != null && cdo.getType().getContentModel().equals(ContentModelEnum.ALL)) {
			return cdo.getType().getAttrDecl(index);
		} else {
			return cdo.getAttrDecl(index);
		}
	}

	/**
	 * Must use the same source as getElementDeclAtIndex so that indexes 0 to count-1 map to valid
	 * declarations.
	 */
	private int getElementCount(final ComplexDataObject cdo) {
		if (cdo.getType().getContentModel() != null && cdo.getType().getContentModel().equals(ContentModelEnum.ALL)) {
			return cdo.getType().getElementDeclCount();
		} else {
			return cdo.getElementDeclCount();
		}
	}
	
	private Element getElementDeclAtIndex(final ComplexDataObject cdo, final int index) {
		if (cdo.getType().getContentModel() != null && cdo.getType().getContentModel().equals(ContentModelEnum.ALL)) {
			return cdo.getType().getElementDecl(index);
		} else {
			return cdo.getElementDecl(index);
		}
	}

	/**
	 * Encodes the simple content with the content type of the object's type, passing the defining
	 * element declaration as the component.
	 */
	private void writeContent(final ComplexDataObject cdo, final ByteArrayOutputStream tempPREONStream
			, final PreonTypeUtils typeUtils, final PreonTypeHandler typeHandler, final PreonContext context) throws IOException {
		Object value = cdo.getContent();
		DataType dataType = cdo.getType().getContentType();
    	if (cdo.getLog().isEnabledFor(org.apache.log4j.Level.DEBUG)) debug(cdo, "Writing element content for '" + cdo.getDefiningElementDecl().getName() + "' with value '" + value);
		int written = serialiseData(tempPREONStream, value, dataType, cdo.getDefiningElementDecl(),typeUtils, typeHandler);
		if(context != null){
			context.add(String.format("%s Content",cdo.getName()), value, written);
		}
	}
	
	/**
	 * Writes the entry count, then each entry as a string; null entries become empty strings so
	 * the count and entries stay aligned, e.g. ["a", null] gives 2, "a", "".
	 */
	private void writeMixedContent(final ComplexDataObject cdo, final ByteArrayOutputStream tempPREONStream
			, final PreonTypeUtils typeUtils, final PreonTypeHandler typeHandler, final PreonContext context) throws IOException {
		Object value = null;
	   	if (cdo.getLog().isEnabledFor(org.apache.log4j.Level.DEBUG)) debug(cdo, "Writing mixed content size of '" + cdo.getMixedContentCount() + "' for element '" + cdo.getDefiningElementDecl().getName());
		int written = typeHandler.write(tempPREONStream, cdo.getMixedContentCount());
		if(context != null){
			context.add(String.format("%s Mixed Content Size",cdo.getDefiningElementDecl().getName()), Integer.valueOf(cdo.getMixedContentCount()), written);
		}
		for(int cntIndex=0;cntIndex<cdo.getMixedContentCount();cntIndex++){
			value = cdo.getMixedContent(cntIndex);
			if(value == null) value = "";
			if (cdo.getLog().isEnabledFor(org.apache.log4j.Level.DEBUG)) debug(cdo, "Writing element mixed content for '" + cdo.getDefiningElementDecl().getName() + "' with value '" + value + "' at index '" + cntIndex + "'");
			written = serialiseData(tempPREONStream, value, StringDataType.getInstance(), null,typeUtils, typeHandler);
			if(context != null){
				context.add(String.format("%s Mixed Content[%d]",cdo.getName(),cntIndex), value, written);
			}
		}

	}
	
	/**
	 * For unknown data: marker byte 2 and then the text name=value, e.g. an attribute id holding 7
	 * gives "id=7". Otherwise no marker byte is written, only the attribute's index among the
	 * document root declarations and its value encoded with the attribute's type.
	 */
	private void writeAnyAttributeData(final ComplexDataObject cdo, final Attribute att,
			final ByteArrayOutputStream tempPREONStream, final PreonTypeUtils typeUtils,
			final PreonTypeHandler typeHandler, final PreonContext context,
			final boolean containsUnknownData, final Object anyValue) throws IOException {
		if(containsUnknownData){
    		tempPREONStream.write(new byte[] { 2 });
    	    if(context !=null){
    	    	context.add(String.format("%s Unknown indicator", att.getName()),Byte.valueOf((byte)2),1);
    	    }
    	    String data = null;
    	    data=att.getName() + "=" + anyValue;
		    int written = typeHandler.write(tempPREONStream, data);
		    if(context != null){
						context.add(String.format("Persisting unknown attribute '%s' as string", att.getName()), data, written);
			}
		}else{
			int i = cdo.getRoot().getDocumentRoot().getAttrDeclIndex(att);
			int written = typeHandler.write(tempPREONStream, i);
			if(context != null){
				context.add(String.format("%s Any Index",att.getName()),Integer.valueOf(i),written );
			}

			if (cdo.getLog().isEnabledFor(org.apache.log4j.Level.DEBUG)) debug(cdo, "Writing attribute '" + att.getName() + "' with value '" + anyValue);

			written = serialiseData(tempPREONStream, anyValue, att.getType(), att,typeUtils, typeHandler);
			if(context != null){
				context.add(att.getName(), anyValue, written);
			}
		}
	}
	
	/**
	 * Marker bytes here: 2 for a complex element of unknown data written as XML text, 0 for a
	 * known complex element written as root index, length and body, and 1 for any simple element
	 * written as root index and value. The simple branch does not consult containsUnknownData.
	 */
	private void writeAnyElementData(final ComplexDataObject cdo, final Element elem,
			final ByteArrayOutputStream tempPREONStream, final PreonTypeUtils typeUtils,
			final PreonTypeHandler typeHandler, final PreonContext context,
			final boolean containsUnknownData, final Object anyValue) throws IOException {
		if(elem.getType().isComplex()){
			if(containsUnknownData){
        		tempPREONStream.write(new byte[] { 2 });
        	    if(context !=null){
        	    	context.add(String.format("%s Complex/Simple/Unknown indicator", elem.getName()),Byte.valueOf((byte)2),1);
        	    }
        	    String data = null;
        	    data = LoaderUtils.formatObjectAsXML(elem.getType(), anyValue);
    		    int written = typeHandler.write(tempPREONStream, data);
    		    if(context != null){
    				context.add(String.format("Persisting unknown element '%s' as string", elem.getName()), data, written);
    			}
			}else{
    			int i = cdo.getRoot().getDocumentRoot().getElementDeclIndex(elem);
    			tempPREONStream.write(new byte[] { 0 });
    		    if(context !=null){
    		    	context.add(String.format("%s Complex/Simple/Unknown indicator", elem.getName()),Byte.valueOf((byte)0),1);
    		    }
    			int written = typeHandler.write(tempPREONStream, i);
				if(context != null){
					context.add(String.format("%s Any Index",elem.getName()),Integer.valueOf(i),written );
				}
    			ByteArrayOutputStream complexStream=new ByteArrayOutputStream(BYTE_ARRAY_OUTPUT_STREAM_ALLOC_SIZE);
    			if (cdo.getLog().isEnabledFor(org.apache.log4j.Level.DEBUG)) debug(cdo, "Writing size of Complex element '" + elem.getName());
    			// The child is persisted into its own buffer so its length can be written before
    			// its bytes; its context node is only built when this object has one.
    			PreonContext childContext = persist((ComplexDataObject) anyValue, complexStream, context != null);
    			complexStream.close();
    			final byte theComplexData[]=complexStream.toByteArray();
    			// An empty child body writes neither a length nor bytes, leaving only the marker
    			// and the root index in the stream.
    			if(theComplexData.length>0){
	    			written = typeHandler.write(tempPREONStream, theComplexData.length);
	    			if(context != null){
	    				context.add(String.format("%s Length",elem.getName()), Integer.valueOf(theComplexData.length),written);
	    				context.add(childContext);
	    			}
	    			tempPREONStream.write(theComplexData);
    			}
    			if (cdo.getLog().isEnabledFor(org.apache.log4j.Level.DEBUG)) debug(cdo, "Writing Any index of '" + i + "' for element '" + elem.getName());
			}
		}else{
			int i = cdo.getRoot().getDocumentRoot().getElementDeclIndex(elem);
			tempPREONStream.write(new byte[] { 1 });
		    if(context !=null){
		    	context.add(String.format("%s Complex/Simple indicator", elem.getName()),Byte.valueOf((byte)1),1);
		    }
		  	if (cdo.getLog().isEnabledFor(org.apache.log4j.Level.DEBUG)) debug(cdo, "Writing Any index of '" + i + "' for element '" + elem.getName());
			int written = typeHandler.write(tempPREONStream, i);
			if(context != null){
				context.add(String.format("%s Any Index",elem.getName()),Integer.valueOf(i),written );
			}
	    	if (cdo.getLog().isEnabledFor(org.apache.log4j.Level.DEBUG)) debug(cdo, "Writing element '" + elem.getName() + "' with value '" + anyValue);
			written = serialiseData(tempPREONStream, anyValue, elem.getType(), elem,typeUtils, typeHandler);
			if(context != null){
				context.add(elem.getName(), anyValue, written);
			}
		}
	}

	/**
	 * Writes every occurrence of one declared element: an optional count prefix, then per
	 * occurrence a type indicator where needed and either a length-prefixed complex body or an
	 * encoded simple value.
	 */
	private void writeElementData(final ComplexDataObject cdo, Element elem,
			final ByteArrayOutputStream tempPREONStream, final PreonTypeUtils typeUtils,
			final PreonTypeHandler typeHandler, final PreonContext context) throws IOException {
		int cardinality = cdo.getElementCount(elem.getName());
		// The count is written only when the type utilities report a repeating cardinality; a
		// single-valued element has no count prefix.
		if(typeUtils.isRepeatingCardinality(cdo.getType(),elem)){		
	    	if (cdo.getLog().isEnabledFor(org.apache.log4j.Level.DEBUG)) debug(cdo, "Writing cardinality as '" + cardinality + "' for element '" + elem.getName());
			final int written = typeHandler.write(tempPREONStream, cardinality);
			if(context != null){
				context.add(String.format("%s Cardinality",elem.getName()), Integer.valueOf(cardinality),written);
			}
		}
		if(elem.getType().isComplex()){
			for (int i = 0; i < cardinality; i++) {
				boolean derivationIndexPersisted=false;
				ComplexDataObject cdoChild = (ComplexDataObject) cdo.getElement(elem.getName(), i);
				// A substitution, once written as marker 1 plus its index, stops any derivation or
				// non-derived marker from being added for this occurrence.
				derivationIndexPersisted=persistSubstitutionIndex(cdoChild,cdo,elem,tempPREONStream, typeUtils, typeHandler, context);
				// extended complex type, we want this guy
				if(!derivationIndexPersisted && (cdoChild.getType().isExtension() || cdoChild.getType().isRestriction())){
					// The derivation index is the child's type position among the declared type's
					// derived-type keys in sorted order, e.g. keys {B, A, C} sort to A, B, C and a
					// child of the type under C gets 2. Sorting makes the index independent of the
					// set's iteration order. With no matching key, nothing is written.
					Set<String>derivedTypesSet=elem.getType().derivedTypeKeySet();
					List<String> derivationList =new ArrayList<String>(derivedTypesSet);
					Collections.sort(derivationList);
					int n=0;
					ComplexDataType ct = cdoChild.getType();
					Iterator<String> derivedTypesIter = derivationList.iterator();
		                       while ( derivedTypesIter.hasNext()) {
		                               String tname = derivedTypesIter.next();
		                               if ( elem.getType().getDerivedType(tname).equals(ct) ) {
			                	derivationIndexPersisted=true;
						 tempPREONStream.write(new byte[] { 2 });
					    	if(context !=null){
					    		context.add(String.format("%s Type Indicator (Derivation)", elem.getName()),Byte.valueOf((byte)2),1);
					    	}
	  					if (cdo.getLog().isEnabledFor(org.apache.log4j.Level.DEBUG)) debug(cdo, "Writing derivation index of '" + n + "' for element '" + elem.getName());
						int written = typeHandler.write(tempPREONStream, n);
			        		if(context != null){
			        			context.add(String.format("%s Derivation Index",elem.getName()),Integer.valueOf(n),written );
			        		}
							break;
						}
						n++;
					}
				}else if(!derivationIndexPersisted && !cdo.getType().containsElementDecl(elem.getName())){
					// Data not from generated model, just dump out anyway
					int i2 = cdo.getRoot().getDocumentRoot().getElementDeclIndex(elem);
					derivationIndexPersisted=true;
					if(!containsUnknownData(cdo, elem)){
						tempPREONStream.write(new byte[] { 0 });
					    if(context !=null){
					    	context.add(String.format("%s Complex/Simple/Unknown indicator", elem.getName()),Byte.valueOf((byte)0),1);
					    }
					    if (cdo.getLog().isEnabledFor(org.apache.log4j.Level.DEBUG)) debug(cdo, "Writing Any index of '" + i2 + "' for element '" + elem.getName());
						int written = typeHandler.write(tempPREONStream, i2);
						if(context != null){
							context.add(String.format("%s Any Index",elem.getName()),Integer.valueOf(i2),written );
						}
					}
				}else if(!derivationIndexPersisted && elem.getType().getClass().isAssignableFrom(ComplexDataType.class)){
					// the element's type is a plain ComplexDataType: persist the value as a string
					String formattedVal = cdoChild.toString();
					// Only occurrence i is written as text; the return right after it means no
					// later occurrence and no length-prefixed body follow.
					int written = serialiseData(tempPREONStream, formattedVal,GenericStringDataType.getInstance(),elem,typeUtils, typeHandler);					
					if(context != null){
						context.add(String.format("%s[%d]",elem.getName(),i),cdoChild,written );
					}
					// cannot handle the derivation so return to get out of collection
					return; 
				}
				// check we don't have any non substituted derived types
				if(!derivationIndexPersisted && hasInlineSubstitutionsOrDerivations(elem, cdoChild.getType())){
					if (cdo.getLog().isEnabledFor(org.apache.log4j.Level.DEBUG)) debug(cdo, "Writing non derived 1-byte id index for element '" + elem.getName());
					tempPREONStream.write(new byte[] { 0 });
				    if(context !=null){
				    	context.add(String.format("%s Type Indicator (Non-derived)", elem.getName()),Byte.valueOf((byte)0),1);
				    }
				}
				// Each occurrence gets a fresh buffer so its length precedes its body; here the
				// length is written even when it is zero.
				final ByteArrayOutputStream tempPREONStreamChild = new ByteArrayOutputStream(BYTE_ARRAY_OUTPUT_STREAM_ALLOC_SIZE);
				if (cdo.getLog().isEnabledFor(org.apache.log4j.Level.DEBUG)) debug(cdo, "Writing size of Complex element '" + elem.getName());
				PreonContext childContext = persist(cdoChild, tempPREONStreamChild,context != null);
				tempPREONStreamChild.close();
				byte theComplexData[]=tempPREONStreamChild.toByteArray();
				final int written = typeHandler.write(tempPREONStream, theComplexData.length);
				if(context != null){
					context.add(String.format("%s[%d] Length",elem.getName(),Integer.valueOf(i)), Integer.valueOf(theComplexData.length),written);
					context.add(childContext);
				}
				tempPREONStream.write(theComplexData);
			}
		}else{
			for (int i = 0; i < cardinality; i++) {
				Object data = cdo.getElement(elem.getName(), i);

				// Check if the found object is for the element we are now dealing with
				// as this may be a element by substitution group and not by id
				Element possibleSubstitutionElement = cdo.getElementDecl(elem.getName(),i);

				// For simple data the per-occurrence declaration, which may be a substitution
				// member, is the element whose substitution group is searched.
				boolean derivationIndexPersisted=persistSubstitutionIndex(data,cdo,possibleSubstitutionElement,tempPREONStream, typeUtils, typeHandler, context);
				if(!derivationIndexPersisted && hasInlineSubstitutionsOrDerivations(elem, cdo.getElementDecl(elem.getName(),i).getType())){
					// no substitution groups or derived types were found, so persist a '0'
					if (cdo.getLog().isEnabledFor(org.apache.log4j.Level.DEBUG)) debug(cdo, "Writing non derived 1-byte id index for element '" + elem.getName());
					tempPREONStream.write(new byte[] { 0 });
				    if(context !=null){
				    	context.add(String.format("%s Type Indicator (Non-derived)", elem.getName()),Byte.valueOf((byte)0),1);
				    }
				}
				Element writeElem = elem;
				// Simple union elements get the member index first, and the value is then encoded
				// with the chosen member's type.
				if (elem.getType() instanceof UnionDataType) {
					// Need to write out the union index
					writeElem = (Element) persistUnionIndex(data, elem, cdo,tempPREONStream,typeUtils, typeHandler, context);
				}
		    	if (cdo.getLog().isEnabledFor(org.apache.log4j.Level.DEBUG)) debug(cdo, "Writing element '" + writeElem.getName() + "' with value '" + data);

				final int written = serialiseData(tempPREONStream, data, writeElem.getType(), writeElem,typeUtils, typeHandler);
				if(context != null){
					context.add(String.format("%s[%d]",writeElem.getName(),Integer.valueOf(i)),data,written );
				}
			}
		}
	}
	
	/**
	 * Tries member types in declaration order and the first whose validateProperties throws no
	 * ValidationException wins, e.g. a union of an integer and a string with value "abc" fails
	 * member 0 and writes index 1. Returns a new Element or Attribute named after the member,
	 * cardinality 1..1, typed with it. If every member fails, nothing is written and comp comes
	 * back unchanged.
	 */
	private DataComponent persistUnionIndex(final Object value, final DataComponent comp,
			final ComplexDataObject cdo, final ByteArrayOutputStream tempPREONStream,
			final PreonTypeUtils typeUtils, final PreonTypeHandler typeHandler, final PreonContext context)
			throws IOException {
		// Write out the index of the union
		UnionDataType u = (UnionDataType) comp.getType();
		for (int i = 0; i < u.getMemberTypeCount(); i++) {
			DataType v = u.getMemberType(i);
			try {
				v.validateProperties(value, comp, cdo, validationManager.get(), false);
				// Passed, so write out index
				int written = typeHandler.write(tempPREONStream, i);
				if(context != null){
					context.add(String.format("%s Union Index",comp.getName()), Integer.valueOf(i), written);
				}
				// Now change type of comp
				DataComponent comp2 = null;
				if (comp instanceof Element) {
					comp2 = new Element(v.getName(), 1, 1, v, comp.getModel());
				} else {
					comp2 = new Attribute(v.getName(), 1, 1, v, comp
							.getModel());
					}
				return comp2;
				} catch (ValidationException ex) {
					// Failed to write in this union instance, don't want to know or
					// care, simply catch but don't log as no error - can try the next
					// one.
				}
		}
		return comp;
	}
	
	/**
	 * Uses the complex object's own defining element when there is one, otherwise elem, and looks
	 * for that exact instance (== comparison) in its substitution group. When found it writes
	 * marker 1 and the position z and returns true; with no group, or no identical member, nothing
	 * is written and false is returned.
	 */
	private boolean persistSubstitutionIndex(final Object cdoElement, final ComplexDataObject cdo, final Element elem,
			final ByteArrayOutputStream tempPREONStream, final PreonTypeUtils typeUtils,
			final PreonTypeHandler typeHandler,final PreonContext context) throws IOException {
		boolean derivationIndexPersisted=false;

		Element definingElement = elem;

		if (cdoElement instanceof ComplexDataObject) {
			definingElement = ((ComplexDataObject) cdoElement).getDefiningElementDecl();
		}

		if (definingElement.getSubstitutionGroup() != null) {
			for(int z=0;z<definingElement.getSubstitutionGroup().getSubstitutionCount();z++){
				Element tempElement=definingElement.getSubstitutionGroup().getSubstitution(z);

				if (definingElement == tempElement) {
					 derivationIndexPersisted=true;
					 tempPREONStream.write(new byte[] { 1 });
				    	if(context !=null){
				    		context.add(String.format("%s Type Indicator (Substitution)", elem.getName()),Byte.valueOf((byte)1),1);
				    	}
				 	if (cdo.getLog().isEnabledFor(org.apache.log4j.Level.DEBUG)) debug(cdo, "Writing substitution index of '" + z + "' for element '" + elem.getName() + "'");
					final int written = typeHandler.write(tempPREONStream, z);
					if(context != null){
						context.add(String.format("%s Substitution Index",elem.getName()),Integer.valueOf(z),written );
					}
					break;
				}
			}
		}

		return derivationIndexPersisted;
	}

	/**
	 * Bits are set in order: each optional attribute, or one bit for present any attributes, which
	 * also ends the attribute scan; then, outside CHOICE models, each optional element or one any
	 * bit ending that scan; then content and mixed-content bits, which are left out once an any
	 * bit was set. The bit count must equal getBitmapLength.
	 */
	private void writeBitmap(final ComplexDataObject cdo, final ByteArrayOutputStream tempPREONStream,
			final PreonTypeUtils typeUtils, final PreonTypeHandler typeHandler, final PreonContext context) throws IOException{

		// CHOICE models contribute only attribute bits, so with no attributes there is nothing to
		// write.
		if(cdo.getType().getContentModel().equals(ContentModelEnum.CHOICE) && cdo.getAttrDeclCount() == 0) return;

		int bitmapLength = typeUtils.getBitmapLength(cdo.getType());
		if(bitmapLength == 0) return;
		byte[] bitmapBytes = typeHandler.createBitmask(bitmapLength);
		boolean anyExist = false;
		int bitPos = 0;
		for(int j=0;j<cdo.getAttrDeclCount();j++){
			// Found an Any attribute
			Attribute attribute=cdo.getAttrDecl(j);
			// A declared any attribute takes one bit only while the object holds any attributes;
			// when it holds none, the declaration falls through to the optional check below.
			if(attribute instanceof AnyAttribute && Utils.getAnyAttributes(cdo).length > 0){
				anyExist = true;
				typeHandler.setBit(bitmapBytes, bitPos);
				bitPos++;
				break;
			}            
			if(typeUtils.isOptionalCardinality(cdo.getType(), attribute) || Utils.isGroupOptional(attribute)){
				if(typeUtils.needsPersisted(attribute,cdo.getAttr(attribute.getName()))){
					typeHandler.setBit(bitmapBytes, bitPos);
				}
				bitPos++;
			}
		}
		if(!cdo.getType().getContentModel().equals(ContentModelEnum.CHOICE)){
			for(int j=0;j<cdo.getType().getElementDeclCount();j++){
				Element element = cdo.getType().getElementDecl(j);
				// Found an Any element
				if(element instanceof AnyElement && Utils.getAnyElements(cdo).length > 0){
					anyExist = true;
					typeHandler.setBit(bitmapBytes, bitPos);
					bitPos++;
					break;
				}
				if(typeUtils.isOptionalCardinality(cdo.getType(),element) || Utils.isGroupOptional(element)){
					final int cardinality = cdo.getElementCount(element.getName());
			    	// The element's bit is set for more than one occurrence, for one that
			    	// needsPersisted accepts, or for none when a substitution member is present
			    	// instead.
			    	if(cardinality > 1){
						typeHandler.setBit(bitmapBytes, bitPos);
			    	}else if(cardinality == 1 && typeUtils.needsPersisted(element,cdo.getElement(element.getName()))){
						typeHandler.setBit(bitmapBytes, bitPos);
			    	}else{
			    		// no element data to persist but might have substituted elements
			    		if(element.getSubstitutionCount() > 0){
			    			for(int x=0; x<element.getSubstitutionCount(); x++){
			    				Element substituted = element.getSubstitution(x);
			    				if(cdo.getElementCount(substituted.getName()) > 0){
									typeHandler.setBit(bitmapBytes, bitPos);
			    					break;
			    				}
			    			}
			    		}
			    	}
				    bitPos++;
			    }
			}
			if(cdo.isContentAllowed() && !anyExist) {
				if(cdo.getContent() != null) {
					typeHandler.setBit(bitmapBytes, bitPos);
				}
				bitPos++;
			}

			if(cdo.isMixedContentAllowed() && !anyExist) {
				if(cdo.getMixedContentCount() > 0) {
					typeHandler.setBit(bitmapBytes, bitPos);
				}
				bitPos++;
			}
		}

		// A count different from getBitmapLength means the bits would not line up with what that
		// length describes, so the write stops with an IOException.
		if(bitPos != bitmapLength){
			throw new IOException("Calculated CDO bitmap length did not match generated length - "+bitmapLength+" vs "+bitmapBytes.length);
		}

		if(bitmapLength > 0){
			// The bitmap bytes go through the type handler and are recorded raw in the context
			// with their byte length.
			typeHandler.write(tempPREONStream,bitmapBytes, bitmapBytes.length,bitmapBytes.length);
			if(context != null){
				context.add(String.format("%s Bitmap",cdo.getName()),bitmapBytes,bitmapBytes.length );
			}
		}
	}

	/**
	 * Whether a type indicator byte has to be written for the element; never for
	 * SWIFT or FIX models.
	 */
	private boolean hasInlineSubstitutionsOrDerivations(final Element dataComponent, final DataType dataType) { 
		// The model source is checked on the element's own model, so the element's substitutions
		// and the passed type's derived types only matter outside those two sources.
		return !(dataComponent.getModel().source() instanceof SwiftSource) && 
			   !(dataComponent.getModel().source() instanceof FIXSource) && 
			   (dataComponent.getSubstitutionCount() > 0 || dataType.hasDerivedTypes());
	}

	/**
	 * Returns true if there is no document root, or if the component is not declared
	 * in the document root and belongs to a plain {@link DataModel}.
	 */
	private boolean containsUnknownData(final ComplexDataObject cdo, final DataComponent dataComponent) {
		// The model class is compared with equals, so components from any subclass of DataModel
		// never count as unknown.
		if(cdo.getDocumentRoot() == null) return true;
		if(dataComponent instanceof Element){
			return (!cdo.getDocumentRoot().containsElementDecl(dataComponent.getName()) && dataComponent.getModel().getClass().equals(DataModel.class));
		}else{
			return (!cdo.getDocumentRoot().containsAttrDecl(dataComponent.getName()) && dataComponent.getModel().getClass().equals(DataModel.class));
		}
	}


    /**
     * Every value is encoded through this one method, which returns the bytes written for the
     * context; subclasses may override it. typeUtils must not be null here.
     */
    protected int serialiseData(final OutputStream stream, final Object o,final DataType type, final DataComponent component,final PreonTypeUtils typeUtils, final PreonTypeHandler typeHandler) throws IOException{
    	return typeUtils.serialisePREONDataToStream(typeHandler, stream, o, type, component);
	}

	void warn(final Element directParent, final ComplexDataObject cdo,
			final String text) {
		// Messages are prefixed with the object's path, built from its defining element name,
		// before being logged at warn level.
		String message = Utils.xpath(cdo, true, cdo.getDefiningElementDecl().getName()) + ": " + text;
		cdo.getLog().warn(message);
	}

	void info(final Element directParent, final ComplexDataObject cdo,
			final String text) {
		// Same path prefix as warn, logged at info level.
		String message = Utils.xpath(cdo, true, cdo.getDefiningElementDecl().getName()) + ": " + text;
		cdo.getLog().info(message);
	}

	void debug(final ComplexDataObject cdo,
			final String text) {
		// Callers check isEnabledFor(DEBUG) first, so neither the message nor this path is built
		// when debug logging is off.
		String message = Utils.xpath(cdo, true, cdo.getDefiningElementDecl().getName()) + ": " + text;
		cdo.getLog().debug(message);
	}

}
