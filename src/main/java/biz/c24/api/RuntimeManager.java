package biz.c24.api;

import biz.c24.io.api.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the licence that the library runs under.
 */
public final class RuntimeManager {

    private static final RuntimeManager INSTANCE = new RuntimeManager();

    private RuntimeManager() {
    }

    public static RuntimeManager getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the licence from a licence file, or from the one license*.dat file of a folder (none
     * gives the Open Edition), and runs the library under it.
     *
     * @throws LicenseException if the licence is invalid, tampered with or expired
     */
    public void setRuntimeLicense(String path) throws LicenseException, IOException {
        Utils.verifyLicense(License.load(new File(path)));
    }

    /**
     * Loads the licence from a stream, which stays open, and runs the library under it.
     *
     * @throws LicenseException if the licence is invalid, tampered with or expired
     */
    public void setRuntimeLicense(InputStream stream) throws LicenseException, IOException {
        Utils.verifyLicense(License.load(stream));
    }
}
