/*
 * Guards the product list. Toolbar clicks other than bar_close are cancelled with a tip unless
 * BizPartnerUtil.haveEnterMall returns true, and rows are limited to the suppliers linked to the
 * current user.
 */
package kd.scm.ent.formplugin.list;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 商品列表插件
 *
 */
public class EntProductCombineList extends AbstractListPlugin {
    private static final String FIELD_SUPPLIER = "supplier";


    /**
     * 客户端函数 工具栏按钮点击前事件
     *
     * @param evt 事件参数
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // bar_close is compared case-insensitively and is never blocked.
        if (itemKey.equalsIgnoreCase("bar_close")) {
            return;
        }

        // Every other item is cancelled when haveEnterMall returns false.
        if (!BizPartnerUtil.haveEnterMall()) {
            this.getView().showTipNotification(ResManager.loadKDString("您尚未入驻商城，无法进行此操作，请先提交“入驻申请”。",
                    "EntProdManageEdit_0", "scm-ent-formplugin"));
            evt.setCancel(true);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filterList = e.getQFilters();
        // 获取供应商
        List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
        // 过滤当前用户所属供应商
        QFilter supQFilter = new QFilter(FIELD_SUPPLIER, QCP.in, supIdList);
        // Appended to the parent's filters, so both must hold.
        filterList.add(supQFilter);
    }

}
