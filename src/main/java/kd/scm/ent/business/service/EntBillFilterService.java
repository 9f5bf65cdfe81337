package kd.scm.ent.business.service;

import kd.bos.orm.query.QFilter;

/**
 * 企业商城单据列表的数据范围
 */
public interface EntBillFilterService {
    /**
     * 上架申请单列表的数据范围：当前用户所属业务伙伴的供应商的申请单
     *
     * @return 过滤条件
     */
    QFilter getEntProdrequestQfilter();

    /**
     * 调价申请单列表的数据范围：当前用户所属业务伙伴的供应商的申请单
     *
     * @return 过滤条件
     */
    QFilter getEntPricePrequestQfilter();
}
