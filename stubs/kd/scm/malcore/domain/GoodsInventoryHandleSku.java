// Stand-in for the mall core module's stock request line: a goods and the quantity asked for.
package kd.scm.malcore.domain;

import java.math.BigDecimal;

public class GoodsInventoryHandleSku {
    private long goodsId;
    private String goodsNumber;
    private BigDecimal qty;

    public long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(long goodsId) {
        this.goodsId = goodsId;
    }

    public String getGoodsNumber() {
        return goodsNumber;
    }

    public void setGoodsNumber(String goodsNumber) {
        this.goodsNumber = goodsNumber;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }
}
