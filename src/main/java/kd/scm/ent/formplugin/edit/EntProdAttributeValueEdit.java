/*
 * Popup form plugin for a product attribute value. It limits its supplier field to the suppliers
 * linked to the current user through business partners. A copy resets origin 2 to 1 and takes the
 * user's first supplier. On bind, the parent page's cache is cleared when it flags a copy;
 * otherwise a supplier the user is not linked to is hidden. The supplier lookup is filtered to the
 * same ids, and closing skips the unsaved-changes prompt.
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
 * 商品属性值编辑弹窗插件
 *
 */
public class EntProdAttributeValueEdit extends AbstractEntBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel model = this.getModel();
        // 修正复制后, 来源的值
        if ("2".equals(model.getValue("origin"))){
            model.setValue("origin", "1");
        }
        // When the user has no linked supplier, the copied supplier is kept.
        List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
        if (supIdList.size() > 0) {
            model.setValue("supplier",supIdList.get(0));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if(String.valueOf(AppCache.get(getView().getParentView().getPageId()).get("option", String.class)).equals("copy")) {
            // “复制”时，清除父页面的缓存
            AppCache.get(getView().getParentView().getPageId()).clear();
        } else {
            // Hiding applies only when a supplier is set and is not among the user's suppliers.
            Long supplier = (Long) this.getModel().getValue("supplier_id");
            List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
            if (Objects.nonNull(supplier) && !supIdList.contains(supplier)) {
                this.getView().setVisible(Boolean.valueOf(false),new String[]{"supplier"});
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit supplierEdit = this.getView().getControl("supplier");
        supplierEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        if (StringUtils.equals(fieldKey, "supplier")) {
            // 获取当前用户拥有的供应商
            List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
            QFilter filter = new QFilter("id", "in", supIdList);
            // The filter joins the lookup's existing filters, so both must match.
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The form closes without asking about unsaved changes.
        e.setCheckDataChange(false);
    }
}
