package biz.c24.io.api.presentation;

import biz.c24.io.api.ParserException;
import biz.c24.io.api.Utils;
import biz.c24.io.api.data.DataType;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.SimpleDataType;

import org.apache.log4j.Level;
import org.xml.sax.SAXException;

/**
 * Loader for elements of a simple type. When such an element ends, its text is parsed by the
 * declaration (or by the type given by xsi:type) into a {@link SimpleDataObject}, the value of the
 * element that its parent receives. An empty element may take its default or fixed value. Text
 * that cannot be parsed is reported and no value is given.
 */
class SimpleObjectLoader extends ChainedLoader {

    private final boolean populateOptionalDefaultValues;

    private final boolean populateOptionalFixedValues;

    private final boolean forceXsdCompliantFormats;

    /**
     * Creates the loader.
     *
     * @param populateOptionalDefaultValues
     *                Whether an empty element takes its default value
     * @param populateOptionalFixedValues
     *                Whether an empty element takes its fixed value
     * @param forceXsdCompliantFormats
     *                Whether values are read in their XML Schema lexical form rather than by the
     *                declaration
     */
    public SimpleObjectLoader(boolean populateOptionalDefaultValues, boolean populateOptionalFixedValues,
            boolean forceXsdCompliantFormats) {
        this.populateOptionalDefaultValues = populateOptionalDefaultValues;
        this.populateOptionalFixedValues = populateOptionalFixedValues;
        this.forceXsdCompliantFormats = forceXsdCompliantFormats;
    }

    @Override
    public void onEndElement(TagName name) throws SAXException {
        DefaultContext context = DefaultContext.getContext();
        Element element = context.getExpectedType();
        if (isSimpleObject(element)) {
            String text = context.takeText();
            if (Utils.empty(text)) {
                String defaultValue = resolveDefault(element, populateOptionalDefaultValues, populateOptionalFixedValues);
                text = defaultValue == null ? "" : defaultValue;
            }
            DataType actualType = context.getActualType();
            SimpleDataType type = (SimpleDataType) (actualType instanceof SimpleDataType ? actualType : element.getType());
            try {
                Object value = LoaderUtils.parseValue(element, type, text, forceXsdCompliantFormats);
                context.setValue(new SimpleDataObject(element, value));
                if (context.getLog().isEnabledFor(Level.DEBUG)) {
                    debug("Read simple object '" + name + "' = '" + Utils.escape(text) + "'");
                }
            } catch (ParserException e) {
                onError("Invalid value '" + Utils.escape(text) + "' for '" + name + "': " + e.getMessage());
            }
        }
        super.onEndElement(name);
    }

    /**
     * @return true if the declaration has a simple type.
     */
    private static boolean isSimpleObject(Element element) {
        return element != null && element.getType() instanceof SimpleDataType;
    }
}
