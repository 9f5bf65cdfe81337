package kd.scm.ent.business.service;

import java.util.List;
import java.util.Map;

import kd.scm.ent.business.model.prod.Sku;

/**
 * 商城商品审核服务
 */
public interface EntProdManageAuditService {
    /**
     * 将SKU回写到所属SPU的SKU映射
     *
     * @return 有SKU未能回写时，"msg" 为说明原因的 StringBuilder
     */
    Map<String, Object> writeBackSpu(List<Sku> skus);
}
