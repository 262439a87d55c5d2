package biz.c24.io.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void readsTheRunningJavaVersion() {
        float major = Float.parseFloat(System.getProperty("java.specification.version"));
        assertEquals(major, Utils.JAVA_VERSION_FLOAT, 0.0f);
    }
}
