/*
 * Package selection list plugin that keeps only rows whose header supplier is authorised to the
 * current user through business partners and whose origin is B.
 */
package kd.scm.ent.formplugin.list;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.BizPartnerUtil;

public class EntPackageSelectionList  extends AbstractListPlugin {
    private static final String FIELD_SUPPLIER = "headsupplier";
    @Override
    public void setFilter(SetFilterEvent e) {
        //商城打包列表
        super.setFilter(e);
        // 设置供应商根据业务伙伴过滤(数据范围，后台供应商)
        List<QFilter> filterList = e.getQFilters();
        // 商城授权给被授权人的供应商列表
        List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
        // 按照供应商过滤
        QFilter supQFilter = new QFilter(FIELD_SUPPLIER, "in", supIdList);
        // Both conditions sit in one filter, so a row must meet each of them to be listed.
        supQFilter.and(new QFilter("origin","=","B"));
        filterList.add(supQFilter);
    }

}
