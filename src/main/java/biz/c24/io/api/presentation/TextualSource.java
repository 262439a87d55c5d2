package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserError;
import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.AlignToBorder;
import biz.c24.io.api.data.Base64BinaryDataType;
import biz.c24.io.api.data.BooleanDataType;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.ContentModelEnum;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.DefaultEnumeration;
import biz.c24.io.api.data.DelimiterLocationEnum;
import biz.c24.io.api.data.DocumentRoot;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.Enumeration;
import biz.c24.io.api.data.EventMessage;
import biz.c24.io.api.data.GenericDateDataType;
import biz.c24.io.api.data.HexBinaryDataType;
import biz.c24.io.api.data.IOXPathFactory;
import biz.c24.io.api.data.NumberDataType;
import biz.c24.io.api.data.PatternTypeEnum;
import biz.c24.io.api.data.RegExpEvaluator;
import biz.c24.io.api.data.Signed1ByteWordDataType;
import biz.c24.io.api.data.Signed2ByteWordDataType;
import biz.c24.io.api.data.Signed4ByteWordDataType;
import biz.c24.io.api.data.Signed8ByteWordDataType;
import biz.c24.io.api.data.SimpleDataType;
import biz.c24.io.api.data.UnboundByteDataType;
import biz.c24.io.api.data.Unsigned1ByteWordDataType;
import biz.c24.io.api.data.Unsigned2ByteWordDataType;
import biz.c24.io.api.data.Unsigned4ByteWordDataType;
import biz.c24.io.api.data.Unsigned8ByteWordDataType;
import biz.c24.io.api.data.UnsignedByteDataType;
import biz.c24.io.api.data.UnsignedIntDataType;
import biz.c24.io.api.data.UnsignedShortDataType;
import biz.c24.io.api.data.ValidationException;
import biz.c24.io.api.data.ValidationManager;
import biz.c24.io.api.data.VirtualElement;
import biz.c24.io.api.data.XPathStatement;
import biz.c24.io.api.data.swift.SwiftFieldDataType;
import biz.c24.io.api.presentation.date.C24DateParseException;
import biz.c24.io.api.presentation.stream.BorderedCharDataReader;
import biz.c24.io.api.presentation.stream.DataReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * TextualSource is a class that knows how to parse data based on constraints in a
 * data model.
 */
public class TextualSource extends Source {

	/**
	 * Matches a whole tag such as ':20:' or ':32A:', that is a colon, two digits, an optional
	 * capital letter and a colon; parseSimpleObject uses it to notice that the next field tag
	 * begins where a value was expected.
	 */
	private static final RegExpEvaluator PATTERN_SWIFT_TAG = Utils.regex(":[0-9]{2}[A-Z]?:");
	/**
	 * Tested against the remaining text of a SWIFT-pattern field; together with the ':41' check on
	 * an enclosing object it keeps a value from swallowing one of these option phrases.
	 */
	private static final RegExpEvaluator PATTERN_CREDIT_AVAILABILITY_OPTIONS = Utils.regex("(BY ACCEPTANCE)|(BY NEGOTIATION)|(BY DEF PAYMENT)|(BY MIXED PYMT)|(BY PAYMENT)");
	/**
	 * Searched for inside a type's original pattern text; a simple type whose pattern contains it
	 * and whose name is one of the three names below is read by parseZCharSet instead of by
	 * pattern matching.
	 */
	private final static String STRING_SWIFT_Z = "z";
	private final static String STRING_SWIFT_NARRATIVE_8000 = "Narrative8000Characters";
	private final static String STRING_SWIFT_ENVELOPE_9000 = "EnvelopeContents9000z";
	private final static String STRING_SWIFT_ENVELOPE_9800 = "EnvelopeContents9800z";
	/**
	 * End markers used by parseZCharSet: a line break followed by a colon starts the next tag, a
	 * bare line break ends a block, and a line break followed by '-}' ends the whole message for
	 * the 9800 type.
	 */
	private final static String STRING_SWIFT_NEXT_TAG = "\r\n:";
	private final static String STRING_SWIFT_EOB = "\r\n";
	private final static String STRING_SWIFT_EOM = "\r\n-}";

	/**
	 * Checked after the top-level parse: when true, any characters the buffer still reports as
	 * available produce a FAILED_UNRECOGNISED_DATA_AT_END_OF_INPUT error.
	 */
	private boolean endOfDataRequired = true;

	/**
	 * Copied into the buffer only inside setReader and setInputStream, so changing these after the
	 * input has been set does not affect the buffer already in use.
	 */
	private int lookAhead = 16384;
	private int lookBehind = 16384;

	/**
	 * Single read cursor for the whole parse; every parse method reads, marks, rolls back and
	 * limits through it, so the order of calls on it is the parse state.
	 */
	private BorderedCharDataReader buffer = new BorderedCharDataReader(true);
	/**
	 * Stack of enclosing objects for the element being parsed, innermost at index 0 and outermost
	 * at the end; parseNode pushes before parsing and removes on each exit path, and readObject
	 * clears it.
	 */
	private LinkedList parentsTree = new LinkedList();

	/**
	 * Furthest buffer offset at which an identifier element failed validation;
	 * markLastFailurePosition only moves it forward.
	 */
	private int lastFailureOffset;

	/**
	 * Supplies fixed sizes, minimum sizes, maximum cardinalities, element order and the next
	 * initiator of an element; the parse methods ask it rather than reading these from the model.
	 */
	private Accelerator accelerator = new Accelerator();
	
	/**
	 * Passed to the Accelerator and to validateProperties; the constructors switch off its
	 * element, attribute and rule checks.
	 */
	private ValidationManager validationManager = new ValidationManager();

	/**
	 * TextualSource constructor.
	 */
	public TextualSource() {
		// Every constructor must switch these off; the Reader and InputStream constructors reach
		// this through this().
		validationManager.getConstraints().validateElements = false;
		validationManager.getConstraints().validateAttributes = false;
		validationManager.getConstraints().validateRules = false;
	}

	/**
	 * TextualSource copy constructor.
	 * 
	 * @param clone
	 *            existing object
	 */
	public TextualSource(TextualSource clone) {
		validationManager.getConstraints().validateElements = false;
		validationManager.getConstraints().validateAttributes = false;
		validationManager.getConstraints().validateRules = false;
		// Only the end-of-data flag is carried over; look-ahead, look-behind, the input and the
		// parse state start fresh, so the copy needs its own setReader or setInputStream before
		// use.
		this.endOfDataRequired = clone.endOfDataRequired;
	}

	/**
	 * Constructs a TextualSource with the specified Reader input data. This is equivalent to
	 * using the default constructor and explicitly calling the setReader()
	 * method.
	 * 
	 * @param reader
	 *            the source data to be used.
	 */
	public TextualSource(Reader reader) {
		this();
		setReader(reader);
	}

	/**
	 * Constructs a TextualSource with the specified InputStream data. This is
	 * equivalent to using the default constructor and explicitly calling the
	 * setInputStream() method.
	 * 
	 * @param stream
	 *            the source data to be used.
	 */
	public TextualSource(InputStream stream) {
		this();
		setInputStream(stream);
	}
	
	/**
	 * Checks whether data may be read.
	 * 
	 * @return true if parser can parse available data, false in the other case
	 *         or end of the data is come.
	 */
	public boolean ready() {
		// True while the buffer reports at least one available character; readObject uses it after
		// parsing to detect trailing data.
		return 0 < buffer.available();
	}

	/**
	 * Gets the maximum length of look ahead operations.
	 * 
	 * @return maximum length of look ahead operations
	 */
	public int getLookAhead() {
		return lookAhead;
	}

	/**
	 * Sets the maximum length of look ahead operations.
	 * 
	 * @param lookAhead
	 *            maximum length of look ahead operations
	 */
	public void setLookAhead(int lookAhead) {
		this.lookAhead = lookAhead;
	}

	/**
	 * Gets the maximum length of look behind operations.
	 * 
	 * @return maximum length of look behind operations
	 */
	public int getLookBehind() {
		return lookBehind;
	}

	/**
	 * Sets the maximum length of look behind operations.
	 * 
	 * @param lookBehind
	 *            maximum length of look behind operations
	 */
	public void setLookBehind(int lookBehind) {
		this.lookBehind = lookBehind;
	}

	/**
	 * Returns true when EOF is required after parsing. The default value is
	 * true
	 * 
	 * @return the endOfDataRequired
	 */
	public boolean isEndOfDataRequired() {
		return endOfDataRequired;
	}

	/**
	 * Whether EOF is required after parsing or validating. If EOF is required
	 * then extra data after the phrase are not allowed and ParserException is
	 * thrown. The default value is true
	 * 
	 * @param endOfDataRequired
	 *            true for require EOF
	 */
	public void setEndOfDataRequired(boolean endOfDataRequired) {
		this.endOfDataRequired = endOfDataRequired;
	}

	/**
	 * Sets a Reader data into the Source.
	 * 
	 * @param reader
	 *            Reader containing the data
	 * @param systemId
	 *            The URI for the source
	 */
	public void setReader(Reader reader, URI systemId) {
		super.setReader(reader, systemId);
		// Sizes are pushed into the buffer before initialize so the new input is read with the
		// current look-ahead and look-behind; an IOException from initialize is rethrown unchecked
		// as IllegalArgumentException.
		this.buffer.setLookAhead(lookAhead);
		this.buffer.setLookBehind(lookBehind);
		try {
			this.buffer.initialize(reader);
		} catch (IOException e) {
			throw new IllegalArgumentException(Utils.getMessage(e));
		}
	}


	/**
	 * Sets a Stream data into the Source.
	 * 
	 * @param stream
	 *            Stream containing the data
	 * @param systemId
	 *            The URI for the source
	 */
	public void setInputStream(InputStream stream, URI systemId) {
		super.setInputStream(stream, systemId);
		this.buffer.setLookAhead(lookAhead);
		this.buffer.setLookBehind(lookBehind);
		try {
			// Unlike setReader, the buffer is fed from reader(), the Reader available once the
			// superclass has taken the stream.
			this.buffer.initialize(reader());
		} catch (IOException e) {
			throw new IllegalArgumentException(Utils.getMessage(e));
		}
	}

	/**
	 * Reads data into a newly-created object, based on the {@link Element}
	 * passed in, defining all acceptable data in structural terms.
	 * 
	 * @param element
	 *            the structure that provide information about source structure
	 * 
	 * @return ComplexDataObject result after parsing data from data source
	 * @throws IOException
	 */
	public ComplexDataObject readObject(Element element) throws IOException {

		// properties checking and initializing
		if (element == null) {
			// Fails with a ParserException before createObject would be called on null.
			throw new ParserException("An element must be supplied for parsing", "");
		}

		// The new object is the root to fill; readObject(ComplexDataObject) parses straight into
		// it, and it is returned once parsing ends without an exception.
		ComplexDataObject result = (ComplexDataObject) element.createObject();
		this.readObject(result);
		return result;
	}

	/**
	 * Read next object and assign it to the context object
	 * <p>
	 * 
	 * @param context
	 *            CDO with {@link Element} information
	 * @throws IOException
	 */
	public void readObject(ComplexDataObject context) throws IOException {
		// properties checking and initializing
		if (null == getParseListener()) {
			// Installs a default listener so the batch handling in parseNode and the name
			// generation in generateNewName have a listener to consult.
			setParseListener(new DefaultParseListener());
		}
		List errors = new ArrayList();
		// parentsTree may still hold entries from an earlier call, so it is reset before each
		// top-level parse.
		this.parentsTree.clear();
		if (this.isEnabledLogFor(context, Level.DEBUG)) {
			printProperties(context);
		}
		// Warnings are kept apart and reported only when the parse also fails; input starting with
		// '<?xml' that still parses cleanly raises nothing.
		List warnings = checkTheTextualBelonging(context);

		// A DocumentRoot's child element is chosen first; any other object is parsed as its own
		// defining element and passed as both node and context, so parseNode fills it in place,
		// neither pushing it on parentsTree nor adding it to a parent.
		if (context instanceof DocumentRoot) {
			parseFromDocumentRoot(context, errors);
		} else {
			parseNode(context, context.getDefiningElementDecl(), context, errors);
		}
		// Runs after the whole tree is parsed; the message quotes the text from get20Characters to
		// show where unread data starts.
		if (isEndOfDataRequired() && this.ready()) {
			this.createError(ValidationResultEnum.FAILED_UNRECOGNISED_DATA_AT_END_OF_INPUT, context, null, new EventMessage("found '").with(Utils.escape(this.buffer.get20Characters())).with("'"), errors);
		}

		if (this.isEnabledLogFor(context, Level.INFO)) {
			this.info(null, context, "RESULT : " + ((errors.isEmpty()) ? "success" : "failed"));
		}
		if (!errors.isEmpty()) {
			// Warnings go first so the XML hint leads the list; both lists pass through
			// parserErrors, which prunes them before they are thrown.
			if (!warnings.isEmpty()) {
				warnings.addAll(errors);
				throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, parserErrors(warnings));
			}

			throw new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, parserErrors(errors));

		}

	}

	/**
	 * Allows access to a direct raw binary stream based on input data.
	 * 
	 * @return an InputStream of the data
	 */
	public InputStream getMarkableInputStream() {
		// parseFromDocumentRoot marks this stream to let the root type peek at the leading data.
		return buffer.getDataStream();
	}

	/**
	 * Creates a new TextualSource with the same end-of-data setting as this
	 * source.
	 */
	public Object clone() {
		return new TextualSource(this);
	}


	private void parseFromDocumentRoot(ComplexDataObject context, List errors) throws IOException {
		// drt is the type of the root's defining element; its lookupExpectedElement inspects the
		// start of the data to pick the matching child declaration.
		ComplexDataType drt = (ComplexDataType) context.getDefiningElementDecl().getType();

		InputStream stream = this.getMarkableInputStream();
		stream.mark(1);
		Element expected = drt.lookupExpectedElement(stream, context.getDefiningElementDecl(), drt);
		stream.close();

		// With no discriminator match, a root with exactly one declaration falls back to it, more
		// than one is ambiguous and throws, and zero leaves expected null so nothing is parsed and
		// only the end-of-data check can report the input.
		if (null == expected) {
			int elementDeclCount = context.getType().getElementDeclCount();
			if (elementDeclCount > 1) {
				throw new ParserException(ValidationResultEnum.FAILED_CARDINALITY_TEST, context.getName(), "DocumentRoot can't hold more than one element for this source without specifying a discriminator");
			} else if (elementDeclCount == 1) {
				expected = context.getType().getElementDecl(0);
			}
		}

		// node is null here, so parseNode creates the child object, pushes the root on parentsTree
		// and adds the result to the root.
		if (expected != null)
			parseNode(null, expected, context, errors);
	}

	private Object parseNode(ComplexDataObject node, Element element, ComplexDataObject context, List errors) throws IOException {

		// At end of data nothing is parsed and null is returned, which the content-model parsers
		// treat as an absent element.
		if (buffer.eof()) {
			return null;
		}

		// tree filling
		if (node != context) {
			parentsTree.addFirst(context);
		}
		if (isEnabledLogFor(context, Level.DEBUG)) {
			debug(element, context, "Starting parse");
		}

		DataType type = element.getType();
		// Volatile element types skip delimiter, wrapper and initiator handling and limit setting.
		// A failed prefix leaves its error in errors, pops parentsTree and returns null.
		if (!type.isVolatileElement() && !parsePrefixAndSetLimit(context, element, errors)) {
			parentsTree.remove(context);
			return null;
		}
		Object result;
		ParseListener parseListener = getParseListener();
		// Types that are neither complex nor simple cannot be read and fail with a format error.
		if (type instanceof ComplexDataType) {
			result = parseComplexDataType(node, parseListener, (ComplexDataType) type, element, context, errors);
		} else if (type instanceof SimpleDataType) {
			result = parseSimpleDataType(type, element, context, errors);
		} else {
			if (isEnabledLogFor(context, Level.WARN)) {
				warn(element, context, "Unparseable type " + type.getName());
			}
			createError(ValidationResultEnum.FAILED_FORMAT_ERROR, context, element, new EventMessage(), errors);
			parentsTree.remove(context);
			return null;
		}

		// onBatchEntryParsed / onBatchEntryFailed
		ComplexDataType parentType = context.getType();
		// An element counts as a batch entry when its parent type is processed as a batch or the
		// listener flags it as an additional batch; a null listener rules out both.
		boolean isBatchEntry = (null != parseListener && (parentType.isProcessAsBatch() || parseListener.isAdditionalBatch(element)));
		// True only for the parent's last declaration; with three declarations only index 2
		// qualifies.
		boolean isLastBatchOption = parentType.getElementDeclIndex(element) == parentType.getElementDeclCount() - 1;
		// When the last option of a non-choice batch parsed with errors, everything the buffer
		// still reports is consumed and attached to the result, so onBatchEntryFailed later
		// receives the partial entry together with the rest of the input.
		if (result != null && !errors.isEmpty() && isBatchEntry && isLastBatchOption && parentType.getContentModel() != ContentModelEnum.CHOICE) {
			// attempt to fill onBatchEntryParsed(data before error) when input
			// will be at EOF
			result = attemptToFillBatchEntry(result);
		}

		// Runs even when parsing produced errors, so closing wrappers, terminators and postfix
		// delimiters are still handled and the limit from parsePrefixAndSetLimit is released.
		if (!parseSuffixAndUnsetLimit(context, element, errors)) {

			parentsTree.remove(context);
			return null;
		}

		// Alignment follows the suffix, so the next element starts on a border counted from the
		// buffer offset after this element's terminator and delimiter.
		alignToBorder(context, element, errors);
		if (node != context) {
			if (null != result) {
				// Non-batch values are stored only when this element produced no errors; otherwise
				// result becomes null, which callers read as a failed attempt to roll back.
				if (!isBatchEntry && (parseListener == null || !parseListener.isAdditionalBatch(element))) {
					if (errors.isEmpty()) {
						// this trick will allow to fail faster unknown element
						try {
							if (this.isEnabledLogFor(context, Level.DEBUG)) {
								debug(element, context, "Adding instance");
							}

							// If addElement throws for any reason, the value is kept under a
							// generated name through addWrongElement rather than lost.
							context.addElement(element.getName(), result);
						} catch (Exception e) {
							if (this.isEnabledLogFor(context, Level.DEBUG)) {
								debug(element, context, "Trying to reconstruct element with value '" + Utils.escape(result.toString()) + "'");
							}

							addWrongElement(context, element, result);
						}
					} else {
						result = null;
					}
				} else {
					if (errors.isEmpty()) {
						// The listener decides whether the entry is kept: a non-null return stores
						// it in the parent, null leaves it out and only a debug line records that.
						Object needToAdd = parseListener.onBatchEntryParsed(result);

						if (null != needToAdd) {
							if (this.isEnabledLogFor(context, Level.DEBUG)) {
								debug(element, context, "Adding batch entry");
							}

							context.addElement(element.getName(), result);
						} else if (this.isEnabledLogFor(context, Level.DEBUG)) {

							debug(element, context, "Batch entry flushed on client request");
						}
					} else if (parentType.getContentModel() == ContentModelEnum.CHOICE && (parentType.getContentModel() != ContentModelEnum.CHOICE || !isLastBatchOption)) {
						// do not call onBatchEntryFailed on non-final choices
						result = null;
					} else {
						// Any other failed batch entry goes to the listener with its partial
						// result and an exception holding the pruned errors, and errors is cleared
						// so the failure does not stop the enclosing parse.
						ParserException e = new ParserException(ValidationResultEnum.FAILED_FORMAT_ERROR, context.getName(), parserErrors(errors));
						if (this.isEnabledLogFor(context, Level.DEBUG)) {
							debug(element, context, "Batch entry failed to parse");
						}
						parseListener.onBatchEntryFailed(result, e);
						errors.clear();
					}
				}
			}
			// Pops the context pushed at the top; each earlier return path that pushed also
			// removes it.
			parentsTree.remove(context);
		}
		return result;
	}

	private Object parseComplexDataType(ComplexDataObject node, ParseListener parseListener, ComplexDataType complexType, Element element, ComplexDataObject context, List errors) throws IOException {
		// Same batch test as in parseNode but applied to this type itself rather than its parent;
		// onStartBatch and onEndBatch bracket the parse of its content.
		boolean isBatch = (null != parseListener && (complexType.isProcessAsBatch() || parseListener.isAdditionalBatch(element)));
		if (isBatch) {
			parseListener.onStartBatch(element);
			// A batch that is neither delimited nor made of terminated entries only logs a warning
			// and parsing goes on.
			if (!isValidBatch(complexType) && this.isEnabledLogFor(context, Level.WARN)) {
				warn(element, context, "The type " + complexType.getName() + " is marked as a batch but it not delimited and does not contain terminated entries");
			}

		}
		// Ignored elements are skipped in the buffer by ignoredElement and yield null; the
		// sequence parser still counts them as found.
		if (!element.isIgnoredElement()) {
			Object result = parseComplexObject(context, node, element, errors);
			if (isBatch) {
				parseListener.onEndBatch(element);
			}

			return result;
		}
		ignoredElement(complexType, element, context);

		return null;
	}

	private Object parseSimpleDataType(DataType type, Element element, ComplexDataObject context, List errors) throws IOException {
		if (!element.isIgnoredElement()) {
			return parseSimpleObject(element, context, errors);
		}
		ignoredElement(type, element, context);

		return null;
	}

	private void ignoredElement(DataType type, Element element, ComplexDataObject cdo) throws IOException  {

		// Skips an ignored element's data without building a value. Binary word types skip their
		// byte width, other simple types need equal min and max sizes or a terminator, complex
		// types need a terminator, and any other case throws a set-up error.
		if (type instanceof SimpleDataType) {
			if ((element.getType() instanceof UnsignedByteDataType) || (element.getType() instanceof Unsigned1ByteWordDataType) || (element.getType() instanceof Signed1ByteWordDataType)) {
				buffer.skip(1);
			} else if ((element.getType() instanceof UnsignedShortDataType) || (element.getType() instanceof Unsigned2ByteWordDataType) || (element.getType() instanceof Signed2ByteWordDataType)) {
				buffer.skip(2);
			} else if ((element.getType() instanceof Unsigned4ByteWordDataType) || (element.getType() instanceof UnsignedIntDataType) || (element.getType() instanceof Signed4ByteWordDataType)) {
				buffer.skip(4);
			} else if ((element.getType() instanceof Unsigned8ByteWordDataType) || (element.getType() instanceof Signed8ByteWordDataType)) {
				buffer.skip(8);
			} else if (element.getType() instanceof UnboundByteDataType) {
				// Equal, non-negative min and max lengths fix the width; otherwise the length
				// comes from the element's length constraint evaluated against cdo.
				if (((UnboundByteDataType) type).getMaxLength() == ((UnboundByteDataType) type).getMinLength() && ((UnboundByteDataType) type).getMaxLength() > -1) {
					buffer.skip(((UnboundByteDataType) type).getMaxLength());
				} else {
					try {
						XPathStatement lengthConstraint = element.getLengthConstraint();
						// Any exception while evaluating the constraint or skipping is caught and
						// parsing continues from wherever the buffer stands.
						int length = lengthConstraint == null ? -1 : IOXPathFactory.getInstance(lengthConstraint).getNumber(cdo).intValue();
						buffer.skip(length);
					} catch (Exception e) {
						// properties are not filled in right
					}
				}
			} else if ((element.getType() instanceof HexBinaryDataType) || (element.getType() instanceof Base64BinaryDataType)) {
				int size = ((SimpleDataType) type).getMaxSize();
				buffer.skip(size);
			} else {
				// Equal min and max sizes mean a fixed width, so exactly that many characters are
				// skipped.
				if (((SimpleDataType) type).getMinSize() == ((SimpleDataType) type).getMaxSize()) {
					int idx = ((SimpleDataType) type).getMaxSize();
					buffer.skip(idx);
				} else {
					if (type.getTerminator() != null) {
						String[] terminators = type.getTerminator();
						int idx = -1;
						int pos = -1;
						int bufferIndex = -1;
						// Each terminator is searched for ahead; the earliest match wins, and
						// because the comparison is strict a tie keeps the terminator listed
						// first.
						for (int count = 0; count < terminators.length; count++) {
							// The nearest terminator found wins. Positions from indexOf are
							// absolute buffer offsets, not distances from the current offset.
							if ((bufferIndex = buffer.indexOf(terminators[count])) != -1 && (idx == -1 || bufferIndex < idx)) {
								idx = bufferIndex;
								pos = count;
							}
						}
						if (pos == -1) {
							throw new ParserException(ValidationResultEnum.FAILED_TERMINATOR_NOT_FOUND, element.getName(), "Terminator not found for ignored element");
						}
						// Skips up to and including the terminator: with the cursor at 100 and a
						// two-character terminator found at 130, 130 + 2 - 100 = 32 characters are
						// skipped, landing at 132.
						buffer.skip(idx + terminators[pos].length() - buffer.getLocator().getOffset());
					} else {
						throw new ParserException("Volatile Type Setup Error", "Incorrect set up of volatile type.  Must be fixed length or have a terminator.");
					}
				}
			}
		} else if (type instanceof ComplexDataType) {
			//Complex Type
			if (type.getTerminator() != null) {
				// Same nearest-terminator search as for simple types: an ignored complex element
				// runs up to and including the earliest terminator.
				String[] terminators = type.getTerminator();
				int idx = -1;
				int pos = -1;
				int bufferIndex = -1;
				for (int count = 0; count < terminators.length; count++) {
					if ((bufferIndex = buffer.indexOf(terminators[count])) != -1 && (idx == -1 || bufferIndex < idx)) {
						idx = bufferIndex;
						pos = count;
					}
				}
				if (pos == -1) {
					throw new ParserException(ValidationResultEnum.FAILED_TERMINATOR_NOT_FOUND, element.getName(), "Terminator not found for ignored element");
				}
				buffer.skip(idx + terminators[pos].length() - buffer.getLocator().getOffset());
			} else {
				throw new ParserException("Volatile Type Setup Error", "Incorrect set up of volatile type.  Must have a terminator.");
			}
		} else {
			throw new ParserException("Volatile Type Setup Error", "Error setting up Volatile Type.");
		}

	}

	private boolean parsePrefixAndSetLimit(ComplexDataObject context, Element element, List errors) throws IOException {

		// Delimiters and wrappers come from the parent type, initiators and terminators from the
		// element's own type; the steps below consume delimiter, wrapper and initiator in that
		// order and then set one read limit.
		ComplexDataType parent = context.getType();
		DataType child = element.getType();

		final String[] parentTerminators = parent.getTerminator();
		final String[] terminators = child.getTerminator();
		final String[] initiators = child.getInitiator();
		final String[] delimiters = parent.getDelimiter();
		final String[] delimiterWrappers = parent.getDelimiterFieldWrapper();
		String delimiterWrapper = null;
		boolean quoted = false;

		// Delimiter checking
		if (delimiters != null) {
			if (isEnabledLogFor(context, Level.DEBUG)) {
				debug(element, context, "Delimited field found");
			}
			// startsFrom only checks the text at the cursor and returns the first listed delimiter
			// found there, or null.
			String delimiter = startsFrom(delimiters);
			// A prefix delimiter must precede every element, so its absence is an error that stops
			// this element.
			if (DelimiterLocationEnum.PREFIX == parent.getDelimiterLocation()) {
				if (null == delimiter) {
					infoNotFound(element, context, "prefix delimiter", delimiters);
					createError(ValidationResultEnum.FAILED_DELIMITER_NOT_FOUND, context, element, new EventMessage("expecting ").with(Utils.arrayToStringBuffer(delimiters)), errors);
					return false;
				} else {
					buffer.skip(delimiter.length());
				}
			} else if (DelimiterLocationEnum.INFIX == parent.getDelimiterLocation()) {
				// An infix delimiter sits between elements: once the context holds at least one
				// element, a delimiter is required before the next.
				if (0 < getTotalElementCount(context)) {
					if (null == delimiter) {
						infoNotFound(element, context, "infix delimiter", delimiters);
						createError(ValidationResultEnum.FAILED_DELIMITER_NOT_FOUND, context, element, new EventMessage("expecting ").with(Utils.arrayToStringBuffer(delimiters)), errors);
						return false;
					} else {
						buffer.skip(delimiter.length());
					}
				} else if (getTotalElementCount(context) == 0 && !isFirstOptionalElement(parent, element) && delimiter != null && !(element.getType() instanceof ComplexDataType)) {
					buffer.skip(delimiter.length());
				}
			} else if (DelimiterLocationEnum.POSTFIX == parent.getDelimiterLocation()) {              //NOSONAR
				//will be checked in parseSuffixAndUnsetLimit
			}

			// Wrappers apply only to simple elements; a leading wrapper is consumed and marks the
			// field as quoted for the limit handler.
			if (!(element.getType() instanceof ComplexDataType) && delimiterWrappers != null) {
				delimiterWrapper = startsFrom(delimiterWrappers);
				if (null != delimiterWrapper) {
					if (this.isEnabledLogFor(context, Level.INFO)) {
						info(element, context, "Delimited field wraper '" + Utils.escape(delimiterWrapper) + "' found and parsed");
					}

					buffer.skip(delimiterWrapper.length());
					quoted = true;
				}
			}

		}

		// Initiator checking
		if (null != initiators) {
			if (this.isEnabledLogFor(context, Level.DEBUG)) {
				debug(element, context, "Initiated field found");
			}
			buffer.acquireLimit(initiators);
			// A missing initiator fails this element with an error; parseNode then returns null,
			// which its caller treats as not found.
			String initiator = startsFrom(initiators);
			if (null == initiator) {
				infoNotFound(element, context, "initiator", initiators);
				createError(ValidationResultEnum.FAILED_INITIATOR_NOT_FOUND, context, element, new EventMessage("expecting ").with(Utils.arrayToStringBuffer(initiators)), errors);
				return false;
			}
			buffer.skip(initiator.length());
			if (this.isEnabledLogFor(context, Level.DEBUG)) {
				debug(element, context, "Initiator '" + Utils.escape(initiator) + "' found and parsed");
			}
		}
		// The limit handler receives all four settings before a limit is chosen; quoted is true
		// only when a wrapper was consumed above.
		buffer.getLimitHandler().setValues(delimiters, delimiterWrappers, terminators, quoted);

		// Only one limit is set, in priority order: an opened wrapper, then the element's
		// terminators, then the parent's delimiters, so a quoted field is bounded by its wrapper
		// even if a delimiter appears inside it.
		if (null != delimiterWrapper) {
			buffer.setLimit(delimiterWrappers, false);
		} else if (null != terminators) {
			buffer.setLimit(terminators, false);
		} else if (null != delimiters) {
				// With both delimiters and parent terminators, and a location other than postfix,
				// whichever comes first decides the limit. With ',' as delimiter, ';' as parent
				// terminator and remaining text 'x;y,z', ';' comes first, so the field is limited
				// to 'x' rather than 'x;y'.
				if (parentTerminators != null && (DelimiterLocationEnum.POSTFIX != parent.getDelimiterLocation())) {
					//check if parent terminators appear in any of the inputs before the next delimiter
					int parentTerminatorIndex = Integer.MAX_VALUE;
					boolean foundParentTerminator = false;
					for(int i = 0; i < parentTerminators.length; i++) {
						int index = buffer.indexOf(parentTerminators[i]);
						if (index != -1 && index < parentTerminatorIndex) {
							parentTerminatorIndex = index;
							foundParentTerminator = true;
						}
					}

					int delimiterIndex = Integer.MAX_VALUE;
					for(int i = 0; i < delimiters.length; i++) {
						int index = buffer.indexOf(delimiters[i]);
						if (index != -1 && index < delimiterIndex) {
							delimiterIndex = index;
						}
					}

					if (foundParentTerminator && parentTerminatorIndex < delimiterIndex) {
						//found a Parent Terminator before the next Delimiter, so set a limit to the next Parent Terminator
						buffer.setLimit(parentTerminators, false);
					} else {
						//Parent Terminator was not found in the inputs or was after the next Delimiter, so set the limit to the next Delimiter
						buffer.setLimit(delimiters, DelimiterLocationEnum.INFIX == parent.getDelimiterLocation());
					}
				} else {
					// Without parent terminators, or with postfix delimiters, the limit is the
					// next delimiter; the flag passed is true only for infix delimiters.
					buffer.setLimit(delimiters, DelimiterLocationEnum.INFIX == parent.getDelimiterLocation());
				}
		}

		return true;
	}

	private ComplexDataObject parseComplexObject(ComplexDataObject context, ComplexDataObject result, Element element, List errors) throws IOException {
		if (isEnabledLogFor(context, Level.DEBUG)) {
			debug(element, context, "Complex node found");
		}

		// The content model picks the strategy; each returns the filled node, or null when nothing
		// matched.
		ComplexDataType complexType = (ComplexDataType) element.getType();

		if (complexType.getContentModel() == ContentModelEnum.SEQUENCE) {

			result = parseSequenceContentModel(context, element, result, errors);
		} else if (complexType.getContentModel() == ContentModelEnum.CHOICE) {

			result = parseChoiceContentModel(context, element, result, errors);
		} else if (complexType.getContentModel() == ContentModelEnum.ALL) {

			result = parseAllContentModel(context, element, result, errors);
		} else {
			if (this.isEnabledLogFor(context, Level.WARN)) {
				warn(element, context, "Error - content model of complex node is invalid");
			}
			// An unknown content model records an error, but result keeps its incoming value and
			// is still returned.
			createError(ValidationResultEnum.FAILED_RUNTIME_EXCEPTION, result, element, new EventMessage(), errors);
		}

		// Identifier elements are validated as soon as they are built, so a wrong identifier makes
		// this alternative fail; markLastFailurePosition records how far the parse got.
		if (null != result && element.isIdentifier()) {
			validate(context, element, result, errors);
			if (!errors.isEmpty()) {
				markLastFailurePosition();
			}

		}

		return result;
	}

	/**
	 * Model simple node
	 * 
	 * @param element
	 *            element that contain model info
	 * @param parent
	 *            parent element for current simple node
	 * @param errors
	 *            the List of errors that can occured during simple object
	 *            parsing
	 * @return Object result
	 * @throws IOException
	 *             if error on reading occurs
	 * @throws ParserException
	 */
	protected Object parseSimpleObject(Element element, ComplexDataObject parent, List errors) throws IOException {
		if (this.isEnabledLogFor(parent, Level.DEBUG)) {
			debug(element, parent, "Simple node found");
		}

		Object result = null;
		boolean isIdentifier = element.isIdentifier();
		String patternMatch = null;
		SimpleDataType simpleType = (SimpleDataType) element.getType();

		// First of all try to parse based on delimiters if possible
		if (!isIdentifier && null != parent.getType().getDelimiter()) {
			result = parseNonIdentifierDelimitedValue(element, parent, errors);
		} else if (!Utils.empty(element.getFixedValue())) {
			if (this.isEnabledLogFor(parent, Level.DEBUG)) {
				debug(element, parent, "Fixed value node found");
			}

			String str = element.getFixedValue();
			// The fixed value must appear exactly at the cursor; it is parsed from the model's own
			// string, not from the input, and the buffer then moves past it.
			if (buffer.startsFrom(str)) {
				result = element.parseObject(str);
				buffer.skip(str.length());
			} else {
				if (this.isEnabledLogFor(parent, Level.INFO)) {
					info(element, parent, "Fixed value '" + Utils.escape(str) + "' not found in data");

				}
				createError(ValidationResultEnum.FAILED_FIXED_VALUE_MISMATCH, parent, element, new EventMessage("expecting '").with(Utils.escape(str)).with("'"), errors);
			}
			// Second check for fixed size field
		} else {
			int size;
			// computeFixedSize returns a negative value when the element has no fixed size, so
			// zero counts as a fixed, empty width.
			if (0 <= (size = accelerator.computeFixedSize(parent, element, this, element, parent, this.validationManager))) {
				if (this.isEnabledLogFor(parent, Level.DEBUG)) {
					debug(element, parent, "Fixed size simple node found with length " + size + " characters");
				}

				int acquiredSize = size;
				// For an unmarked fixed field with no terminator, delimiter or initiator, the
				// width is cut where a following initiator starts; if that initiator appears
				// before size characters, the field is reported as too short instead of being read
				// across it.
				if (0 < size && null == simpleType.getTerminator() && null == parent.getType().getDelimiter() && null == simpleType.getInitiator()) {
					acquiredSize = acquireSizeAgainstNextInitiator(element, size);
				}
				// A 10-character field with 7 characters available, or with an initiator found 4
				// characters ahead, yields FAILED_NOT_ENOUGH_DATA quoting the smaller count.
				if (buffer.available(size) < size || acquiredSize < size) {
					if (this.isEnabledLogFor(parent, Level.DEBUG)) {
						debug(element, parent, "Fixed size " + size + " character value not found in " + Math.min(buffer.available(), acquiredSize) + " characters of available data");
					}

					createError(ValidationResultEnum.FAILED_NOT_ENOUGH_DATA, parent, element, new EventMessage("found ").with(Math.min(buffer.available(), acquiredSize)).with(" characters, required ").with(size), errors);
				} else {
					result = parseLimitedChars(size, parent, element, errors);
				}
			} else if ((simpleType.getEnumeration() != null) && (simpleType.getEnumeration().getCount() > 0)) {
				result = parseEnumerationDataType(element, parent, errors, result, simpleType);
			} else if (simpleType instanceof BooleanDataType) {
				result = parseBooleanDataType(element, parent, errors, (BooleanDataType) simpleType);
			} else if (simpleType instanceof GenericDateDataType) {
				result = parseGenericDateDataType(element, parent, errors, (GenericDateDataType) simpleType);
			} else if (simpleType instanceof NumberDataType) {
				result = parseNumberDataType(element, parent, errors, (NumberDataType) simpleType);
			} else if ((null != (patternMatch = simpleType.getOriginalPatternMatch()) && -1 != patternMatch.indexOf(STRING_SWIFT_Z)) // Does regex contain "z"?
								&& ( simpleType.getName().equals(STRING_SWIFT_NARRATIVE_8000) || 
										 simpleType.getName().equals(STRING_SWIFT_ENVELOPE_9000
												)
										 || simpleType.getName().equals(STRING_SWIFT_ENVELOPE_9800))) {
				// Byzantine irrationality of SWIFT
				if (this.isEnabledLogFor(parent, Level.DEBUG)) {
					debug(element, parent, "The Byzantine irrationality of SWIFT discovered. Try to parse ZChar");
				}

				if (simpleType.getName().equals(STRING_SWIFT_NARRATIVE_8000) || simpleType.getName().equals(STRING_SWIFT_ENVELOPE_9000) || simpleType.getName().equals(STRING_SWIFT_ENVELOPE_9800)) {
					result = parseZCharSet(buffer.getOffset(), parent, element, errors);
					return result;
				}
			} else {

				// Starts from everything available; without a terminator or delimiter the size is
				// cut at the next initiator of a following element.
				size = buffer.available();
				if (null == simpleType.getTerminator() && null == parent.getType().getDelimiter()) {
					size = acquireSizeAgainstNextInitiator(element, buffer.available());
				}
				// For SWIFT-pattern types with more than three characters left, the text up to and
				// including the next colon is checked against the tag pattern. With the cursor at
				// 200 on ':32A:' and the next colon at 204, end = 204 - 200 + 1 = 5 and ':32A:'
				// matches, so the field counts as absent.
				if (PatternTypeEnum.SWIFT == simpleType.getPatternType() && 3 < buffer.available()) {
					final int offset = buffer.getOffset();
					final int end = buffer.indexOf(":", offset + 1) - offset + 1;
					if (0 < end && PATTERN_SWIFT_TAG.matches(buffer.lookUp(end))) {
						return null;
					} else if (size > 0 && PATTERN_CREDIT_AVAILABILITY_OPTIONS.matches(buffer.lookUp(size))) {
						if (parentsTree.size() > 2) {
							// If we have a stack of 1st, 2nd, 3rd, and 4th deep
							// and if 3rd starts with :41 then we know the parse
							// has gone too far
							if (parentsTree.get(2).toString().startsWith(":41")) {
								return null;
							}
						}
					}
				}

				// Without a pattern the remaining data is taken up to the type's maximum size;
				// when more is available only the maximum is read, with an error added if even
				// that yields no value.
				if (null == simpleType.getPatternMatch()) {
					if (this.isEnabledLogFor(parent, Level.DEBUG)) {
						debug(element, parent, "Assigning remaining data");
					}

					if (size <= simpleType.getMaxSize()) {
						result = parseLimitedChars(size, parent, element, errors);
					} else {
						result = parseLimitedChars(simpleType.getMaxSize(), parent, element, errors);
						if (null == result) {
							createError(ValidationResultEnum.FAILED_NOT_ENOUGH_DATA, parent, element, new EventMessage("found ").with(size).with(" characters, required ").with(simpleType.getMaxSize()), errors);
						}
					}
					return result;
				} else {
					if (this.isEnabledLogFor(parent, Level.DEBUG)) {
						debug(element, parent, "Variable size, pattern based node found");
					}
					String pattern = simpleType.getPatternMatch();
					String value = null;
					// Shrinks the candidate until the text from the cursor matches the whole
					// pattern, which gives the longest match. With '123ABCDEFG' available and a
					// digits-only pattern, sizes 10 down to 4 fail and size 3 yields '123'.
					while (0 < size && !Utils.matches(value = buffer.lookUp(size), pattern)) {
						--size;
					}
					// When no length from 1 upward matched, an empty match is still accepted if
					// the pattern allows it.
					if (0 >= size && Utils.matches("", pattern)) {
						value = "";
					}
					// The match must also reach the minimum size; a ParserException records a
					// format error and the buffer stays where it was.
					if (size >= accelerator.computeMinSize(parent, element, this, element, parent, this.validationManager) && null != value) {
						try {
							if (isEnabledLogFor(parent, Level.DEBUG)) {
								debug(element, parent, "Attempting to parse '" + Utils.escape(value) + "'");
							}

							result = element.parseObject(value);
							buffer.skip(value.length());
							return result;
						} catch (ParserException re) {
							createError(ValidationResultEnum.FAILED_FORMAT_ERROR, parent, element, re, errors);
						}
					}
				}
			}
		}
		// Identifier values are validated here too; a failure discards the value so the caller can
		// try another alternative.
		if (null != result && isIdentifier) {
			validate(parent, element, result, errors);
			if (!errors.isEmpty()) {
				markLastFailurePosition();
				return null;
			}
		}

		return result;
	}

	private Object parseNonIdentifierDelimitedValue(Element element, ComplexDataObject parent, List errors) throws IOException {
		if (this.isEnabledLogFor(parent, Level.DEBUG)) {
			debug(element, parent, "Non identifying element found within a delimited parent");
		}

		// Takes whatever buffer.available() reports after parsePrefixAndSetLimit has set this
		// field's limit.
		Object result = parseAvailableChars(parent, element, errors);
		return result;
	}

	private Object parseEnumerationDataType(Element element, ComplexDataObject parent, List errors, Object result, SimpleDataType simpleType) throws IOException {
		if (isEnabledLogFor(parent, Level.DEBUG)) {
			debug(element, parent, "Variable size, non-terminated simple node found with enumeration");
		}
		Enumeration enumeration = simpleType.getEnumeration();
		int count = enumeration.getCount();
		// Values are tried from the last declared to the first and the loop stops at the first
		// match; with 'AB' declared before 'ABC' and input 'ABCD', 'ABC' is tried first and wins.
		for (int i = count; i-- > 0 && null == result;) {
			String str = enumeration.getValue(i);
			if (isEnabledLogFor(parent, Level.DEBUG)) {
				debug(element, parent, "Attempting to find " + (enumeration instanceof DefaultEnumeration ? "case-" + (((DefaultEnumeration) enumeration).isCaseSensitive() ? "" : "in") + "sensitive " : "") + "enumeration value '" + str + "'");
			}
			// Only a DefaultEnumeration can match case-insensitively; any other enumeration
			// compares case-sensitively.
			if (buffer.startsFrom(str, !(enumeration instanceof DefaultEnumeration) || ((DefaultEnumeration) enumeration).isCaseSensitive())) {
				result = parseLimitedChars(str.length(), parent, element, errors);
			}
		}
		if (null == result) {
			EventMessage eventMessage = new EventMessage();
			// The message lists every declared value, prefixed by the enumeration's error code
			// when it has one.
			if (enumeration.getErrorCode() == null) {
				eventMessage.with("");
			} else {
				eventMessage.with(enumeration.getErrorCode()).with(": ");
			}
			eventMessage.with("expecting '");
			for (int i = 0; i < count; i++) {
				if (i != 0) {
					eventMessage.with("', '");
				}
				eventMessage.with(Utils.escape(enumeration.getValue(i)));
			}
			eventMessage.with("'");
			if (this.isEnabledLogFor(parent, Level.INFO)) {
				info(element, parent, "Attempt to find " + (count > 1 ? "one of " : "") + (count + " enumeration value" + (count == 1 ? "" : "s")) + " in data '" + Utils.escape(buffer.lookUp(buffer.available())) + "' failed");
			}

			createError(ValidationResultEnum.FAILED_ENUMERATION_MISMATCH, parent, element, eventMessage, errors);
		}
		return result;
	}

	private Object parseBooleanDataType(Element element, ComplexDataObject parent, List errors, BooleanDataType simpleType) throws IOException {
		if (this.isEnabledLogFor(parent, Level.DEBUG)) {
			debug(element, parent, "Variable size, non-terminated boolean node found with no enumeration");
		}

		BooleanDataType booleanType = simpleType;
		String booleanPad = booleanType.getPad();
		int size = buffer.available();
		// Leading pad characters are skipped first and the window shrinks by the count parsePad
		// reports; after a successful parse, trailing pad within the unused part of the window is
		// skipped too.
		size -= parsePad(booleanPad, size);
		String value = buffer.lookUpmost(size);
		if (this.isEnabledLogFor(parent, Level.DEBUG)) {
			debug(element, parent, "Attempting to parse boolean from '" + Utils.escape(buffer.lookUp(buffer.available())) + "'");
		}
		ParsePosition pp = new ParsePosition(0);
		Object result = booleanType.parseObject(value, pp);
		int ppIndex = pp.getIndex();
		// A result whose parse position is still 0 consumed nothing and counts as a failure.
		if ((null == result) || (0 >= ppIndex)) {
			if (isEnabledLogFor(parent, Level.INFO)) {
				info(element, parent, "Boolean value not found in data");
			}

			createError(ValidationResultEnum.FAILED_FORMAT_ERROR, parent, element, new EventMessage("expecting '").with(Utils.escape(booleanType.getTrueValue())).with("' or '").with(Utils.escape(booleanType.getFalseValue())).with("'"), errors);
		} else {
			buffer.skip(pp.getIndex());
			parsePad(booleanPad, size - ppIndex);
		}
		return result;
	}

	private Object parseNumberDataType(Element element, ComplexDataObject parent, List errors, NumberDataType simpleType) throws IOException {
		if (isEnabledLogFor(parent, Level.DEBUG)) {
			debug(element, parent, "Variable size, non-terminated number node found with no enumeration");
		}
		NumberDataType numberType = simpleType;
		int size;
		String numberPad = numberType.getPad();
		// With a pad, the field width is the pad amount and at most width minus minimum size
		// leading pad characters are skipped, so the minimum remains to parse; pad amount 10 and
		// minimum 1 allow up to 9, and if 5 are skipped, 5 characters are parsed.
		if (!(Utils.empty(numberPad))) {
			size = numberType.getPadAmount();
			// A non-positive pad amount only logs a warning and falls back to the maximum size
			// capped by the available data.
			if (0 >= size) {
				warn(element, parent, "Padding set to " + size + " character. Probably error.");
				size = Math.min(numberType.getMaxSize(), buffer.available());
			}
			size -= parsePad(numberPad, size - numberType.getMinSize());
		} else {
			size = Math.min(numberType.getMaxSize(), buffer.available());
		}
		String value = buffer.lookUpmost(size);
		if (isEnabledLogFor(parent, Level.DEBUG)) {
			debug(element, parent, "Attempting to parse number from '" + Utils.escape(value) + "'");
		}
		ParsePosition pp = new ParsePosition(0);
		Object result;
		if (!(Utils.empty(value))) {
			// parseObject reports in pp where the number ends; only that many characters are
			// consumed, and the trailing pad check covers the rest of the window.
			result = numberType.parseObject(value, true, pp);
			int ppIndex = pp.getIndex();
			if ((0 == ppIndex) || null == result) {
				if (this.isEnabledLogFor(parent, Level.INFO)) {
					info(element, parent, "Number value not found in data");
				}

				createError(ValidationResultEnum.FAILED_FORMAT_ERROR, parent, element, new EventMessage("expecting number in format '").with(Utils.escape(numberType.getFormatPattern())).with("'"), errors);
			} else {
				buffer.skip(ppIndex);
				if (this.isEnabledLogFor(parent, Level.DEBUG)) {
					debug(element, parent, "Assigning value '" + value.substring(0, ppIndex) + "'");
				}
				parsePad(numberPad, size - ppIndex);
			}
		}
		else {
			// An empty window yields a fresh object from the element instead of an error, so an
			// absent number does not fail here.
			result = element.createObject();//empty value - create object with minimal properties
		}
		return result;
	}

	/**
	 * Protected so subclasses can replace the date strategy; parseSimpleObject calls it for
	 * GenericDateDataType values.
	 */
	protected Object parseGenericDateDataType(Element element, ComplexDataObject parent, List errors, GenericDateDataType simpleType) throws IOException {
		if (this.isEnabledLogFor(parent, Level.DEBUG)) {
			debug(element, parent, "Variable size, non-terminated generic date node found with no enumeration");
		}

		GenericDateDataType dateType = simpleType;
		try {
			String dataPad = dateType.getPad();
			// The first attempt reads, after leading pad, from all available data; if that fails
			// and the type has a format pattern, a second attempt reads at most the maximum size.
			int size = buffer.available();
			size -= parsePad(dataPad, size);
			String value = buffer.lookUpmost(size);
			if (isEnabledLogFor(parent, Level.DEBUG)) {
				debug(element, parent, "Attempting to parse date from '" + Utils.escape(value) + "'");
			}
			ParsePosition pp = new ParsePosition(0);
			Object result = dateType.parseObject(value, pp, null);
			int ppIndex = pp.getIndex();
			if ((0 == ppIndex) || null == result) {
				if (null != dateType.getFormatPattern()) {
					value = buffer.lookUpmost(dateType.getMaxSize());
					pp = new ParsePosition(0);
					result = dateType.parseObject(value, pp, null);
					int ppInnerIndex = pp.getIndex();
					if ((0 == ppInnerIndex) || null == result) {
						createError(ValidationResultEnum.FAILED_FORMAT_ERROR, parent, element, new EventMessage("expecting date in format '").with(Utils.escape(dateType.getFormatPattern())).with("'"), errors);
					} else {
						buffer.skip(ppInnerIndex);
						if (isEnabledLogFor(parent, Level.DEBUG)) {
							debug(element, parent, "Assigning value '" + value.substring(0, ppInnerIndex) + "'");
						}
						parsePad(dataPad, size - ppInnerIndex);
					}
				} else {
					if (isEnabledLogFor(parent, Level.INFO)) {
						info(element, parent, "Date value not found in data");
					}
					createError(ValidationResultEnum.FAILED_FORMAT_ERROR, parent, element, new EventMessage(), errors);
				}
			} else {
				buffer.skip(pp.getIndex());
				if (isEnabledLogFor(parent, Level.DEBUG)) {
					debug(element, parent, "Assigning value '" + value.substring(0, ppIndex) + "'");
				}
				parsePad(dataPad, size - ppIndex);
			}

			return result;
		} catch (C24DateParseException e) {
			createError(ValidationResultEnum.FAILED_FORMAT_ERROR, parent, element, new EventMessage("expecting date in format '").with(Utils.escape(dateType.getFormatPattern())).with("'"), errors);
			return null;
		}
	}

	private boolean parseSuffixAndUnsetLimit(ComplexDataObject context, Element element, List errors) throws IOException  {

		ComplexDataType parent = context.getType();
		DataType child = element.getType();

		// wrapper handling
		if (parent.getDelimiterFieldWrapper() != null && buffer.removeLimit(parent.getDelimiterFieldWrapper())) {
			String sign = startsFrom(parent.getDelimiterFieldWrapper());
			if (null != sign) {
				if (isEnabledLogFor(context, Level.DEBUG)) {
					debug(element, context, "Delimiter wraper '" + Utils.escape(sign) + "' found and parsed");
				}

				buffer.skip(sign.length());
			}
		}
		// terminator checking
		if (null != child.getTerminator() || null != parent.getDelimiter()) {
			buffer.unsetLimit();
		}
		if (null != child.getTerminator()) {
			// Terminators are matched at the cursor in declared order; a '\0' terminator matches
			// at end of data without consuming anything.
			String sign = checkTerminator(child.getTerminator());
			if (null == sign) {
				infoNotFound(element, context, "terminator", child.getTerminator());
				createError(ValidationResultEnum.FAILED_TERMINATOR_NOT_FOUND, context, element, new EventMessage("expecting ").with(Utils.arrayToStringBuffer(child.getTerminator())), errors);
				return false;
			}
			buffer.skip(sign.length());
			if (isEnabledLogFor(context, Level.DEBUG)) {
				debug(element, context, "Terminator '" + Utils.escape(sign) + "' found and parsed");
			}
		}
		// postfix delimiter checking
		if ((parent.getDelimiter() != null && parent.getDelimiterLocation() == DelimiterLocationEnum.POSTFIX)) {
			buffer.acquireLimit(parent.getDelimiter());
			String sign = startsFrom(parent.getDelimiter());
			if (null == sign) {
				infoNotFound(element, context, "postfix delimiter", parent.getDelimiter());
				createError(ValidationResultEnum.FAILED_DELIMITER_NOT_FOUND, context, element, new EventMessage("expecting ").with(Utils.arrayToStringBuffer(parent.getDelimiter())), errors);
				return false;
			}
			buffer.skip(sign.length());
			if (isEnabledLogFor(context, Level.DEBUG)) {
				debug(element, context, "Delimiter '" + Utils.escape(sign) + "' found and parsed");
			}
		}
		return true;
	}

	private ComplexDataObject parseAllContentModel(ComplexDataObject context, Element element, ComplexDataObject complexNode, List errors) throws IOException {
		if (this.isEnabledLogFor(context, Level.DEBUG)) {
			debug(element, context, "Content model 'all' found");
		}

		if (complexNode == null) {
			complexNode = (ComplexDataObject) element.createObject();
		}

		// Every element must occur either zero or once

		// Validate ALL components
		HashMap comps = new HashMap();
		DataComponent comp;
		int mandatoryElementCount = 0;
		for (int i = 0, elementDeclCount = complexNode.getElementDeclCount(); i < elementDeclCount; i++) {
			comp = complexNode.getElementDecl(i);
			// Only 0..1 and 1..1 are allowed here; other cardinalities record an error but the
			// declaration is still tried.
			if (comp.getMinCardinality() > 1 || comp.getMaxCardinality() != 1) {
				if (isEnabledLogFor(context, Level.WARN)) {
					warn(element, context, "Content model 'all' element cardinality other than 0..1 or 1 not allowed");
				}

				createError(ValidationResultEnum.FAILED_CARDINALITY_TEST, complexNode, element, new EventMessage(), errors);
			} else if (comp.getMinCardinality() > 0) {
				++mandatoryElementCount;
			}

			// The map holds the declarations not yet found with their minimum cardinality, which
			// later tells mandatory and optional hits apart.
			comps.put(comp, new Integer(comp.getMinCardinality()));
		}

		int mandatoryElementsFound = 0, optionalElementsFound = 0;
		Element elementDecl = null;
		// Each pass tries the remaining declarations from one starting point until one parses,
		// records its input position and removes it; the loop ends when all are found or none
		// parses. Iteration follows HashMap order, so the model does not set which declaration is
		// tried first.
		while (!comps.isEmpty()) {

			DataReader.Locator backPoint = buffer.mark();

			java.util.Enumeration e = new EnumToIter(comps.keySet().iterator());
			Object o = null;
			while (e.hasMoreElements() && null == o) {
				elementDecl = (Element) e.nextElement();
				if (elementDecl instanceof VirtualElement) {
					continue;
				}
				// Rolling back before each attempt makes every candidate start from the same
				// offset, undoing whatever a failed candidate consumed.
				buffer.rollback(backPoint);
				List localErrors = new ArrayList();
				backPoint = buffer.mark();
				o = parseNode(null, elementDecl, complexNode, localErrors);
				if (null != o) {
					// setOrder records the element's position in the input; the third element
					// found gets order 2.
					complexNode.setOrder(complexNode.getElementDeclIndex(elementDecl), mandatoryElementsFound + optionalElementsFound);
					// Errors are kept only from the attempt that produced a value; those of failed
					// candidates are dropped.
					errors.addAll(localErrors);
				}
			}
			if (null != o) {
				Integer in = (Integer) comps.get(elementDecl);
				if (0 < in.intValue()) {
					++mandatoryElementsFound;
				} else {
					++optionalElementsFound;
				}
				comps.remove(elementDecl);
			} else {

				// Fewer mandatory elements than declared fail the group; otherwise the buffer
				// returns to before the failed pass and the group ends.
				if (mandatoryElementsFound < mandatoryElementCount) {
					if (this.isEnabledLogFor(context, Level.INFO)) {
						info(element, context, "All missing mandatory elements");
					}

					createError(ValidationResultEnum.FAILED_SET_MISSING_MANDATORY_ELEMENTS, complexNode, element, new EventMessage(), errors);
				} else if (context.getType().getContentModel() == ContentModelEnum.ALL && !buffer.ready()) {
					buffer.rollback(backPoint);
				} else {
					buffer.rollback(backPoint);
				}
				break;
			}
		}

		// A group in which nothing was found is reported as absent.
		if (0 == mandatoryElementsFound + optionalElementsFound) {
			complexNode = null;
		}

		return complexNode;
	}

	/**
	 * Adapts an Iterator to the Enumeration interface for the loop in parseAllContentModel.
	 */
	private class EnumToIter implements java.util.Enumeration {

		private Iterator iterator;

		public EnumToIter(Iterator it) {
			iterator = it;
		}

		public boolean hasMoreElements() {
			return iterator.hasNext();
		}

		public Object nextElement() {
			return iterator.next();
		}

	}

	private ComplexDataObject parseChoiceContentModel(ComplexDataObject context, Element element, ComplexDataObject complexNode, List errors) throws IOException {
		if (this.isEnabledLogFor(context, Level.DEBUG)) {
			debug(element, context, "Content model 'choice' found");
		}

		if (complexNode == null) {
			complexNode = (ComplexDataObject) element.createObject();
		}

		// We expect one of the choices:
		Object o = null;

		// A choice without options is a model error and throws unchecked instead of recording a
		// parse error.
		if (complexNode.getElementDeclCount() == 0) {
			throw new RuntimeException("Content model 'choice' has no elements");
		}
		List allErrors = new ArrayList();

		// Options are tried in declared order from a fresh mark each; the first that returns a
		// value without errors wins and the data it consumed stays read.
		for (int i = 0, elementDeclCount = complexNode.getElementDeclCount(); i < elementDeclCount; i++) {
			DataReader.Locator backPoint = buffer.mark();
			if (complexNode.getElementDecl(i).getMinCardinality() == 1 && complexNode.getElementDecl(i).getMaxCardinality() == 1) {
				Element elementDecl = complexNode.getElementDecl(i);
				if (!(elementDecl instanceof VirtualElement)) {
					List localErrors = new ArrayList();
					o = parseNode(null, elementDecl, complexNode, localErrors);

					if (null != o && localErrors.isEmpty()) {
						break;
					}
					// A failed option's errors are saved, the buffer is rolled back and anything
					// it added to the node is removed, so the next option starts clean.
					allErrors.addAll(localErrors);
					buffer.rollback(backPoint);
					if (null != o) {
						complexNode.removeElements(elementDecl.getName());
					}
				}
			} else {
				if (this.isEnabledLogFor(context, Level.WARN)) {
					warn(element, context, "Content model 'choice' element with other than fixed cardinality of 1 not yet implemented");
				}

				createError(ValidationResultEnum.FAILED_CHOICE_SUBFIELD_COUNT, context, element, new EventMessage(), errors);
				break;
			}
		}
		// When o is still null after the loop, the errors of all options are reported together
		// with a choice-not-found error and the node is discarded.
		if (null == o) {
			if (this.isEnabledLogFor(context, Level.DEBUG)) {
				debug(element, context, "Content model 'choice' element not found");
			}

			errors.addAll(allErrors);
			createError(ValidationResultEnum.FAILED_CHOICE_ELEMENT_NOT_FOUND, context, element, new EventMessage("Content model 'choice' element not found"), errors);
			complexNode = null;
		}

		return complexNode;
	}


	private ComplexDataObject parseSequenceContentModel(ComplexDataObject context, Element element, ComplexDataObject complexNode, List errors) throws IOException {
		if (this.isEnabledLogFor(context, Level.DEBUG)) {
			debug(element, context, "Sequence node found");
		}

		// One object for children has to be here
		// Create, if there isn't
		if (complexNode == null) {
			complexNode = (ComplexDataObject) element.createObject();
		}

		Element elementDecl;
		ComplexDataType complexType = (ComplexDataType) element.getType();
		int totalElementsAdded = 0;
		List allErrors = new ArrayList();

		// Declarations are visited in the order the Accelerator gives; each is repeated up to its
		// maximum cardinality, where -1 means unbounded.
		Iterator elements = accelerator.getList(complexNode).iterator();
		while (elements.hasNext()) {
			elementDecl = (Element) elements.next();
			long maxCardinality = accelerator.computeMaxCardinality(complexNode, elementDecl, this, element, context, this.validationManager);
			if (this.isEnabledLogFor(context, Level.DEBUG)) {
				debug(element, context, "Maximum cardinality of " + elementDecl.getName() + " is " + (maxCardinality == -1 ? "unbounded" : String.valueOf(maxCardinality)));
			}

			long currentCardinality = 0;
			int minCardinality = elementDecl.getMinCardinality();
			BREAK_LOOP: while (true) {
				if (-1 != maxCardinality && currentCardinality >= maxCardinality) {
					break;
				}
				List localErrors = new ArrayList();
				Object o = null;
				// Each occurrence gets its own mark, so a failed attempt is undone without losing
				// earlier occurrences.
				DataReader.Locator backPoint = buffer.mark();
				o = parseNode(null, elementDecl, complexNode, localErrors);
				if (null == o) {
					// With enough occurrences the failure just ends this declaration: min 1 and
					// max 3 with two occurrences and a failed third roll back the third, outside a
					// delimiter-placeholder type, and move on.
					if (currentCardinality >= minCardinality) {
						// now it's safe to assume a non-required field wasn't found
						if (complexType.isDelimiterPlaceholder() && 1 > currentCardinality) {
							if (isEnabledLogFor(complexNode, Level.DEBUG)) {
								debug(elementDecl, complexNode, "Parsing of " + elementDecl.getName() + " failed, optional field not present");
							}

							break BREAK_LOOP;
						}
						buffer.rollback(backPoint);
						break BREAK_LOOP;

					} else if (elementDecl.isIgnoredElement()) {
						currentCardinality++;
						totalElementsAdded++;
						continue;
					} else {
						// Below the minimum the attempt is undone and its errors are kept for the
						// cardinality error reported after the loop.
						if (this.isEnabledLogFor(context, Level.DEBUG)) {
							debug(element, context, "Parsing of " + elementDecl.getName() + " failed, rolling back to previous offset");
						}

						buffer.rollback(backPoint);
						allErrors.addAll(localErrors);
						break BREAK_LOOP;
					}
				}
				currentCardinality++;
				totalElementsAdded++;

				// An occurrence that produced both a value and errors is kept, its errors are
				// reported and repetition of this declaration stops.
				errors.addAll(localErrors);
				if (!localErrors.isEmpty()) {

					break;
				}
			}
			if (this.isEnabledLogFor(context, Level.DEBUG)) {
				debug(element, context, "Found a total of " + currentCardinality + " instance" + (currentCardinality == 1 ? "" : "s") + " of " + elementDecl.getName());
			}

			// A declaration found fewer times than its minimum ends the whole sequence with a
			// cardinality error, such as 0 instances where 1 is expected.
			if (currentCardinality < minCardinality) {
				if (this.isEnabledLogFor(context, Level.DEBUG)) {
					debug(element, context, "The correct cardinality of " + elementDecl.getName() + " has not been found");
				}

				errors.addAll(allErrors);
				createError(ValidationResultEnum.FAILED_CARDINALITY_TEST, complexNode, elementDecl, new EventMessage("found ").with(currentCardinality).with(" instances, expected ").with(minCardinality), errors);
				break;
			}
		}

		// A sequence with no elements counts as absent unless its type has an initiator, which
		// parsePrefixAndSetLimit has already required to match.
		if (0 == totalElementsAdded && null == complexType.getInitiator()) {
			complexNode = null;
		}
		return complexNode;
	}

	private void validate(ComplexDataObject parent, Element comp, Object value, List errors) {

		DataType type = comp.getType();
		boolean valid = true;
		// Validation runs only while no errors have been recorded, so an already failed value is
		// not reported again.
		if (errors.isEmpty()) {
			if (isEnabledLogFor(parent, Level.DEBUG)) {
				debug(comp, parent, "Validating...");
			}

			try {
				// parent == value for the top-level object, which is filled in place and is its
				// own context.
				if (parent == value) {
					valid = type.validateProperties(value, comp, parent, this.validationManager, true);
				} else {
					// inside a SWIFT field, skip components other than the qualifier and
					// data source scheme once a data source scheme value is present
					if (2 <= parentsTree.size() && ((ComplexDataObject) parentsTree.get(1)).getType() instanceof SwiftFieldDataType) {
						SwiftFieldDataType tf = (SwiftFieldDataType) ((ComplexDataObject) parentsTree.get(1)).getType();
						String dssName = tf.getDataSourceSchemeFieldName();
						String compName = comp.getName();
						if (!Utils.equals(tf.getQualifierFieldName(), compName) && !Utils.equals(dssName, compName) && parent.containsElementDecl(dssName) && 0 < parent.getElementCount(dssName)) {
							return;
						}
					}
					valid = type.validateProperties(value, comp, parent, this.validationManager, true);
				}
			} catch (ValidationException e) {
				// A ValidationException counts as an ordinary validation failure.
				valid = false;
			}

			if (valid) {
				if (isEnabledLogFor(parent, Level.DEBUG)) {
					debug(comp, parent, "... passed validation");
				}
			} else {
				if (isEnabledLogFor(parent, Level.INFO)) {
					info(comp, parent, "... failed validation");
				}
				createError(ValidationResultEnum.FAILED, parent, comp, new EventMessage("....failed validation"), errors);
			}

		}

	}

	private void alignToBorder(ComplexDataObject ctx, Element element, List errors) throws IOException  {
		DataType type = element.getType();
		if (type instanceof ComplexDataType) {
			AlignToBorder atb = ((ComplexDataType) type).getAlignToBorder();
			if (null != atb) {
				// Characters needed to reach the next multiple of the border: border 8 at offset
				// 13 gives 8 - 13 % 8 = 3, ending at 16; at offset 16 the result is 8.
				int amount = atb.getBorder() - buffer.getOffset() % atb.getBorder();
				// With debug logging on, the padding character is consumed where present and any
				// shortfall is skipped anyway with a debug note; otherwise the characters are
				// skipped without checking them.
				if (this.isEnabledLogFor(ctx, Level.DEBUG)) {
					int actual = buffer.skipIf(atb.getCharacter(), amount);
					if (actual < amount) {
						buffer.skip(amount - actual);
						debug(element, ctx, "Character for align is not respect specified");
					}

				} else {
					buffer.skip(amount);
				}
			}
		}
	}

	private Object parseAvailableChars(ComplexDataObject parent, Element element, List errors) throws IOException {
		return parseLimitedChars(buffer.available(), parent, element, errors);
	}

	private Object parseLimitedChars(int n, ComplexDataObject parent, Element element, List errors) throws IOException {
		// Fewer characters than the minimum size fail without moving the buffer.
		int minSize = accelerator.computeMinSize(parent, element, this, element, parent, this.validationManager);

		if (n < minSize) {
			if (this.isEnabledLogFor(parent, Level.DEBUG)) {
				debug(element, parent, "Attempt to assign " + n + " characters rejected - less than minimum size");
			}

			createError(ValidationResultEnum.FAILED_NOT_ENOUGH_DATA, parent, element, new EventMessage("found ").with(n).with(" characters, required ").with(minSize), errors);
			return null;
		}

		Object o = null;
		try {

			String value = buffer.lookUpmost(n);
			// An empty value for an optional element or one with an enumeration is not parsed:
			// zero-length types get the empty string, others null with no error, which the caller
			// takes as absent.
			if (value.equals("") && ((element.getType().getEnumeration() != null) || (element.getMinCardinality() == 0))) {
				// We ignore elements where they occur if they are optional
				if (isZeroLengthValue(element) == true) {
					return value;
				}
				return null;
			}
			if (this.isEnabledLogFor(parent, Level.DEBUG)) {
				debug(element, parent, "Attempting to parse " + n + " characters of data: '" + Utils.escape(value) + "'");
			}

			// The buffer moves only after a successful parseObject; a ParserException records a
			// format error and leaves the cursor in place.
			o = element.parseObject(value);
			buffer.skip(n);
			if (this.isEnabledLogFor(parent, Level.DEBUG)) {
				debug(element, parent, "Assigning '" + Utils.escape(o == null ? null : o.toString()) + "'");
			}
		} catch (ParserException re) {
			createError(ValidationResultEnum.FAILED_FORMAT_ERROR, parent, element, re, errors);
		}
		return o;
	}

	/**
	 * Only a simple type with both minimum and maximum size 0 counts, and parseLimitedChars then
	 * returns the empty string instead of null.
	 */
	private boolean isZeroLengthValue(Element element) {

		if ((element.getType() instanceof SimpleDataType) && (((SimpleDataType) element.getType()).getMinSize() == 0) && (((SimpleDataType) element.getType()).getMaxSize() == 0)) {
			return true;
		}

		return false;
	}

	private void addWrongElement(ComplexDataObject context, Element element, Object value) {

		// The name comes from the listener or the fallback; a fake declaration of the matching
		// kind is inserted at the failed element's position the first time that name is used.
		TagName name = generateNewName(context, element.getName());

		int pos = context.getElementDeclIndex(element);
		if (!context.containsElementDecl(name.getName())) {
			if (element.getType() instanceof SimpleDataType) {
				context.addElementDecl(LoaderUtils.createFakeSimpleElement(name), pos);
			} else {
				context.addElementDecl(LoaderUtils.createFakeElement(name), pos);
			}
		}

		context.addElement(name.getName(), value);
		if (this.isEnabledLogFor(context, Level.DEBUG)) {
			debug(element, context, "Adding value '" + Utils.escape(value == null ? null : value.toString()) + "' as bad data");
		}
	}

	private Element addTextElement(ComplexDataObject context) {
		// Finds or creates a simple declaration with a generated name for the text attached by
		// attemptToFillBatchEntry; a new declaration is appended after the existing ones.
		TagName name = generateNewName(context, "redundant");
		Element result;
		if (!context.containsElementDecl(name.getName())) {
			result = LoaderUtils.createFakeSimpleElement(name);
			context.addElementDecl(result);
		} else {
			result = context.getElementDecl(name.getName());
		}
		return result;
	}

	private TagName generateNewName(ComplexDataObject parent, String original) {
		String result = null;
		ParseListener parseListener = getParseListener();
		if (null != parseListener) {
			// The listener may return null, and then the fixed fallback name is used.
			result = parseListener.generateFailedName(original);
		}
		if (null == result) {
			result = "error";
		}
		return new TagName(result, "");
	}

	private void markLastFailurePosition() {
		// Keeps the larger of the stored and current offsets, so a later failure at an earlier
		// position after a rollback does not lower it.
		lastFailureOffset = Math.max(lastFailureOffset, buffer.getOffset());
	}

	private Object attemptToFillBatchEntry(Object result) throws IOException {
		// Consumes all the buffer reports as available; a complex result gets it as an extra text
		// element and any other result gets it appended to its string form.
		String value = buffer.read(buffer.available());
		if (null != value) {
			if (result instanceof ComplexDataObject) {
				Element ne = addTextElement((ComplexDataObject) result);
				((ComplexDataObject) result).addElement(ne.getName(), value);
			} else {
				result = null != result ? result.toString() + value : value;
			}
		}
		return result;
	}

	private String checkTerminator(String[] sign) throws IOException {
		String newSign = null;
		// Terminators are checked in declared order and the first match returns; the '\0' entry
		// stands for end of data and yields an empty sign so nothing is skipped.
		for (int i = 0; i < sign.length && newSign == null; i++) {
			if (sign[i].equals("\0") && !buffer.ready()) {
				newSign = "";
			} else {
				newSign = startsFrom(new String[] { sign[i] });
			}
		}
		return newSign;
	}

	private String startsFrom(String[] sign) throws IOException {
		int i;
		// Returns the first listed sign found at the cursor, not the longest: with ';' listed
		// before ';;' and ';;' in the data, ';' is returned.
		for (i = 0; i < sign.length && !buffer.startsFrom(sign[i]); i++) {// NOSONAR
			//no body
		}
		if (sign.length > i) {
			return sign[i];
		}
		return null;
	}

	/**
	 * Returns how many pad characters skipIf consumed, at most size; no pad means nothing is
	 * skipped.
	 */
	private int parsePad(String t, int size) throws IOException {
		if (!(Utils.empty(t))) {
			return buffer.skipIf(t, size);
		}
		return 0;
	}

	private int acquireSizeAgainstNextInitiator(Element e, int max) throws IOException {

		// Walks outward through the enclosing objects, searching ahead for the initiator of
		// whatever follows the element and cutting the size at its nearest occurrence. With the
		// cursor at 50, max 20 and an initiator found at 58, the result becomes 8; an initiator
		// right at the cursor returns 0 at once.
		Iterator parents = parentsTree.iterator();
		Element element = e;
		int result = max;
		while (parents.hasNext()) {
			ComplexDataObject parent = (ComplexDataObject) parents.next();
			String[] signs = accelerator.findNextInitiator(parent, element, this.validationManager);
			DataType type = element.getType();
			if (null != signs && null == type.getTerminator()) {
				for (int i = 0; i < signs.length; i++) {
					int last = buffer.indexOf(signs[i]);
					int offset = buffer.getOffset();
					if (0 <= last && last < offset + result) {
						result = last - offset;
						if (0 == result) {
							return 0;
						}
					}
				}
			}
			// The walk climbs only while the enclosing element is optional; a terminated type or a
			// mandatory enclosing element ends it.
			if (type.getTerminator() != null) {
				break;
			}
			element = parent.getDefiningElementDecl();
			if (!element.isOptional()) {
				break;
			}
		}
		return result;
	}

	private Object parseZCharSet(int startPosition, ComplexDataObject context, Element element, List errors) throws IOException {
		// The field limit is dropped so the search can look past it; a new limit at the next line
		// break is set before returning.
		buffer.unsetLimit();
		int endOfMessage;
		int nextSwiftTag;
		int endOfBlock;

		Object result = null;

		// Is the Z Charset the whole message?
		if (element.getType().getName().equals(STRING_SWIFT_ENVELOPE_9800)) {
			endOfMessage = buffer.indexOf(STRING_SWIFT_EOM);

			if (endOfMessage != -1) {
				result = parseLimitedChars(endOfMessage - startPosition, context, element, errors);
			} else {
				if (this.isEnabledLogFor(context, Level.INFO)) {
					info(element, context, "Attempting to parse field 77S and CrLf-} not found before end of message");
				}

			}

		} else {

			// Other types end at the next line break followed by a colon, else at the next line
			// break; with start 300 and the next tag at 340 the value is 40 characters.
			nextSwiftTag = buffer.indexOf(STRING_SWIFT_NEXT_TAG, startPosition);
			endOfBlock = buffer.indexOf(STRING_SWIFT_EOB, startPosition);

			if (nextSwiftTag != -1) {
				result = parseLimitedChars(nextSwiftTag - startPosition, context, element, errors);
			} else if (endOfBlock != -1) {
				result = parseLimitedChars(endOfBlock - startPosition, context, element, errors);
			}
		}

		buffer.setLimit(new String[] { STRING_SWIFT_EOB }, false);
		return result;
	}

	/**
	 * Checks whether given cdo has appropriate level in log.
	 * 
	 * @param cdo
	 *            CDO for search a tree for better logger
	 * @param level
	 *            needed log level
	 * @return true if given level is enable
	 */
	final boolean isEnabledLogFor(ComplexDataObject cdo, Level level) {
		// Callers test this before building log text, so messages are not assembled when the level
		// is off.
		return getLog(cdo).isEnabledFor(level);
	}

	private Logger getLog(ComplexDataObject backup) {
		// Prefers the logger of the outermost enclosing object, so one parse logs through the
		// root's logger; with an empty stack the given object's logger is used.
		ComplexDataObject root = this.parentsTree.isEmpty() ? null : (ComplexDataObject) this.parentsTree.getLast();
		if (root != null)
			backup = root;
		return backup.getLog();
	}

	private void infoNotFound(Element directParent, ComplexDataObject cdo, String text, String[] limits) {
		if (isEnabledLogFor(cdo, Level.DEBUG)) {
			debug(directParent, cdo, "The " + text + (limits.length == 1 ? "" : "s") + " " + Utils.escape(Utils.arrayToStringBuffer(limits).toString()) + " has not been found in '" + Utils.escape(buffer.get20Characters()) + "'");
		}
	}

	void warn(Element directParent, ComplexDataObject cdo, String text) {
		// Every log line is prefixed with the element path from computeCurrentPath.
		String message = computeCurrentPath(directParent, cdo) + ": " + text;
		getLog(cdo).warn(message);
	}

	void info(Element directParent, ComplexDataObject cdo, String text) {
		String message = computeCurrentPath(directParent, cdo) + ": " + text;
		getLog(cdo).info(message);
	}

	void debug(Element directParent, ComplexDataObject cdo, String text) {
		String message = computeCurrentPath(directParent, cdo) + ": " + text;
		getLog(cdo).debug(message);
	}

	private List checkTheTextualBelonging(ComplexDataObject context) throws IOException {
		List warnings = new ArrayList();
		// Peeks five characters without consuming them; a case-insensitive '<?xml' start adds a
		// warning that points to an XML source.
		String starts = buffer.lookUp("<?xml".length());
		if ("<?xml".equalsIgnoreCase(starts)) {
			warnings.add(new ParserError(ValidationResultEnum.FAILED, context, context.getDefiningElementDecl(), "Could not parse data using Textual source, found <?xml. Try using XML source", "/", 0, 1, 1));
		}
		return warnings;
	}

	private StringBuffer computeCurrentPath(Element directParent, ComplexDataObject context) {
		StringBuffer result = new StringBuffer();
		// Builds the path outermost first. With parentsTree [Inner, Outer], context Inner and
		// element Field, the result is Outer/Inner/Field, since context and directParent are added
		// only when they are not already the innermost entry or its defining element.
		for (ListIterator parents = this.parentsTree.listIterator(this.parentsTree.size()); parents.hasPrevious();) {
			ComplexDataObject parent = (ComplexDataObject) parents.previous();
			result.append(parent.getName());
			if (parents.hasPrevious()) {
				result.append('/');
			}
		}
		if (context != null && (this.parentsTree.isEmpty() || context != this.parentsTree.get(0))) {
			if (0 != result.length()) {
				result.append('/');
			}
			result.append(context.getName());
		}
		if (directParent != null && (this.parentsTree.isEmpty() || directParent != ((ComplexDataObject) this.parentsTree.get(0)).getDefiningElementDecl())) {
			if (0 != result.length()) {
				result.append('/');
			}
			result.append(directParent.getName());
		}
		if (0 == result.length() && directParent != null) {
			result.append(directParent.getName());
		}
		return result;
	}

	private void createError(ValidationResultEnum reason, ComplexDataObject context, Element component, EventMessage eventMessage, List errors) {
		// Offset, line and column are the buffer's when the error is created, so errors recorded
		// after a rollback point at the restored position.
		errors.add(new ParserError(reason, context, component, eventMessage, computeCurrentPath(component, context), buffer.getOffset(), buffer.getLineNumber(), buffer.getColumnNumber()));
	}

	private void createError(ValidationResultEnum reason, ComplexDataObject context, Element component, Exception exception, List errors) {
		errors.add(new ParserError(reason, context, component, exception, computeCurrentPath(component, context), buffer.getOffset(), buffer.getLineNumber(), buffer.getColumnNumber()));
	}

	private ParserError[] parserErrors(List errors) {
		// First pass: when an error's field name is a prefix of the one before it, the later,
		// outer error is dropped, so 'A/B/C' followed by 'A/B' keeps only 'A/B/C'. last advances
		// to removed entries as well.
		Iterator it = errors.iterator();
		if (it.hasNext()) {
			ParserError last = (ParserError) it.next();
			while (it.hasNext()) {
				ParserError current = (ParserError) it.next();
				if (last.getFieldName().startsWith(current.getFieldName())) {
					it.remove();
				}
				last = current;
			}
		}
		// The second pass drops errors on identifier elements, but the copy restores the full list
		// if that would leave nothing to report.
		List errorsTemp = new ArrayList(errors);
		it = errors.iterator();
		while (it.hasNext()) {
			DataComponent component = ((ParserError) it.next()).getComponent();
			if (component instanceof Element && ((Element) component).isIdentifier()) {
				it.remove();
			}
		}
		if (errors.isEmpty()) {
			errors = errorsTemp;
		}
		return (ParserError[]) errors.toArray(new ParserError[errors.size()]);
	}

	/*
	 * A batch is valid when it is delimited or when all of its entries are
	 * terminated.
	 */
	private boolean isValidBatch(ComplexDataType batch) {
		if (null != batch.getDelimiter()) {
			return true;
		}
		for (int i = 0, elementDeclCount = batch.getElementDeclCount(); i < elementDeclCount; i++) {
			DataType entry = batch.getElementDecl(i).getType();
			if (null == entry.getTerminator()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Counts stored values over all non-virtual declarations; parsePrefixAndSetLimit uses a
	 * non-zero count to require an infix delimiter.
	 */
	private int getTotalElementCount(ComplexDataObject obj) {
		int count = 0;
		for (int i = 0, eDeclCount = obj.getElementDeclCount(); i < eDeclCount; i++) {
			Element e = obj.getElementDecl(i);
			if (!(e instanceof VirtualElement)) {
				count = count + obj.getElementCount(e.getName());
			}
		}
		return count;
	}
	
	private boolean isFirstOptionalElement(ComplexDataType parent, Element element) {
		int currentElementIndex = parent.getElementDeclIndex(element);
		int idx, firstIndex = -1;
		
		//A mandatory element at the first position counts as first, so we can return immediately
		if (element.getMinCardinality() > 0 && currentElementIndex == 0) {
			return true;
		}
		else {
			for (idx = 0; idx < parent.getElementDeclCount(); idx++) {
				Element e = parent.getElementDecl(idx);
				if (e.getMinCardinality() == 0 && firstIndex < 0) {
					firstIndex = idx;
					if (currentElementIndex == firstIndex) {
						return true;
					}
					else {
						return false;
					}
				}
			}
		}
		return false;
	}
	
	private void printProperties(ComplexDataObject context) {
		getLog(context).debug("Starting parse with affected properties:");
		getLog(context).debug("End of data is required: " + (this.endOfDataRequired ? "yes" : "no"));
		getLog(context).debug("Look ahead: " + this.lookAhead);
		getLog(context).debug("Look behind: " + this.lookBehind);
		// UTF-8 is only the label logged when no encoding has been set.
		getLog(context).debug("Income data charset: " + (this.getEncoding() != null ? this.getEncoding() : "UTF-8"));
		if (null != context.getDefiningElementDecl()) {
			getLog(context).debug("Expected element: " + context.getDefiningElementDecl().getClass().getName());
		}
		else {
			getLog(context).debug("Expected element was not specified");
		}
	}
}
