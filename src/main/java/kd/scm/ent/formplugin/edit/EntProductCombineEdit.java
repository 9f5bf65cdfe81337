/*
 * Bill plugin for editing a combined product. On new data it fills the supplier with the first
 * supplier mapped to the current user through business partners, and it derives the supply org
 * from that supplier's creation org when that org is a purchasing org. It registers itself as the
 * F7 listener on the combines, supplier and entry product fields, and beforeF7Select narrows each
 * picker list. Combines is limited to combined-type products of the chosen audit org and the
 * user's suppliers, entry product to normal or present types of that org, and supplier to the
 * user's suppliers. propertyChanged routes discount type, entry product and supplier edits to
 * handlers that adjust visibility, row values and org.
 */
package kd.scm.ent.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.malcore.constant.ProdTypeConstant;

/**
 * 商品编辑 插件
 */
public class EntProductCombineEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
    * 表单字段 start-----------------------------------
    */
    // 商品字段
    private static final String FIELD_COMBINE = "combines";
    // 供应组织
    private static final String FIELD_ORG = "org";
    // 商品价格类型
    private static final String FIELD_PRICE_TYPE = "pricetype";
    // 供应商
    private static final String FIELD_SUPPLIER = "supplier";
    //商品总折扣类型
    private static final String FIELD_DISCOUNT_TYPE = "discounttype";
    //商品总折扣字段
    private static final String FIELD_DISCOUNT = "discount";
    // 单据体标识
    private static final String FIELD_ENTRY = "entryentity";
    // 单据体字段-商品
    private static final String FIELD_ENTRY_PRODUCT = "product";
    // 单据体字段-固定单价
    private static final String FIELD_ENTRY_FIX_PRICE = "fixprice";
    // 单据体字段-折扣
    private static final String FIELD_ENTRY_DISCOUNT = "entrydiscount";
    // 单据体字段-计量单位
    private static final String FIELD_ENTRY_UNIT = "unit";
    // 单据体字段-币种
    private static final String FIELD_ENTRY_CURRENCY = "currency";
    // 商品字段-供应商
    private static final String FIELD_PRODUCT_SUPPLIER = "supplier";
    // 商品字段-商品类型
    private static final String FIELD_PRODUCT_TYPE = "prodtype";
    //商品字段-审批组织
    private static final String FIELD_PRODUCTENTRY_AUDIT_ORG = "protocolentry.prodpool.auditorg";
    // 商品字段-计量单位
    private static final String FIELD_PRODUCT_UNIT = "unit";
    // 商品字段-币种
    private static final String FIELD_PRODUCT_CURR = "curr";
    // 供应商字段-ID
    private static final String FIELD_MAL_SUPPLIER_ID = "ID";

    /**
     * 枚举
     * 价格类型-固定单价
     */
    private static final String ENUM_PRICE_TYPE_FIX_PRICE = "A";

    /**
     * 枚举
     * 总折扣类型-整单折扣
     */
    private static final String ENUM_DISCOUNT_TYPE_ALL_DISCOUNT = "A";

    /**
     * 枚举
     * 总折扣类型-部分折扣
     */
    private static final String ENUM_DISCOUNT_TYPE_PART_DISCOUNT = "B";

    /**
     * 枚举
     * 总折扣类型-无折扣
     */
    private static final String ENUM_DISCOUNT_TYPE_NONE_DISCOUNT = "C";

    /**
    * 表单字段 end-----------------------------------
    */

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // 商品选择器回车框
        final BasedataEdit combineComponent = this.getControl(FIELD_COMBINE);
        // Registering on each of these three fields is what makes beforeF7Select run for them; an
        // unregistered field would open its picker unfiltered.
        combineComponent.addBeforeF7SelectListener(this);
        // 供应商选择器回车框
        final BasedataEdit supplierComponent = this.getControl(FIELD_SUPPLIER);
        supplierComponent.addBeforeF7SelectListener(this);
        // 套件组件选择器回车框
        final BasedataEdit productComponent = this.getControl(FIELD_ENTRY_PRODUCT);
        productComponent.addBeforeF7SelectListener(this);
    }

    /**
     * 新增时带出当前操作这基础资料中对应的供应商信息
     * @param e
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        List<Long> supIdList = getSupplierByUserOfBizPartner();
        // A null or empty list leaves supplier and org blank; with several suppliers, only the
        // first is used.
        if(supIdList != null && supIdList.size() >= 1) {
            model.setValue(FIELD_SUPPLIER, supIdList.get(0));
            // Read back after setValue to get the DynamicObject the model resolved from the id,
            // since setOrgBySupplier needs its createorg_id.
            DynamicObject supplier = (DynamicObject) model.getValue(FIELD_SUPPLIER);
            setOrgBySupplier(supplier);
        }
    }

    /**
     * 根据供应商的创建组织设置供应组织
     */
    private void setOrgBySupplier(DynamicObject supplier){
        IDataModel model = this.getModel();
        DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "id,fispurchase", new QFilter[]{new QFilter("id", "=", supplier.getLong("createorg_id"))});
        // When the creation org is not a purchasing org, the org field is left at its current
        // value rather than cleared.
        if(orgDyn.getBoolean("fispurchase")){ //供应商的创建组织为采购组织时,带出该组织
            model.setValue(FIELD_ORG, supplier.getLong("createorg_id"));
        }
    }

    /**
     * 获取当前用户对应的可用供应商
     * @return
     */
    private List<Long> getSupplierByUserOfBizPartner() {
        return BizPartnerUtil.getSupplierByUserOfBizPartner();
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        // Reapplied after binding so both new and loaded bills get the discount field layout that
        // matches the stored type.
        doDiscountTypeChanged(this.getModel().getValue(FIELD_DISCOUNT_TYPE));
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent evt) {
        final String key = evt.getProperty().getName();
        // 取到弹出表单对象
        final ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        switch (key){
            case FIELD_COMBINE:
                // Both product pickers filter on the org's primary key, so they are blocked until
                // an org is chosen; orgInputCheck shows the message and cancelling keeps the
                // picker closed.
                if(!orgInputCheck()){
                    evt.setCancel(true);
                    return;
                }
                //商品选择器过滤条件
                setProductFilter(showParameter);
                showParameter.setCustomParam("ismergerows",true);
                break;
            case FIELD_SUPPLIER:
                //供应商选择器过滤单据头供应商
                setSupplierFilter(showParameter);
                break;
            case FIELD_ENTRY_PRODUCT:
                if(!orgInputCheck()){
                    evt.setCancel(true);
                    return;
                }
                //套件组件选择器过滤条件
                setEntryProductFilter(showParameter);
                showParameter.setCustomParam("ismergerows",true);
                break;
        }
    }

    /**
     * 设置单据体商品过滤条件
     *
     */
    private void setEntryProductFilter(ListShowParameter showParameter) {

        //商品选择器过滤条件:审批组织与商品类型
        final List<QFilter> filterList = showParameter.getListFilterParameter().getQFilters();

        //审批组织
        DynamicObject orgDO = (DynamicObject)this.getModel().getValue(FIELD_ORG);
        // Matches products whose protocol entry's product pool audit org equals the header org.
        QFilter orgQFilter = new QFilter(FIELD_PRODUCTENTRY_AUDIT_ORG, QCP.equals, orgDO.getPkValue());
        filterList.add(orgQFilter);

        //商品类型为正常商品或赠品
        QFilter typeQFilter = new QFilter(FIELD_PRODUCT_TYPE, QCP.in, new Object[]{ProdTypeConstant.PRODUCT_TYPE_NORMAL_ID, ProdTypeConstant.PRODUCT_TYPE_PRESENT_ID});
        filterList.add(typeQFilter);

    }

    /**
     * 设置供应商过滤条件
     *
     */
    private void setSupplierFilter(ListShowParameter showParameter) {

        //供应商选择器过滤条件:
        //1,当前登录人可用供应商
        final List<QFilter> filterList = showParameter.getListFilterParameter().getQFilters();
        //登录人可用供应商
        List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
        // Restricts the supplier picker to the same user-mapped supplier ids used for the default
        // in afterCreateNewData.
        QFilter supQFilter = new QFilter(FIELD_MAL_SUPPLIER_ID, QCP.in, supIdList);
        filterList.add(supQFilter);
    }

    /**
     * 设置商品过滤条件
     */
    private void setProductFilter(ListShowParameter showParameter) {

        //商品选择器过滤条件:
        //1,登录人对应可用的商家被供应商
        //2,供应组织为单据填写的供应组织
        final List<QFilter> filterList = showParameter.getListFilterParameter().getQFilters();

        //登录人可用供应商
        List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();

        //审批组织
        DynamicObject orgDO = (DynamicObject)this.getModel().getValue(FIELD_ORG);
        QFilter orgQFilter = new QFilter(FIELD_PRODUCTENTRY_AUDIT_ORG, QCP.equals, orgDO.getPkValue());
        filterList.add(orgQFilter);

        //供应商
        QFilter supQFilter = new QFilter(FIELD_PRODUCT_SUPPLIER, QCP.in, supIdList);
        filterList.add(supQFilter);

        //商品类型为组合商品
        QFilter typeQFilter = new QFilter(FIELD_PRODUCT_TYPE, QCP.equals, ProdTypeConstant.PRODUCT_TYPE_COMBINE_ID);
        filterList.add(typeQFilter);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {

        final String fieldName = e.getProperty().getName();
        // Only the first change set entry is read; for entry fields, its row index locates the row
        // to update.
        Object newVal = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (fieldName) {
            case FIELD_DISCOUNT_TYPE:
                doDiscountTypeChanged(newVal);
                break;
            case FIELD_ENTRY_PRODUCT:
                doEntryProductChanged(newVal, rowIndex);
                break;
            case FIELD_SUPPLIER:
                doSupplierChange(newVal);
                break;
            default:
                break;
        }
    }

    /**
     * 变更套件组件时，带出商品信息
     */
    private void doEntryProductChanged(Object newVal, int rowIndex) {
        IDataModel dataModel = this.getModel();
        // Clearing a row's product also clears that row's unit and currency.
        if(null == newVal){
            dataModel.setValue(FIELD_ENTRY_UNIT, null, rowIndex);
            dataModel.setValue(FIELD_ENTRY_CURRENCY, null, rowIndex);
        }else {
            DynamicObject product = (DynamicObject)newVal;
            DynamicObject unit = product.getDynamicObject(FIELD_PRODUCT_UNIT);
            // A product without a unit or currency sets the row field to null instead of failing.
            Object pkObj = null == unit ? null : unit.getPkValue();
            dataModel.setValue(FIELD_ENTRY_UNIT, pkObj, rowIndex);
            DynamicObject curr = product.getDynamicObject(FIELD_PRODUCT_CURR);
            Object currPkObj = null == curr ? null : curr.getPkValue();
            dataModel.setValue(FIELD_ENTRY_CURRENCY, currPkObj, rowIndex);
        }
    }

    /**
     * 供应商发生变更时,变更对应的组织
     * @param newVal
     */
    private void doSupplierChange(Object newVal) {
        // Clearing the supplier leaves the org unchanged.
        if(newVal == null){
            return;
        }
        DynamicObject supplier = (DynamicObject) newVal;
        setOrgBySupplier(supplier);
    }

    /**
     * 切换折扣类型时，控制折扣字段的显示和取值
     * @param newVal 新值
     */
    private void doDiscountTypeChanged(Object newVal) {
        //整单折扣时，折扣输入框可见，单据体折扣可见
        //部分折扣时，折扣输入框不可见，单据体折扣可见
        //无折扣时，折扣输入框不可见，单据体折扣不可见
        // 部分折扣时，单据体折扣可用
        // 选择无折扣时，单据体折扣都为1
        this.discountViewControl(newVal);
        this.discountValueControl(newVal);
    }

    /**
     * 根据折扣类型，动态显示折扣输入框和单据体中折扣的可见性和可编辑性
     * @param newVal 修改后的值
     */
    private void discountViewControl(Object newVal) {
        // Type codes are A for whole-bill discount, B for partial discount and C for no discount;
        // any other value, including null, skips all branches but still refreshes both views.
        if(ENUM_DISCOUNT_TYPE_ALL_DISCOUNT.equals(newVal)){
            //整单折扣时，折扣输入框可见可编辑，单据体折扣可见不可编辑
            DecimalEdit discountComponent = this.getControl(FIELD_DISCOUNT);
            discountComponent.setMustInput(true);
            this.getView().setVisible(Boolean.TRUE, FIELD_DISCOUNT, FIELD_ENTRY_DISCOUNT);
            this.getView().setEnable(Boolean.TRUE, FIELD_DISCOUNT);
            // Row index -1 is used here for the whole entry column, so every row's discount
            // becomes read-only under whole-bill discount.
            this.getView().setEnable(Boolean.FALSE , -1, FIELD_ENTRY_DISCOUNT);
        }else if(ENUM_DISCOUNT_TYPE_PART_DISCOUNT.equals(newVal)){
            //部分折扣时，折扣输入框不可见，单据体折扣可见
            ((DecimalEdit)this.getControl(FIELD_DISCOUNT)).setMustInput(false);
            // Partial discount makes the header discount optional and hidden, and lets each row's
            // discount be edited.
            this.getView().setVisible(Boolean.FALSE, FIELD_DISCOUNT);
            this.getView().setVisible(Boolean.TRUE, FIELD_ENTRY_DISCOUNT);
            this.getView().setEnable(Boolean.TRUE , -1, FIELD_ENTRY_DISCOUNT);
        }else if(ENUM_DISCOUNT_TYPE_NONE_DISCOUNT.equals(newVal)){
            //无折扣时，折扣输入框不可见，单据体折扣不可见
            ((DecimalEdit)this.getControl(FIELD_DISCOUNT)).setMustInput(false);
            // Required input is cleared before hiding, so the hidden header discount does not
            // demand a value.
            this.getView().setVisible(Boolean.FALSE, FIELD_DISCOUNT, FIELD_ENTRY_DISCOUNT);
        }
        this.getView().updateView(FIELD_DISCOUNT);
        this.getView().updateView(FIELD_ENTRY);
    }

    /**
     * 当折扣类型为无折扣时，单据体中折扣值都为1
     * @param newVal
     */
    private void discountValueControl(Object newVal) {
        boolean isNoneDiscount = ENUM_DISCOUNT_TYPE_NONE_DISCOUNT.equals(newVal);
        // Only the no-discount type changes values; switching from it back to A or B keeps the
        // rows at 1.
        if(isNoneDiscount){
            DynamicObjectCollection entryColl = getModel().getEntryEntity(FIELD_ENTRY);
            for(DynamicObject entryDO : entryColl){
                // Set directly on the row objects rather than through model.setValue, so
                // propertyChanged is not raised for these rows.
                entryDO.set(FIELD_ENTRY_DISCOUNT, BigDecimal.ONE);
            }
        }
    }

    /**
     * 审核组织控件值校验
     */
    private boolean orgInputCheck(){
        IDataModel dataModel = this.getModel();
        // The org is the audit org that both product picker filters depend on.
        if(null == dataModel.getValue(FIELD_ORG)){
            String msg = ResManager.loadKDString("请先选择一个审批单位。",
                    "EntProductCombineEdit_0", "scm-ent-formplugin");
            this.getView().showMessage(msg);
            return false;
        }
        return true;
    }
}
