/*
 * Form plugin for a product attribute group bill. It limits the supplier field to the suppliers
 * linked to the current user through business partners. New and copied records get the first such
 * supplier, and the supplier lookup lists only those ids. On bind, if the parent page's cache
 * flags a copy, that cache is cleared. Otherwise the field is hidden when the stored supplier is
 * not one of the user's. Closing the form skips the unsaved-changes check.
 */
package kd.scm.ent.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.ent.common.plugin.AbstractEntBillPlugIn;

/**
 * 商品属性分组编辑插件
 *
 */
public class EntProdAttributeGruopEdit extends AbstractEntBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Unlike the attribute form, the field is filled here but never locked, even when only one
        // supplier exists.
        List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
        if (supIdList.size() > 0) {
            this.getModel().setValue("supplier",supIdList.get(0));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if(String.valueOf(AppCache.get(getView().getParentView().getPageId()).get("option", String.class)).equals("copy")) {
            // “复制”时，清除父页面的缓存
            AppCache.get(getView().getParentView().getPageId()).clear();
        } else {
            // A null supplier keeps the field visible; only a supplier outside the user's list
            // hides it.
            Long supplier = (Long) this.getModel().getValue("supplier_id");
            List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
            if (Objects.nonNull(supplier) && !supIdList.contains(supplier)) {
                this.getView().setVisible(Boolean.valueOf(false),new String[]{"supplier"});
            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel model = this.getModel();
        // 修正复制后, 来源的值
        if ("2".equals(model.getValue("origin"))){
            // A copy turns origin 2 into 1 and leaves other origins as they were.
            model.setValue("origin", "1");
        }
        List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
        // The copy drops the source record's supplier in favour of the user's first one, when the
        // user has any.
        if (supIdList.size() > 0) {
            model.setValue("supplier",supIdList.get(0));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit supplierEdit = this.getView().getControl("supplier");
        supplierEdit.addBeforeF7SelectListener(this);
        // btnsave is registered for click events in the same step that hooks the supplier lookup.
        this.addClickListeners(new String[]{"btnsave"});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        if (StringUtils.equals(fieldKey, "supplier")) {
            // 获取当前用户拥有的供应商
            List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
            QFilter filter = new QFilter("id", "in", supIdList);
            // The supplier id filter is added to the lookup's existing filters rather than
            // replacing them.
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Turning off the data-change check lets the form close without a prompt about unsaved
        // edits.
        e.setCheckDataChange(false);
    }
}
