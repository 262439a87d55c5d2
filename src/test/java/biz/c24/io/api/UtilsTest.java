/*
 * Checks two Utils features: JAVA_VERSION_FLOAT matches the running JVM's specification version,
 * and removing one namespace mapping from an object leaves the others in place.
 */
package biz.c24.io.api;

import static org.junit.Assert.assertEquals;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.NamespaceMapping;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void readsTheRunningJavaVersion() {
        // The specification version parsed as a float ("1.8" gives 1.8, "17" gives 17.0) must
        // equal the constant exactly, with zero tolerance.
        float major = Float.parseFloat(System.getProperty("java.specification.version"));
        assertEquals(major, Utils.JAVA_VERSION_FLOAT, 0.0f);
    }

    @Test
    public void removeNamespaceMappingKeepsTheOtherMappings() {
        ComplexDataObject row = (ComplexDataObject) new Element("Row", 1, 1, new ComplexDataType(), new DataModel())
                .createObject();
        row.addNamespaceMapping(new NamespaceMapping("urn:a", "a"));
        row.addNamespaceMapping(new NamespaceMapping("urn:b", "b"));

        // Removes by URI and prefix together, so after this only urn:b remains, now at index 0.
        Utils.removeNamespaceMapping(row, "urn:a", "a");

        assertEquals(1, row.getNamespaceMappingCount());
        assertEquals("urn:b", row.getNamespaceMapping(0).getUri());
    }
}
