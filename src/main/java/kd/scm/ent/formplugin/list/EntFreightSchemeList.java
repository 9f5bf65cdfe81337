/*
 * Freight scheme list plugin that limits rows to the current user's authorised business partners.
 * It also guards the new and delete operations when BizPartnerUtil reports a mall entry request.
 * setFilter appends the partner filter built by getListFilter. beforeDoOperation reads the
 * operation key; for new it cancels when a freight scheme already exists for the mall's suppliers.
 * For delete it clears the supplier's cached fee data before the delete runs, or cancels when the
 * selected record cannot be read.
 */
package kd.scm.ent.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.MalFeeHandleHelper;
import kd.scm.ent.common.plugin.AbstractEntListPlugIn;

/**
 * @Description 物流运费方案插件
 */
public class EntFreightSchemeList extends AbstractEntListPlugIn {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 获取过滤条件列表
        List<QFilter> qFilterList = e.getQFilters();
        qFilterList.add(getListFilter());
    }

    /**
     * getListFilter 授权业务伙伴过滤条件
     *
     * @return QFilter 授权业务伙伴过滤条件
     */
    public QFilter getListFilter() {
        QFilter qFilter = null;
        // 授权业务伙伴，获取被授权人userId
        qFilter = BizPartnerUtil.assembleQFilterBizPartner();
        return qFilter;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // A blank key ends the checks, so operations without a key pass through with nothing done.
        if (StringUtils.isEmpty(key)) {
            return;
        }
        if (key.equalsIgnoreCase("new") && BizPartnerUtil.haveEnterMallRequest()){
            DynamicObjectCollection supplierCol = BizPartnerUtil.getMalSupplierCollByBizPartner();//获取商城的供应商
            ArrayList<Long> supIDList = new ArrayList<>();
            // The id list grows by one supplier on each pass, and the query runs against all ids
            // gathered so far. With suppliers A and B, the first pass checks A and the second
            // checks A and B, so an existing scheme for either one shows the tip and cancels
            // creation.
            for (DynamicObject supplier : supplierCol) {
                supIDList.add(supplier.getLong("id"));
                QFilter supIDFilter = new QFilter("supplier", "in", supIDList );//供应商筛选
                DynamicObjectCollection freight = QueryServiceHelper.query("ent_freightscheme", "id", new QFilter[]{supIDFilter});
                if (freight.size() > 0){
                    this.getView().showTipNotification(ResManager.loadKDString("一个供应商只能维护一套运费方案。",
                            "EntFreightSchemeList_1",
                            "scm-ent-formplugin",
                            new Object[0]));
                    args.setCancel(true);
                }
            }

        }
        if (key.equalsIgnoreCase("delete") && BizPartnerUtil.haveEnterMallRequest()){
            BillList list = getView().getControl("billlistap");
            Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
            // With no row selected, nothing is cleared and the delete is not cancelled here.
            if(objects == null || objects.length == 0) return;
            DynamicObject data = BillFormUtil.getSelectData(getView(), "ent_freightscheme");
            // The cache is keyed by the supplier id string. A scheme without a supplier is deleted
            // without touching the cache, while a selection that reads back as null cancels the
            // operation.
            if (data != null) {
                DynamicObject supplier = data.getDynamicObject("supplier");
                if (supplier != null){
                    MalFeeHandleHelper.clearRedisCacheBySupKey(supplier.getString("id"));
                }
            } else {
                args.setCancel(true);
            }



        }



    }

}
