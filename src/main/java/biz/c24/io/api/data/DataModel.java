package biz.c24.io.api.data;

import biz.c24.io.api.data.AtomicDataType.FinalEnum;
import biz.c24.io.api.presentation.Sink;
import biz.c24.io.api.presentation.Source;
import biz.c24.io.api.presentation.TextualSink;
import biz.c24.io.api.presentation.TextualSource;
import biz.c24.io.api.presentation.XMLSink;
import biz.c24.io.api.presentation.lazy.LazyXMLSink;

import java.util.HashMap;
import java.util.Map;

/**
 * A model's default settings, namespace, sink and source, and its redefinition pairs. The built-in
 * instance is read-only through the setters that call checkSingleton.
 */
public class DataModel implements ModelComponent {

    private static DataModel instance;

    private boolean SINGLETON;

    private String name;

    private Annotation annotation;

    private String targetNamespace;

    private String userVersion;

    private FormEnum elementFormDefault = FormEnum.UNQUALIFIED;

    private FormEnum attributeFormDefault = FormEnum.UNQUALIFIED;

    private FinalEnum finalDefault;

    private ElementBlockEnum blockDefault;

    private IDGeneratorMethodEnum generatorMethodDefault = IDGeneratorMethodEnum.NATIVE;

    private NamespaceMapping defaultNamespaceMapping;

    private Source source;

    private Sink sink;

    private Map<ModelComponent, ModelComponent> redefinerToRedefined;

    private Map<ModelComponent, ModelComponent> redefinedToRedefiner;

    
    private String uniqueID;

    public static synchronized DataModel getBuiltInInstance() {
        // The built-in model is created on first use and reused afterwards.
        if (instance == null) {
            instance = new DataModel();
            // The fields are assigned directly, and SINGLETON is raised last. Once it is set,
            // every setter that calls checkSingleton throws.
            instance.name = "BuiltIn";
            // This is the singleton built-in instance
            instance.SINGLETON = true;
        }
        return instance;
    }



    public String getName() {
        return name;
    }

    public void setName(String name) {
        checkSingleton();
        this.name = name;
    }

    public Annotation getAnnotation() {
        return annotation;
    }

    public void setAnnotation(Annotation annotation) {
        checkSingleton();
        this.annotation = annotation;
    }

    /**
     * Returns an empty string if no annotation is set.
     * Otherwise getDescription() returns the text of the model's annotation.
     * @return String The description of the model instance or an empty String if none available.
     */
    public String getDescription() {
        return annotation == null ? "" : annotation.toString();
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    public void setTargetNamespace(String targetNamespace) {
        checkSingleton();
        // An empty namespace is treated as null, so "" and null both clear the default namespace
        // mapping.
        if (targetNamespace != null && targetNamespace.length() == 0) {
            targetNamespace = null;
        }
        this.targetNamespace = targetNamespace;
        if (targetNamespace == null) {
            defaultNamespaceMapping = null;
        }
        else {
            // The default mapping always uses the empty prefix, e.g. "urn:a" gives a mapping of
            // "urn:a" to "".
            defaultNamespaceMapping = new NamespaceMapping(targetNamespace, "");
        }
    }

    NamespaceMapping getDefaultNamespaceMapping() {
        return defaultNamespaceMapping;
    }

    public String getUserVersion() {
        return userVersion;
    }

    public void setUserVersion(String userVersion) {
        checkSingleton();
        this.userVersion = userVersion;
    }

    public FormEnum getAttributeFormDefault() {
        return attributeFormDefault;
    }

    public void setAttributeFormDefault(FormEnum attributeFormDefault) {
        checkSingleton();
        // Null is rejected, so the form default is never null. It starts as UNQUALIFIED.
        if (attributeFormDefault == null) {
            throw new NullPointerException("attributeFormDefault == null");
        }
        this.attributeFormDefault = attributeFormDefault;
    }

    public FormEnum getElementFormDefault() {
        return elementFormDefault;
    }

    public void setElementFormDefault(FormEnum elementFormDefault) {
        checkSingleton();
        // As with attributeFormDefault, null is rejected and the starting value is UNQUALIFIED.
        if (elementFormDefault == null) {
            throw new NullPointerException("elementFormDefault == null");
        }
        this.elementFormDefault = elementFormDefault;
    }

    public FinalEnum getFinalDefault()
    {
        return finalDefault;
    }

    /**
     * Set the model-wide default FINAL value
     * @param finalDefault The default value for FINAL properties
     */
    public void setFinalDefault(FinalEnum finalDefault)
    {
        checkSingleton();
        this.finalDefault = finalDefault;
    }

    public ElementBlockEnum getBlockDefault()
    {
        return blockDefault;
    }

    /**
     * Set the model-wide default BLOCK value
     * @param blockDefault The default value for BLOCK properties
     */
    public void setBlockDefault(ElementBlockEnum blockDefault)
    {
        checkSingleton();
        this.blockDefault = blockDefault;
    }

    public IDGeneratorMethodEnum getIdGeneratorMethodDefault()
    {
        return generatorMethodDefault;
    }

    public void setIdGeneratorMethodDefault(IDGeneratorMethodEnum generatorMethodDefault)
    {
        checkSingleton();
        this.generatorMethodDefault = generatorMethodDefault;
    }

    /**
     * Return the default sink for this model. If this is null then a
     * {@link TextualSink} is chosen as the default.
     *
     * @return The sink. Never null.
     */
    public Sink sink() {
        if (sink == null) {
            return new TextualSink();
        }
        else if (sink == LazyXMLSink.INSTANCE) {
            return new XMLSink();
        }
        // Callers get a clone, not the stored sink, so each call returns its own instance.
        return (Sink) sink.clone();
    }

    /**
     * Check whether the default sink is a member of <code>sinkType</code>.
     *
     * @param sinkType the type of sink to be checked.
     * @return true if the default sink instance return by {@link #sink()} is an (sub)instance of
     *         <code>sinkType</code>
     */
    public boolean defaultSinkIs(Class<? extends Sink> sinkType) {
        // These branches must stay in step with sink(), so that the check describes the type that
        // sink() would return.
        if (sink == null) {
            return sinkType.isAssignableFrom(TextualSink.class);
        }
        else if (sink == LazyXMLSink.INSTANCE) {
            return sinkType.isAssignableFrom(XMLSink.class);
        }

        return sinkType.isAssignableFrom(sink.getClass());
    }

    public void setSink(Sink sink) {
        checkSingleton();
        this.sink = sink;
    }

    /**
     * Return the default source for this model. If this is null then a
     * {@link TextualSource} is chosen as the default.
     *
     * @return The source. Never null.
     */
    public Source source() {
        // A null source falls back to a new TextualSource; otherwise a clone of the stored source
        // is returned.
        if (source == null) {
            return new TextualSource();
        }
        return (Source) source.clone();
    }

    /**
     * Check whether the default source is a member of <code>sourceType</code>.
     *
     * @param sourceType the type of source to be checked.
     * @return true if the default source instance return by {@link #source()} is an (sub)instance of
     *         <code>sourceType</code>
     */
    public boolean defaultSourceIs(Class<? extends Source> sourceType) {
        // This must stay in step with source(), so a null source is checked as TextualSource.
        if (source == null) {
            return sourceType.isAssignableFrom(TextualSource.class);
        }
        return sourceType.isAssignableFrom(source.getClass());
    }

    public void setSource(Source source) {
        checkSingleton();
        this.source = source;
    }

    /**
     * Record that <code>redefiner</code> redefines <code>redefined</code>.
     *
     * @param redefined The redefined component
     * @param redefiner The redefining component
     * @throws NullPointerException if either argument is null
     */
    public void putRedefine(ModelComponent redefined, ModelComponent redefiner) {
        if (redefined == null || redefiner == null) {
            throw new NullPointerException();
        }
        // Both maps are created lazily and together. They are meant to hold each pair in both
        // directions, so one redefinition appears once in each.
        if (redefinerToRedefined == null) {
            redefinerToRedefined = new HashMap<ModelComponent, ModelComponent>();
        }
        if (redefinedToRedefiner == null) {
            redefinedToRedefiner = new HashMap<ModelComponent, ModelComponent>();
        }
        redefinerToRedefined.put(redefiner, redefined);
        redefinedToRedefiner.put(redefined, redefiner);
    }

    /**
     * Remove the redefinition recorded for redefined, dropping the maps once they are empty.
     * @param redefined
     */
    public void removeRedefine(ModelComponent redefined) {
        if (redefinerToRedefined == null || redefinedToRedefiner == null) {
            return;
        }
        // The mapping is removed from both maps, looked up by the redefined side. A component that
        // is not recorded leaves both maps unchanged.
        ModelComponent redefines = redefinedToRedefiner.remove(redefined);
        if (redefines != null) {
            redefinerToRedefined.remove(redefines);
        }
        // Empty maps are set back to null so the null checks in the lookups return early.
        // putRedefine creates them again when needed.
        if (redefinedToRedefiner.size() == 0) {
            redefinedToRedefiner = null;
        }
        if (redefinerToRedefined.size() == 0) {
            redefinerToRedefined = null;
        }
    }

    /**
     * Returns the ModelComponent that redefines the parameter, or the parameter itself
     * if it isn't redefined by anything.
     * @param redefined
     */
    public ModelComponent getRedefiner(ModelComponent redefined) {
        // containsKey is checked so that an unrecorded component maps to itself rather than to
        // null.
        if (redefinedToRedefiner == null || !redefinedToRedefiner.containsKey(redefined)) {
            return redefined;
        }
        return redefinedToRedefiner.get(redefined);
    }

    /**
     * Returns the ModelComponent that this ModelComponent is redefining, or the parameter itself
     * if it doesn't redefine anything.
     *
     * @param redefiner
     */
    public ModelComponent getRedefined(ModelComponent redefiner) {
        // As in getRedefiner, a component that redefines nothing maps to itself.
        if (redefinerToRedefined == null || !redefinerToRedefined.containsKey(redefiner)) {
            return redefiner;
        }
        return redefinerToRedefined.get(redefiner);
    }

    /** @see Object#toString() */
    @Override
    public String toString() {
        // This returns the name, which is null until a name is set.
        return getName();
    }

    /**
     * Keeps the deserialized instance as it is.
     */
    private Object readResolve() {
        // A deserialized model is kept as its own instance rather than replaced by another one.
        return this;
    }

    void checkSingleton() {
        // Only the built-in instance has SINGLETON set. Setters call this before assigning, so the
        // built-in model is never altered through them.
        if (SINGLETON) {
            throw new UnsupportedOperationException("Attempted to change singleton instance");
        }
    }



	public String getUniqueID() {
		return uniqueID;
	}



	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}
}
