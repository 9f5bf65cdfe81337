package kd.scm.ent.business.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 调价申请校验服务
 */
public interface EntPriceRequestValidatorService {
    /**
     * 校验调价申请的商品是否已关联协议：商品关联协议后，其商品池已改变，申请行上的商品池不再属于该商品
     *
     * @param requests 调价申请（需含分录的商品和商品池）
     * @return 数据已改变的商品编码，每行一个；全部未改变时为空
     */
    StringBuilder checkGoodsProtocol(DynamicObject[] requests);
}
