// Stand-in for the mall core module's live stock of a goods: current, locked and available quantities,
// or unlimited when no stock is kept for it.
package kd.scm.malcore.domain;

import java.math.BigDecimal;

public class GoodsInventory {
    private Long goodsId;
    private boolean unlimited;
    private BigDecimal currentQty = BigDecimal.ZERO;
    private BigDecimal lockedQty = BigDecimal.ZERO;
    private BigDecimal availableQty = BigDecimal.ZERO;

    public Long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public boolean isUnlimited() {
        return unlimited;
    }

    public void setUnlimited(boolean unlimited) {
        this.unlimited = unlimited;
    }

    public BigDecimal getCurrentQty() {
        return currentQty;
    }

    public void setCurrentQty(BigDecimal currentQty) {
        this.currentQty = currentQty;
    }

    public BigDecimal getLockedQty() {
        return lockedQty;
    }

    public void setLockedQty(BigDecimal lockedQty) {
        this.lockedQty = lockedQty;
    }

    public BigDecimal getAvailableQty() {
        return availableQty;
    }

    public void setAvailableQty(BigDecimal availableQty) {
        this.availableQty = availableQty;
    }
}
