package biz.c24;

/**
 * What a product is made of: its type, its licensable components and its version.
 */
public class ProductInfo {

    private final ProductType productType;
    private final ComponentType[] componentTypes;
    private final VersionNumber version;

    public ProductInfo(ProductType productType, ComponentType[] componentTypes, VersionNumber version) {
        this.productType = productType;
        this.componentTypes = componentTypes;
        this.version = version;
    }

    public ProductType getProductType() {
        return productType;
    }

    public ComponentType[] getComponentTypes() {
        return componentTypes.clone();
    }

    public VersionNumber getVersion() {
        return version;
    }
}
