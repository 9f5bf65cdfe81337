/*
 * Finds price requests whose rows name a product pool the product no longer has, for products that
 * now carry a protocol. A first pass gathers product ids from all request rows. One query then
 * loads each product's protocol entries. A second pass checks every row against that data and
 * collects product numbers in first-seen order, without repeats.
 */
package kd.scm.ent.business.service.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.ent.business.service.EntPriceRequestValidatorService;

/**
 * 调价申请校验：申请行的商品池已不在商品的协议明细中，且商品已关联协议时，该商品数据已改变
 */
public class EntPriceRequestValidatorServiceImpl implements EntPriceRequestValidatorService {

    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public StringBuilder checkGoodsProtocol(DynamicObject[] requests) {
        Set<Long> goodsIds = new HashSet<>(16);
        for (DynamicObject request : requests) {
            for (DynamicObject row : request.getDynamicObjectCollection(ENTRY_ENTITY)) {
                DynamicObject goods = row.getDynamicObject("goods");
                if (goods != null) {
                    goodsIds.add(goods.getLong("id"));
                }
            }
        }
        StringBuilder msg = new StringBuilder();
        // With no product on any row there is nothing to query, so the empty builder is returned.
        if (goodsIds.isEmpty()) {
            return msg;
        }
        // 商品当前的商品池，及商品是否已关联协议
        Map<Long, Set<Long>> poolsOfGoods = new HashMap<>(goodsIds.size());
        Set<Long> goodsWithProtocol = new HashSet<>(goodsIds.size());
        for (DynamicObject prod : QueryServiceHelper.query("ent_prodmanage",
                "id,protocolentry.protocol protocol,protocolentry.prodpool prodpool",
                new QFilter[] { new QFilter("id", "in", goodsIds) })) {
            // The query can return more than one row for a product, so its pools build up in a
            // set, and any row with a non-zero protocol marks that product.
            poolsOfGoods.computeIfAbsent(prod.getLong("id"), k -> new HashSet<>()).add(prod.getLong("prodpool"));
            if (prod.getLong("protocol") != 0L) {
                goodsWithProtocol.add(prod.getLong("id"));
            }
        }
        Set<String> numbers = new LinkedHashSet<>(16);
        for (DynamicObject request : requests) {
            for (DynamicObject row : request.getDynamicObjectCollection(ENTRY_ENTITY)) {
                DynamicObject goods = row.getDynamicObject("goods");
                if (goods == null) {
                    continue;
                }
                long goodsId = goods.getLong("id");
                DynamicObject prodPool = row.getDynamicObject("prodpool");
                // A row without a pool is checked as pool 0. Example: a product with pools {5, 7}
                // and a protocol is listed for a row on pool 9 but not for a row on pool 5. A
                // product without a protocol is never listed.
                long prodPoolId = prodPool == null ? 0L : prodPool.getLong("id");
                boolean poolChanged = !poolsOfGoods.getOrDefault(goodsId, new HashSet<>()).contains(prodPoolId);
                if (poolChanged && goodsWithProtocol.contains(goodsId)) {
                    numbers.add(goods.getString("number"));
                }
            }
        }
        for (String number : numbers) {
            msg.append(number).append('\n');
        }
        return msg;
    }
}
