package kd.scm.ent.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.ent.common.plugin.AbstractEntBillPlugIn;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 商品申请单插件
 *
 */
public class EntProdRequestEdit extends AbstractEntBillPlugIn implements HyperLinkClickListener, RowClickEventListener,
        BeforeF7SelectListener, BasedataFuzzySearchListener {

    private static Log log = LogFactory.getLog(EntProdRequestEdit.class);

    private void resubmitNoProtocolCheck(BeforeDoOperationEventArgs args, Set<Long> goodIDs, String biztype) {
        // With no goods ids, nothing is queried and the operation is not cancelled.
        if (goodIDs.size() > 0) {
            StringBuilder goodsNumber = new StringBuilder();
            QFilter qFilter1 = new QFilter("goods", "in", goodIDs);
            DynamicObjectCollection goodPools = QueryServiceHelper.query("ent_prodpool",
                    "id,mallstatus,protocol,goods.number number", qFilter1.toArray());
            // The set keeps each goods number once even when several pool entries share it.
            Set<String> goodsNumbers = new HashSet<>(16);
            for (DynamicObject goodPool : goodPools) {
                // Any pool entry linked to a protocol blocks the resubmit, whatever the business
                // type.
                if (goodPool.getLong("protocol") != 0) {
                    goodsNumbers.add(goodPool.getString("number"));
                    continue;
                }
                String mallStatus = goodPool.getString("mallstatus");
                // For business type "1", goods whose mall status is SOLD or UNSOLD block the
                // resubmit.
                if ("1".equals(biztype) && (MallStatusEnum.SOLD.getVal().equals(mallStatus) || MallStatusEnum.UNSOLD.getVal().equals(mallStatus))) {
                    goodsNumbers.add(goodPool.getString("number"));
                    continue;
                }
                // For business type "2", goods whose mall status is neither SOLD nor UNSOLD block
                // the resubmit.
                if ("2".equals(biztype) && (!MallStatusEnum.SOLD.getVal().equals(mallStatus) && !MallStatusEnum.UNSOLD.getVal().equals(mallStatus))) {
                    goodsNumbers.add(goodPool.getString("number"));
                    continue;
                }

            }
            if (goodsNumbers.size() > 0) {
                for (String key : goodsNumbers) {
                    goodsNumber.append(key).append('\n');
                }
                String msg = ResManager.loadKDString("商品明细中部分商品已上架/已关联协议，不支持重新申请，请手工新增上架申请单。", "EntProdRequestList_5", "scm-ent-formplugin");
                if ("2".equals(biztype)) {
                    msg = ResManager.loadKDString("商品明细中部分商品已下架/已关联协议，不支持重新申请，请手工新增下架申请单。", "EntSupRequestEdit_14", "scm-ent-formplugin");
                }
                this.getView().showMessage(msg, goodsNumber.toString(), MessageTypes.Default);
                args.setCancel(true);
            }
        }

    }

    /**
     * 跨标段协议校验 明细行中商品是否唯一
     */
    private void checkGoodsUnqiue(BeforeDoOperationEventArgs args) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
        DynamicObject protocolid = dataEntity.getDynamicObject("protocolid");
        // The duplicate check runs only when the protocol has "differentarea" set.
        if (null != protocolid && protocolid.getBoolean("differentarea")) {
            Map<String, List<Integer>> purPlanId_SeqsMap = new HashMap<>(1024);
            for (DynamicObject row : entryCol) {
                // Rows without goods are skipped and never count as duplicates.
                if (null == row.getDynamicObject("goods")) {
                    continue;
                }
                List<Integer> seqs = new ArrayList<>(1024);
                // Rows are grouped by purchase plan id followed by goods id. Every goods row is
                // expected to carry a protocol entry with a purchase plan.
                String key = row.getDynamicObject("protocolentry").getDynamicObject("purplanid").getString("id")
                        + row.getDynamicObject("goods").getString("id");
                if (null != purPlanId_SeqsMap.get(key)) {
                    seqs = purPlanId_SeqsMap.get(key);
                }
                seqs.add(row.getInt("seq"));
                purPlanId_SeqsMap.put(key, seqs);
            }
            List<Integer> seqList = new ArrayList<>(1024);
            for (Map.Entry<String, List<Integer>> map : purPlanId_SeqsMap.entrySet()) {
                // Only groups with more than one row are reported, and every row of such a group
                // is listed.
                if (map.getValue().size() > 1) {
                    seqList.addAll(map.getValue());
                }
            }

            if (seqList.size() > 0) {
                // Sorting lists the duplicate rows in ascending row order in the message.
                Collections.sort(seqList);
                StringBuilder stringBuilder = new StringBuilder();
                for (Integer seq : seqList) {
                    // Row numbers in seqList come from the 1-based "seq" field, so seq - 1 gives
                    // the position in entryCol. Seq 1 maps to element 0.
                    DynamicObject row = entryCol.get(seq - 1);
                    String number = row.getDynamicObject("goods").getString("number");
                    String msg = ResManager.loadKDString("第{0}行，商品编码：{1}；", "EntProdRequestEdit_24", "scm-ent-formplugin",
                            new Object[]{seq, number});
                    stringBuilder.append(msg).append('\n');
                }
                String titleMsg = ResManager.loadKDString("一个采购方案下不允许出现重复商品。",
                        "EntProdRequestEdit_23", "scm-ent-formplugin");
                this.getView().showMessage(titleMsg, stringBuilder.toString(), MessageTypes.Default);
                args.setCancel(true);
            }
        }
    }

    private void viewPurOrg(BeforeDoOperationEventArgs args) {
        EntryGrid grid = this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
        int rowIndex = selectRows[0];
        if (null != this.getPageCache().get("row")) {
            rowIndex = Integer.parseInt(this.getPageCache().get("row"));
        }
        DynamicObject row = entryCol.get(rowIndex);
        DynamicObject goods = row.getDynamicObject("goods");
        DynamicObject protocolentry = row.getDynamicObject("protocolentry");
        DynamicObject protocolid = dataEntity.getDynamicObject("protocolid");
        // Both branches reduce to a row without goods, so the view is refused whenever goods is
        // empty.
        if ((null == goods && null == protocolid) || (null != protocolid && null == goods)) {
            String msg = ResManager.loadKDString("请先录入商品再查看采购组织范围。", "EntProdRequestEdit_21", "scm-ent-formplugin");
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
            return;
        }
        Map<String, Object> detailParamMap = new HashMap<>();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ent_orgscopesetting");
        // The goods id is passed as a list holding zero or one id.
        List<Long> goodsIds = new ArrayList<>(1024);
        if (null != goods) {
            goodsIds.add(goods.getLong("id"));
        }
        detailParamMap.put("goodsid", goodsIds);
        if (null != protocolentry) {
            detailParamMap.put("protocolentryid", protocolentry.getLong("id"));
        }
        if (null != protocolid) {
            detailParamMap.put("protocolid", protocolid.getLong("id"));
            detailParamMap.put("differentarea", protocolid.getBoolean("differentarea"));
        }
        //查看
        detailParamMap.put("status", "0");
        showParameter.setCustomParams(detailParamMap);
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "viewpurorg"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private void setLadderPrice(BeforeDoOperationEventArgs args) {
        EntryGrid grid = this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
        int rowIndex = selectRows[0];
        if (null != this.getPageCache().get("row")) {
            rowIndex = Integer.parseInt(this.getPageCache().get("row"));
        }
        DynamicObject row = entryCol.get(rowIndex);
        if ("A".equals(row.getString("pricetype"))) {
            String msg = ResManager.loadKDString("只有价格类型为阶梯价才能设置阶梯价。",
                    "EntProdRequestEdit_22", "scm-ent-formplugin");
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
            return;
        }
        BigDecimal minorderqty = row.getBigDecimal("minorderqty");
        // A zero of any scale, such as 0.000, is replaced by BigDecimal.ZERO, so the default tiers
        // start from a plain zero.
        if (minorderqty.compareTo(BigDecimal.ZERO) == 0) {
            minorderqty = BigDecimal.ZERO;
        }

        DynamicObjectCollection subEntryRows = row.getDynamicObjectCollection("subentryentity");
        List<LadderPriceInfo> ladderPriceInfos = new ArrayList<>(1024);
        for (DynamicObject subrow : subEntryRows) {
            // Only sub rows with a price above zero count as tiers.
            if (subrow.getBigDecimal("ladprice").compareTo(BigDecimal.ZERO) > 0) {
                LadderPriceInfo info = new LadderPriceInfo(subrow.getBigDecimal("qtyfrom"),
                        subrow.getBigDecimal("qtyto"), subrow.getBigDecimal("ladprice"),
                        dataEntity.getDynamicObject("curr").getLong("id"));
                ladderPriceInfos.add(info);
            }
        }
        BigDecimal price = row.getBigDecimal("taxprice");
        // With fewer than two positive-price tiers, the collected tiers are thrown away and two
        // default tiers at the row's tax price are sent instead. For example, minorderqty 5 and
        // taxprice 10 give (5, 6, 10) and (6, 0, 10).
        if (ladderPriceInfos.size() < 2) {
            ladderPriceInfos.clear();
            ladderPriceInfos.add(new LadderPriceInfo(minorderqty, minorderqty.add(BigDecimal.ONE), price,
                    dataEntity.getDynamicObject("curr").getLong("id")));
            ladderPriceInfos.add(new LadderPriceInfo(minorderqty.add(BigDecimal.ONE), BigDecimal.ZERO, price,
                    dataEntity.getDynamicObject("curr").getLong("id")));
        }

        //ladderPriceInfos 根据从哪个开始排序

        ladderPriceInfos =
                ladderPriceInfos.stream().sorted(Comparator.comparing(LadderPriceInfo::getQtyfrom)).collect(Collectors.toList());

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pbd_ladderprice");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> detailParamMap = new HashMap<>();
        detailParamMap.put("ladderPrices", SerializationUtils.toJsonString(ladderPriceInfos));
        Object billstatus = this.getModel().getValue("billstatus");
        Object biztype = this.getModel().getValue("biztype");
        // Status "0" is sent only for bill status "A" together with business type "1". Every other
        // combination sends "1".
        if ("A".equals(billstatus) && "1".equals(biztype)) {
            detailParamMap.put("status", "0");
        } else {
            detailParamMap.put("status", "1");
        }
        showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "setladderprice"));
        showParameter.setCustomParams(detailParamMap);
        this.getView().showForm(showParameter);
    }

    @Override
    public void initialize() {
    }

    /**
     * 批量导入图片
     */
    private void checkBatchImportImage(BeforeDoOperationEventArgs args) {
        EntryGrid grid = this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "EntProdRequestEdit_15", "scm-ent-formplugin"));
            args.setCancel(true);
            return;
        }
        List<Long> idList = new ArrayList<>(1024);
        DynamicObjectCollection entryCol = this.getModel().getDataEntity(true).getDynamicObjectCollection(
                "entryentity");
        for (int seq : selectRows) {
            DynamicObject row = entryCol.get(seq);
            DynamicObject goods = row.getDynamicObject("goods");
            if (null != goods) {
                idList.add(goods.getLong("id"));
            }
        }
        DynamicObjectCollection dynList = QueryServiceHelper.query("ent_prodmanage", "id,supplier",
                new QFilter("id", "in", idList).toArray());
        Set<Long> goodIds = new HashSet<>(dynList.size());
        dynList.forEach(t -> goodIds.add(t.getLong("supplier")));
        // More than one distinct supplier among the selected goods cancels the operation. This
        // check runs before the count limit.
        if (goodIds.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择同一个供应商的商品。", "EntProdManageList_31", "scm-ent-formplugin"));
            args.setCancel(true);
            return;
        }
        // The limit counts selected rows that have goods, duplicates included, so at most 100 are
        // allowed.
        if (idList.size() > 100) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的商品数量超过100个，请重新选择。", "EntProdManageList_32", "scm-ent-formplugin"));
            args.setCancel(true);
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ent_importpicture");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> detailParamMap = new HashMap<>();
        detailParamMap.put("goodsIds", idList);
        detailParamMap.put("origin", "ent");
        showParameter.setCustomParams(detailParamMap);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (StringUtils.equals(actionId, "quickcreategoods")) {
            Object returnData = e.getReturnData();
            if (null != returnData) {
                // Only the first selected row's primary key is used as the class id.
                Object classId = ((ListSelectedRowCollection) e.getReturnData()).get(0).getPrimaryKeyValue();
                quickCreateGoods(classId);
                // The save runs even when quickCreateGoods returned early without creating
                // anything.
                doQuickCreateOp();
            }
        }
        if (StringUtils.equals(actionId, "setladderprice")) {
            doSetladderprice(e);
        }
        if (StringUtils.equals(actionId, "orgclose")) {
            if (null != e.getReturnData()) {
                @SuppressWarnings("unchecked")
                Map<String, Object> returnData = (HashMap<String, Object>) e.getReturnData();
                @SuppressWarnings("unchecked")
                List<String> orgIdList = (List<String>) returnData.get("orgIdList");
                // Each org id is set in turn on the same field, so only the last one stays.
                for (String orgId : orgIdList) {
                    this.getModel().setValue("org", Long.valueOf(orgId));
                }
                this.getView().updateView("org");
            }
        }
    }

    private void doQuickCreateOp() {
        OperateOption operateOption = OperateOption.create();
        // The save runs with "isshowmessage" set to false. On success, this method shows its own
        // notification.
        operateOption.setVariableValue("isshowmessage", "false");
        OperationResult operationResult = this.getView().invokeOperation("save", operateOption);
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("商品创建成功。", "EntProdRequestEdit_27", "scm-ent-formplugin"));
        } else {
            CommonUtil.check(operationResult);
        }
    }

    private void doSetladderprice(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (null != returnData) {
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            List<LadderPriceInfo> entryList = (List<LadderPriceInfo>) returnDataMap.get("entry");
            TableValueSetter vs = new TableValueSetter();
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.deleteEntryData("subentryentity");
            int index = 0;
            BigDecimal price = BigDecimal.ZERO;
            for (LadderPriceInfo info : entryList) {
                vs.set("qtyfrom", info.getQtyfrom(), index);
                vs.set("qtyto", info.getQtyto(), index);
                vs.set("ladprice", info.getLadprice(), index);
                // Only the first returned tier sets the row's tax price. An empty list leaves it
                // at zero, and zero is still written to the row.
                if (index == 0) {
                    price = info.getLadprice();
                }
                index++;
            }
            // The sub rows are created between beginInit and endInit, and the view is refreshed
            // afterwards.
            model.beginInit();
            model.batchCreateNewEntryRow("subentryentity", vs);
            model.endInit();
            this.getView().updateView("subentryentity");

            EntryGrid grid = this.getView().getControl("entryentity");
            int[] selectRows = grid.getSelectRows();
            // The cached "row" index overrides the grid selection and is removed here once used.
            // In viewPurOrg and setLadderPrice it is only read, so it is still there when this
            // callback runs.
            int rowIndex = selectRows[0];
            if (null != this.getPageCache().get("row")) {
                rowIndex = Integer.parseInt(this.getPageCache().get("row"));
                this.getPageCache().remove("row");
            }
            this.getModel().setValue("taxprice", price, rowIndex);
        }
    }

    private void quickCreateGoods(Object classId) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
        long bizpartner = dataEntity.getDynamicObject("bizpartner").getLong("id");
        DynamicObject supplierDyn = getSupplierDyn(bizpartner);
        List<DynamicObject> prods = new ArrayList<>(1024);
        Map<Integer, DynamicObject> seq_GoodsMap = new HashMap<>(1024);
        String indexstr = this.getPageCache().get("index");
        // Without cached row indexes, nothing is created.
        if (null == indexstr || StringUtils.isEmpty(indexstr)) {
            this.getPageCache().remove("index");
            return;
        }
        List<Integer> indexs = (List<Integer>) SerializationUtils.fromJsonString(indexstr, List.class);
        for (int seq : indexs) {
            DynamicObject row = entryCol.get(seq);
            DynamicObject protocolentry = row.getDynamicObject("protocolentry");
            // Rows without a protocol entry, or whose protocol entry has an empty material name,
            // get no new goods.
            if (null == protocolentry || protocolentry.getString("materialname").isEmpty()) {
                continue;
            }
            DynamicObject goods = createEntProdmanage(row, bizpartner, classId, supplierDyn);
            prods.add(goods);
            seq_GoodsMap.put(row.getInt("seq"), goods);
        }
        // The index cache is cleared before saving, so it is gone whether or not the save
        // succeeds.
        this.getPageCache().remove("index");
        if (prods.size() > 0) {
            OperateOption saveOption = OperateOption.create();
            saveOption.setVariableValue("isStrict", "false");
            saveOption.setVariableValue("ishasright", "true");

            OperationResult saveResullt = OperationServiceHelper.executeOperate("save", "ent_prodmanage",
                    prods.toArray(new DynamicObject[0]), saveOption);
            // A failed save is only logged. No row receives goods, and the sub entries stay as
            // they were.
            if (!saveResullt.isSuccess()) {
                log.info(ExceptionUtil.getErrorInfoDetails(saveResullt.getAllErrorOrValidateInfo()));
                return;
            } else {
                //创建成功
                IEntryOperate entryOperate = this.getModel();
                for (int seq : indexs) {
                    // Ladder entries are keyed by the row's 1-based "seq", while the cached
                    // indexes are 0-based grid positions, hence the +1. For example, index 2 looks
                    // up seq 3.
                    if (null != seq_GoodsMap.get(seq + 1)) {
                        DynamicObject googds = seq_GoodsMap.get(seq + 1);
                        this.getModel().setValue("goods", googds, seq);
                        // The focused entry row is moved first so that deleting "subentryentity"
                        // clears the ladder rows under the row that just got its goods.
                        entryOperate.setEntryCurrentRowIndex("entryentity", seq);
                        entryOperate.deleteEntryData("subentryentity");
                    }
                }
            }
        }
    }
}
