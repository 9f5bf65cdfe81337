/*
 * Drives the product SPU edit form. It fills in a supplier and a purchasing org on new records and
 * narrows every lookup. It enables or locks controls by status, and it builds SKU mapping rows
 * (spuskumapentry) as every combination of the sale attribute values. Edits that would invalidate
 * those rows need the user's confirmation, and submit/unsubmit go to EntSpuValidatorServiceImpl.
 * State between events is kept in the page cache: propertyChanged stores the field name, the
 * change set and the old value, the confirm dialog shows, and confirmCallBack later reads and
 * clears them. The "row" key written by entryRowClick is used by newSku.
 */
package kd.scm.ent.formplugin.edit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.ent.business.service.EntSpuValidatorService;
import kd.scm.ent.business.service.impl.EntSpuValidatorServiceImpl;
import kd.scm.ent.common.plugin.AbstractEntBillPlugIn;

/**
 * @Description : 商品管理编辑页
 */
public class EntProdSpuEdit extends AbstractEntBillPlugIn implements BeforeF7SelectListener, RowClickEventListener {

    /**
     * Operation and toolbar item keys; the item keys also serve as confirm callback ids, so
     * confirmCallBack can route a dialog result by the same string that opened it.
     */
    private static final String SAVE = "save";
    private static final String NEWSKU = "newsku";
    private static final String SKUMAPINIT = "skumapinit";
    private static final String NEWENTRY_SALEATR = "newentry_saleatr";
    private static final String DELETEENTRY_SALEATR = "deleteentry_saleatr";
    private static final String DELETEENTRY_SALEVAL = "deleteentry_saleval";
    private static final String DELETEENTRY_MAP = "deleteentry_map";
    private static final String NEWENTRY = "newentry";
    /**
     * Page cache keys written by saleProdAttributeValueChange; they hold the replaced value id and
     * its row index until a rollback or a confirmed deletion removes them.
     */
    private static final String SALE_PROD_ATTRIBUTE_VALUE_CHANGE_OLD_VALUE = "saleProdAttributeValueChangeOldValue";
    private static final String SALE_PROD_ATTRIBUTE_VALUE_CHANGE_INDEX = "saleProdAttributeValueChangeIndex";
    /**
     * Callback id for the OK-only messages that block a change or deletion; closing such a box
     * always runs saleProdAttributeValueRollBack, which does nothing when no old value is cached.
     */
    private static final String SALE_PROD_ATTRIBUTE_VALUE_CHANGE_CALLBACK = "saleProdAttributeValueChangeCallback";

    /**
     * 新增后事件
     *
     * @param e 类型
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only the first supplier linked to the current user's business partner is used; with an
        // empty list supplier stays empty and setOrgValue returns at once.
        List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
        if (supIdList.size() > 0) {
            this.getModel().setValue("supplier", supIdList.get(0));
        }
        // Must run after the supplier is set, because it reads the supplier's creating org.
        this.setOrgValue();
    }

    /**
     * Sets orgfield to the supplier's creating org only when the user holds purchase permission on
     * that org and the org is flagged fispurchase. Example: createorg 100, permitted orgs [100,
     * 200], bos_org row 100 with fispurchase true, so orgfield becomes 100; with createorg 300
     * nothing is set.
     */
    private void setOrgValue() {
        IDataModel model = getModel();
        DynamicObject supplier = (DynamicObject) model.getValue("supplier");
        if (supplier == null) {
            return;
        }
        List<Long> purOrgIds = OrgUtil.getUserHasAllPurPermissionOrgs();
        long createorg = supplier.getLong("createorg_id");
        if (purOrgIds.contains(createorg)) {
            DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "id,fispurchase", new QFilter[]{new QFilter("id", "=", createorg)});
            if (orgDyn.getBoolean("fispurchase")) {
                model.setValue("orgfield", createorg);
            }
        }

    }

    /**
     * 绑定后事件
     *
     * @param e 类型
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // String.valueOf turns a null status into "null", which matches no branch, so only the
        // void-hiding and org-locking steps below apply.
        String status = String.valueOf(getModel().getValue("status"));
        if ("E".equals(status)) {//已停用
            // Disabled (E) status: every attribute and mapping edit control is disabled and the
            // save button is hidden.
            this.getView().setEnable(Boolean.FALSE, "fs_baseinfo", "newentry_atrval", SKUMAPINIT, DELETEENTRY_SALEVAL, DELETEENTRY_MAP, NEWENTRY,
                    "deleteentry", NEWENTRY_SALEATR, DELETEENTRY_SALEATR);
            this.getView().setVisible(Boolean.FALSE, "bar_save");
        }
        if ("A".equals(status)) {//待确认
            this.getView().setEnable(Boolean.TRUE, "fs_baseinfo", NEWENTRY, "deleteentry", NEWENTRY_SALEATR, DELETEENTRY_SALEATR, "bar_submit", "specadv1", "specadv");
        }
        // Pending (A) is also covered by the block above, so an A record gets both sets of
        // controls enabled.
        if ("A".equals(status) || "C".equals(status) || "D".equals(status)) {//A：待确认，C：驳回，D：新增
            getView().setEnable(Boolean.TRUE, "newentry_atrval", SKUMAPINIT, DELETEENTRY_SALEVAL, DELETEENTRY_MAP, "bar_submit", "bar_save");
            this.getView().setVisible(Boolean.TRUE, "bar_save");
        }
        if ("B".equals(status)) {//已确认
            // Only a confirmed (B) record shows the void button; every other status hides it.
            setBtnEnableByStatus();
        } else {
            this.getView().setVisible(Boolean.FALSE, "void");
        }

        // Locks orgfield once the record has an id.
        this.setOrgEnable();
    }

    /**
     * For confirmed SPUs, header and attribute editing is disabled and each SKU mapping row whose
     * confirmstatus is B is row-locked. seq is 1-based while setRowLock takes 0-based indexes,
     * hence seq - 1. Example: rows with seq 2 and 4 confirmed give rows {1, 3}.
     */
    private void setBtnEnableByStatus() {
        getView().setEnable(Boolean.FALSE, NEWENTRY, "deleteentry", NEWENTRY_SALEATR, DELETEENTRY_SALEATR);
        getView().setEnable(Boolean.FALSE, "fs_baseinfo", "specadv1", NEWENTRY_SALEATR, DELETEENTRY_SALEATR, "saleattributeentry");
        EntryGrid spuSkuMapEntry = this.getControl("spuskumapentry");
        DynamicObject[] datas = spuSkuMapEntry.getEntryData().getDataEntitys();
        List<Integer> tagRow = new ArrayList<>();
        for (DynamicObject dynamicObject : datas) {
            String confirmstatus = dynamicObject.getString("confirmstatus");
            if ("B".equals(confirmstatus)) {
                tagRow.add(dynamicObject.getInt("seq"));
            }
        }

        int[] rows = new int[tagRow.size()];
        int i = 0;
        for (Integer seq : tagRow) {
            rows[i] = seq - 1;
            i++;
        }

        spuSkuMapEntry.setRowLock(Boolean.TRUE, rows);
        this.getView().setVisible(Boolean.TRUE, "void");
        // The void button is shown and the baritemap1 item hidden only in this confirmed state.
        this.getView().setVisible(Boolean.FALSE, "baritemap1");
    }

    /**
     * 注册事件监听器
     *
     * @param e 类型
     */
    @Override
    public void registerListener(EventObject e) {
        // The plugin itself is the F7 listener for every lookup field here; beforeF7Select tells
        // them apart by property name.
        super.registerListener(e);
        BasedataEdit supplierEdit = this.getView().getControl("supplier");
        supplierEdit.addBeforeF7SelectListener(this);
        BasedataEdit prodAttribute = this.getView().getControl("prodattribute");
        prodAttribute.addBeforeF7SelectListener(this);
        BasedataEdit prodattributevalue = this.getView().getControl("prodattributevalue");
        prodattributevalue.addBeforeF7SelectListener(this);
        BasedataEdit saleProdAttribute = this.getView().getControl("saleprodattribute");
        saleProdAttribute.addBeforeF7SelectListener(this);
        BasedataEdit saleprodattributevalue = this.getView().getControl("saleprodattributevalue");
        saleprodattributevalue.addBeforeF7SelectListener(this);
        BasedataEdit goods = this.getView().getControl("goods");
        goods.addBeforeF7SelectListener(this);
        EntryGrid entryGrid = this.getView().getControl("spuskumapentry");
        // Row clicks on the mapping grid are recorded by entryRowClick for later use by newSku.
        entryGrid.addRowClickListener(this);
        this.addItemClickListeners("saletoolbar");
        this.addItemClickListeners("salevartoolbar");
        BasedataEdit orgEdit = this.getControl("orgfield");
        orgEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 添加F7过滤条件
     *
     * @param event 类型
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

        // Each branch either appends a QFilter to the lookup list or cancels the lookup; unknown
        // fields fall through unchanged.
        String fieldKey = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        switch (fieldKey) {
            case "supplier":
                List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
                // An empty supplier list still yields an "in" filter, with no values.
                QFilter filter = new QFilter("id", "in", supIdList);
                showParameter.getListFilterParameter().getQFilters().add(filter);
                break;
            case "prodattribute":
                // The same helper serves base and sale attributes; the tag decides which entry
                // supplies the ids to exclude.
                getAtrFilters(showParameter, "prodattribute");
                break;
            case "prodattributevalue":
                DynamicObject prodAttribute = (DynamicObject) this.getModel().getValue("prodattribute");
                // The attribute chosen on the current row decides which value group is offered;
                // with none chosen the lookup is refused.
                getAtrValFilters(showParameter, event, prodAttribute);
                break;
            case "saleprodattribute":
                getAtrFilters(showParameter, "saleprodattribute");
                break;
            case "saleprodattributevalue":
                DynamicObject saleProdAttribute = (DynamicObject) this.getModel().getValue("saleprodattribute");
                getAtrValFilters(showParameter, event, saleProdAttribute);
                break;
            case "goods":
                getGoodsFilters(showParameter, event);
                break;
            case "orgfield":
                showOrgFrom(event);
                break;
            default:
                break;
        }
    }

    /**
     * Handles orgfield lookups in two ways. On a click, the standard lookup is cancelled and the
     * ent_orgselect form opens modally with org type purorg and, unless the user has permission on
     * all orgs, the JSON list of permitted org ids. The result comes back through closedCallBack
     * under "orgclose". Any other source, such as typed entry, keeps the standard lookup but is
     * limited to the permitted org ids.
     */
    private void showOrgFrom(BeforeF7SelectEvent event) {
        if ("click".equals(event.getSourceMethod())) {
            event.setCancel(true);
            Map<String, Object> paramMap = new HashMap<>(8);
            paramMap.put("orgType", "purorg");
            // The same permission query is repeated unchanged in the non-click branch below.
            HasPermOrgResult hasPermDimObjResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "02", "/DNE/KK2RNOZ", "ent_spu", "47150e89000000ac", false);

            if (!hasPermDimObjResult.hasAllOrgPerm()) {
                String orgIds = SerializationUtils.toJsonString(hasPermDimObjResult.getHasPermOrgs());
                paramMap.put("orgIds", orgIds);
            }

            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("ent_orgselect");
            fsp.setCustomParams(paramMap);
            fsp.setCloseCallBack(new CloseCallBack(this, "orgclose"));//设置回调方法，方法内处理返回值
            fsp.setCaption(ResManager.loadKDString("审批单位", "EntProdSpuEdit_13", "scm-ent-formplugin"));
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);//打开弹出框
        } else {
            HasPermOrgResult hasPermDimObjResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "02", "/DNE/KK2RNOZ", "ent_spu", "47150e89000000ac", false);

            if (!hasPermDimObjResult.hasAllOrgPerm()) {
                // With permission on all orgs no filter is added, so every org is offered.
                event.addCustomQFilter(new QFilter("id", "in", hasPermDimObjResult.getHasPermOrgs()));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Routes by action id. "orgclose" applies the picked orgs and "newSku" reloads the record
        // after the product form closes; afterDoOperation then reapplies the confirmed-state locks
        // if needed.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "orgclose":
                if (null != closedCallBackEvent.getReturnData()) {
                    // The return data is expected to be a HashMap carrying a list of org id
                    // strings under "orgIdList".
                    Map<String, Object> returnData = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
                    List<String> orgIdList = (List<String>) returnData.get("orgIdList");
                    // Every id is written to the same single field, so the last one wins; ["11",
                    // "22"] leaves orgfield at 22.
                    for (String orgId : orgIdList) {
                        this.getModel().setValue("orgfield", Long.valueOf(orgId));
                    }
                    this.getView().updateView("orgfield");
                }
                break;
            case "newSku":
                this.getView().invokeOperation("refresh");
                break;
            default:break;
        }
    }

    /**
     * 基本属性和销售属性选择商品属性过滤，不允许重复添加
     *
     * @param showParameter
     * @param attrTag
     */
    private void getAtrFilters(ListShowParameter showParameter, String attrTag) {
        // Offers only the ent_prodattribute rows of the form's category (group) and leaves out
        // attributes already on the target entry, so none is added twice. Without a category, 0 is
        // used as the category id. Example: the category has attributes 1, 2 and 3 and
        // baseattributeentry holds 2, so the list shows 1 and 3.
        DynamicObject category = (DynamicObject) this.getModel().getValue("group");
        Long categoryId = category != null ? category.getLong("id") : 0l;
        QFilter prodAttributeFilter = new QFilter("group", "=", categoryId);
        DynamicObjectCollection prodAttributeDyoCol = QueryServiceHelper.query("ent_prodattribute", "id", new QFilter[]{prodAttributeFilter});
        List<Long> idList = prodAttributeDyoCol.stream().map(item -> item.getLong("id")).collect(Collectors.toList());

        List<Object> attrIdList = new ArrayList<>(1024);
        if ("prodattribute".equals(attrTag)) {
            DynamicObjectCollection baseAtrEntry = this.getModel().getEntryEntity("baseattributeentry");
            attrIdList = baseAtrEntry.stream().filter(m -> m.getDynamicObject("prodattribute") != null).map(m -> m.getDynamicObject("prodattribute").getPkValue()).collect(Collectors.toList());
        } else {
            DynamicObjectCollection baseAtrEntry = this.getModel().getEntryEntity("saleattributeentry");
            attrIdList = baseAtrEntry.stream().filter(m -> m.getDynamicObject("saleprodattribute") != null).map(m -> m.getDynamicObject("saleprodattribute").getPkValue()).collect(Collectors.toList());
        }
        // Attributes already chosen are excluded with "not in"; an entry with no chosen attributes
        // gives an empty exclusion list.
        QFilter filter = new QFilter("id", "in", idList).and(new QFilter("id", "not in", attrIdList));
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * 基本属性和销售属性选择商品属性内容过滤
     *
     * @param showParameter
     * @param event
     * @param prodAttribute
     */
    private void getAtrValFilters(ListShowParameter showParameter, BeforeF7SelectEvent event, DynamicObject prodAttribute) {
        //处理快捷录入和带出值
        if ("true".equals(this.getPageCache().get("hasChecked"))) {
            // The flag set below makes the next quick-entry call cancel silently and clear the
            // flag, so the warning is not shown again for the same entry.
            this.getPageCache().remove("hasChecked");
            event.setCancel(true);
            return;
        }
        if (null == prodAttribute) {
            //处理快捷录入和带出值
            if ("getLookUpList".equals(event.getSourceMethod()) || "setItemByNumber".equals(event.getSourceMethod())) {
                // Only the quick-entry and fill-by-number paths set the flag; a click just shows
                // the message and cancels.
                this.getPageCache().put("hasChecked", "true");
            }
            this.getView().showMessage(ResManager.loadKDString("请先录入“属性名称”，再录入属性内容。", "EntProdSpuEdit_0", "scm-ent-formplugin"));
            event.setCancel(true);
        } else {
            // Values are taken from ent_prodattributevalue whose group equals the attribute's
            // prodattributename id, and only enabled ones ("1").
            Long prodAttributeClassId = prodAttribute.getLong("prodattributename.id");
            QFilter prodAttributeFilter = new QFilter("group", "=", prodAttributeClassId).and(new QFilter("enable", "=", "1"));
            DynamicObjectCollection prodAttributeDyoCol = QueryServiceHelper.query("ent_prodattributevalue", "id", new QFilter[]{prodAttributeFilter});
            List<Long> idList = prodAttributeDyoCol.stream().map(item -> item.getLong("id")).collect(Collectors.toList());

            // The exclusion always reads saleatrvalueentry, for base and sale lookups alike, so
            // values already listed there are left out.
            DynamicObjectCollection saleAtrValEntry = this.getModel().getEntryEntity("saleatrvalueentry");
            QFilter filter = new QFilter("id", "in", idList);
            if (saleAtrValEntry != null) {
                List<Object> attrValIdList = saleAtrValEntry.stream().filter(m -> m.getDynamicObject("saleprodattributevalue") != null).map(m -> m.getDynamicObject("saleprodattributevalue").getPkValue()).collect(Collectors.toList());
                filter.and(new QFilter("id", "not in", attrValIdList));
            }
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    /**
     * 商品资料内容范围按照类别、供应商、商品SPU、基本属性内容、销售属性内容过滤
     *
     * @param showParameter
     * @param event
     */
    private void getGoodsFilters(ListShowParameter showParameter, BeforeF7SelectEvent event) {
        // Offers products of the same supplier and category that no other mapping row holds, whose
        // spunumber is empty, a single space, or this SPU's number. A product qualifies only when
        // its attribute values include every base attribute value plus every sale value of the
        // clicked row. Example: base value 10 and row values 21, 31; a product with 10, 21, 31, 40
        // is kept, and one with only 10, 21 is dropped.
        DynamicObjectCollection spuskumapentry = this.getModel().getEntryEntity("spuskumapentry");
        List<Long> choiceSkuList = spuskumapentry.stream().filter(k -> k.getDynamicObject("goods") != null).map(k -> k.getLong("goods_id")).collect(Collectors.toList());
        Long supplierId = (Long) this.getModel().getValue("supplier_id");
        Long orgId = (Long) this.getModel().getValue("orgfield_id");
        Long categoryId = (Long) this.getModel().getValue("group_id");

        DynamicObjectCollection baseAtrEntry = this.getModel().getEntryEntity("baseattributeentry");
        List<Long> baseAtrValIdList = baseAtrEntry.stream().filter(m -> m.getDynamicObject("prodattributevalue") != null).map(m -> m.getDynamicObject("prodattributevalue").getLong("id")).collect(Collectors.toList());
        // The event row is the mapping row whose goods field is being looked up; its detail entry
        // supplies the sale values that must match.
        int rowIndex = event.getRow();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("spuskumapentry", rowIndex);
        DynamicObjectCollection spuAtrDetailEntry = entryRowEntity.getDynamicObjectCollection("spuatrdetailentry");
        List<Long> atrValIds = spuAtrDetailEntry.stream().map(m -> m.getDynamicObject("saleprodattributevalueid").getLong("id")).collect(Collectors.toList());
        List<Long> spuAtrList = new ArrayList<>(baseAtrValIdList.size() + atrValIds.size());
        spuAtrList.addAll(baseAtrValIdList);
        spuAtrList.addAll(atrValIds);

        QFilter prodFilter = new QFilter("supplier", "=", supplierId).and(new QFilter("category", "=", categoryId)).and(new QFilter("id", "not in", choiceSkuList))
                .and(new QFilter("spunumber", "is null", " ").or("spunumber", "=", " ").or("spunumber", "=", this.getModel().getValue("number")));
        Map<Long, List<Long>> prodIdAndAttrIdsMap = new HashMap<>();
        // The query yields one row per product attribute entry, ordered by id; the map collects
        // each product's value ids, and try-with-resources closes the DataSet.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getPluginName(),
                "ent_prodmanage", "id,prodattributeentry.prodattributevalue prodattributevalue", new QFilter[]{prodFilter}, "id")) {
            dataSet.forEach(row -> {
                List<Long> attrIds = prodIdAndAttrIdsMap.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>());
                attrIds.add(row.getLong("prodattributevalue"));
            });
        }

        List<Object> idList = new ArrayList<>(prodIdAndAttrIdsMap.size());
        for (Map.Entry<Long, List<Long>> entry : prodIdAndAttrIdsMap.entrySet()) {
            Long prodId = entry.getKey();
            List<Long> attrIds = entry.getValue();
            // When no base or sale values are set, spuAtrList is empty and containsAll accepts
            // every product found by the query.
            if (attrIds.containsAll(spuAtrList)) {
                idList.add(prodId);
            }
        }

        // No qualifying product gets placeholder id 0 so the "in" filter is not built on an empty
        // list.
        if (idList.isEmpty()) {
            idList.add(0);
        }

        QFilter filter = new QFilter("id", "in", idList);
        showParameter.setCustomParam("ismergerows", Boolean.TRUE);
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * 操作类型：干预sku映射、查看新增sku
     *
     * @param args 操作触发前参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // skumapinit validates and then builds rows within the before event, cancelling when
        // validation fails or no new combination is left. deleteentry_map is cancelled when a
        // selected row is pending or confirmed. submit and unsubmit are always cancelled after
        // this plugin's own handling, so the platform's standard operation never runs; their
        // effect comes from the validator service and the save it triggers.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case SKUMAPINIT:
                boolean isCheck = this.dataCheck();
                if (isCheck) {
                    skuMapInit(args);
                } else {
                    args.setCancel(true);
                }
                break;
            case DELETEENTRY_MAP:
                if (checkSkuAtr()) {
                    args.setCancel(true);
                }
                break;
            case NEWSKU:
                // newsku is not cancelled here; newSku may stop early with a tip but leaves the
                // operation to continue.
                newSku();
                break;
            case "submit":
                submitOp();
                args.setCancel(true);
                break;
            case "unsubmit":
                unSubmitOp();
                args.setCancel(true);
                break;
            default:break;
        }
    }

    /**
     * 提交
     */
    private void submitOp() {
        // Passes the whole SPU and the selected mapping rows (id to index) to the validator
        // service and lets the service show its messages. The record is saved silently
        // (isshowmessage false) only when successNum is above zero; the result map must hold
        // successNum as an Integer.
        DynamicObject[] spus = new DynamicObject[]{this.getModel().getDataEntity(true)};
        EntSpuValidatorService entSpuValidatorService = new EntSpuValidatorServiceImpl();
        //从单据体勾选行获取行Id和行索引
        Map<Long, Integer> selectEntryIdAndRowIndexs = this.getSelectEntryIdAndRowIndexs();
        Map<String, Object> res = entSpuValidatorService.submitHandleAndValid(spus, selectEntryIdAndRowIndexs);
        entSpuValidatorService.submitMessageShow(res, this.getView(), selectEntryIdAndRowIndexs);
        int successNum = (int) res.get("successNum");
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isshowmessage", "false");
        if (successNum > 0) {
            this.getView().invokeOperation(SAVE, operateOption);
        }
        this.getView().updateView();
    }


    /**
     * 撤回提交
     */
    private void unSubmitOp() {
        // Reloads the stored record before the service handles it, so its checks see saved data
        // rather than unsaved edits.
        this.getView().invokeOperation("refresh");
        DynamicObject[] spus = new DynamicObject[]{this.getModel().getDataEntity(true)};
        EntSpuValidatorService entSpuValidatorService = new EntSpuValidatorServiceImpl();
        //从单据体勾选行获取行Id和行索引
        Map<Long, Integer> selectEntryIdAndRowIndexs = this.getSelectEntryIdAndRowIndexs();
        Map<String, Object> res = entSpuValidatorService.unSubmitHandleAndValid(spus, selectEntryIdAndRowIndexs);
        entSpuValidatorService.unSubmitMessageShow(res, this.getView(), selectEntryIdAndRowIndexs);
        int successNum = (int) res.get("successNum");
        int failNum = (int) res.get("failNum");
        OperateOption option = OperateOption.create();
        option.setVariableValue("isshowmessage", String.valueOf(Boolean.FALSE));
        // Taken together, the two branches save whenever successNum is above zero and failNum is
        // not negative.
        if (successNum > 0 && (failNum == 0 || selectEntryIdAndRowIndexs.isEmpty())) {
            this.getView().invokeOperation(SAVE, option);
        } else if (successNum > 0 && failNum > 0) {
            this.getView().invokeOperation(SAVE, option);
        }
        // A second refresh shows the saved result.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 从单据体勾选行获取行Id和行索引
     *
     * @return map<行Id, 行索引>
     */
    private Map<Long, Integer> getSelectEntryIdAndRowIndexs() {
        // Maps each selected mapping row's id to its grid index; with nothing selected the map is
        // empty.
        EntryGrid spuSkuMapEntry = this.getControl("spuskumapentry");
        int[] select = spuSkuMapEntry.getSelectRows();
        Map<Long, Integer> selectEntryIdAndRowIndexs = new HashMap<>(select.length);
        for (int selectRow : select) {
            selectEntryIdAndRowIndexs.put(this.getModel().getEntryRowEntity("spuskumapentry", selectRow).getLong("id"), selectRow);
        }
        return selectEntryIdAndRowIndexs;
    }


    /**
     * 新增
     *
     * @param e 类型
     */
    @Override
    public void beforeAddRow(BeforeAddRowEventArgs e) {
        super.beforeAddRow(e);
    }

    /**
     * 工具栏按钮点击操作：新增销售属性、删除销售属性、新增基本属性
     *
     * @param evt 触发事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The add and delete attribute items go straight to confirmDelete, which may itself cancel
        // the event. Deleting sale values first runs checkAtrVal and is cancelled when any
        // selected value is used by a pending or confirmed mapping row.
        super.beforeItemClick(evt);

        String itemKey = evt.getItemKey();

        switch (itemKey) {
            case NEWENTRY_SALEATR:
            case DELETEENTRY_SALEATR:
            case NEWENTRY:
                confirmDelete(itemKey, evt);
                break;
            case DELETEENTRY_SALEVAL:
                if (checkAtrVal()) {
                    evt.setCancel(true);
                    return;
                } else {
                    confirmDelete(itemKey, evt);
                }
                break;
            default:break;
        }
    }

    /**
     * 操作关闭回调方法
     *
     * @param messageBoxClosedEvent 类型
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Routes dialog results by callback id; the entry-changing branches act only on Yes, while
        // the rollback branches run on the box closing.
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals(DELETEENTRY_SALEVAL, messageBoxClosedEvent.getCallBackId()) &&
                messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // deleteAtrVal reads the current selection of saleatrvalueentry, so it must run before
            // those rows are deleted on the next line.
            deleteAtrVal();
            EntryGrid grid = this.getView().getControl("saleatrvalueentry");
            this.getModel().deleteEntryRows("saleatrvalueentry", grid.getSelectRows());
        }
        if (StringUtils.equals(NEWENTRY_SALEATR, messageBoxClosedEvent.getCallBackId()) &&
                messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // Mapping rows are cleared before the operation is invoked, matching the warning that
            // adding a sale attribute empties the SKU mapping.
            this.getModel().deleteEntryData("spuskumapentry");
            this.getView().invokeOperation(NEWENTRY_SALEATR);
        }
        if (StringUtils.equals(NEWENTRY, messageBoxClosedEvent.getCallBackId()) &&
                messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.getModel().deleteEntryData("spuskumapentry");
            // The original newentry click was cancelled in confirmDelete when this dialog was
            // shown, so the add happens here.
            this.getView().invokeOperation(NEWENTRY);
        }
        if (StringUtils.equals(DELETEENTRY_SALEATR, messageBoxClosedEvent.getCallBackId()) &&
                messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            EntryGrid grid = this.getView().getControl("saleattributeentry");
            this.getModel().deleteEntryRows("saleattributeentry", grid.getSelectRows());
            // Selected sale attribute rows go first, then the whole SKU mapping is cleared.
            this.getModel().deleteEntryData("spuskumapentry");
        }
        // These three fields route to fieldChangeConfirmCallback; saleprodattributevalue confirms
        // are handled separately below.
        Set<String> changeFields = Stream.of("prodattribute", "prodattributevalue", "saleprodattribute").collect(Collectors.toSet());
        if (changeFields.contains(messageBoxClosedEvent.getCallBackId())) {
            fieldChangeConfirmCallback(messageBoxClosedEvent);
        }
        if (StringUtils.equals(SALE_PROD_ATTRIBUTE_VALUE_CHANGE_CALLBACK, messageBoxClosedEvent.getCallBackId())) {
            saleProdAttributeValueRollBack();
        }
        if (StringUtils.equals("saleprodattributevalue", messageBoxClosedEvent.getCallBackId())) {
            // No restores the old value; Yes deletes the mapping row built from the replaced
            // value.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
                saleProdAttributeValueRollBack();
            } else {
                String oldValueId = this.getPageCache().get(SALE_PROD_ATTRIBUTE_VALUE_CHANGE_OLD_VALUE);
                if (StringUtils.isNotBlank(oldValueId)) {
                    long atrValueId = Long.parseLong(oldValueId);
                    int delRow = 0;
                    // A cached id of 0 comes from an empty old value, and then no mapping row is
                    // looked for.
                    if (atrValueId != 0) {
                        DynamicObjectCollection mapEntry = this.getModel().getEntryEntity("spuskumapentry");
                        for (DynamicObject dynamicObject : mapEntry) {
                            String mapJson = dynamicObject.getString("spumapids");
                            // Matching is by substring of the spumapids text; only the seq of the
                            // last matching row is kept, so one row is removed at index seq - 1.
                            if (mapJson.contains(String.valueOf(atrValueId))) {
                                delRow = dynamicObject.getInt("seq");
                            }
                        }
                        this.getModel().deleteEntryRow("spuskumapentry", delRow - 1);
                    }
                }
                this.getPageCache().remove(SALE_PROD_ATTRIBUTE_VALUE_CHANGE_OLD_VALUE);
                this.getPageCache().remove(SALE_PROD_ATTRIBUTE_VALUE_CHANGE_INDEX);
            }
        }
    }

    /**
     * 修改销售内容的属性内容回滚
     */
    private void saleProdAttributeValueRollBack() {
        // Writes the cached old value back to its row between beginInit and endInit, so the
        // restore does not fire propertyChanged and raise another confirm. Both cache keys are
        // cleared afterwards, so the rollback runs once per change.
        String oldValueId = this.getPageCache().get(SALE_PROD_ATTRIBUTE_VALUE_CHANGE_OLD_VALUE);
        if (StringUtils.isNotBlank(oldValueId)) {
            String index = this.getPageCache().get(SALE_PROD_ATTRIBUTE_VALUE_CHANGE_INDEX);
            this.getModel().beginInit();
            this.getModel().setValue("saleprodattributevalue_id", Long.valueOf(oldValueId), Integer.parseInt(index));
            this.getModel().endInit();
            this.getPageCache().remove(SALE_PROD_ATTRIBUTE_VALUE_CHANGE_OLD_VALUE);
            this.getPageCache().remove(SALE_PROD_ATTRIBUTE_VALUE_CHANGE_INDEX);
            this.getView().updateView();
        }
    }

    /**
     * 修改了单据体外键的确认回调方法
     *
     * @param messageBoxClosedEvent 类型
     */
    private void fieldChangeConfirmCallback(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Reads back what propertyChanged cached: the field name and the JSON of its ChangeData
        // array. Each element is read as a map with rowIndex, oldValue and newValue keys, where
        // values are maps carrying "id". Yes applies the consequences and No restores the old
        // values.
        String fieldName = this.getPageCache().get("fieldName");
        List<Map<String, Object>> changeSet = SerializationUtils.fromJsonString(this.getPageCache().getBigObject("changeData"), List.class);
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            fieldChangeConfirmCallbackYes(fieldName, changeSet);
        } else {
            fieldChangeConfirmCallbackNo(fieldName, changeSet);
        }
        getView().updateView();
    }

    /**
     * 修改内容的点击的确认则清空sku分录数据外，一并清空相关内容。
     *
     * @param fieldName
     * @param changeSet
     */
    private void fieldChangeConfirmCallbackYes(String fieldName, List<Map<String, Object>> changeSet) {
        // For sale values, mapping rows that use the selected values are removed and the new
        // values reapplied without events. For other fields, the whole SKU mapping is cleared. A
        // sale attribute change also empties its values, and a base attribute change empties the
        // value on each changed row.
        if ("saleprodattributevalue".equals(fieldName)) {
            deleteAtrVal();
            this.getModel().beginInit();
            for (Map<String, Object> changeData : changeSet) {
                if (changeData.get("newValue") != null) {
                    this.getModel().setValue(fieldName, ((Map<?, ?>) changeData.get("newValue")).get("id"), (int) changeData.get("rowIndex"));
                } else {
                    this.getModel().setValue(fieldName, null, (int) changeData.get("rowIndex"));
                }
            }
            this.getModel().endInit();
        } else {
            this.getModel().deleteEntryData("spuskumapentry");
            if ("saleprodattribute".equals(fieldName)) {
                this.getModel().deleteEntryData("saleatrvalueentry");
            } else if ("prodattribute".equals(fieldName)) {
                for (Map<String, Object> changeData : changeSet) {
                    this.getModel().setValue("prodattributevalue", null, (int) changeData.get("rowIndex"));
                }
            }
        }
    }

    /**
     * 修改内容的点击否则进行内容数据恢复。
     *
     * @param fieldName
     * @param changeSet
     */
    private void fieldChangeConfirmCallbackNo(String fieldName, List<Map<String, Object>> changeSet) {
        // Restores each changed row from oldValue, or to empty when it had none, with events
        // suppressed. Example: row 2 changed from id 5 to 7, and No puts 5 back on row 2.
        this.getModel().beginInit();
        for (Map<String, Object> changeData : changeSet) {
            if (changeData.get("oldValue") != null) {
                this.getModel().setValue(fieldName, ((Map<?, ?>) changeData.get("oldValue")).get("id"), (int) changeData.get("rowIndex"));
            } else {
                this.getModel().setValue(fieldName, null, (int) changeData.get("rowIndex"));
            }
        }
        this.getModel().endInit();
    }

    /**
     * 新增、删除销售属性，新增基本属性的确认删除 提醒注意事项，待用户确认后方可执行！
     *
     * @param evt        触发内容事件
     * @param operateKey 工具栏按钮标识
     */
    private void confirmDelete(String operateKey, BeforeItemClickEvent evt) {
        // Runs in three stages. First, deleting sale attributes, deleting sale values and adding a
        // base attribute each need a selected row in their grid, else a tip ends the call. Then a
        // warning is chosen when SKU mapping rows would be lost. Finally, a Yes/No confirm is
        // shown with operateKey as callback id, or, with no warning, the action runs directly when
        // nothing is at stake.
        String msg = "";
        if ("deleteentry_saleatr".equals(operateKey)) {
            EntryGrid grid = this.getView().getControl("saleattributeentry");
            if (grid.getSelectRows().length == 0) {
                msg = ResManager.loadKDString("请选择要执行的数据。", "EntProdSpuEdit_12", "scm-ent-formplugin");
            }
        }
        if ("deleteentry_saleval".equals(operateKey)) {
            EntryGrid grid = this.getView().getControl("saleatrvalueentry");
            if (grid.getSelectRows().length == 0) {
                msg = ResManager.loadKDString("请选择要执行的数据。", "EntProdSpuEdit_12", "scm-ent-formplugin");
            }
        }
        if ("newentry".equals(operateKey)) {
            EntryGrid grid = this.getView().getControl("baseattributeentry");
            if (grid.getSelectRows().length == 0) {
                msg = ResManager.loadKDString("请选择要执行的数据。", "EntProdSpuEdit_12", "scm-ent-formplugin");
            }
        }
        if (msg.length() > 0) {
            this.getView().showTipNotification(msg);
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
        DynamicObjectCollection saleattributeentry = dataEntity.getDynamicObjectCollection("saleattributeentry");

        // Each operateKey matches only one of these checks, so at most one warning text is chosen.
        if (NEWENTRY_SALEATR.equals(operateKey) && saleattributeentry.size() > 0 && spuskumapentry.size() > 0) {
            msg = ResManager.loadKDString("新增销售属性将清空关联SKU分录，需重新关联SKU并确认，确定新增吗？", "EntProdSpuEdit_9", "scm-ent-formplugin");
        }
        if (DELETEENTRY_SALEATR.equals(operateKey) && saleattributeentry.size() > 0 && spuskumapentry.size() > 0) {
            msg = ResManager.loadKDString("删除销售属性将清空关联SKU分录，需重新关联SKU并确认，确定删除吗？", "EntProdSpuEdit_10", "scm-ent-formplugin");
        }
        if (NEWENTRY.equals(operateKey) && saleattributeentry.size() > 0 && spuskumapentry.size() > 0) {
            msg = ResManager.loadKDString("新增基本属性将清空关联SKU分录，需重新关联SKU并确认，确定新增吗？", "EntProdSpuEdit_16", "scm-ent-formplugin");
            // newentry is cancelled only when a warning is shown; on Yes confirmCallBack clears
            // the mapping and performs the add.
            evt.setCancel(true);
        }
        // For value deletion the warning needs both mapping rows and at least one selected value
        // referenced by them.
        if (DELETEENTRY_SALEVAL.equals(operateKey) && spuskumapentry.size() > 0 && isExistAtrVal()) {
            msg = ResManager.loadKDString("删除销售属性内容将清空关联SKU分录，需重新关联SKU并确认，确定删除吗？", "EntProdSpuEdit_11", "scm-ent-formplugin");
        }
        if (msg.length() > 0) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operateKey, this);
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        } else {
            // With no mapping rows, adding a sale attribute runs the operation and deleting one
            // removes the selected rows; with mapping rows but no sale attributes, neither key
            // gets a warning and nothing is done here.
            if (spuskumapentry.size() == 0) {
                if (NEWENTRY_SALEATR.equals(operateKey)) {
                    this.getModel().deleteEntryData("spuskumapentry");
                    this.getView().invokeOperation(NEWENTRY_SALEATR);
                }
                if (DELETEENTRY_SALEATR.equals(operateKey)) {
                    EntryGrid grid = this.getView().getControl("saleattributeentry");
                    this.getModel().deleteEntryRows("saleattributeentry", grid.getSelectRows());
                }
            }
            // Values are deleted directly when nothing in the mapping refers to them; deleteAtrVal
            // then removes no rows.
            if (spuskumapentry.size() == 0 || !isExistAtrVal()) {
                if (DELETEENTRY_SALEVAL.equals(operateKey)) {
                    deleteAtrVal();
                    EntryGrid grid = this.getView().getControl("saleatrvalueentry");
                    this.getModel().deleteEntryRows("saleatrvalueentry", grid.getSelectRows());
                }
            }
        }

    }

    /**
     * 删除sku销售属性分录时校验有些行已经是待确认或已确认状态，不允许删除
     */
    private boolean checkSkuAtr() {
        // Stops at the first selected mapping row that is pending (A) or confirmed (B), shows a
        // tip and returns true so deleteentry_map is cancelled.
        EntryGrid spuSkuMapEntry = this.getControl("spuskumapentry");
        int[] selectRows = spuSkuMapEntry.getSelectRows();
        List<String> atrVal = new ArrayList<>(selectRows.length);
        for (int i : selectRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("spuskumapentry", i);
            String confirmstatus = entryRowEntity.getString("confirmstatus");
            if ("B".equals(confirmstatus) || "A".equals(confirmstatus)) {
                atrVal.add(String.valueOf(entryRowEntity.getPkValue()));
                break;
            }
        }
        if (!CollectionUtils.isEmpty(atrVal)) {
            this.getView().showTipNotification(ResManager.loadKDString("部分行待确认/已确认，不允许删除。", "EntProdSpuEdit_3", "scm-ent-formplugin"));
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 是否选择了已存在sku分录中的销售属性值
     **/
    private boolean checkAtrVal() {
        // For each selected value row with a non-zero id, looks for a mapping row whose spumapids
        // contains that id and whose status is A or B, collecting the value's name once per row.
        // Any hit shows an OK box naming the values and returns true. Example: value Red (id 21)
        // sits in a confirmed row, so deletion is refused with Red listed.
        EntryGrid saleAtrValueEntry = this.getControl("saleatrvalueentry");
        int[] selectRows = saleAtrValueEntry.getSelectRows();
        List<String> atrVal = new ArrayList<>(selectRows.length);
        for (int i : selectRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("saleatrvalueentry", i);
            long atrValueId = DynamicObjectUtil.getDynamicObjectPk(entryRowEntity, "saleprodattributevalue");
            if (atrValueId != 0) {
                DynamicObjectCollection mapEntry = this.getModel().getEntryEntity("spuskumapentry");
                for (DynamicObject dynamicObject : mapEntry) {
                    String mapJson = dynamicObject.getString("spumapids");
                    String confirmstatus = dynamicObject.getString("confirmstatus");
                    if (mapJson.contains(String.valueOf(atrValueId)) && Arrays.asList("A", "B").contains(confirmstatus)) {
                        atrVal.add(String.valueOf(entryRowEntity.getDynamicObject("saleprodattributevalue").get("name")));
                        break;
                    }
                }
            }
        }
        if (!CollectionUtils.isEmpty(atrVal)) {
            this.getView().showConfirm(ResManager.loadKDString("{0}属性内容已使用且待确认/已确认，不允许删除。", "EntProdSpuEdit_4", "scm-ent-formplugin", atrVal), MessageBoxOptions.OK, new ConfirmCallBackListener(SALE_PROD_ATTRIBUTE_VALUE_CHANGE_CALLBACK, EntProdSpuEdit.this));
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * For each selected value with a non-zero id, deletes every mapping row whose spumapids
     * contains the id, whatever its status. The mapping collection is read again for each value
     * because the previous deletion shifts the rows. seq is 1-based, so seq - 1 gives the row
     * index.
     */
    private void deleteAtrVal() {
        EntryGrid saleAtrValueEntry = this.getControl("saleatrvalueentry");
        int[] selectRows = saleAtrValueEntry.getSelectRows();
        List<Integer> delRow = new ArrayList<>();
        for (int i : selectRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("saleatrvalueentry", i);
            long atrValueId = DynamicObjectUtil.getDynamicObjectPk(entryRowEntity, "saleprodattributevalue");
            if (atrValueId != 0) {
                delRow.clear();
                DynamicObjectCollection mapEntry = this.getModel().getEntryEntity("spuskumapentry");
                for (DynamicObject dynamicObject : mapEntry) {
                    String mapJson = dynamicObject.getString("spumapids");
                    if (mapJson.contains(String.valueOf(atrValueId))) {
                        delRow.add(dynamicObject.getInt("seq"));
                    }
                }
                int[] delRowIndexes = new int[delRow.size()];
                int j = 0;
                for (Integer seq : delRow) {
                    delRowIndexes[j] = seq - 1;
                    j++;
                }
                this.getModel().deleteEntryRows("spuskumapentry", delRowIndexes);
            }
        }
    }

    /**
     * True when any selected value with a non-zero id appears in any mapping row's spumapids;
     * status is not considered.
     */
    private boolean isExistAtrVal() {
        EntryGrid saleAtrValueEntry = this.getControl("saleatrvalueentry");
        int[] selectRows = saleAtrValueEntry.getSelectRows();
        boolean isExist = false;
        for (int i : selectRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("saleatrvalueentry", i);
            long atrValueId = DynamicObjectUtil.getDynamicObjectPk(entryRowEntity, "saleprodattributevalue");
            if (atrValueId != 0) {
                DynamicObjectCollection mapEntry = this.getModel().getEntryEntity("spuskumapentry");
                for (DynamicObject dynamicObject : mapEntry) {
                    String mapJson = dynamicObject.getString("spumapids");
                    if (mapJson.contains(String.valueOf(atrValueId))) {
                        isExist = true;
                        break;
                    }
                }
            }
        }

        return isExist;
    }

    /**
     * 作废、刷新、保存后刷新界面及按钮状态
     *
     * @param afterDoOperationEventArgs 类型
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Void redraws the whole view and the mapping grid, a refresh of a confirmed record
        // reapplies its locks, and a successful save locks the org field now that an id exists.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (operateKey.equals("invalid")) {
            this.getView().updateView();
            this.getView().updateView("spuskumapentry");
        }
        if (operateKey.equals("refresh")) {
            if ("B".equals(String.valueOf(getModel().getValue("status")))) {//已确认
                setBtnEnableByStatus();
            }
        }
        if (operateKey.equals(SAVE) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.setOrgEnable();
        }
    }

    private void setOrgEnable() {
        // A non-zero id means the record has been saved, and from then on the approving org can't
        // be changed; dataCheck uses the same 0 test for unsaved records.
        Long id = (Long) this.getModel().getValue("id");
        if (id != 0) {
            this.getView().setEnable(Boolean.FALSE, "orgfield");
        }
    }

    /**
     * 新增SKU
     */
    private void newSku() {
        // Collects supplier, org, category and number as strings; String.valueOf gives "null" for
        // an empty value. Base attributes must each have an attribute and a value, or a tip with
        // the 1-based row ends the call. The SPU is then saved silently, a mapping row is chosen,
        // and its sale values are added. The ent_prodmanage form opens in a new tab in add mode
        // with these parameters, and its closing returns through closedCallBack as "newSku".
        Map<String, Object> paramMap = new HashMap<>();
        String supplierId = String.valueOf(this.getModel().getValue("supplier_id"));
        String orgId = String.valueOf(this.getModel().getValue("orgfield_id"));
        String categoryId = String.valueOf((Long) this.getModel().getValue("group_id"));
        String number = String.valueOf(this.getModel().getValue("number"));
        paramMap.put("categoryId", categoryId);
        paramMap.put("orgId", orgId);
        paramMap.put("supplierId", supplierId);
        paramMap.put("number", number);
        //拼装基本属性
        DynamicObjectCollection baseAtrEntry = this.getModel().getEntryEntity("baseattributeentry");
        if (baseAtrEntry.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先维护基本属性分录。", "EntProdSpuEdit_20", "scm-ent-formplugin"));
            return;
        }
        // Keyed by attribute id, so a sale attribute with the same id as a base one overwrites
        // that entry; {1:"10"} plus sale {1:"21"} gives {1:"21"}.
        Map<String, String> atrMap = new HashMap<>(baseAtrEntry.size());
        for (int row = 0; row < baseAtrEntry.size(); row++) {
            DynamicObject baseDyn = baseAtrEntry.get(row);
            if (baseDyn.getDynamicObject("prodattribute") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("基本属性第{0}行的属性编码为空，请先填写。", "EntProdSpuEdit_14", "scm-ent-formplugin", row + 1));
                return;
            }
            if (baseDyn.getDynamicObject("prodattributevalue") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("基本属性第{0}行的属性内容编码为空，请先填写。", "EntProdSpuEdit_15", "scm-ent-formplugin", row + 1));
                return;
            }
            String attributeId = baseDyn.getDynamicObject("prodattribute").getPkValue().toString();
            String attributeValId = baseDyn.getDynamicObject("prodattributevalue").getPkValue().toString();
            atrMap.put(attributeId, attributeValId);
        }
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isshowmessage", "false");
        // The save happens before the row is read, and its message is suppressed by the option
        // above.
        this.getView().invokeOperation(SAVE, operateOption);
        EntryGrid saleAtrValueEntry = this.getControl("spuskumapentry");
        int[] selectRows = saleAtrValueEntry.getSelectRows();
        // The row comes from the grid selection, but a row remembered from the last row click
        // takes precedence. With neither there is no row to add a SKU for.
        int rowIndex = selectRows.length > 0 ? selectRows[0] : -1;
        // The cached row is removed once used, so a click is applied to one newSku call only.
        if (null != this.getPageCache().get("row")) {
            rowIndex = Integer.parseInt(this.getPageCache().get("row"));
            this.getPageCache().remove("row");
        }
        if (rowIndex < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EntProdSpuEdit_12", "scm-ent-formplugin"));
            return;
        }
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("spuskumapentry", rowIndex);
        // A row is refused only when it has goods and is pending or confirmed; a row with goods in
        // any other status may still get a new SKU.
        if (null != entryRowEntity.getDynamicObject("goods") && Arrays.asList("A", "B").contains(entryRowEntity.getString("confirmstatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("已关联SKU，不支持新增SKU。", "EntProdSpuEdit_23", "scm-ent-formplugin"));
            return;
        }
        //拼装销售属性
        DynamicObjectCollection spuAtrDetailCol = entryRowEntity.getDynamicObjectCollection("spuatrdetailentry");
        for (DynamicObject saleDyn : spuAtrDetailCol) {
            String attributeId = saleDyn.getDynamicObject("saleprodattributeid").getPkValue().toString();
            String attributeValId = saleDyn.getDynamicObject("saleprodattributevalueid").getPkValue().toString();
            atrMap.put(attributeId, attributeValId);
        }
        paramMap.put("atrMap", SerializationUtils.toJsonString(atrMap));
        this.getView().showForm(BillFormUtil.assembleShowBillFormParam("ent_prodmanage", ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, paramMap, new CloseCallBack(this, "newSku")));
    }

    /**
     * 生成sku映射
     *
     * @param args 事件
     */
    private void skuMapInit(BeforeDoOperationEventArgs args) {
        //所有可能的销售属性值组合
        List<List<DynamicObject>> allSaleAtrValList = new ArrayList<>(1024);
        //每个属性的属性内容
        List<List<DynamicObject>> saleAtrValList = new ArrayList<>(1024);
        // Builds every combination of sale attribute values in entry order. Combinations already
        // in the mapping are dropped, and one mapping row is created for each remaining
        // combination, with one detail row per value. atrvaluename holds the value names joined by
        // "+", and spumapids holds a list of attribute and value ids. Example: colour {Red, Blue}
        // and size {S, M, L} give 6 combinations, from Red+S to Blue+L.
        DynamicObjectCollection saleAtrEntry = this.getModel().getEntryEntity("saleattributeentry");
        // Maps each attribute id to its value ids so each value's attribute can be found when
        // detail rows are filled.
        Map<String, List<Object>> atrMap = new HashMap<>(saleAtrEntry.size());
        for (DynamicObject entry : saleAtrEntry) {
            DynamicObjectCollection saleAtrValueEntry = entry.getDynamicObjectCollection("saleatrvalueentry");
            List<DynamicObject> list = new ArrayList<>(saleAtrValueEntry.size());
            list.addAll(saleAtrValueEntry);
            saleAtrValList.add(list);
            String atrId = entry.getString("saleprodattribute.id");
            List<Object> atrValIdList = list.stream().map(m -> m.getDynamicObject("saleprodattributevalue").getPkValue()).collect(Collectors.toList());
            atrMap.put(atrId, atrValIdList);
        }

        // Iterative cartesian product: the first list seeds single-value combinations, and each
        // later list multiplies them, with existing combinations outer and new values inner.
        // Example: sizes 2 then 3 give 2, then 6, ordered Red+S, Red+M, Red+L, Blue+S, and so on.
        for (List<DynamicObject> list : saleAtrValList) {
            int size = allSaleAtrValList.size();
            if (size == 0) {
                for (DynamicObject specDy : list) {
                    List<DynamicObject> specDyList = new ArrayList<>(list.size());
                    specDyList.add(specDy);
                    allSaleAtrValList.add(specDyList);
                }
            } else {
                List<List<DynamicObject>> newAllSaleAtrValList = new ArrayList<>(1024);
                for (int i = 0; i < size; i++) {
                    for (DynamicObject specDy : list) {
                        List<DynamicObject> specList = new ArrayList<>(allSaleAtrValList.get(i));
                        specList.add(specDy);
                        newAllSaleAtrValList.add(specList);
                    }
                }
                allSaleAtrValList = newAllSaleAtrValList;
            }
        }


        int size = allSaleAtrValList.size();
        if (size == 0) {
            // No combinations at all clears the mapping; dataCheck requires at least one attribute
            // with values before this runs.
            this.getModel().deleteEntryData("spuskumapentry");
        } else {
            //已经存在的属性值组合
            List<List<DynamicObject>> existAtrValList = new ArrayList<>();
            DynamicObjectCollection spuSkuMapCol = this.getModel().getEntryEntity("spuskumapentry");
            for (DynamicObject entry : spuSkuMapCol) {
                DynamicObjectCollection spuAtrDetailEntry = entry.getDynamicObjectCollection("spuatrdetailentry");
                // Value ids of an existing row in detail order, compared below with each new
                // combination.
                List<Object> existValueIds = spuAtrDetailEntry.stream().map(m -> m.getDynamicObject("saleprodattributevalueid").getPkValue()).collect(Collectors.toList());
                for (List<DynamicObject> list : allSaleAtrValList) {
                    if (!CollectionUtils.isEmpty(list)) {
                        List<Object> valueIds = list.stream().map(m -> m.getDynamicObject("saleprodattributevalue").getPkValue()).collect(Collectors.toList());
                        // Comparison is by the string form of the ordered id lists, so [21, 31]
                        // matches only a row whose details hold 21 then 31 in that order.
                        if (valueIds.toString().equals(existValueIds.toString())) {
                            existAtrValList.add(list);
                        }
                    }
                }
            }

            // Existing combinations are removed so only new ones get rows; rows already present
            // are kept with their goods and status.
            allSaleAtrValList.removeAll(existAtrValList);

            size = allSaleAtrValList.size();
            if (size > 0) {
                // Returns the indexes of the newly created mapping rows, one per remaining
                // combination.
                int[] spuSkuMapRowIds = this.getModel().batchCreateNewEntryRow("spuskumapentry", size);
                StringBuilder mapName = new StringBuilder();
                StringBuilder mapids = new StringBuilder();
                for (int i = 0; i < spuSkuMapRowIds.length; i++) {
                    List<DynamicObject> skuMapList = allSaleAtrValList.get(i);
                    mapName.setLength(0);
                    mapids.setLength(0);
                    mapids.append("[");
                    // Making the new mapping row current scopes the following detail-entry calls
                    // to that row; its details are cleared first and then recreated.
                    this.getModel().setEntryCurrentRowIndex("spuskumapentry", spuSkuMapRowIds[i]);
                    this.getModel().deleteEntryData("spuatrdetailentry");
                    int[] spuAtrdtlRowIds = this.getModel().batchCreateNewEntryRow("spuatrdetailentry", skuMapList.size());
                    for (int j = 0; j < spuAtrdtlRowIds.length; j++) {
                        Object saleAtrValueId = null;
                        Object attributId = null;
                        DynamicObject detailValueRow = skuMapList.get(j);
                        if (detailValueRow != null && detailValueRow.getDynamicObject("saleprodattributevalue") != null) {
                            saleAtrValueId = detailValueRow.getDynamicObject("saleprodattributevalue").getPkValue();
                            mapName.append(detailValueRow.getDynamicObject("saleprodattributevalue").getString("name")).append('+');
                            // The attribute is found by searching every value list; if a value id
                            // were in more than one list, the last match found would be used.
                            for (Map.Entry<String, List<Object>> entry : atrMap.entrySet()) {
                                String atrId = entry.getKey();
                                List<Object> atrValList = entry.getValue();
                                if (atrValList.contains(detailValueRow.getDynamicObject("saleprodattributevalue").getPkValue())) {
                                    attributId = atrId;
                                }
                            }
                            this.getModel().setValue("saleprodattributeid", attributId, spuAtrdtlRowIds[j]);
                            // Each detail appends {"key":attributeId,"value":valueId}, so two
                            // values give [{"key":1,"value":21},{"key":2,"value":31}] once the
                            // trailing comma is trimmed.
                            mapids.append("{\"key\":").append(attributId).append(",").append("\"value\":").append(saleAtrValueId).append("}").append(",");
                        }
                        this.getModel().setValue("saleprodattributevalueid", saleAtrValueId, spuAtrdtlRowIds[j]);
                    }
                    // Cuts the trailing separators: "Red+S+" becomes "Red+S", and the final comma
                    // of mapids goes before "]" is added.
                    mapName.setLength(mapName.lastIndexOf("+"));
                    mapids.setLength(mapids.lastIndexOf(","));
                    mapids.append("]");
                    this.getModel().setValue("atrvaluename", mapName.toString(), spuSkuMapRowIds[i]);
                    this.getModel().setValue("spumapids", mapids.toString(), spuSkuMapRowIds[i]);
                }
            } else {
                // Every combination already had a row, so the user is told and the operation is
                // cancelled.
                this.getView().showErrorNotification(ResManager.loadKDString("没有可以生成的属性内容组合。", "EntProdSpuEdit_26", "scm-ent-formplugin"));
                args.setCancel(true);
            }
        }
    }

    /**
     * 生成SKU映射查询必录校验
     *
     * @return 是否校验通过
     */
    private boolean dataCheck() {
        // Checks that at least one sale attribute exists, that each one is set and has values, and
        // that every value is set. Tips give 1-based rows; a value's row number counts within its
        // own attribute. A new record (id 0) is saved first, and a failed save stops the check.
        DynamicObjectCollection attributeCol = this.getModel().getEntryEntity("saleattributeentry");
        if (attributeCol == null || attributeCol.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先添加属性", "EntProdSpuEdit_5", "scm-ent-formplugin"));
            return false;
        }
        DynamicObject attributeDy = null;
        DynamicObject attributeValueDy = null;
        for (int i = 0; i < attributeCol.size(); i++) {
            attributeDy = attributeCol.get(i).getDynamicObject("saleprodattribute");
            if (attributeDy == null) {
                this.getView().showTipNotification(ResManager.loadKDString("第{0}行属性为空。", "EntProdSpuEdit_6", "scm-ent-formplugin", i + 1));
                return false;
            }
            DynamicObjectCollection subRowObjs = attributeCol.get(i).getDynamicObjectCollection("saleatrvalueentry");
            if (subRowObjs == null || subRowObjs.size() == 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s请先添属性内容。", "EntProdSpuEdit_7", "scm-ent-formplugin"),
                        attributeDy.getLocaleString("prodattributename.name")));
                return false;
            }

            for (int j = 0; j < subRowObjs.size(); j++) {
                attributeValueDy = subRowObjs.get(j).getDynamicObject("saleprodattributevalue");
                if (attributeValueDy == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("第{0}行属性内容为空。", "EntProdSpuEdit_8", "scm-ent-formplugin", j + 1));
                    return false;
                }
            }
        }
        if (0 == this.getModel().getDataEntity().getLong("id")) {
            OperationResult save = this.getView().invokeOperation("save");
            if (!save.isSuccess()) {
                return false;
            }
        }
        return true;
    }


    /**
     * 单据体信息确认变更
     *
     * @param e 触发变更
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // With mapping rows present, a change to any of the four fields caches the field name and
        // the change set for confirmCallBack and asks for confirmation. A sale value change may
        // instead be blocked with an OK box, or pass without a prompt. With no mapping rows, a
        // sale attribute change clears all its values and a base attribute change clears the value
        // on each changed row.
        String fieldName = e.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection spuskumapentry = dataEntity.getDynamicObjectCollection("spuskumapentry");
        Set<String> changeFields = Stream.of("prodattribute", "prodattributevalue", "saleprodattribute", "saleprodattributevalue").collect(Collectors.toSet());
        if (!spuskumapentry.isEmpty() && changeFields.contains(fieldName)) {
            ChangeData[] changeSet = e.getChangeSet();
            this.getPageCache().put("fieldName", fieldName);
            // The change set is serialised to JSON in the page cache because the confirm result
            // arrives in a later request.
            this.getPageCache().putBigObject("changeData", SerializationUtils.toJsonString(changeSet));
            String msg = "";
            if ("prodattribute".equals(fieldName)) {
                msg = ResManager.loadKDString("修改基本销售的属性编码将清空关联SKU分录，需重新关联SKU并确认，确定删除吗？", "EntProdSpuEdit_17", "scm-ent-formplugin");
            } else if ("prodattributevalue".equals(fieldName)) {
                msg = ResManager.loadKDString("修改基本属性的属性内容编码将清空关联SKU分录，需重新关联SKU并确认，确定删除吗？", "EntProdSpuEdit_18", "scm-ent-formplugin");
            } else if ("saleprodattribute".equals(fieldName)) {
                msg = ResManager.loadKDString("修改销售属性内容的属性内容编码将清空关联SKU分录，需重新关联SKU并确认，确定删除吗？", "EntProdSpuEdit_19", "scm-ent-formplugin");
            } else if ("saleprodattributevalue".equals(fieldName)) {
                msg = saleProdAttributeValueChange(changeSet);
            }
            // An empty message means no Yes/No dialog; a sale value change may then already have
            // shown an OK box.
            if (StringUtils.isNotBlank(msg)) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(fieldName, this);
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            }
        } else if (spuskumapentry.isEmpty() && "saleprodattribute".equals(fieldName)) {
            this.getModel().deleteEntryData("saleatrvalueentry");
        } else if (spuskumapentry.isEmpty() && "prodattribute".equals(fieldName)) {
            for (ChangeData changeData : e.getChangeSet()) {
                this.getModel().setValue("prodattributevalue", null, changeData.getRowIndex());
            }
        }
    }

    /**
     * Looks only at the first changed row. If the old value is used by a pending or confirmed
     * mapping row, the old id and row are cached and an OK box is shown by checkIsExistSubmitVal;
     * "" is returned so no second dialog appears. If the old value is used by any mapping row, the
     * ids are cached and the confirm text returned. Otherwise "" is returned. An empty old value
     * caches nothing and returns "".
     */
    private String saleProdAttributeValueChange(ChangeData[] changeSet) {
        DynamicObject oldValue = (DynamicObject) changeSet[0].getOldValue();
        String id = oldValue == null ? "0" : oldValue.getString("id");
        if (checkIsExistSubmitVal(oldValue)) {
            this.getPageCache().put(SALE_PROD_ATTRIBUTE_VALUE_CHANGE_OLD_VALUE, id);
            this.getPageCache().put(SALE_PROD_ATTRIBUTE_VALUE_CHANGE_INDEX, String.valueOf(changeSet[0].getRowIndex()));
            return "";
        } else {
            if (checkIsExistAtrVal(oldValue)) {
                this.getPageCache().put(SALE_PROD_ATTRIBUTE_VALUE_CHANGE_OLD_VALUE, id);
                this.getPageCache().put(SALE_PROD_ATTRIBUTE_VALUE_CHANGE_INDEX, String.valueOf(changeSet[0].getRowIndex()));
                return ResManager.loadKDString("修改销售属性内容的属性内容编码将清空关联SKU分录，需重新关联SKU并确认，确定删除吗？", "EntProdSpuEdit_19", "scm-ent-formplugin");
            }
        }
        return "";
    }

    /**
     * 修改的属性内容是否有已经提交的sku
     **/
    private boolean checkIsExistSubmitVal(DynamicObject oldValue) {
        // Finds the first mapping row whose spumapids contains the old value id and whose status
        // is A or B, then shows an OK box naming the value. That box's callback restores the old
        // value.
        List<String> atrVal = new ArrayList<>(8);
        if (oldValue != null) {
            Long atrValueId = oldValue.getLong("id");
            DynamicObjectCollection mapEntry = this.getModel().getEntryEntity("spuskumapentry");
            for (DynamicObject dynamicObject : mapEntry) {
                String mapJson = dynamicObject.getString("spumapids");
                String confirmstatus = dynamicObject.getString("confirmstatus");
                if (mapJson.contains(String.valueOf(atrValueId)) && Arrays.asList("A", "B").contains(confirmstatus)) {
                    atrVal.add(String.valueOf(oldValue.get("name")));
                    break;
                }
            }
        }
        if (!CollectionUtils.isEmpty(atrVal)) {
            this.getView().showConfirm(ResManager.loadKDString("{0}属性内容已使用且待确认/已确认，不允许修改。", "EntProdSpuEdit_21", "scm-ent-formplugin", atrVal), MessageBoxOptions.OK, new ConfirmCallBackListener(SALE_PROD_ATTRIBUTE_VALUE_CHANGE_CALLBACK, EntProdSpuEdit.this));
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 是否修改了已存在sku分录中的销售属性值
     **/
    private boolean checkIsExistAtrVal(DynamicObject oldValue) {
        // True when any mapping row's spumapids contains the old value's id as text, whatever the
        // row's status.
        boolean isExist = false;
        if (oldValue != null) {
            DynamicObjectCollection mapEntry = this.getModel().getEntryEntity("spuskumapentry");
            for (DynamicObject dynamicObject : mapEntry) {
                String mapJson = dynamicObject.getString("spumapids");
                if (mapJson.contains(oldValue.getString("id"))) {
                    isExist = true;
                    break;
                }
            }
        }
        return isExist;
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control source = (Control) evt.getSource();
        if (StringUtils.equals("spuskumapentry", source.getKey())) {
            // The clicked mapping row is cached as "row", and newSku prefers it over the grid
            // selection.
            int row = evt.getRow();
            this.getPageCache().put("row", String.valueOf(row));
        }
    }
}
