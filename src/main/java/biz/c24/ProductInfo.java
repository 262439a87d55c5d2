package biz.c24;

/**
 * What a product is made of: its type, its licensable components and its version.
 */
public class ProductInfo {

    private final ProductType productType;
    private final ComponentType[] componentTypes;
    private final VersionNumber version;

    /**
     * @param productType the product
     * @param componentTypes the licensable components of the product
     * @param version the version of the product, or null if it is not known
     */
    public ProductInfo(ProductType productType, ComponentType[] componentTypes, VersionNumber version) {
        this.productType = productType;
        this.componentTypes = componentTypes;
        this.version = version;
    }

    /**
     * @return the product
     */
    public ProductType getProductType() {
        return productType;
    }

    /**
     * @return the licensable components of the product
     */
    public ComponentType[] getComponentTypes() {
        return componentTypes;
    }

    /**
     * @return the version of the product, or null if it is not known
     */
    public VersionNumber getVersion() {
        return version;
    }
}
