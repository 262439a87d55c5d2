package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserError;
import biz.c24.io.api.ValidationResultEnum;
import biz.c24.io.api.data.AnyElement;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;

/**
 * The state of the loader chain while a document is parsed: a stack of contexts, one per open
 * element (and per open element group), held for the current thread.
 * <p>
 * A context knows the declaration expected for its element, the tag name, the object being filled
 * (its target, null for a simple element), the loader that receives the element's children, the
 * text read so far and, once the element has ended, the value it gave. The state of the whole
 * parse (failures, the attributes of the tag being started, namespaces in scope, registered remote
 * components) is shared by every context of the stack.
 */
public class DefaultContext {

    private static final ThreadLocal<DefaultContext> CURRENT = new ThreadLocal<DefaultContext>();

    /**
     * Namespace mappings that the loader adds to each object receiving a child, when set. The XML
     * reading leaves it null: SAXSource sets the mappings it reads, with their prefixes, on the
     * objects themselves, where the loader would add them again under new prefixes a0, a1...
     */
    public Map namespaceMappings;

    private final DefaultContext parent;

    private final Parse parse;

    private ComplexDataObject target;

    private Element expectedType;

    private DataType actualType;

    private TagName name;

    private ChainedLoader loader;

    private StringBuilder text;

    private Object value;

    private boolean group;

    private List<Element> nils;

    private Map<AnyElement, Integer> anyCounts;

    private AnyElement lastAny;

    private int batchMark;

    /**
     * The state shared by all the contexts of one parse.
     */
    private static final class Parse {
        private final Logger log;
        private final DefaultContext previous;
        private final List<ParserError> failures = new ArrayList<ParserError>();
        private List<Element> remoteComponents = Collections.emptyList();
        private ComplexDataObject rootObject;
        private Attributes attributes;
        private Locator locator;

        private Parse(Logger log, DefaultContext previous) {
            this.log = log;
            this.previous = previous;
        }
    }

    private DefaultContext(DefaultContext parent, Parse parse) {
        this.parent = parent;
        this.parse = parse;
    }

    /**
     * @return The context of the element being parsed on this thread, null outside a parse.
     */
    public static DefaultContext getContext() {
        return CURRENT.get();
    }

    /**
     * Starts a parse on this thread: a new stack whose bottom context is returned and made current.
     * The context current before is restored by {@link #end()}.
     *
     * @param log The log of the parse.
     * @return The bottom context.
     */
    static DefaultContext begin(Logger log) {
        DefaultContext context = new DefaultContext(null, new Parse(log, CURRENT.get()));
        CURRENT.set(context);
        return context;
    }

    /**
     * Ends the parse of this context's stack, making the context that was current before it
     * began current again.
     */
    void end() {
        if (parse.previous == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(parse.previous);
        }
    }

    /**
     * Opens a context for a child element (or group) and makes it current.
     *
     * @return The new context.
     */
    public DefaultContext push() {
        DefaultContext child = new DefaultContext(this, parse);
        CURRENT.set(child);
        return child;
    }

    /**
     * Closes this context, making its parent current. Closing the bottom context does nothing.
     */
    public void pop() {
        if (parent != null) {
            CURRENT.set(parent);
        }
    }

    /**
     * @return The context this one was pushed from, null for the bottom one.
     */
    DefaultContext getParent() {
        return parent;
    }

    /**
     * @return The object being filled for this element, null for a simple element.
     */
    public ComplexDataObject getTarget() {
        return target;
    }

    /**
     * @param target The object to fill for this element.
     */
    public void setTarget(ComplexDataObject target) {
        this.target = target;
    }

    /**
     * @return The target of this context, or of the nearest context below it that has one.
     */
    ComplexDataObject getNearestTarget() {
        for (DefaultContext c = this; c != null; c = c.parent) {
            if (c.target != null) {
                return c.target;
            }
        }
        return null;
    }

    /**
     * @return The target of the parent context, null at the bottom of the stack.
     */
    public ComplexDataObject getParentTarget() {
        return parent == null ? null : parent.target;
    }

    /**
     * @return The declaration expected for this element.
     */
    public Element getExpectedType() {
        return expectedType;
    }

    /**
     * @param expectedType The declaration expected for this element.
     */
    public void setExpectedType(Element expectedType) {
        this.expectedType = expectedType;
    }

    /**
     * @return The type named by an xsi:type attribute of this element, or null.
     */
    DataType getActualType() {
        return actualType;
    }

    /**
     * @param actualType The type named by an xsi:type attribute of this element.
     */
    void setActualType(DataType actualType) {
        this.actualType = actualType;
    }

    /**
     * @return The tag name of this element.
     */
    public TagName getName() {
        return name;
    }

    /**
     * @param name The tag name of this element.
     */
    public void setName(TagName name) {
        this.name = name;
    }

    /**
     * @return The loader that receives this element's children and text, or null.
     */
    ChainedLoader getLoader() {
        return loader;
    }

    /**
     * @param loader The loader that receives this element's children and text.
     */
    public void setLoader(ChainedLoader loader) {
        this.loader = loader;
    }

    /**
     * @return The log of the parse.
     */
    public Logger getLog() {
        return parse.log;
    }

    /**
     * @return The path of tag names from the document element down to this one, e.g. "/a/b".
     */
    public String getCurrentPath() {
        StringBuilder path = new StringBuilder();
        appendPath(path);
        return path.length() == 0 ? "/" : path.toString();
    }

    private void appendPath(StringBuilder path) {
        if (parent != null) {
            parent.appendPath(path);
        }
        if (name != null && !group) {
            path.append('/').append(name.getName());
        }
    }

    /**
     * Appends character data read inside this element.
     */
    public void append(char[] ch, int start, int length) {
        if (text == null) {
            text = new StringBuilder(length);
        }
        text.append(ch, start, length);
    }

    /**
     * Returns the character data read since the last call, and forgets it.
     *
     * @return The text, or null if there is none.
     */
    String takeText() {
        if (text == null) {
            return null;
        }
        String result = text.toString();
        text = null;
        return result;
    }

    /**
     * @return The value this element gave once it ended: its object, or a SimpleDataObject.
     */
    Object getValue() {
        return value != null ? value : target;
    }

    /**
     * @param value The value this element gave.
     */
    void setValue(Object value) {
        this.value = value;
    }

    /**
     * @return true if this context stands for an element group rather than an element.
     */
    boolean isGroup() {
        return group;
    }

    /**
     * @param group true if this context stands for an element group.
     */
    void setGroup(boolean group) {
        this.group = group;
    }

    /**
     * Records that a nil value was received for a declaration in this context's target.
     */
    public void addNilOf(Element element) {
        if (nils == null) {
            nils = new ArrayList<Element>(1);
        }
        nils.add(element);
    }

    /**
     * @return true if a nil value was received for the declaration in this context's target.
     */
    public boolean hasNilOf(Element element) {
        return nils != null && nils.contains(element);
    }

    /**
     * @return The number of nil values received in this context's target.
     */
    public int getNilCount() {
        return nils == null ? 0 : nils.size();
    }

    /**
     * Checks whether a wildcard of this context's target may take one more element, and makes it
     * the one {@link #foundAny()} counts.
     */
    public boolean isAllowedAny(AnyElement any) {
        lastAny = any;
        int max = any.getMaxCardinality();
        return max < 0 || getAnyCount(any) < max;
    }

    /**
     * Counts one more element taken by the wildcard last checked by
     * {@link #isAllowedAny(AnyElement)}.
     */
    public void foundAny() {
        if (lastAny != null) {
            if (anyCounts == null) {
                anyCounts = new HashMap<AnyElement, Integer>(1);
            }
            anyCounts.put(lastAny, Integer.valueOf(getAnyCount(lastAny) + 1));
        }
    }

    private int getAnyCount(AnyElement any) {
        Integer count = anyCounts == null ? null : anyCounts.get(any);
        return count == null ? 0 : count.intValue();
    }

    /**
     * Records a failure at the current position.
     *
     * @param message The description of the failure.
     */
    public void addFailure(String message) {
        Locator locator = parse.locator;
        parse.failures.add(new ParserError(ValidationResultEnum.FAILED_FORMAT_ERROR, getNearestTarget(), expectedType,
                message, getCurrentPath(), -1, locator == null ? -1 : locator.getLineNumber(),
                locator == null ? -1 : locator.getColumnNumber()));
    }

    /**
     * Records failures reported by a parser.
     *
     * @param errors The failures.
     */
    public void addFailure(ParserError[] errors) {
        parse.failures.addAll(Arrays.asList(errors));
    }

    /**
     * @return The number of failures recorded in this parse.
     */
    int getFailureCount() {
        return parse.failures.size();
    }

    /**
     * Removes and returns the failures recorded after the first ones.
     *
     * @param from The number of failures to keep.
     * @return The failures removed.
     */
    ParserError[] takeFailures(int from) {
        List<ParserError> tail = parse.failures.subList(from, parse.failures.size());
        ParserError[] result = tail.toArray(new ParserError[tail.size()]);
        tail.clear();
        return result;
    }

    /**
     * @return The number of failures recorded when the entry being read in this context started.
     */
    int getBatchMark() {
        return batchMark;
    }

    /**
     * @param batchMark The number of failures recorded when an entry of this context starts.
     */
    void setBatchMark(int batchMark) {
        this.batchMark = batchMark;
    }

    /**
     * @return The attributes of the tag being started.
     */
    Attributes getAttributes() {
        return parse.attributes;
    }

    /**
     * @param attributes The attributes of the tag being started.
     */
    void setAttributes(Attributes attributes) {
        parse.attributes = attributes;
    }

    /**
     * @param locator The position of the parser in the document.
     */
    void setLocator(Locator locator) {
        parse.locator = locator;
    }

    /**
     * @return The elements that may stand for a wildcard, besides what the model declares.
     */
    List<Element> getRemoteComponents() {
        return parse.remoteComponents;
    }

    /**
     * @param remoteComponents The elements that may stand for a wildcard.
     */
    void setRemoteComponents(List<Element> remoteComponents) {
        parse.remoteComponents = remoteComponents;
    }

    /**
     * Returns, once, the object to fill for the document element in place of a new one.
     *
     * @return The object, or null.
     */
    ComplexDataObject takeRootObject() {
        ComplexDataObject root = parse.rootObject;
        parse.rootObject = null;
        return root;
    }

    /**
     * @param rootObject The object to fill for the document element in place of a new one.
     */
    void setRootObject(ComplexDataObject rootObject) {
        parse.rootObject = rootObject;
    }
}
