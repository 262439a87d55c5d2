package biz.c24.api;

import biz.c24.ComponentType;
import biz.c24.EditionType;
import biz.c24.ProductInfo;
import biz.c24.ProductType;
import biz.c24.VersionNumber;

/**
 * The product information of this library, as licences refer to it.
 */
public final class IO {

    /** The index of this product's licence among the product licences of a licence. */
    public static final int PRODUCT = 0;

    private static final VersionNumber BUILD_VERSION = readBuildVersion();

    private static final ProductInfo INSTANCE = new ProductInfo(ProductType.getInstance("IO"),
            new ComponentType[] {ComponentType.createInstance("API", EditionType.OPEN)}, BUILD_VERSION);

    private IO() {
    }

    public static ProductInfo getInstance() {
        return INSTANCE;
    }

    /**
     * The version in the manifest of the jar that holds this class, or null when it was not built
     * into a jar.
     */
    public static VersionNumber getBuildVersion() {
        return BUILD_VERSION;
    }

    private static VersionNumber readBuildVersion() {
        Package pkg = IO.class.getPackage();
        String version = pkg == null ? null : pkg.getImplementationVersion();
        return version == null ? null : VersionNumber.valueOf(version);
    }
}
