/*
 * Backs the edit page of a mall product bill, which is the first sentence's subject: it fills
 * defaults for new and copied bills, keeps the two rich-text editors and their text fields in
 * step, and mirrors price and tax price while the user edits them. New and copied bills get their
 * supplier, business partner, category, currency, creating org and, when opened with an attribute
 * map, their attribute rows. The shared flag field lets propertyChanged ignore the change events
 * that the price calculators raise through their own writes. Before save or submit, withSave
 * copies the editor text into the model, and setRichText loads it back after each operation and
 * after binding. Allot and unallot open a modal form, and closedCallBack routes its result by
 * action id. A successful submit writes the product back to its SPU.
 */
package kd.scm.ent.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.constant.CalConstant;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.MalFeeHandleHelper;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.ent.business.model.prod.Sku;
import kd.scm.ent.business.service.EntProdManageAuditService;
import kd.scm.ent.business.service.impl.EntProdManageAuditServiceImpl;
import kd.scm.ent.common.plugin.AbstractEntBillPlugIn;
import kd.scm.ent.common.util.EntProdManageUtil;

/**
 * @description 商城商品维护 编辑页面
 */
public class EntProdManageEdit extends AbstractEntBillPlugIn implements BeforeF7SelectListener {
    /**
     * Control key of the product content editor; withSave stores its text in content_tag and
     * setRichText reads it back from there.
     */
    private static final String RICHTEXTEDITORAP = "richtexteditorap";
    /**
     * Control key of the specification editor, paired with the specification_tag field in the same
     * way as the content editor.
     */
    private static final String RICHTEXTEDITORAP1 = "richtexteditorap1";
    private BigDecimal ZERO = BigDecimal.ZERO;
    /**
     * Set to true only around the setValue calls in calTaxPriceByPrice and calPriceByTaxPrice;
     * propertyChanged checks it first and, when set, resets it and skips all handling.
     */
    private boolean flag = false;
    /**
     * Model field keys used by the price calculation and the import handler; TAXTYPE picks the
     * price formula in calPriceByTaxPrice.
     */
    private String PRICE = "price";
    private String TAXPRICE = "taxprice";
    private String TAXRATE = "taxrate";
    private static final String MAL_PRODUCTDETAIL = "mal_productdetail";
    private String TAXTYPE = "taxtype";
    private String SUPPLIER = "supplier";
    /**
     * Action ids for the close callbacks of the allot and unallot forms; closedCallBack switches
     * on them to choose the notification text.
     */
    private static final String ALLOTCALLBACK = "allotcallback";
    private static final String UNALLOTCALLBACK = "unallotcallback";
    /**
     * Written into the standard field of every newly created bill in afterCreateNewData.
     */
    private static final String ZJ = "944841720602823680";

    /**
     * Defaults are set in a fixed order: supplier and partner, category, cleared text fields,
     * standard, creating org, currency, the attribute-map overrides, and last the product type.
     * setCreateOrgValue reads the supplier, so the supplier has to be set before it is called.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IDataModel model = this.getModel();
        IBillModel billModel = (IBillModel) model;
        List<Long> supIdList = getSupplierByUserOfBizPartner();

        // Only the first of the user's linked suppliers is used; with a null or empty list both
        // supplier and bizpartner stay unset.
        if (supIdList != null && supIdList.size() >= 1) {
            model.setValue(this.SUPPLIER, supIdList.get(0));
            Long bizPartnerId = BizPartnerUtil.getBizPartnerBySupplier(supIdList.get(0));
            model.setValue("bizpartner", bizPartnerId);
        }

        // Imported bills take their category from the import data, so the node parameter is
        // ignored for them.
        if (!billModel.isFromImport()) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            String node = (String) showParameter.getCustomParam("node");
            if (null != node) {
                // The node parameter is the category id passed by the opening page as a string;
                // Long.valueOf throws NumberFormatException if it is not numeric.
                model.setValue("category", Long.valueOf(node));
            } else {
                this.getModel().setValue("category", null);
            }
        }
        // Both plain text fields start empty, so setRichText leaves the editors untouched for a
        // new bill unless a tag field has text.
        model.setValue("content", "");
        model.setValue("specification", "");

        model.setValue("standard", ZJ);
        // The creating org is derived from the supplier just set, using the new-mall or old-mall
        // rule chosen by the default mall version.
        setCreateOrgValue(MalOrderUtil.getDefaultMalVersion());
        if (StringUtils.isNotBlank(MalOrderUtil.getDefaultCurrency())) {
            this.getModel().setValue("curr", MalOrderUtil.getDefaultCurrency());
        }
        // An atrMap parameter means the page was opened with ready attributes. The category,
        // supplier, createorg and spunumber from the parameters then overwrite the values set
        // above, including the org computed by setCreateOrgValue.
        if (null != this.getView().getFormShowParameter().getCustomParam("atrMap")) {
            String category = (String) this.getView().getFormShowParameter().getCustomParam("categoryId");
            String createorg = (String) this.getView().getFormShowParameter().getCustomParam("orgId");
            String supplier = (String) this.getView().getFormShowParameter().getCustomParam("supplierId");
            String atrMap = (String) this.getView().getFormShowParameter().getCustomParam("atrMap");
            String number = (String) this.getView().getFormShowParameter().getCustomParam("number");
            model.setValue("category", category);
            model.setValue("supplier", supplier);
            model.setValue("createorg", createorg);
            model.setValue("spunumber", number);
            DynamicObjectCollection attrCol = (DynamicObjectCollection) model.getValue("prodattributeentry");

            // atrMap is a JSON object from attribute id to attribute value id, both as strings,
            // for example {"11":"21"}.
            Map<String, String> attributeMap = (Map<String, String>) SerializationUtils.fromJsonString(atrMap, Map.class);

            // group属性key，属性value转化为long类型
            Map<Long, Long> newAtrMap = new HashMap<>(attributeMap.size());
            // Keys and values are converted to Long only to build the two id filters; the row
            // matching below still compares the original strings.
            for (Map.Entry<String, String> entry : attributeMap.entrySet()) {
                newAtrMap.put(Long.valueOf(entry.getKey()), Long.valueOf(entry.getValue()));
            }

            // 根据属性ID构造过滤条件，查询属性主表
            QFilter atrFilter = new QFilter("id", "in", newAtrMap.keySet());
            // Loads every attribute named in the map in one query instead of one query per row.
            DynamicObject[] atrDyoCol =
                BusinessDataServiceHelper.load("ent_prodattribute", "id,prodattributename,prodattributegroup,attributetype", new QFilter[] {atrFilter});

            // 根据属性值ID构造过滤条件，查询属性值表
            QFilter filter = new QFilter("id", "in", newAtrMap.values());
            DynamicObject[] atrValDyoCol = BusinessDataServiceHelper.load("ent_prodattributevalue", "id", new QFilter[] {filter});

            // One attribute row is added per map entry, and the loaded records are matched by
            // string id. For example, the entry "11" -> "21" gets the attribute with id 11 and the
            // value with id 21. If no loaded record matches, that field of the row stays empty.
            for (Map.Entry<String, String> entry : attributeMap.entrySet()) {
                DynamicObject entryDyo = attrCol.addNew();
                for (DynamicObject atrDyn : atrDyoCol) {
                    if (atrDyn.getString("id").equals(entry.getKey())) {
                        entryDyo.set("prodattribute", atrDyn);
                    }
                }
                for (DynamicObject atrDyn : atrValDyoCol) {
                    if (atrDyn.getString("id").equals(entry.getValue())) {
                        entryDyo.set("prodattributevalue", atrDyn);
                    }
                }
            }
        }

        // Sets the product type to a fixed id on every new bill, after all other defaults, so no
        // parameter overrides it.
        this.getModel().setValue("prodtype", 1576866653114004480L);

    }

    /**
     * A copied bill recomputes createorg from its copied supplier. In the new-mall branch the
     * copied org stays when the user lacks permission on the supplier's org or that org is not a
     * purchase org.
     */
    @Override
    public void afterCopyData(EventObject e) {
        setCreateOrgValue(MalOrderUtil.getDefaultMalVersion());
    }

    /**
     * 根据是否为新版商城设置createOrg值
     * 
     * @param isNewMalVersion
     */
    private void setCreateOrgValue(boolean isNewMalVersion) {
        IDataModel model = this.getModel();
        DynamicObject supplier = (DynamicObject) model.getValue("supplier");
        // 新版商城
        if (isNewMalVersion) {
            // Ids of the orgs on which the current user holds all purchase permissions.
            List<Long> purOrgIds = OrgUtil.getUserHasAllPurPermissionOrgs();
            // In the new mall, the supplier's create org is copied only when the user has purchase
            // permission on it and the org is flagged as a purchase org; without a supplier none is.
            long createorg = supplier == null ? 0L : supplier.getLong("createorg_id");
            if (purOrgIds.contains(createorg)) {
                DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "id,fispurchase",
                    new QFilter[] {new QFilter("id", QCP.equals, createorg)});
                // The org record is fetched only for the fispurchase flag; when the flag is false
                // createorg keeps its previous value.
                if (orgDyn.getBoolean("fispurchase")) {
                    model.setValue("createorg", createorg);
                }
            }
        } else {
            // 根据供应商和合作关系设置创建组织
            QFilter qFilter = new QFilter("supplier", QCP.equals, supplier == null ? 0L : supplier.getLong("id"));
            // In the old mall, the org comes from a confirmed supplier request with status "B".
            // When there is none (or no supplier), the root org is used.
            qFilter.and(new QFilter("cfmstatus", QCP.equals, "B"));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("ent_suprequest", "org", qFilter.toArray());
            if (dynamicObject != null) {
                model.setValue("createorg", dynamicObject.getLong("org"));
            } else {
                // Fallback when no confirmed supplier request exists: the root org of the org
                // tree.
                model.setValue("createorg", OrgUnitServiceHelper.getRootOrgId());
            }
        }
    }

    /**
     * @return : supplier
     */
    private List<Long> getSupplierByUserOfBizPartner() {
        // Returns the supplier ids linked to the current user through a business partner;
        // afterCreateNewData treats null or empty as no supplier.
        return BizPartnerUtil.getSupplierByUserOfBizPartner();
    }

    /**
     * Save and submit first pass through withSave, so the persisted data carries the editor text,
     * the shop price and the category long number.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        IDataModel model = this.getModel();
        switch (key) {
            case "save":
            case "submit":
                withSave(model);
                break;
            default:
                break;
        }
    }

    private void withSave(IDataModel model) {
        // 商品内容（多文本型）
        RichTextEditor richTextEditor = this.getControl(RICHTEXTEDITORAP);
        // The editor text is not a model field, so it is copied by hand into content_tag.
        String text = richTextEditor.getText();
        model.setValue("content_tag", text);
        // After the copy the content lives only in content_tag; setRichText reads content only
        // when the tag is empty.
        model.setValue("content", "");

        // 商品规格
        RichTextEditor specificationEditor = this.getControl(RICHTEXTEDITORAP1);
        String specificationText = specificationEditor.getText();
        model.setValue("specification_tag", specificationText);
        model.setValue("specification", "");

        // shopprice mirrors the tax price at save time and becomes null when the tax price is
        // empty.
        BigDecimal shopprice = (BigDecimal) model.getValue("taxprice");
        model.setValue("shopprice", shopprice);

        // 存储商品分类长编码
        DynamicObject category = (DynamicObject) model.getValue("category");
        // Without a category, catlongnumber is not touched and keeps whatever value it held
        // before.
        if (null != category) {
            model.setValue("catlongnumber", category.get("longnumber"));
        }

    }

    /**
     * 操作执行后
     * 
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        IDataModel model = this.getModel();
        // The editors are refilled from the model after every operation, whatever its key or
        // result, before the base handler runs.
        setRichText();
        super.afterDoOperation(e);
        String itemKey = e.getOperateKey();
        // The key is matched case-insensitively, and the allot or unallot form is opened without
        // checking the operation result.
        if (itemKey.equalsIgnoreCase("allot") || itemKey.equalsIgnoreCase("unallot")) {
            allotAndUnallot(itemKey, e);
        }

        // 查询协议操作
        if ("queryprotocol".equalsIgnoreCase(itemKey)) {
            showQueryProtocol();
        }

        if ("submit".equals(itemKey) || "save".equals(itemKey)) {
            // The page is refreshed only after a successful save or submit, so a failed save keeps
            // the user's unsaved input on screen.
            if (e.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
        }

        if ("submit".equals(itemKey)) {
            if (e.getOperationResult().isSuccess()) {
                // SPU write-back runs only after a successful submit; syncSpu queues another
                // refresh of its own.
                syncSpu();
            }
        }

    }

    /**
     * Builds one Sku from the current bill and passes it to the audit service, shows any message
     * the service returns, then refreshes. For a page opened with attributes it also refreshes the
     * parent page.
     */
    private void syncSpu() {
        // 没有SPU编码则不回写
        if (StringUtils.isEmpty(this.getModel().getDataEntity().getString("spunumber"))) {
            return;
        }

        EntProdManageAuditService entProdManageAuditService = new EntProdManageAuditServiceImpl();

        List<Sku> skus = new ArrayList<>(8);
        skus.add(initSKu());
        Map<String, Object> res = entProdManageAuditService.writeBackSpu(skus);

        // The service reports problems as a StringBuilder under "msg"; its text becomes the detail
        // of a message that only asks for manual linking, and the flow continues.
        if (res.get("msg") != null) {
            StringBuilder msg = (StringBuilder) res.get("msg");
            this.getView().showMessage(
                ResManager.loadKDString("商品未自动关联SPU，如需关联请手动处理。", "EntProdRequestEdit_28", "scm-ent-formplugin", new Object[0]), msg.toString(),
                MessageTypes.Default);
        }

        this.getView().invokeOperation("refresh");

        // 带属性参数打开时，需手动刷新父级页面
        if (null != this.getView().getFormShowParameter().getCustomParam("atrMap")) {
            this.getView().getParentView().invokeOperation("refresh");
            // The parent's refresh is queued on the parent view, and sendFormAction sends those
            // queued actions with this page's response so the parent updates as well.
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * Reads the bill with its entry rows and copies id, org, number, SPU and supplier into a Sku.
     * Attribute rows are split by attributetype: "1" goes to base values, "2" to sale values, and
     * other types are ignored. Sets drop duplicates; rows (1, 21), (2, 31), (2, 31) give base {21}
     * and sale {31}.
     */
    private Sku initSKu() {
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);

        Sku sku = new Sku();

        sku.setId(dynamicObject.getLong("id"));
        sku.setCreateOrg(dynamicObject.getLong("createorg_id"));
        sku.setNumber(dynamicObject.getString("number"));
        sku.setSpu(dynamicObject.getString("spunumber"));
        sku.setSupplier(dynamicObject.getLong("supplier_id"));

        DynamicObjectCollection prodattributeentry = dynamicObject.getDynamicObjectCollection("prodattributeentry");
        Set<Long> baseAttributeValues = new HashSet<>(prodattributeentry.size());
        Set<Long> saleAttributeValues = new HashSet<>(prodattributeentry.size());
        for (DynamicObject entry : prodattributeentry) {
            DynamicObject prodattribute = entry.getDynamicObject("prodattribute");
            if ("1".equals(prodattribute.getString("attributetype"))) {
                baseAttributeValues.add(entry.getLong("prodattributevalue_id"));
            } else if ("2".equals(prodattribute.getString("attributetype"))) {
                saleAttributeValues.add(entry.getLong("prodattributevalue_id"));
            }

        }

        sku.setBaseAttributeValues(baseAttributeValues);
        sku.setSaleAttributeValues(saleAttributeValues);
        return sku;
    }

    /**
     * Passes the product id, the operation and the supplier id to the next page, so the bill is
     * expected to have a supplier. Both branches need at least one surcharge: allot stops with a
     * hint to maintain a surcharge scheme, and unallot stops because there is nothing to cancel.
     */
    public void allotAndUnallot(String operate, AfterDoOperationEventArgs e) {
        // 传给下一个页面指定供应商ID
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("goodid", String.valueOf(this.getModel().getValue("id")));
        paramMap.put("operate", operate);
        DynamicObject sup = (DynamicObject) this.getModel().getValue("supplier");
        paramMap.put("supplier", sup.getLong("id"));
        // 清除商品附加费缓存
        MalFeeHandleHelper.clearRedisCacheByGoodsKey(String.valueOf(this.getModel().getValue("id")));
        DynamicObject[] surcharges = EntProdManageUtil.getSurCharge(paramMap, operate);
        if ("allot".equals(operate)) {
            if (surcharges.length <= 0) {
                this.getView().showConfirm(
                    ResManager.loadKDString("请先维护附加费方案。", "EntProdManageEdit_1", "scm-ent-formplugin", new Object[0]), MessageBoxOptions.OK);
                return;
            }
            // Both operations open the same modal form; only the callback id tells closedCallBack
            // which notification to show.
            this.getView().showForm(
                BillFormUtil.assembleShowDynamicFormParam("ent_prodmanageallot", paramMap, new CloseCallBack(this, ALLOTCALLBACK), ShowType.Modal));
        }
        // 取消分配
        else {
            if (surcharges.length <= 0) {
                this.getView().showConfirm(
                    ResManager.loadKDString("当前所选商品无附加费，无需取消。", "EntProdManageEdit_2", "scm-ent-formplugin", new Object[0]), MessageBoxOptions.OK);
                return;
            }
            this.getView().showForm(
                BillFormUtil.assembleShowDynamicFormParam("ent_prodmanageallot", paramMap, new CloseCallBack(this, UNALLOTCALLBACK), ShowType.Modal));
        }
    }

    /**
     * Closing a form without return data does nothing. For allot and unallot, any returned map
     * triggers a refresh, and the success notification appears only when the "success" entry is
     * present.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {

            case ALLOTCALLBACK:
                if (null != closedCallBackEvent.getReturnData()) {
                    Map<?, ?> returnData = (Map<?, ?>) closedCallBackEvent.getReturnData();
                    if (null != returnData.get("success")) {
                        // The check compares with the string "true", so a Boolean true in the
                        // returned map would not show the notification.
                        if (returnData.get("success").equals("true")) {
                            this.getView().showSuccessNotification(
                                ResManager.loadKDString("分配成功。", "EntProdManageEdit_3", "scm-ent-formplugin", new Object[0]));
                        }
                    }
                    // The refresh runs whenever data came back, even when the success entry is
                    // missing or not "true".
                    this.getView().invokeOperation("refresh");
                }
                break;
            case UNALLOTCALLBACK:
                if (null != closedCallBackEvent.getReturnData()) {
                    Map<?, ?> returnData = (Map<?, ?>) closedCallBackEvent.getReturnData();
                    if (null != returnData.get("success")) {
                        if (returnData.get("success").equals("true")) {
                            this.getView().showSuccessNotification(
                                ResManager.loadKDString("取消分配成功。", "EntProdManageEdit_4", "scm-ent-formplugin", new Object[0]));
                        }
                    }
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "orgclose":
                if (null != closedCallBackEvent.getReturnData()) {
                    Map<String, Object> returnData = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
                    List<String> orgIdList = (List<String>) returnData.get("orgIdList");
                    // Each id overwrites createorg in turn, so the last one wins; ["100","200"]
                    // ends with 200, and an empty list leaves createorg unchanged.
                    for (String orgId : orgIdList) {
                        this.getModel().setValue("createorg", Long.valueOf(orgId));
                    }
                    // Pushes the final createorg value to the client after the loop.
                    this.getView().updateView("createorg");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 非新版商城，隐藏商城相关要素
        if (!MalOrderUtil.getDefaultMalVersion()) {
            // In the old mall the mall-only controls are hidden, and createorg is locked because
            // setCreateOrgValue derives it from the supplier request.
            this.getView().setVisible(Boolean.FALSE,
                new String[] {"bar_queryprotocol", "isprotocolprod", "isgoodsvisible", "advconap", "barcode", "spunumber"});
            this.getView().setEnable(Boolean.FALSE, new String[] {"createorg"});
        }
        if (StringUtils.isNotBlank(this.getModel().getValue("spunumber"))) {
            // A bill tied to an SPU keeps its org and category fixed; changing the category would
            // also delete every attribute row through propertyChanged.
            this.getView().setEnable(Boolean.FALSE, new String[] {"createorg", "category"});
        }
        // 已保存单据不可修改单位
        if (this.getModel().getDataEntity().getLong("id") != 0 && this.getModel().getDataEntity().get("unit") != null) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"unit"});
        }
        // Editors are filled last, after the enable states are set.
        this.setRichText();
    }

    /**
     * For each editor, a non-empty tag field wins; otherwise a non-empty plain field is used. When
     * both are empty the editor is not touched and keeps its current text. For example,
     * content_tag "" with content "<p>a</p>" shows "<p>a</p>".
     */
    public void setRichText() {
        RichTextEditor richTextEditor = this.getControl(RICHTEXTEDITORAP);
        RichTextEditor specificationEditor = this.getControl(RICHTEXTEDITORAP1);
        IDataModel dataModel = this.getModel();

        // Null values are read as empty strings, so the emptiness checks below handle missing
        // fields the same way as blank ones.
        String contentTag = dataModel.getValue("content_tag") == null ? "" : dataModel.getValue("content_tag").toString();
        String content = dataModel.getValue("content") == null ? "" : dataModel.getValue("content").toString();
        String specificationTag = dataModel.getValue("specification_tag") == null ? "" : dataModel.getValue("specification_tag").toString();
        String specification = dataModel.getValue("specification") == null ? "" : dataModel.getValue("specification").toString();

        if (StringUtils.isNotEmpty(contentTag)) {
            richTextEditor.setText(contentTag);
        }

        if (StringUtils.isEmpty(contentTag) && StringUtils.isNotEmpty(content)) {
            richTextEditor.setText(content);
        }

        if (StringUtils.isNotEmpty(specificationTag)) {
            specificationEditor.setText(specificationTag);
        }

        if (StringUtils.isEmpty(specificationTag) && StringUtils.isNotEmpty(specification)) {
            specificationEditor.setText(specification);
        }
    }

    /**
     * The supplier lookup gets its own anonymous listener. createorg, prodattribute and
     * prodattributevalue are handled by this class's beforeF7Select, and clicks on
     * tb_auxptytoolbar are routed to itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit supplierEdit = this.getView().getControl(SUPPLIER);
        supplierEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {

            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // Adds to the lookup's existing filters, so only suppliers whose bizpartner is
                // among the current user's partner ids can be picked.
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("bizpartner", QCP.in, BizPartnerUtil.getBizPartnerId()));
            }
        });
        BasedataEdit orgEdit = this.getControl("createorg");
        orgEdit.addBeforeF7SelectListener(this);
        this.addItemClickListeners(new String[] {"tb_auxptytoolbar"});
        BasedataEdit prodAttribute = this.getView().getControl("prodattribute");
        prodAttribute.addBeforeF7SelectListener(this);
        BasedataEdit prodattributevalue = this.getView().getControl("prodattributevalue");
        prodattributevalue.addBeforeF7SelectListener(this);
    }

    /**
     * 属性、属性值和创建组织的F7选择
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The three checks below are independent ifs keyed by the field name, so at most one
        // applies for a given lookup.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        if (StringUtils.equals(fieldKey, "prodattribute")) {
            // Attributes are limited to the bill's category; with no category, 0 is used as the
            // group id.
            DynamicObject category = (DynamicObject) this.getModel().getValue("category");
            Long categoryId = category != null ? category.getLong("id") : 0L;
            // Only enabled attributes, with enable stored as the string "1", are offered.
            QFilter prodAttributeFilter = new QFilter("group", QCP.equals, categoryId).and(new QFilter("enable", QCP.equals, "1"));
            DynamicObjectCollection prodAttributeDyoCol = QueryServiceHelper.query("ent_prodattribute", "id", new QFilter[] {prodAttributeFilter});
            List<Long> idList = prodAttributeDyoCol.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
            QFilter filter = new QFilter("id", QCP.in, idList);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
        if (StringUtils.equals(fieldKey, "prodattributevalue")) {
            DynamicObject prodAttribute = (DynamicObject) this.getModel().getValue("prodattribute");
            // A value lookup without a chosen attribute is cancelled with a message, since the
            // value list depends on the attribute.
            if (null == prodAttribute) {
                this.getView().showMessage(ResManager.loadKDString("请先录入“属性名称”，再录入属性内容。", "EntProdManageEdit_12", "scm-ent-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Values are grouped by the attribute's prodattributename id, not by the attribute's
            // own id.
            Long prodAttributeClassId = prodAttribute.getLong("prodattributename.id");
            QFilter prodAttributeFilter = new QFilter("group", QCP.equals, prodAttributeClassId).and(new QFilter("enable", QCP.equals, "1"));
            DynamicObjectCollection prodAttributeDyoCol =
                QueryServiceHelper.query("ent_prodattributevalue", "id", new QFilter[] {prodAttributeFilter});
            List<Long> idList = prodAttributeDyoCol.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
            QFilter filter = new QFilter("id", QCP.in, idList);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
        // Only a click on the org lookup is replaced; the standard list is cancelled and the org
        // selection page opens instead. Its result comes back in closedCallBack under "orgclose",
        // which writes createorg.
        if (StringUtils.equals(fieldKey, "createorg") && ("click".equals(beforeF7SelectEvent.getSourceMethod()))) {
            beforeF7SelectEvent.setCancel(true);
            Map<String, Object> paramMap = new HashMap<>(8);
            paramMap.put("orgType", "purorg");
            OpenFormUtil.openDynamicPage(this.getView(), "ent_orgselect", ShowType.Modal, paramMap, new CloseCallBack(this, "orgclose"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The row index comes from the first change in the set and is used only by the
        // prodattribute case to find the edited row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // 跳过由价格联动计算触发的变更
        if (flag) {
            flag = false;
            return;
        }
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        switch (propertyName) {
            // Price and tax price each recompute the other, and a rate change recomputes the price
            // from the kept tax price. The flag keeps these writes from bouncing back into this
            // switch.
            case "price":
                calTaxPriceByPrice(model);
                break;
            case "prodattribute":
                // A value belongs to its attribute's group, so changing the attribute clears the
                // value before the duplicate check.
                model.setValue("prodattributevalue", null);
                doCheckAttribute(model, rowIndex);
                break;
            case "taxprice":
                calPriceByTaxPrice(model);
                break;
            case "taxrate":
                BigDecimal oldtaxrate = (BigDecimal) e.getChangeSet()[0].getOldValue();
                BigDecimal taxrate = (BigDecimal) model.getValue(TAXRATE);
                // The rate must lie in the range from zero up to but not including one hundred.
                // For example, 100 or -1 is reverted to the previous value, while 13 is kept; a cleared
                // rate counts as zero. The price is recalculated from the tax price in either case.
                if (taxrate != null && (taxrate.compareTo(CalConstant.BIGDECIMAL_ONEHUNDRED) >= 0 || taxrate.compareTo(ZERO) < 0)) {
                    model.setValue(TAXRATE, oldtaxrate);
                }
                calPriceByTaxPrice(model);
                break;
            case "category":
                // Attributes are filtered by category, so a category change drops every attribute
                // row.
                this.getModel().deleteEntryData("prodattributeentry");
                break;
            default:
                break;
        }
    }

    /**
     * 检测是否有重复的属性名称
     *
     * @param model
     * @param rowIndex
     */
    private void doCheckAttribute(IDataModel model, int rowIndex) {
        // seq is 1-based, so the edited row at index rowIndex has seq rowIndex + 1 and is skipped.
        // For example, if the row at index 2 picks the attribute already used on the row with seq
        // 1, an error is shown and the attribute is cleared. Rows without an attribute are
        // ignored.
        if (null == model.getValue("prodattribute", rowIndex)) {
            return;
        }
        DynamicObject prodAttribute = (DynamicObject) model.getValue("prodattribute", rowIndex);
        Long prodAttributeId = (Long) prodAttribute.get("id");
        DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection("prodattributeentry");
        for (DynamicObject row : entrys) {
            if (null == prodAttribute || null == row.getDynamicObject("prodattribute")) {
                continue;
            }
            // Ids are compared with Long.equals, so matching relies on value equality rather than
            // on reference identity.
            Long rowProdAttributeId = (Long) row.getDynamicObject("prodattribute").getPkValue();
            if (rowProdAttributeId.equals(prodAttributeId) && rowIndex + 1 != row.getInt("seq")) {
                String msg = ResManager.loadKDString("存在重复的属性，请重新选择。", "EntProdManageEdit_13", "scm-ent-formplugin", new Object[0]);
                this.getView().showErrorNotification(msg);
                model.setValue("prodattribute", null);
                break;
            }
        }

    }

    public void calTaxPriceByPrice(IDataModel model) {
        // A missing price or rate counts as zero, so clearing the price writes the tax price
        // computed from zero.
        BigDecimal price = null == model.getValue(PRICE) ? ZERO : (BigDecimal) model.getValue(PRICE);
        BigDecimal taxRate = null == model.getValue(TAXRATE) ? ZERO : (BigDecimal) model.getValue(TAXRATE);
        // The result is rounded to the currency's price precision, which is 6 when no currency is
        // set.
        int scale = this.getPricePrecision(model);
        BigDecimal taxPrice = CalculateUtils.calTaxPrice(price, taxRate, scale);
        // The flag is set immediately before the write and cleared right after it, so that only
        // the propertyChanged event raised by this setValue is suppressed (none comes when the
        // value is unchanged, and the flag must not swallow the next edit).
        this.flag = true;
        model.setValue(TAXPRICE, taxPrice);
        this.flag = false;
    }

    public void calPriceByTaxPrice(IDataModel model) {
        // Tax type "1" derives the price with calPrice; any other value, including null, uses
        // calPriceIsPriceInTax, which takes the rate first.
        String taxType = (String) model.getValue(TAXTYPE);
        BigDecimal taxPrice = null == model.getValue(TAXPRICE) ? ZERO : (BigDecimal) model.getValue(TAXPRICE);
        BigDecimal taxRate = null == model.getValue(TAXRATE) ? ZERO : (BigDecimal) model.getValue(TAXRATE);
        int scale = this.getPricePrecision(model);
        BigDecimal price = null;
        if ("1".equals(taxType)) {
            price = CalculateUtils.calPrice(taxPrice, taxRate, scale);
        } else {
            price = CalculateUtils.calPriceIsPriceInTax(taxRate, taxPrice, scale);
        }
        // As in calTaxPriceByPrice, the flag is set only around the write so the resulting
        // change event of price is ignored and does not loop back into calTaxPriceByPrice.
        this.flag = true;
        model.setValue(PRICE, price);
        this.flag = false;
    }

    protected int getPricePrecision(IDataModel datamodel) {
        // Default precision when the currency is empty or not a loaded record; a currency with
        // priceprecision 2 yields 2.
        int pricePrecision = 6;
        Object currency = datamodel.getValue("curr");
        if (null != currency && currency instanceof DynamicObject) {
            DynamicObject curr = (DynamicObject) currency;
            pricePrecision = curr.getInt("priceprecision");
        }
        return pricePrecision;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            // Preview is shown only after previewCheck passes, which reads the stored record
            // rather than the screen.
            case "bar_preview":
                Long id = (Long) this.getModel().getValue("id");
                if (!previewCheck(id))
                    return;
                showDetailPage(id);
                break;
            default:
                break;
        }
    }

    /**
     * 预览商品详情页
     * 
     * @param productId
     */
    private void showDetailPage(Long productId) {
        // The new mall opens its detail form with the product id as a string; the old mall passes
        // a record loaded from pmm_prodmanage. Both get origin "sup" and open in a new main tab.
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> detailParamMap = new HashMap<>();
        // 判断是否进入新版商品详情
        if (MalOrderUtil.getDefaultMalVersion()) {
            showParameter.setFormId("mal_newproductdetail");
            detailParamMap.put("productSelfId", String.valueOf(productId));
        } else {
            showParameter.setFormId(MAL_PRODUCTDETAIL);
            DynamicObject productDyn = BusinessDataServiceHelper.loadSingle(productId, "pmm_prodmanage");
            detailParamMap.put("productDyn", productDyn);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        detailParamMap.put("origin", "sup");
        showParameter.setCustomParams(detailParamMap);
        showParameter.setCaption(ResManager.loadKDString("商品预览", "EntProdManageEdit_5", "scm-ent-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }

    /**
     * Collects every missing item as its own line in one message, so the user sees all problems at
     * once; any missing item returns false.
     */
    private boolean previewCheck(Long productId) {
        QFilter filter = new QFilter("id", "=", productId);
        QFilter[] filters = {filter};
        DynamicObject[] prods = BusinessDataServiceHelper.load("ent_prodmanage",
            "number,mallstatus,status,name," + "unit,category,source," + "taxprice,thumbnail", filters);
        StringBuilder sb = new StringBuilder();
        // The check reads the stored record, so unsaved edits are not seen, and a bill not yet saved
        // lacks every item. An unset tax price is detected by its stored string form "0E-10".
        if (prods.length == 0 || prods[0].getString("name") == null) {
            sb.append(ResManager.loadKDString("请填写“商品名称”。", "EntProdManageEdit_6", "scm-ent-formplugin", new Object[0])).append('\n');
        }
        if (prods.length == 0 || prods[0].getString("unit") == null) {
            sb.append(ResManager.loadKDString("请填写“计量单位”。", "EntProdManageEdit_7", "scm-ent-formplugin", new Object[0])).append('\n');
        }
        if (prods.length == 0 || prods[0].getString("taxprice").equals("0E-10")) {
            sb.append(ResManager.loadKDString("请填写“含税单价”。", "EntProdManageEdit_8", "scm-ent-formplugin", new Object[0])).append('\n');
        }
        // A missing thumbnail is detected only as an empty string value.
        if (prods.length == 0 || "".equals(prods[0].getString("thumbnail"))) {
            sb.append(ResManager.loadKDString("请上传“商品主图”。", "EntProdManageEdit_9", "scm-ent-formplugin", new Object[0])).append('\n');
        }
        if (sb.length() > 0) {
            this.getView().showMessage(
                ResManager.loadKDString("无法预览商品，请录入以下信息。", "EntProdManageEdit_10", "scm-ent-formplugin", new Object[0]), String.valueOf(sb),
                MessageTypes.Default);
            return false;
        }
        return true;
    }

    /**
     * Only taxprice and content_import are handled here; other source keys pass through untouched.
     * The price is derived at scale 2, not at the currency precision used by calPriceByTaxPrice.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> objectMap = e.getSourceData();
        for (Map.Entry<String, Object> obj : objectMap.entrySet()) {
            String property = obj.getKey();
            Object valus = obj.getValue();
            if (property.equalsIgnoreCase(TAXPRICE)) {
                // The rate is read from the same import row; when it is missing, "0.00" is used,
                // so the price is computed with a zero rate. A non-numeric value makes new
                // BigDecimal throw NumberFormatException.
                Object tax = objectMap.get(TAXRATE);
                if (null == tax) {
                    tax = "0.00";
                }
                // 根据含税单价和税率计算单价
                BigDecimal price = CalculateUtils.calPrice(new BigDecimal(String.valueOf(valus)), new BigDecimal(String.valueOf(tax)), 2);
                this.getModel().setValue(PRICE, price);
                continue;
            }
            // 多文本控件不能直接为其赋值，必须给它文本属性赋值
            if (property.equalsIgnoreCase("content_import")) {
                // The imported text goes into both content and content_tag, so setRichText shows
                // it because the tag wins.
                this.getModel().setValue("content", valus);
                this.getModel().setValue("content_tag", valus);
                continue;
            }

        }
    }

    /**
     * 商城协议查询
     */
    private void showQueryProtocol() {
        // Without the query permission an error is shown and no list opens.
        if (!this.checkHasProtocolViewPermission()) {
            return;
        }
        // 更新商城协议信息 分录
        this.getView().updateView("protocolentry");
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        // 商城协议列表数据
        DynamicObjectCollection protocolEntry = dynamicObject.getDynamicObjectCollection("protocolentry");
        List<Long> protocolIdList = new ArrayList<>(protocolEntry.size());
        // 获取商城协议字段Id
        for (DynamicObject entry : protocolEntry) {
            DynamicObject protocol = entry.getDynamicObject("protocol");
            if (protocol != null) {
                protocolIdList.add(protocol.getLong("id"));
            }
        }
        // 根据协议分录中的协议id过滤
        QFilter protocolQFilter = new QFilter("id", QCP.in, protocolIdList);
        // 获取当前用户的供应商
        List<Long> userOfBizPartner = BizPartnerUtil.getSupplierByUserOfBizPartner();
        // Only protocols whose partyb is among the current user's suppliers are listed.
        protocolQFilter.and(new QFilter("partyb", QCP.in, userOfBizPartner));
        // 已审核
        protocolQFilter.and(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getVal()));
        // 打开ent_priceprotocol_bd协议列表页面
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getListFilterParameter().setFilter(protocolQFilter);
        // 跳转商城协议列表页面
        listShowParameter.setBillFormId("ent_priceprotocol_bd");
        listShowParameter.setCaption(ResManager.loadKDString("商城协议", "EntProdManageEdit_11", "scm-ent-formplugin",
            new Object[] {}));
        listShowParameter.setCustomParam("isOpenNewTab", Boolean.TRUE);
        listShowParameter.setCustomParam("prodManageQuery", "true");
        // 设置页面样式和页签
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        // 打开页面
        this.getView().showForm(listShowParameter);
    }

    private boolean checkHasProtocolViewPermission() {
        // Checks the current user's query right on ent_protocol within the ent app, using a fixed
        // permission item id.
        String appId = AppMetadataCache.getAppInfo("ent").getId();
        boolean hasPermResult = PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), appId, "ent_protocol",
            "47150e89000000ac");
        // Returning false after the notification lets showQueryProtocol stop without opening the
        // list.
        if (!hasPermResult) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“协议查询”的“查询”权限，请联系管理员。", "EntProdManageEdit_14", "scm-ent-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
}
