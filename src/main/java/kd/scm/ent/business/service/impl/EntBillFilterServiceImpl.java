/*
 * Both list scopes share one filter: the supplier field must be among the suppliers that
 * BizPartnerUtil returns for the current user's business partner.
 */
package kd.scm.ent.business.service.impl;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.ent.business.service.EntBillFilterService;

/**
 * 企业商城单据列表的数据范围：只显示当前用户所属业务伙伴的供应商的单据
 */
public class EntBillFilterServiceImpl implements EntBillFilterService {

    private static final String SUPPLIER = "supplier";

    @Override
    public QFilter getEntProdrequestQfilter() {
        return supplierFilter();
    }

    @Override
    public QFilter getEntPricePrequestQfilter() {
        return supplierFilter();
    }

    private QFilter supplierFilter() {
        // Built anew on every call, so it follows whoever is signed in at that moment.
        return new QFilter(SUPPLIER, QCP.in, BizPartnerUtil.getSupplierByUserOfBizPartner());
    }
}
