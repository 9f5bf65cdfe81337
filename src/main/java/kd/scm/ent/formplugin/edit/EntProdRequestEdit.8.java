package kd.scm.ent.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scm.common.constant.BillAssistConstant;
import kd.scm.common.util.DateUtil;
import kd.scm.ent.common.plugin.AbstractEntBillPlugIn;

public class EntProdRequestEdit extends AbstractEntBillPlugIn implements HyperLinkClickListener,
        RowClickEventListener, BeforeF7SelectListener, BasedataFuzzySearchListener {

    /**
     * Cancels the operation when no row is selected or no selected row has a material name. Rows
     * that already have goods trigger an overwrite confirm. Otherwise only rows without goods go
     * to creation.
     */
    private void checkQuickCreateGoods(BeforeDoOperationEventArgs args) {
        EntryGrid grid = this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一条数据。", "EntProdRequestEdit_15",
                            "scm-ent-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
        boolean isExistGoods = false;
        boolean isEmptyGoods = true;
        for (int seq : selectRows) {
            // Selected grid indexes are used directly as positions in the entry collection.
            DynamicObject row = entryCol.get(seq);
            DynamicObject protocolentry = (DynamicObject) row.getDynamicObject("protocolentry");
            if (null != protocolentry && !protocolentry.getString("materialname").isEmpty()) {
                isEmptyGoods = false;
                if (null != row.getDynamicObject("goods")) {
                    isExistGoods = true;
                }
            }
        }
        if (isEmptyGoods) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有找到物料，无法自动创建商品。", "EntProdRequestEdit_16",
                            "scm-ent-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        if (isExistGoods) {
            ConfirmCallBackListener confirmCallBacks =
                    new ConfirmCallBackListener("quickcreategoods", this);
            String confirmTip = "";
            // The wording depends on how many rows are selected, not on how many already have
            // goods.
            if (selectRows.length == 1) {
                confirmTip = ResManager.loadKDString("该行已存在商品，是否覆盖？", "EntProdRequestEdit_18",
                        "scm-ent-formplugin", new Object[0]);
            } else {
                confirmTip = ResManager.loadKDString("部分行中已存在商品，是否覆盖？",
                        "EntProdRequestEdit_19", "scm-ent-formplugin", new Object[0]);
            }
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    confirmCallBacks);
        } else {
            this.showGoodClass(false);
        }
    }

    private void showGoodClass(boolean isYesNo) {
        // 弹出商品分类列表界面
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
        long bizpartner = dataEntity.getDynamicObject("bizpartner").getLong("id");
        DynamicObject supplier = this.getSupplierDyn(bizpartner);
        // This goods object is built from the first entry row with category 0 only to look up the
        // code rule. It is not saved here. The header bizpartner must be set, and that row's
        // protocolentry must be present.
        DynamicObject goods = this.createEntProdmanage(entryCol.get(0), bizpartner, 0L, supplier);
        List<Integer> indexs = new ArrayList<Integer>(1024);
        EntryGrid grid = this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        for (int index : selectRows) {
            DynamicObject row = entryCol.get(index);
            // In overwrite mode every selected row is targeted, even one without a material name.
            if (isYesNo) {
                indexs.add(index);
            }
            DynamicObject protocolentry = (DynamicObject) row.getDynamicObject("protocolentry");
            if (null != protocolentry && !protocolentry.getString("materialname").isEmpty()) {
                // Without overwrite, only rows with a material name and no goods yet are targeted.
                if (!isYesNo && null == row.getDynamicObject("goods")) {
                    indexs.add(index);
                }
            }
        }
        // When no row qualifies, nothing is shown.
        if (indexs.size() == 0) {
            return;
        }
        // Target row indexes are cached as JSON under "index" so steps after the confirm or picker
        // callback can find them.
        this.getPageCache().put("index", SerializationUtils.toJsonString(indexs));

        String orgId = null;
        CodeRuleInfo codeRule =
                CodeRuleServiceHelper.getCodeRule("ent_prodmanage", goods, orgId);
        if (null != codeRule) {
            //将物料集合物料id转化为物料分组集合并去重
            Set<Long> materialGroupIds = getMaterialGroupIdsByMaterialIds(indexs);
            //2.通过物料分组分别找到对应的商品分类，并转换成map进行保存（Map<物料分组ID,List<商品分类ID>>）
            Map<Long,List<Long>> categoryMatMapping = getCategoryMatMappingByMaterialGroupIds(materialGroupIds);
            //3.当物料分组只有一个并且商品分类只有一个，则自动创建对应商品
            if(materialGroupIds.size()==1&&!categoryMatMapping.isEmpty()&&categoryMatMapping.entrySet().iterator().next().getValue().size() ==1){
                quickCreateGoods(categoryMatMapping.get(materialGroupIds.iterator().next()).get(0));
                this.doQuickCreateOp();
                return;
            }
            //4.获取map中所有商品分类的交集id(前提物料分组之间可选商品必须有交集)
            List<Long> categoryMappingsIntersection = getCategoryMappingsIntersection(categoryMatMapping);
            //当物料可选商品有交集为空并且有map中有可选商品列表时则提示并结束操作
            if(categoryMappingsIntersection.isEmpty()&&!categoryMatMapping.isEmpty()){
                this.getView().showTipNotification(
                        ResManager.loadKDString("物料可选商品分类无交集，请分开创建商品。", "EntProdRequestEdit_26",
                                "scm-pmm-formplugin", new Object[0]));
                return;
            }

            QFilter classQfilter = new QFilter("number", QCP.equals, "00000801");
            DynamicObjectCollection classStards = QueryServiceHelper.query("bd_goodsclassstandard", "id", classQfilter.toArray());

            StyleCss css = new StyleCss();
            css.setWidth("960px");
            css.setHeight("580px");
            ListShowParameter parameter = new ListShowParameter();
            parameter.setFormId("bd_item_classtreelistf7");
            parameter.setBillFormId("mdr_goodsclass");
            parameter.getOpenStyle().setShowType(ShowType.Default);
            // This uses the same callback key as the overwrite confirm.
            parameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "quickcreategoods"));
            // 是否带标题头
            parameter.setShowTitle(false);
            // 设为查询器
            parameter.setLookUp(true);
            // This overrides the Default show type set above, so the picker opens as a modal.
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.getOpenStyle().setInlineStyleCss(css);
            // 设置为否：单选
            parameter.setMultiSelect(false);
            parameter.setHasRight(true);
            // 根据用户权限过滤出已启用的第三层分类
            QFilter qFilter = new QFilter("level", QCP.equals, 3);
            // 商品分类：启用才能使用
            qFilter.and("enable", QCP.equals, "1");
            qFilter.and("standard.number", QCP.equals, "00000801");
            //合格商品的分类
            if(!categoryMappingsIntersection.isEmpty()){
                qFilter.and("id",QCP.in,categoryMappingsIntersection);
            }
            parameter.getListFilterParameter().getQFilters().add(qFilter);
            Map<String, Object> paramMap = new HashMap<String, Object>(1024);
            // groupStandard is passed only when the standard record exists.
            if (classStards.size() > 0) {
                paramMap.put("groupStandard", classStards.get(0).getLong("id"));
            }
            parameter.getCustomParams().putAll(paramMap);
            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请联系采购方启用商品编码规则。", "EntProdRequestEdit_17",
                            "scm-ent-formplugin", new Object[0]));
        }
    }

    /**
     * Rows without a material are skipped. Only groups under MATERIAL_STANDARD_ID count, and the
     * set merges duplicates. Example: three rows whose materials share one group give one id.
     */
    private Set<Long> getMaterialGroupIdsByMaterialIds(List<Integer> indexs){
        //物料ID的集合
        List<Long> materialIds = new ArrayList<>(indexs.size());
        for(Integer index : indexs){
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", index);
            DynamicObject material = entryRowEntity.getDynamicObject("material");
            if(material != null){
                materialIds.add(material.getLong("id"));
            }
        }
        QFilter qFilter = new QFilter("material.id", QCP.in, materialIds);
        qFilter.and(new QFilter("standard", QCP.equals, BillAssistConstant.MATERIAL_STANDARD_ID));
        Set<Long> materialGroupIds = new HashSet<>(materialIds.size());
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialgroupdetail", "group.id group", qFilter.toArray(), null)){
                dataSet.forEach(row ->
                    materialGroupIds.add(row.getLong("group"))
                );
        }
        return materialGroupIds;
    }

    /**
     * Maps each material group id to the enabled categories of the standard 944841720602823680L,
     * the same standard set on new goods. Groups with no mapping rows are absent from the map.
     * Repeated mapping rows give repeated ids in a list.
     */
    private Map<Long,List<Long>> getCategoryMatMappingByMaterialGroupIds(Set<Long> materialGroupIds){
        //分类物料对应关系实体标识
        final String CATEGORYMATMAPPING = "pmm_categorymatmapping";
        //物料分组字段
        final String MATERIALGROUP = "materialgroup";
        //商品分类id
        final String GOODSCATEGORY = "goodscategory";

        //获取该物料分组下所对应的商品分类Ids List<商品分类id>
        Map<Long,List<Long>> categoryMatMapping=new HashMap<>(materialGroupIds.size());
        QFilter mappingQFilter = new QFilter(MATERIALGROUP+".id", QCP.in, materialGroupIds);
        mappingQFilter.and(GOODSCATEGORY + ".standard.id", QCP.equals, 944841720602823680L);
        mappingQFilter.and(GOODSCATEGORY + ".enable", QCP.equals, "1");
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), CATEGORYMATMAPPING,MATERIALGROUP+","+GOODSCATEGORY, mappingQFilter.toArray(), null)){
            dataSet.forEach(row ->{
                List<Long> materialGroup = categoryMatMapping.computeIfAbsent(row.getLong(MATERIALGROUP), k -> new ArrayList<>());
                materialGroup.add(row.getLong(GOODSCATEGORY));
            });
            return categoryMatMapping;
        }

    }

    /**
     * The first group's list becomes the starting result itself and is narrowed in place by
     * retainAll for each later group. Example: {g1:[1,2,3], g2:[2,3,4], g3:[3]} gives [3]. A
     * single group returns its own list, and an empty map returns an empty list.
     */
    private List<Long> getCategoryMappingsIntersection(Map<Long,List<Long>> categoryMatMapping){
        List<Long> goodsCategoryIds=new ArrayList<>(categoryMatMapping.size());
        if(categoryMatMapping.isEmpty()){
            return goodsCategoryIds;
        }
        int i = 0;
        for(Map.Entry<Long,List<Long>> entry : categoryMatMapping.entrySet()){
            i++;
            List<Long> value = entry.getValue();
            if(i == 1){
                goodsCategoryIds = value;
                continue;
            }
            goodsCategoryIds.retainAll(value);
        }
        return goodsCategoryIds;
    }

    /**
     * Filters suppliers by bizpartner, and by the header supplier id when one is set. That id may
     * be held as an object or as a raw value parsed as a long. Callers accept a null result.
     */
    private DynamicObject getSupplierDyn(long bizpartner) {
        QFilter qFilter = new QFilter("bizpartner", "=", bizpartner);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        if (null != dataEntity.get("supplier")) {
            if (dataEntity.get("supplier") instanceof DynamicObject) {
                qFilter.and(new QFilter("id", "=", dataEntity.getDynamicObject("supplier").getLong("id")));
            } else {
                Long supplierId = Long.parseLong(String.valueOf(dataEntity.get("supplier")));
                qFilter.and(new QFilter("id", "=", supplierId));
            }
        }
        DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "id,createorg.id", qFilter.toArray());
        return supplier;
    }

    /**
     * Builds an unsaved ent_prodmanage with a fresh primary key. protocolentry must be present on
     * the row. classId goes through String to long, so a Long or a numeric String both work.
     */
    private DynamicObject createEntProdmanage(DynamicObject row, long bizpartner, Object classId,
            DynamicObject supplier) {
        DynamicObject entGood = ORM.create().newDynamicObject("ent_prodmanage");
        ORM.create().setPrimaryKey(entGood);// 自动设置主键id
        DynamicObject protocolentry = (DynamicObject) row.getDynamicObject("protocolentry");
        entGood.set("name", protocolentry.getString("materialname"));
        Object goodsbrand = "";
        entGood.set("price", protocolentry.getBigDecimal("price"));
        // Tax rate and tax rate id are copied together, and only when a tax rate is set.
        if (null != protocolentry.getDynamicObject("taxrateid")) {
            entGood.set("taxrateid", protocolentry.getDynamicObject("taxrateid"));
            entGood.set("taxrate", protocolentry.getBigDecimal("taxrate"));
        }
        entGood.set("taxprice", protocolentry.getBigDecimal("taxprice"));// 含税单价
        entGood.set("unit", protocolentry.getDynamicObject("unit"));
        entGood.set("category_id", Long.parseLong(String.valueOf(classId)));
        // 商品来源
        entGood.set("origin", "1");
        // 状态、网店状态、启用状态、税率类型、来源的默认值
        entGood.set("status", "A");
        entGood.set("enable", "1");
        entGood.set("mallstatus", "F");
        entGood.set("taxtype", "1");
        entGood.set("source", "1");
        // 国标
        entGood.set("standard", Long.parseLong("944841720602823680"));
        entGood.set("bizpartner", bizpartner);
        // Without a supplier, the supplier and create org stay unset.
        if (null != supplier) {
            entGood.set("supplier_id", supplier.getLong("id"));
            entGood.set("createorg_id", supplier.getLong("createorg.id"));
        }
        entGood.set("creator_id", RequestContext.get().getCurrUserId());

        DynamicObject protocolid =  this.getModel().getDataEntity(true).getDynamicObject("protocolid");
        if(null != protocolid){
            entGood.set("curr" ,protocolid.getDynamicObject("curr"));
        }

        return entGood;
    }

    /**
     * Runs after import. It re-fires the goods change for every row and then restores and
     * recalculates the imported tax price.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        IDataModel model = this.getModel();
        DynamicObjectCollection billentrys = (DynamicObjectCollection)model.getValue("entryentity");
        List<Object> dataList = (List<Object>)e.getSourceData().get("entryentity");

        for (DynamicObject row : billentrys) {
            // seq is 1-based, so seq 1 is model row index 0.
            int seq = row.getInt("seq") -1;
            for(Object obj : dataList) {

                Map<String, Object> entry = (Map<String, Object>) obj;
                // Clearing goods on rows whose import data names none keeps the change event below
                // from working on goods left over from earlier.
                if(row.getString("id").equals(entry.get("id")) && entry.get("goods") == null) {
                    //如果引入数据未指定商品
                    model.setValue("goods", null, seq);
                    row.set("goods", null);
                }
            }
            //含税单价
            BigDecimal taxprice = row.getBigDecimal("taxprice");
            //触发商品change事件
            doProdChange(model, "goods", seq, null);
            if(null == row.getDynamicObject("goods")) {
                continue;
            }
            model.setValue("taxprice", taxprice, seq);
            calTaxprice(model, seq, "taxprice");
        }

    }

    /**
     * The import must match an existing ent_prodrequest by billno, with the same supplier number
     * and protocol billno. The source data must carry supplier and protocolid maps. The first
     * failing check cancels the whole import and skips afterImportData.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String,Object> supplierCOl = (Map<String,Object>) e.getSourceData().get("supplier");
        Map<String,Object> protocolidCol = (Map<String,Object>) e.getSourceData().get("protocolid");
        Object supNumber = supplierCOl.get("number");
        Object proBillno = protocolidCol.get("billno");
        Object billno = e.getSourceData().get("billno");
        QFilter prodFilter = new QFilter("billno", QCP.equals, billno);
        DynamicObjectCollection prodreques = QueryServiceHelper.query("ent_prodrequest",
                "bizpartner,curr,supplier.number,protocolid.billno,protocolid.effectdate,protocolid.invaliddate", prodFilter.toArray());
        if(prodreques.size() == 0){
            String msg = ResManager.loadKDString("引入失败：该数据不存在。",
                    "EntProdRequestEdit_4", "scm-ent-formplugin", new Object[0]);
            e.setCancel(true);
            e.setCancelMessage(String.format(msg));
            e.setFireAfterImportData(false);
            return;
        }

        // Only the first request with this billno is compared.
        String srcNumber = prodreques.get(0).getString("supplier.number");
        String srcBillno = prodreques.get(0).getString("protocolid.billno");
        Date proEffectDate = prodreques.get(0).getDate("protocolid.effectdate");
        Date proInvalidDate = prodreques.get(0).getDate("protocolid.invaliddate");
        // A missing supplier number or protocol billno in the source counts as a mismatch.
        if(null == supNumber || !supNumber.equals(srcNumber)){
            String msg = ResManager.loadKDString("引入失败：引入商家编码与当前单据商家编码不一致。",
                    "EntProdRequestEdit_5", "scm-ent-formplugin", new Object[0]);
            e.setCancel(true);
            e.setCancelMessage(String.format(msg));
            e.setFireAfterImportData(false);
            return;
        }else if(null == proBillno || !proBillno.equals(srcBillno)){
            String msg = ResManager.loadKDString("引入失败：引入协议编码与当前单据协议编码不一致。",
                    "EntProdRequestEdit_6", "scm-ent-formplugin", new Object[0]);
            e.setCancel(true);
            e.setCancelMessage(String.format(msg));
            e.setFireAfterImportData(false);
            return;
        }
        List<Object> entryCOl = (List<Object>)e.getSourceData().get("entryentity");
        for(int i=0; i<entryCOl.size(); i++){
            Map<String,Object> row = (Map<String,Object>) entryCOl.get(i);
            String priceEffectDateStr = (String)row.get("priceeffectdate");
            String priceInvalidDateStr = (String)row.get("priceinvaliddate");
            Date priceEffectDate;
            Date priceInvalidDate;
            if(null != priceEffectDateStr){
                // Dates parse as yyyy-MM-dd. The checks are strict, so a date equal to the
                // protocol date passes.
                priceEffectDate = DateUtil.string2date(priceEffectDateStr, "yyyy-MM-dd");
                if(priceEffectDate.before(proEffectDate)){
                    String msg = ResManager.loadKDString("价格生效日期不能早于协议生效日期。",
                            "EntProdRequestEdit_11", "scm-ent-formplugin", new Object[0]);
                    e.setCancel(true);
                    e.addCancelMessage(0, i, msg);
                    e.setFireAfterImportData(false);
                    return;
                }
            }
            if(null != priceInvalidDateStr){
                priceInvalidDate = DateUtil.string2date(priceInvalidDateStr, "yyyy-MM-dd");
                if(priceInvalidDate.after(proInvalidDate)){
                    String msg = ResManager.loadKDString("价格失效日期不能晚于协议失效日期。",
                            "EntProdRequestEdit_12", "scm-ent-formplugin", new Object[0]);
                    e.setCancel(true);
                    e.addCancelMessage(0, i, msg);
                    e.setFireAfterImportData(false);
                    return;
                }
            }
            // Both dates must be present for this check. An effect date equal to the invalid date
            // passes.
            if(null != priceEffectDateStr && null != priceInvalidDateStr){
                priceEffectDate = DateUtil.string2date(priceEffectDateStr, "yyyy-MM-dd");
                priceInvalidDate = DateUtil.string2date(priceInvalidDateStr, "yyyy-MM-dd");
                if(priceEffectDate.after(priceInvalidDate)){
                    String msg = ResManager.loadKDString("价格生效日期不能晚于价格失效日期。",
                            "EntProdRequestEdit_13", "scm-ent-formplugin", new Object[0]);
                    e.setCancel(true);
                    e.addCancelMessage(0, i, msg);
                    e.setFireAfterImportData(false);
                    return;
                }
            }

        }

    }

}
