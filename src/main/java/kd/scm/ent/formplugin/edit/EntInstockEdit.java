/*
 * Form plugin for a supplier restock bill whose entry rows each hold a goods item with its current
 * stock (currentqty), a change (qty) and a target stock (newqty). When a bill is created, it fills
 * in the supplier, business partner and org, then builds entry rows from goods ids passed in the
 * show parameter, using inventory records where they exist and goods records otherwise. When the
 * goods on a row changes, it rejects duplicates and fills in stock figures. Edits to qty or newqty
 * recompute the other field from currentqty. reCalculateGoodsInventoryQty checks the rows against
 * a remote inventory service; it runs after create and after a failed submit.
 */
package kd.scm.ent.formplugin.edit;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.StringConversionUtil;
import kd.scm.common.util.ValidateDataUtil;
import kd.scm.ent.common.plugin.AbstractEntBillPlugIn;
import kd.scm.malcore.domain.GoodsInventory;
import kd.scm.malcore.domain.GoodsInventoryHandleSku;
import kd.scm.malcore.util.MalFuzzySearchUtil;

/**
 * The instance registers itself in registerListener as the grid's hyperlink listener, the goods
 * field's F7 listener and its fuzzy-search listener.
 */
public class EntInstockEdit extends AbstractEntBillPlugIn implements BeforeF7SelectListener, BasedataFuzzySearchListener, HyperLinkClickListener{
    /**
     * Field keys shared by the entry grid and the loaded records; "qty" is the row's change on the
     * bill, but on ent_inventory records it is the stock quantity.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String PROD_NUMBER = "goods";
    private static final String SUPPLIER = "supplier";
    private static final String PROD_SEQ = "seq";

    private static final String PROD_UNIT = "unit";
    /**
     * The quantity fields keep newqty = currentqty + qty, with newqty never below zero;
     * propertyChanged maintains this.
     */
    private static final String PROD_CURQTY = "currentqty";
    private static final String PROD_QTY = "qty";
    private static final String PROD_NEWQTY = "newqty";
    private static final String PROD_AVAILABLEQTY = "availableqty";

    private static final String PROD_LOCKEDQTY = "lockedqty";


    /**
     * Before a save or submit toolbar click runs, cancels it when
     * ValidateDataUtil.EntryDuplicateValidate returns false for the goods field across all entry
     * rows; item keys are compared ignoring case.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        String itemKey = evt.getItemKey();

        if(itemKey.equalsIgnoreCase("bar_save") || itemKey.equalsIgnoreCase("bar_submit")){
            if(!ValidateDataUtil.EntryDuplicateValidate(this.getView(), this.getModel().getDataEntity(true).getDynamicObjectCollection(EntInstockEdit.ENTRY_ENTITY), EntInstockEdit.PROD_NUMBER)){
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * Limits the goods selector to records of the supplier chosen on the bill; with no supplier
     * the selector is cancelled and does not open, and other fields are left alone.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        DynamicObject supplier = (DynamicObject) this.getModel().getValue(EntInstockEdit.SUPPLIER);
        String name = beforeF7SelectEvent.getProperty().getName();
        if (name.equals(EntInstockEdit.PROD_NUMBER)) {
            if(Objects.nonNull(supplier)){
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(new QFilter(EntInstockEdit.SUPPLIER,"=",supplier.getLong("id")));
                showParameter.setCustomParam("ismergerows",true);
            }else{
                beforeF7SelectEvent.setCancel(true);
            }
        }
    }

    /**
     * Builds the records used to seed entry rows from the custom parameter "allProd", returning an
     * empty list when it is absent. Each id string is parsed as a Long, so a non-numeric id
     * throws. Ids that have ent_inventory records are served from those; the remaining ids are
     * loaded from ent_prodmanage, so inventory records come first in the list.
     */
    private ArrayList<DynamicObject> queryProd(){
        ArrayList<DynamicObject> allProd = new ArrayList<>();

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String selectcol = (String) showParameter.getCustomParam("allProd");

        if(null != selectcol){
            ArrayList<String> allProdid = StringConversionUtil.conversion(selectcol);

            List<Long> list = new ArrayList<>(allProdid.size());
            for (String prodId : allProdid){
                list.add(Long.parseLong(prodId));
            }
            QFilter goodsfilter = new QFilter("goods","in",list);
            QFilter[] params = {goodsfilter};
            String selectFields = "id,goods,unit,qty,supplier,bizpartner,goodsclass,lockedqty,availableqty";
            DynamicObject[] prods = BusinessDataServiceHelper.load("ent_inventory",selectFields,params);
            for(int i = 0; i < prods.length; ++i){
                allProd.add(prods[i]);
            }

            //如果库存表中没有数据,从商品表中查询
            if(null != list){
                for(int i = 0; i < prods.length; ++i){
                    // Long.parseLong gives a primitive long, which cannot narrow to the int index
                    // overload, so this boxes and calls remove(Object): it deletes the matching id
                    // by value, and repeated ids for the same goods are harmless.
                    list.remove(Long.parseLong(((DynamicObject) prods[i].get("goods")).getPkValue().toString()));
                }
                QFilter idfilter = new QFilter("id","in",list);
                selectFields = "id,number,unit,supplier,category";
                DynamicObject[] goods = BusinessDataServiceHelper.load("ent_prodmanage",selectFields,new QFilter[]{idfilter});
                for(int i = 0; i < goods.length; ++i){
                    allProd.add(goods[i]);
                }
            }

        }

        return allProd;
    }

    /**
     * The supplier comes from the show parameter "supplier" when given, otherwise from the first
     * entry of BizPartnerUtil's collections; after that the org, the entry rows and the live stock
     * check follow in that order.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObjectCollection bizPartners = BizPartnerUtil.getBizPartners();

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long supplierPrt = (Long) showParameter.getCustomParam("supplier");
        if(Objects.nonNull(supplierPrt)){
            QFilter enterFilter = new QFilter("id","=",supplierPrt);
            DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "id,name,number,bizpartner", new QFilter[]{enterFilter});
            for (DynamicObject dyn : suppliers) {
                // Setting the supplier by id inside the loop; at most one supplier matches the id
                // filter, and its business partner is copied when present.
                model.setValue(SUPPLIER, supplierPrt);
                DynamicObject bizpartnerdy = (DynamicObject)dyn.get("bizpartner");
                if(null != bizpartnerdy){
                    model.setValue("bizpartner",bizpartnerdy.getLong("id"));
                }
            }
        }else{
            // Falls back to 0 when the user has no business partner or supplier, so the fields are
            // always written.
            model.setValue("bizpartner", bizPartners != null && bizPartners.size() > 0 ? bizPartners.get(0).get("bizpartner") : Long.valueOf(0L));
            DynamicObjectCollection supplierColl = BizPartnerUtil.getMalSupplierCollByBizPartner();
            model.setValue(SUPPLIER, supplierColl != null && supplierColl.size() > 0 ? supplierColl.get(0).get("id") : Long.valueOf(0L));
        }

        //默认供应商创建者主业务组织
        DynamicObject supplier = (DynamicObject) model.getValue(EntInstockEdit.SUPPLIER);
        if(null != supplier){
            model.setValue("org", supplier.get("createorg"));
        }

        ArrayList<DynamicObject> allProd = queryProd();
        if(allProd.size() > 0){
            // Existing rows are removed first so the bill holds only the goods passed in.
            this.getModel().deleteEntryData(EntInstockEdit.ENTRY_ENTITY);

            // The setter is filled as (field, value, rowIndex) per row and then creates all rows
            // in one batch call.
            TableValueSetter vs = new TableValueSetter(new String[0]);
            for (int i = 0; i < allProd.size(); ++i){
                DynamicObject prod = allProd.get(i);
                // Row sequence is 1-based while the setter's row index is 0-based.
                vs.set(EntInstockEdit.PROD_SEQ, i + 1, i);
                // The entity type tells the two record kinds apart: a goods record's own id is the
                // goods id, while an inventory record points to goods through its "goods"
                // reference.
                if(prod.getDataEntityType().getName().equals("ent_prodmanage")){
                    vs.set(EntInstockEdit.PROD_NUMBER, prod.getLong("id"), i);
                }else{
                    vs.set(EntInstockEdit.PROD_NUMBER, ((DynamicObject)prod.get("goods")).getLong("id"), i);
                    if(null != prod.get(EntInstockEdit.PROD_QTY)){
                        vs.set(EntInstockEdit.PROD_CURQTY, prod.getBigDecimal(EntInstockEdit.PROD_QTY), i);
                        // newqty starts at the stock quantity floored at zero: stock 8 gives 8,
                        // stock -5 gives 0.
                        vs.set(EntInstockEdit.PROD_NEWQTY, prod.getBigDecimal(EntInstockEdit.PROD_QTY).compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : prod.getBigDecimal(EntInstockEdit.PROD_QTY), i);
                        vs.set(EntInstockEdit.PROD_AVAILABLEQTY, prod.getBigDecimal(EntInstockEdit.PROD_AVAILABLEQTY), i);
                        vs.set(EntInstockEdit.PROD_LOCKEDQTY, prod.getBigDecimal(EntInstockEdit.PROD_LOCKEDQTY), i);
                    }
                }
                if(null != prod.get(EntInstockEdit.PROD_UNIT)){
                    vs.set(EntInstockEdit.PROD_UNIT, ((DynamicObject)prod.get(EntInstockEdit.PROD_UNIT)).getLong("id"), i);
                }
                // The change quantity starts empty for every row, whichever kind of record seeded
                // it.
                vs.set(EntInstockEdit.PROD_QTY,null, i);
            }
            this.getModel().batchCreateNewEntryRow(EntInstockEdit.ENTRY_ENTITY, vs);
        }

        // Runs even when no rows were added, so preset rows are also checked against live
        // inventory.
        reCalculateGoodsInventoryQty();

    }


    /**
     * 属性变更监听事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs changeArgs) {
        String proName = changeArgs.getProperty().getName();
        // Only the first entry of the change set is used, for both the row index and the new
        // value.
        int rowIndex = changeArgs.getChangeSet()[0].getRowIndex();
        Object value = changeArgs.getChangeSet()[0].getNewValue();
        BillModel dataModel = (BillModel) this.getModel();
        // currentqty is read before the switch and both quantity branches rely on it. It is null
        // only when no stock was found for the goods, and then counts as 0.
        BigDecimal currentqty = (BigDecimal) dataModel.getValue(PROD_CURQTY, rowIndex);
        currentqty = currentqty == null ? BigDecimal.ZERO : currentqty;
        switch (proName) {
            // Counts rows holding the new goods, including the changed row itself, so a count of 2
            // means another row already has it. Example: rows A, B, and row 3 changed to A; the
            // count reaches 2 at row 3, a message names A, and row 3's goods is cleared. That
            // clearing re-enters here with a null value and returns early.
            case PROD_NUMBER:
                //验证商品是否已经存在
                DynamicObject newObject = (DynamicObject)changeArgs.getChangeSet()[0].getNewValue();
                if (newObject == null) {
                    return;
                }
                DynamicObjectCollection oldRows = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                if (oldRows == null || oldRows.size() == 0) {
                    return;
                }
                int count = 0;
                int currentRow = changeArgs.getChangeSet()[0].getRowIndex();
                DynamicObject oldObject = null;
                for (DynamicObject obj : oldRows) {
                    oldObject = obj.getDynamicObject("goods");
                    if (oldObject != null && oldObject.getPkValue().equals(newObject.getPkValue())) {
                        count++;
                    }
                    if (oldObject != null && count == 2) {
                        this.getView().showConfirm(MessageFormat.format(ResManager.loadKDString("不允许录入重复的商品“{0}”，请修改。","EntInstockEdit_1","scm-ent-formplugin"), oldObject.getString("number")), MessageBoxOptions.OK);
                        this.getModel().setValue("goods", null,currentRow);
                        return;
                    }
                }
                //切换商品带出可补货数量
                if(value instanceof DynamicObject){
                    DynamicObject goods = (DynamicObject) value;
                    DynamicObject supplier = (DynamicObject)this.getModel().getValue(EntInstockEdit.SUPPLIER);
                    dataModel.setValue(PROD_UNIT, goods.get("unit_id"), rowIndex);
                    // Stock is looked up for this supplier and goods. This relies on a supplier
                    // being set, because its primary key is read without a null check.
                    DynamicObject qtyDyn = QueryServiceHelper.queryOne("ent_inventory", "qty,availableqty,lockedqty", new QFilter[]{new QFilter("supplier", "in", supplier.getPkValue()).and(new QFilter("goods", "in", goods.getPkValue()))});
                    if (qtyDyn != null) {
                        dataModel.setValue(PROD_CURQTY, qtyDyn.getBigDecimal("qty"), rowIndex);
                        // These writes are made outside beginInit, so each qty or newqty write can
                        // run this method again for that field.
                        dataModel.setValue(PROD_QTY, null, rowIndex);
                        dataModel.setValue(PROD_NEWQTY, qtyDyn.getBigDecimal("qty").compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : qtyDyn.getBigDecimal("qty"), rowIndex);
                        dataModel.setValue(PROD_AVAILABLEQTY, qtyDyn.getBigDecimal("availableqty"), rowIndex);
                        dataModel.setValue(EntInstockEdit.PROD_LOCKEDQTY, qtyDyn.getBigDecimal(EntInstockEdit.PROD_LOCKEDQTY),rowIndex);
                    } else {
                        dataModel.setValue(PROD_CURQTY, null, rowIndex);
                        dataModel.setValue(PROD_QTY, null, rowIndex);
                        dataModel.setValue(PROD_NEWQTY, null, rowIndex);
                        dataModel.setValue(PROD_AVAILABLEQTY, null, rowIndex);

                        QFilter malOrderQFilter = new QFilter("entryentity.goods","=",goods.getLong("id"));
                        malOrderQFilter.and("billstatus","=", BillStatusEnum.SUBMIT.getVal());
                        BigDecimal lockedQty= BigDecimal.ZERO;
                        // try-with-resources closes the DataSet even if reading a row fails.
                        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mal_order", "entryentity.goods goods,entryentity.qty qty", malOrderQFilter.toArray(), null)){
                            //获取当前商品的锁定数量
                            for (Row row : dataSet) {
                                lockedQty = lockedQty.add(row.getBigDecimal("qty"));
                            }
                        }
                        dataModel.setValue(EntInstockEdit.PROD_LOCKEDQTY, lockedQty,rowIndex);
                    }
                }
                break;
            // A resulting stock that is not negative is accepted: currentqty 10 with qty -4 gives
            // newqty 6. If the result is negative, both fields are reset: qty -12 gives -2, so qty
            // and newqty become 0. compareTo ignores scale, so the scaled zero is simply zero.
            case PROD_QTY:
                // The writes below happen between beginInit and endInit so that setting newqty or
                // qty here does not start another round of propertyChanged for the mirrored field.
                // A cleared qty counts as 0.
                value = value == null ? BigDecimal.ZERO : value;
                dataModel.beginInit();
                if (BigDecimal.valueOf(0L, currentqty.scale()).compareTo(currentqty.add((BigDecimal) value)) <= 0) {
                    dataModel.setValue(PROD_NEWQTY, currentqty.add((BigDecimal) value), rowIndex);
                } else {
                    dataModel.setValue(PROD_QTY, 0, rowIndex);
                    dataModel.setValue(PROD_NEWQTY, 0, rowIndex);
                }
                dataModel.endInit();
                break;
            case PROD_NEWQTY:
                dataModel.beginInit();
                if (value == null || BigDecimal.ZERO.compareTo((BigDecimal) value) > 0) {
                    dataModel.setValue(PROD_NEWQTY, BigDecimal.ZERO, rowIndex);
                }
                // This is the reverse of the qty branch: qty becomes the difference from the
                // current stock. Example: currentqty 10 and newqty 7 give qty -3. A negative
                // or cleared newqty is set to 0 first, so the smallest possible qty is -currentqty.
                dataModel.setValue(PROD_QTY, ((BigDecimal) dataModel.getValue(PROD_NEWQTY, rowIndex)).subtract(currentqty), rowIndex);
                dataModel.endInit();
                break;
            default:
                break;
        }
        // The entry grid is redrawn after every property change, including header fields and the
        // default case.
        this.getView().updateView(EntInstockEdit.ENTRY_ENTITY);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 添加商品名称点击超链接事件
        EntryGrid entryGrid = this.getView().getControl(EntInstockEdit.ENTRY_ENTITY);
        entryGrid.addHyperClickListener(this);

        BasedataEdit goodsEdit = this.getControl(EntInstockEdit.PROD_NUMBER);
        goodsEdit.addBeforeF7SelectListener(this::beforeF7Select);
        goodsEdit.addBasedataFuzzySearchListener(this);

        BasedataEdit supplier = this.getControl(EntInstockEdit.SUPPLIER);
        supplier.setQFilter(BizPartnerUtil.assembleQFilterBizPartner());
    }

    /**
     * Only submit is handled. On success the bill is refreshed to show the saved state; on failure
     * the rows are checked against live inventory again so the user sees current stock before
     * retrying.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();

        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        switch (operateKey) {
            case "submit":
                if (operationResult.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                } else {
                    reCalculateGoodsInventoryQty();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends one sku per row that has goods, using the row's newqty (or 0) as the planned quantity,
     * to the pmm inventory service. The answer is merged back onto the rows. Both maps are keyed
     * by goods id, so if two rows shared a goods the later row would win; the duplicate checks
     * elsewhere prevent that.
     */
    private void reCalculateGoodsInventoryQty(){
        // 重新计算商品的可补货数量
        this.getModel().beginInit();
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(EntInstockEdit.ENTRY_ENTITY);

        Map<Long, DynamicObject> goodsIdAndDynMap = new HashMap<>(dynamicObjectCollection.size());
        Map<Long, GoodsInventoryHandleSku> goodsIdAndQtyMap = new HashMap<>(dynamicObjectCollection.size());
        List<GoodsInventoryHandleSku> skuList = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject entry : dynamicObjectCollection) {
            if (entry.getDynamicObject("goods") != null) {
                long goodsId = entry.getLong("goods_id");
                GoodsInventoryHandleSku sku = new GoodsInventoryHandleSku();
                sku.setGoodsId(goodsId);
                sku.setGoodsNumber(entry.getDynamicObject("goods").getString("number"));
                sku.setQty(entry.getBigDecimal(PROD_NEWQTY) == null ? BigDecimal.ZERO : entry.getBigDecimal(PROD_NEWQTY));
                skuList.add(sku);
                goodsIdAndDynMap.put(goodsId, entry);
                goodsIdAndQtyMap.put(goodsId,sku);
            }
        }
        // 调用库存查询实时库存接口
        List<GoodsInventory> goodsInventories = (List<GoodsInventory>) DispatchServiceHelper.invokeBizService("scm", "pmm", "IPmmGoodsInventoryService", "queryGoodsInventory", new Object[]{skuList});
        // 获取无限量的商品id
        List<Long> noInventoryGoodsIds = goodsInventories.stream().filter(GoodsInventory::isUnlimited).map(GoodsInventory::getGoodsId).collect(Collectors.toList());
        Map<Long, BigDecimal> goodsIdAndMalOrderQtyMap = new HashMap<>(noInventoryGoodsIds.size());
        // The order query runs even when no goods are unlimited, with an empty id list in the
        // filter.
        QFilter qFilter = new QFilter("entryentity.goods","in",noInventoryGoodsIds);
        qFilter.and("billstatus","=", BillStatusEnum.SUBMIT.getVal());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mal_order", "entryentity.goods goods,entryentity.qty qty", qFilter.toArray(), null)){
            //获取当前商品的锁定数量
            dataSet.forEach(row -> {
                // Order lines are summed per goods id. Example: two submitted lines of 4 and 6 for
                // one goods give a locked quantity of 10.
                BigDecimal qty = goodsIdAndMalOrderQtyMap.getOrDefault(row.getLong("goods"), BigDecimal.ZERO);
                qty = qty.add(row.getBigDecimal("qty"));
                goodsIdAndMalOrderQtyMap.put(row.getLong("goods"),qty);
            });

        }

        for (GoodsInventory goodsInventory : goodsInventories) {
            // Each returned goods id is expected to be one of the rows' ids; for any other id the
            // row lookup is null and reading its currentqty throws.
            GoodsInventoryHandleSku sku = goodsIdAndQtyMap.get(goodsInventory.getGoodsId());
            DynamicObject dynamicObject = goodsIdAndDynMap.get(goodsInventory.getGoodsId());
            BigDecimal currentqty = dynamicObject.getBigDecimal(EntInstockEdit.PROD_CURQTY);
            currentqty = currentqty == null ? BigDecimal.ZERO : currentqty;
            // 库存系统中对供应商上架数量无限制的，冻结数量取订单上的锁定数量
            BigDecimal lockedQty;
            if(goodsInventory.isUnlimited()){
                lockedQty = goodsIdAndMalOrderQtyMap.getOrDefault(goodsInventory.getGoodsId(),BigDecimal.ZERO);
            }else {
                lockedQty = goodsInventory.getLockedQty();
            }
            // The locked quantity is written only when the planned newqty is below it. Example:
            // newqty 3 and locked 5 set lockedqty to 5, while newqty 8 leaves the row's lockedqty
            // as it was.
            if(sku.getQty().compareTo(lockedQty)<0){
                dynamicObject.set("lockedqty",lockedQty);
            }
            // If the live current quantity differs from the one shown, the row is reset to the new
            // stock figures. The user's entered qty and newqty are cleared to 0 so they are not
            // applied to stale numbers. This block runs after the branch above, so it overwrites
            // lockedqty with the locked quantity worked out above.
            if (goodsInventory.getCurrentQty().compareTo(currentqty) != 0) {
                dynamicObject.set("currentqty", goodsInventory.getCurrentQty());
                dynamicObject.set("newqty", BigDecimal.ZERO);
                dynamicObject.set("qty", BigDecimal.ZERO);
                dynamicObject.set("lockedqty", lockedQty);
                dynamicObject.set("availableqty", goodsInventory.getAvailableQty());
            }
        }
        this.getModel().endInit();
        // Redraws the entry grid so the quantities set on the row objects show.
        this.getView().updateView(EntInstockEdit.ENTRY_ENTITY);
    }


    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        e.getSource();
    }

    /**
     * 远程搜索过滤
     * @param event 模糊搜索事件
     */
    @Override
    public void handleData(BasedataFuzzySearchEvent event) {
        List<Object> queryData = event.getQueryData();
        MalFuzzySearchUtil.queryDataDuplicatesRemoveByNumber(queryData);
    }

    /**
     * 商品名称超链接
     * @param hyperLinkClickEvent 超链接点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(EntInstockEdit.ENTRY_ENTITY);
        if ("goodsname".equals(hyperLinkClickEvent.getFieldName())) {
            DynamicObject dynamicObject = rows.get(hyperLinkClickEvent.getRowIndex());
            DynamicObject goods = (DynamicObject) dynamicObject.get("goods");
            long goodsId = goods.getLong("id");
            this.getView().showForm(BillFormUtil.assembleShowBillFormParam("ent_prodmanage", ShowType.MainNewTabPage, OperationStatus.VIEW,goodsId,null,null));
        }
    }
}
