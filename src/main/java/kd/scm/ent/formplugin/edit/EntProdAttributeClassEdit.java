/*
 * Supplier handling for the goods attribute bill: a new record gets the first supplier linked to
 * the user's business partner, the supplier picker lists only those linked suppliers, and a loaded
 * record hides its supplier field when that supplier is not one of them. Each step calls
 * BizPartnerUtil again for the current list of linked supplier ids.
 */
package kd.scm.ent.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.ent.common.plugin.AbstractEntBillPlugIn;

/**
 * 供货商品属性管理类
 */
public class EntProdAttributeClassEdit  extends AbstractEntBillPlugIn implements BeforeF7SelectListener {

	@Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //查询当前用户对应的供应商
        List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
        //如果存在且大于0设置供应商
        if(supIdList.size()>0){
            this.getModel().setValue("supplier", supIdList.get(0));
        }
    }
	
	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long supplier = (Long)this.getModel().getValue("supplier_id");
        List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
        //不是登陆供应商隐藏该供应商
        if(Objects.nonNull(supplier)&&!supIdList.contains(supplier)) {
        	this.getView().setVisible(false, "supplier");
        }
    }	
	
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit supplierEdit = this.getView().getControl("supplier");
        supplierEdit.addBeforeF7SelectListener(this);
        this.addClickListeners(new String[]{"btnsave"});
    }

	//供应商F7 业务伙伴权限配置
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        //供应商业务伙伴过滤
        if (StringUtils.equals(fieldKey, "supplier")) {
            List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
            // The id-in condition is appended to the picker's existing filters, so only linked
            // suppliers are offered.
            QFilter filter = new QFilter("id", "in", supIdList);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
	}

}
