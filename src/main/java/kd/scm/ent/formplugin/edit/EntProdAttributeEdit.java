/*
 * Form plugin for a product attribute bill. It ties the supplier field to the suppliers linked to
 * the current user through business partners. New and copied records get the first of those
 * suppliers. On new data the field is locked when there is exactly one. On bind the field is
 * hidden when the stored supplier is outside the list. The supplier lookup lists only the same
 * ids. Picking an attribute name copies its name into the name field. Save is cancelled when
 * another record already has the same group and attribute name.
 */
package kd.scm.ent.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.ent.common.plugin.AbstractEntBillPlugIn;

/**
 * 商品属性编辑插件
 *
 */
public class EntProdAttributeEdit extends AbstractEntBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The supplier list is fetched again on each event. Only its first entry becomes the
        // default, so the list's order decides which supplier is filled when the user has several.
        List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
        if (supIdList.size() > 0) {
            this.getModel().setValue("supplier",supIdList.get(0));
        }
        // With exactly one supplier there is nothing else to choose, so the field is locked. With
        // none or several it stays editable.
        if (supIdList.size() == 1) {
            this.getView().setEnable(Boolean.valueOf(false),new String[]{"supplier"});
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The parent page's app cache carries an option flag. String.valueOf turns a missing value
        // into the text "null", so only the exact value copy takes the first branch.
        if(String.valueOf(AppCache.get(getView().getParentView().getPageId()).get("option", String.class)).equals("copy")) {
            // “复制”时，清除父页面的缓存
            AppCache.get(getView().getParentView().getPageId()).clear();
        } else {
            // supplier_id reads the raw id behind the supplier field. A null supplier leaves the
            // field visible. A supplier the user is not linked to hides it.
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
            // Only origin 2 is rewritten to 1; any other origin is copied unchanged.
            model.setValue("origin", "1");
        }
        // The copy takes the user's first supplier in place of the source record's supplier. With
        // no linked suppliers the copied value stays.
        List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
        if (supIdList.size() > 0) {
            model.setValue("supplier",supIdList.get(0));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "prodattributename":
                // The value is reread from the data entity. Clearing the attribute name gives null
                // and leaves the name field untouched.
                DynamicObject prodAttributeName = this.getModel().getDataEntity().getDynamicObject("prodattributename");
                if (Objects.nonNull(prodAttributeName)) {
                    this.getModel().setValue("name", prodAttributeName.get("name"));
                }
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit supplierEdit = this.getView().getControl("supplier");
        // This registration is what routes the supplier lookup through beforeF7Select below.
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
            // The filter is appended to the list's existing filters, so both apply together.
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // Only the save operation is validated; every other operation passes through unchecked.
        if (StringUtils.equals(operateKey, "save")) {
            //校验保存数据
            if (!validateData()) {
                this.getView().showTipNotification(ResManager.loadKDString("\u540c\u4e00\u4e2a\u5546\u54c1\u5206\u7c7b\u4e0b\u5c5e\u6027\u540d\u79f0\u4e0d\u80fd\u91cd\u590d\u3002", "EntProdAttributeEdit_0",
                        "scm-ent-formplugin", new Object[0]));
                // Cancelling after the tip stops the save, so nothing is written.
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * 校验保存数据
     * @return 同一分类下不存在同名属性时返回 true
     */
    private boolean validateData() {
        // Both group and attribute name must be set, because their primary keys are read without a
        // null check.
        Long classId = (Long) this.getModel().getDataEntity().getDynamicObject("group")
                .getPkValue();//分类Id
        Long prodAttributClassId = (Long) this.getModel().getDataEntity().getDynamicObject("prodattributename")
                .getPkValue();//属性名称Id
        Long id = (Long) this.getModel().getDataEntity().getPkValue();//主键Id

        QFilter groupFilter = new QFilter("group", "=", classId);
        QFilter nameFilter = new QFilter("prodattributename", "=", prodAttributClassId);
        // Excluding the record's own id lets an already stored record be saved again without
        // matching itself.
        QFilter excludeSelfFilter = new QFilter("id", "!=", id);

        // Only ids are fetched because any hit is enough. For example, if another record already
        // has group 10 and attribute name 20, one row comes back and the method returns false.
        DynamicObjectCollection prodAttributeDyoCol = QueryServiceHelper.query("ent_prodattribute", "id",
                new QFilter[] { groupFilter, nameFilter, excludeSelfFilter });
        if (!CollectionUtils.isEmpty(prodAttributeDyoCol)) {
            return false;
        } else {
            return true;
        }
    }
}
