// Stand-in for the PMM module's goods inventory service (IPmmGoodsInventoryService): the live stock of
// goods, read from the stock kept in the store (ent_inventory) and the quantities locked by submitted
// mall orders (mal_order). Goods without a stock record have unlimited stock.
package kd.scm.pmm.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.domain.GoodsInventory;
import kd.scm.malcore.domain.GoodsInventoryHandleSku;

public class PmmGoodsInventoryService {
    public List<GoodsInventory> queryGoodsInventory(List<GoodsInventoryHandleSku> skus) {
        List<GoodsInventory> result = new ArrayList<>(skus.size());
        for (GoodsInventoryHandleSku sku : skus) {
            GoodsInventory inv = new GoodsInventory();
            inv.setGoodsId(sku.getGoodsId());
            DynamicObject stock = QueryServiceHelper.queryOne("ent_inventory", "qty", new QFilter("goods", "=", sku.getGoodsId()).toArray());
            if (stock == null) {
                inv.setUnlimited(true);
            } else {
                BigDecimal locked = lockedQty(sku.getGoodsId());
                inv.setCurrentQty(stock.getBigDecimal("qty"));
                inv.setLockedQty(locked);
                inv.setAvailableQty(stock.getBigDecimal("qty").subtract(locked));
            }
            result.add(inv);
        }
        return result;
    }

    /** The quantity of the goods on submitted mall orders. */
    private static BigDecimal lockedQty(long goodsId) {
        QFilter f = new QFilter("entryentity.goods", "=", goodsId).and("billstatus", "=", "B");
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query("mal_order", "entryentity.goods goods,entryentity.qty qty", f.toArray())) {
            if (row.getLong("goods") == goodsId) {
                sum = sum.add(row.getBigDecimal("qty"));
            }
        }
        return sum;
    }
}
