/*
 * Plain holder for one SKU as the audit service reads it: the SKU's own id, organisation and
 * supplier ids, its SPU's number, and two sets of attribute-value ids.
 */
package kd.scm.ent.business.model.prod;

import java.util.HashSet;
import java.util.Set;

/**
 * 商品SKU：所属SPU编码及其基本属性值、销售属性值
 */
public class Sku {
    private long id;
    private long createOrg;
    private String number;
    /**
     * Holds the SPU's number, not its id; the audit service matches it against the SPU number
     * together with the supplier.
     */
    private String spu;
    private long supplier;
    /**
     * Both sets start empty and are compared as sets, so order and repeats of ids don't matter.
     */
    private Set<Long> baseAttributeValues = new HashSet<>();
    private Set<Long> saleAttributeValues = new HashSet<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCreateOrg() {
        return createOrg;
    }

    public void setCreateOrg(long createOrg) {
        this.createOrg = createOrg;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSpu() {
        return spu;
    }

    public void setSpu(String spu) {
        this.spu = spu;
    }

    public long getSupplier() {
        return supplier;
    }

    public void setSupplier(long supplier) {
        this.supplier = supplier;
    }

    public Set<Long> getBaseAttributeValues() {
        return baseAttributeValues;
    }

    public void setBaseAttributeValues(Set<Long> baseAttributeValues) {
        this.baseAttributeValues = baseAttributeValues;
    }

    public Set<Long> getSaleAttributeValues() {
        return saleAttributeValues;
    }

    public void setSaleAttributeValues(Set<Long> saleAttributeValues) {
        this.saleAttributeValues = saleAttributeValues;
    }
}
