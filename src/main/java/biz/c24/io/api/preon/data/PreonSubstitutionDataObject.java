package biz.c24.io.api.preon.data;

import biz.c24.io.api.data.preon.IoPreonDataObject;
import biz.c24.io.api.data.preon.format.PreonSpecRegistryV2;
import biz.c24.io.api.data.preon.typeHandler.PreonTypeHandler;

/**
 * Base class for preon data objects that stand in for a substituted element value.
 */
public abstract class PreonSubstitutionDataObject extends IoPreonDataObject {

    /**
     * Looked up once when the class loads and shared by all instances.
     */
    private static final PreonTypeHandler preonTypeHandler = PreonSpecRegistryV2.getTypeHandler(2);

    /**
     *  Create a new PreonSubstitutionData object with the specified buffer offset.
     *
     * @param preon The byte array interface
     * @param offsetStart The offset in the byte array
     */
    public PreonSubstitutionDataObject(byte[] preon, int offsetStart) {
        // Binds this object to the caller's buffer at offsetStart.
        setPreonData(preon, offsetStart);
    }
    
    /**
     *  Create a new PreonSubstitutionData object without preon data.
     */
    protected PreonSubstitutionDataObject(){
    }

    /**
     *  Return the element name for this object.
     *
     * @return The element name
     */
    public String getElement() {
        // Returns the same fixed name for every subclass unless overridden.
        return "biz.c24.io.api.data.Element";
    }

    /**
     *  Return the complexdataobject name for this object.
     *
     * @return The complexdataobject name.
     */
    @Override
    public String getComplexDataObjectName() {
        // Substitution objects report no complex data object name.
        return null;
    }

    public abstract Object getValue();
}
