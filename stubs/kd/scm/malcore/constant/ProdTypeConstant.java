// Stand-in for the mall-core module's product type constants: ids of the preset product types a product's
// "prodtype" holds (normal is the one the product form sets on a new product).
package kd.scm.malcore.constant;

public final class ProdTypeConstant {
    public static final long PRODUCT_TYPE_NORMAL_ID = 1576866653114004480L;
    public static final long PRODUCT_TYPE_PRESENT_ID = 1576866653114004481L;
    public static final long PRODUCT_TYPE_COMBINE_ID = 1576866653114004482L;

    private ProdTypeConstant() {
    }
}
