package kd.scm.ent.formplugin.edit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.ent.common.plugin.AbstractEntBillPlugIn;
import kd.scm.malcore.enums.MallStatusEnum;

public class EntProdRequestEdit extends AbstractEntBillPlugIn implements HyperLinkClickListener, RowClickEventListener, BeforeF7SelectListener, BasedataFuzzySearchListener
{
    private static Log log = LogFactory.getLog(EntProdRequestEdit.class);

    /**
     * 设置商品过滤
     */
    private void setGoodsFilter(ListShowParameter showParameter, Map<String, Boolean> paraMap,int rowIndex)
    {
        // 首先获取商品目录
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The Boolean is auto-unboxed, so the parameter map must contain "iscategoryctl" or this
        // line throws. The cached filter comes from setQFilter, which stores it only when the
        // parameter is on and both supplier and org are set.
        if (paraMap.get("iscategoryctl"))
        {
            QFilter qFilter = QFilter.fromSerializedString((String) this.getPageCache().get("qFilter"));
            // setFilter holds the category filter. The goods and duplicate conditions below go
            // into getQFilters, so the two apply together.
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

        DynamicObject supplierdy = (DynamicObject) dataEntity.getDynamicObject("supplier");
        // With no supplier the list keeps only the category filter. The duplicate exclusions and
        // the merge-rows flag are never applied.
        if (null == supplierdy)
        {
            return;
        }
        // Base filter for the goods list: only goods of the header supplier, limited to one fixed
        // standard id. Every later goods condition is ANDed onto this filter, which is added to
        // the list last.
        QFilter filter = new QFilter("supplier", "=", supplierdy.getLong("id")).and(new QFilter("standard", "=", Long.parseLong("944841720602823680")));
        Set<Long> goodsSet = new HashSet<Long>(1024);
        // 判断当前单据是否有协议，有协议的商品不在选择范围内
        Object protocolid = this.getModel().getValue("protocolid");
        String biztype = (String) this.getModel().getValue("biztype");
        Object protocolentry = getModel().getValue("protocolentry",rowIndex);
        // With a protocol, goods already on confirmed (cfmstatus "A") requests for the same
        // protocol and biztype are collected into goodsSet and kept out of the list.
        if (null != protocolid)
        {

            QFilter qFilter = new QFilter("protocolid", "=", ((DynamicObject) protocolid).getPkValue());
            qFilter.and("biztype", "=", biztype);
            qFilter.and(new QFilter("cfmstatus", "=", "A"));
            DynamicObjectCollection prodRequests = QueryServiceHelper.query("ent_prodrequest", "protocolid,entryentity.goods,entryentity.protocolentry", qFilter.toArray());
            for (DynamicObject row : prodRequests)
            {
                // For a protocol split by area, a goods item is excluded only if it was requested
                // under the same protocol entry as the current row. The same goods stays
                // selectable under other entries.
                if (((DynamicObject) protocolid).getBoolean("differentarea"))
                {
                    Long protocolentryId = ((DynamicObject) protocolentry).getLong("id");
                    if (protocolentryId.equals(row.getLong("entryentity.protocolentry")))
                    {
                        goodsSet.add(row.getLong("entryentity.goods"));
                    }
                }
                else
                {
                    goodsSet.add(row.getLong("entryentity.goods"));
                }
            }
            // For biztype "1", goods already in the product pool of this protocol are also
            // excluded, unless their mall status is SOLDOUT or BACKMODIFY.
            if ("1".equals(biztype))
            {

                QFilter prodPoolQFilter = new QFilter("protocol", "=", ((DynamicObject) protocolid).getPkValue());
                prodPoolQFilter.and(new QFilter("mallstatus", "!=", MallStatusEnum.SOLDOUT.getVal()).and("mallstatus", "!=", MallStatusEnum.BACKMODIFY.getVal()));
                DynamicObjectCollection prodPools = QueryServiceHelper.query("ent_prodpool", "goods,protocol,protocolentry,protocolentry.purplanid", prodPoolQFilter.toArray());
                for (DynamicObject prodPool : prodPools)
                {
                    //区分协议类型
                    if( dataEntity.getDynamicObject("protocolid").getBoolean("differentarea")){
                        DynamicObject protocolentryDyn = (DynamicObject) protocolentry;
                        Long protocolentryId = protocolentryDyn.getLong("id");
                        Long purplanid = protocolentryDyn.getDynamicObject("purplanid").getLong("id");
                        // A pool row matches if it has the same protocol entry or the same
                        // purplanid as the current row's entry.
                        if (protocolentryId.equals(prodPool.getLong("protocolentry")) || purplanid.equals(prodPool.getLong("protocolentry.purplanid")))
                        {
                            goodsSet.add(prodPool.getLong("goods"));
                        }
                    }else{
                        goodsSet.add(prodPool.getLong("goods"));
                    }


                }
                // The conflict exclusion runs for protocols not split by area, or when the current
                // row already has a protocol entry.
                if(!getModel().getDataEntity().getDynamicObject("protocolid").getBoolean("differentarea")||null!=getModel().getValue("protocolentry",rowIndex)){
                    Set<Long> goodsIdsByCOnflict = getGoodsIdsByConflict(rowIndex);
                    if (goodsIdsByCOnflict.size() > 0)
                    {
                        filter.and("id", "not in", goodsIdsByCOnflict);
                        log.info("goodsIdsByCOnflict" + SerializationUtils.toJsonString(goodsIdsByCOnflict));
                    }
                }

            }
            else
            {
                // Other biztypes may pick only goods whose pool entry on this protocol is SOLD or
                // UNSOLD.
                filter.and(new QFilter("protocolentry.prodpool.mallstatus", "in", Arrays.asList(MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal())));
                filter.and(new QFilter("protocolentry.protocol", "=", ((DynamicObject) protocolid).getPkValue()));

                if( dataEntity.getDynamicObject("protocolid").getBoolean("differentarea")){
                    //采购目录
                    if(null!=protocolentry){
                        DynamicObject protocolentryDyn = (DynamicObject) protocolentry;
                        filter.and(new QFilter("protocolentry.prodpool.protocolentry", "=", protocolentryDyn.getLong("id")));
                    }else{
                        // With no protocol entry on the row, the list is limited to pool records
                        // whose goods and protocol-entry pair is not yet on the bill.
                        DynamicObjectCollection entProdmanages = QueryServiceHelper.query("ent_prodmanage", "protocolentry.prodpool,id,protocolentry.prodpool.protocolentry", filter.toArray());
                        Map<String, Long> goods_poolIdMap = new HashMap<String, Long>(1024);
                        for (DynamicObject row : entProdmanages)
                        {
                            // The key is "goodsId_protocolEntryId", for example "10_5". If goods
                            // 10 sits in entries 5 and 6 and the bill already has 10 with entry 5,
                            // only the pool of "10_6" stays selectable.
                            String key = row.getString("id") + "_" + row.getString("protocolentry.prodpool.protocolentry");
                            goods_poolIdMap.put(key, row.getLong("protocolentry.prodpool"));
                        }
                        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
                        for (DynamicObject row : entryCol)
                        {
                            if (null != row.get("goods") && null != row.get("protocolentry"))
                            {
                                String key = row.getString("goods_id") + "_" + row.getString("protocolentry_id");
                                goods_poolIdMap.remove(key);
                            }
                        }
                        // If every pair is already on the bill, the map is empty and no pool
                        // restriction is added.
                        if (goods_poolIdMap.size() > 0)
                        {
                            Set<Long> poolIds = new HashSet<Long>(1024);
                            for (Map.Entry<String, Long> map : goods_poolIdMap.entrySet())
                            {
                                poolIds.add(map.getValue());
                            }
                            filter.and(new QFilter("protocolentry.prodpool", "in", poolIds));
                        }
                    }
                }
            }
        }
        else
        {
            if ("1".equals(biztype))
            {
                // The three statuses are ORed inside one QFilter, so the group is ANDed as a whole
                // with the supplier filter.
                filter.and(new QFilter("protocolentry.prodpool.mallstatus", "=", MallStatusEnum.SOLDOUT.getVal())
                    .or("protocolentry.prodpool.mallstatus", "=", MallStatusEnum.TEMPSTATUS.getVal())
                    .or("protocolentry.prodpool.mallstatus", "=", MallStatusEnum.BACKMODIFY.getVal()));
            }
            else
            {
                filter.and(new QFilter("protocolentry.prodpool.mallstatus", "in", Arrays.asList(MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal())));
            }
            // Protocol 0 selects goods not tied to any protocol.
            filter.and(new QFilter("protocolentry.protocol", "=", 0L));
        }

        // 判断当前单据的商品是否有重复的，有重复的也不在选择范围内
        DynamicObjectCollection newObject = dataEntity.getDynamicObjectCollection("entryentity");
        // Without a protocol, or for a protocol not split by area, any goods already on any row is
        // hidden, so each goods appears at most once on the bill.
        if (null == protocolid|| !dataEntity.getDynamicObject("protocolid").getBoolean("differentarea"))
        {
            List<Object> list = new ArrayList<Object>(newObject.size());
            for (DynamicObject dyn : newObject)
            {
                Object goodsid = dyn.get("goods.id");
                if (null != goodsid)
                {
                    list.add(dyn.get("goods.id"));
                }
            }
            if (list.size() > 0)
            {

                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", list));
                log.info("list" + SerializationUtils.toJsonString(list));
            }
        }
        //按品区分的协议只需要处理同一个品目的商品不去过滤
        if (null != protocolid&& dataEntity.getDynamicObject("protocolid").getBoolean("differentarea")&&null!=protocolentry)
        {
            long purplanid = ((DynamicObject)protocolentry).getDynamicObject("purplanid").getLong("id");
            List<Object> list = new ArrayList<Object>(newObject.size());
            for (DynamicObject dyn : newObject)
            {
                Object goodsid = dyn.get("goods.id");
                // Rows without a protocol entry are skipped here, so their goods never hide
                // anything in this branch.
                if(dyn.getDynamicObject("protocolentry")==null){
                    continue;
                }
                long tarPurPlanid =  dyn.getDynamicObject("protocolentry").getDynamicObject("purplanid").getLong("id");
                //当前的商品品目 与采购目录一致才进行过滤 [用户过滤商品的时候可能会分录上选择了同品目不同采购目录的情况]
                if (null != goodsid&&purplanid==tarPurPlanid)
                {
                    list.add(dyn.get("goods.id"));
                }
            }
            if (list.size() > 0)
            {

                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", list));
                log.info("list1" + SerializationUtils.toJsonString(list));
            }
            if("1".equals(biztype)){
                // Biztype "1" with an area-split protocol allows one goods per selection.
                showParameter.setMultiSelect(false);
            }
        }
        if (goodsSet.size() > 0)
        {
            filter.and("id", "not in", goodsSet);
            log.info("goodsSet" + SerializationUtils.toJsonString(goodsSet));
        }
        showParameter.getListFilterParameter().getQFilters().add(filter);
        // 支持合并行
        showParameter.setCustomParam("ismergerows", true);
    }

    /**
     * 设置供应商过滤
     */
    private void setSupplierFilter(ListShowParameter showParameter)
    {
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("bizpartner", "in", BizPartnerUtil.getBizPartnerId()));
    }

    /**
     * 设置协议过滤
     */
    private void setProtocolFilter(ListShowParameter showParameter)
    {
        // Offered protocols must be confirmed (confirmstatus "C"), audited (billstatus "C") and in
        // protocolstatus "A" or "B".
        QFilter qFilter = new QFilter("confirmstatus", "=", "C");
        qFilter.and(new QFilter("billstatus", "=", "C"));
        QFilter cfmStatusQFilter = new QFilter("protocolstatus", "=", "A");
        cfmStatusQFilter.or(new QFilter("protocolstatus", "=", "B"));
        qFilter.and(new QFilter("billstatus", "=", "C"));
        qFilter.and(cfmStatusQFilter);
        // 查询出供应商
        if (null != this.getModel().getValue("supplier"))
        {
            DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");
            qFilter.and(new QFilter("partyb", "=", supplier.getLong("id")));
        }
        else
        {
            // 获取供应商的协议
            qFilter.and(BizPartnerUtil.assembleQFilterBizPartner());
        }
        // 通过供应商和采购组织查询协议
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // The org field must be filled before the protocol list opens, or getLong is called on
        // null.
        qFilter.and("org", "=", org.getLong("id"));
        Set<Long> protocolIDS = new HashSet<>(1024);
        DynamicObjectCollection protocolCols = QueryServiceHelper.query("ent_protocol", "id", qFilter.toArray());
        for (DynamicObject info : protocolCols)
        {
            protocolIDS.add(info.getLong("id"));
        }
        // A protocol already referenced by a request with cfmstatus "E" or "A" is removed, so such
        // a protocol is never offered twice.
        qFilter = new QFilter("protocolid", "in", protocolIDS);
        QFilter entReqcfmStatusQFilter = new QFilter("cfmstatus", "=", "E");
        entReqcfmStatusQFilter.or(new QFilter("cfmstatus", "=", "A"));
        qFilter.and(entReqcfmStatusQFilter);
        DynamicObjectCollection prodrequestCols = QueryServiceHelper.query("ent_prodrequest", "protocolid", qFilter.toArray());
        for (DynamicObject info : prodrequestCols)
        {
            protocolIDS.remove(info.getLong("protocolid"));
        }
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", protocolIDS));
    }

    /**
     * 切换供应商或采购组织后，设置商品目录合法性校验
     */
    private void setQFilter(DynamicObject supplier, DynamicObject org)
    {
        Map<String, Boolean> paraMap = SrmCommonUtil.getSrmParameter();
        // When the condition fails, nothing is written and any filters cached earlier stay in the
        // page cache.
        if (paraMap.get("iscategoryctl") && null != supplier && null != org)
        {
            Set<Long> categorys = SrmCommonUtil.getGoodsCategoryBySupplier_Org(SrmCommonUtil.getPkValue(supplier), SrmCommonUtil.getPkValue(org));
            // 过滤商品目录，要在自身品目的基础上做过滤
            QFilter qFilter = new QFilter("category", "in", categorys);
            // "qFilter" limits goods by category and is read by setGoodsFilter. "qFilter2" limits
            // categories by id.
            this.getPageCache().put("qFilter", qFilter.toSerializedString());
            // 添加品目过滤
            QFilter qFilter2 = new QFilter("id", "in", categorys);
            this.getPageCache().put("qFilter2", qFilter2.toSerializedString());
        }
    }

    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e)
    {
        super.queryImportBasedata(e);
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        for (Map.Entry<BasedataItem, List<Object>> map : searchResult.entrySet())
        {
            if ("goods".equals(map.getKey().getFieldKey()))
            {
                String searchKey = map.getKey().getSearchKey();
                String searchValue = map.getKey().getSearchValue();
                QFilter qFilter = new QFilter(searchKey, "=", searchValue);
                // Only the first matching record is used. If none match, nothing is added and the
                // imported value stays unresolved.
                DynamicObjectCollection prods = QueryServiceHelper.query(map.getKey().getEntityNumber(), "id", qFilter.toArray());
                if (prods.size() > 0)
                {
                    map.getValue().add(((DynamicObject) (prods.get(0))).getLong("id"));
                }
            }
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e)
    {
        super.beforeDeleteRow(e);
        int[] rowIndexs = e.getRowIndexs();
        List<Long> goodIds = new ArrayList<Long>(1024);
        boolean isDel = true;
        // Draft goods (status "A") are collected only up to the first row that has a protocol
        // entry, because the loop stops there.
        for (int index : rowIndexs)
        {
            if (null != this.getModel().getValue("goods", index))
            {
                DynamicObject good = (DynamicObject) this.getModel().getValue("goods", index);
                // 草稿状态的商品才需要删除
                if ("A".equals(good.getString("status")))
                {
                    goodIds.add(good.getLong("id"));
                }
            }
            // 当前需求关联的有协议时，不允许删除该分录数据
            if (null != this.getModel().getValue("protocolentry", index))
            {
                isDel = false;
                break;
            }
        }
        String option = (String) this.getPageCache().get("option");
        String biztype = (String) this.getModel().getValue("biztype");

        // Deleting rows linked to a protocol is blocked only for biztype "1". It is not blocked
        // during save or resubmit. The message is shown only for the explicit deleteentry
        // operation.
        if (!isDel && option != null && !"save".equals(option) && !"resubmit".equals(option) && "1".equals(biztype))
        {
            if ("deleteentry".equals(option))
            {
                String msg = ResManager.loadKDString("关联协议清单的商品明细分录不允许删除。", "PmmProdAuditProtocolEdit_3", "scm-pmm-formplugin");
                this.getView().showErrorNotification(msg);
            }
            e.setCancel(true);
        }
        // Row deletions during save or submit, or with no operation recorded, are always
        // cancelled.
        if ("save".equals(option) || option == null)
        {
            e.setCancel(true);
        }
        // The recorded operation applies to one delete event only.
        this.getPageCache().remove("option");
        if (goodIds.size() > 0)
        {
            // Draft goods ids are passed to afterDeleteRow through the page cache as JSON.
            this.getPageCache().put("goods", SerializationUtils.toJsonString(goodIds));
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e)
    {
        super.afterDeleteRow(e);
        if (null == this.getPageCache().get("goods"))
        {
            return;
        }
        List<Object> goods = (List<Object>) SerializationUtils.fromJsonString((String) this.getPageCache().get("goods"), List.class);
        deleteSaveGoods(goods);
    }


    /**
     * 删除商品
     */
    private void deleteSaveGoods(List<Object> goods)
    {
        List<Long> goodIds = new ArrayList<Long>(goods.size());
        for (Object id : goods)
        {
            // JSON numbers may come back as Integer or Long, so each one goes through its string
            // form to get a Long.
            goodIds.add(Long.parseLong(String.valueOf(id)));
        }
        if (goodIds.size() > 0)
        {
            OperateOption saveOption = OperateOption.create();
            // Deletion runs with isStrict "false" and ishasright "true" on ent_prodmanage records.
            saveOption.setVariableValue("isStrict", "false");
            // 是否需要检验数据权限
            saveOption.setVariableValue("ishasright", "true");
            OperationResult deleteResullt = OperationServiceHelper.executeOperate("delete", "ent_prodmanage", goodIds.toArray(), saveOption);
            // A failed delete is only logged and the bill is not saved. On success the bill is
            // saved so the removed rows are persisted too.
            if (!deleteResullt.isSuccess())
            {
                log.error(ExceptionUtil.getErrorInfoDetails(deleteResullt.getAllErrorOrValidateInfo()));
            }
            else
            {
                SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity(true)});
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args)
    {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (StringUtils.equals(operate.getOperateKey(), "new"))
        {
            // Custom params are cleared so a new bill does not inherit them from the current one.
            this.getView().getFormShowParameter().getCustomParams().clear();
        }
        if (StringUtils.equals(operate.getOperateKey(), "save") || StringUtils.equals(operate.getOperateKey(), "submit"))
        {            
            // Marking save/submit makes beforeDeleteRow cancel any row deletion raised while
            // saving.
            this.getPageCache().put("option", "save");
            checkGoodsUnqiue(args);
        }
        if (StringUtils.equals(operate.getOperateKey(), "deleteentry"))
        {
            this.getPageCache().put("option", "deleteentry");
        }

        if ((StringUtils.equals(operate.getOperateKey(), "exportlist") || StringUtils.equals(operate.getOperateKey(), "importdata"))
            && this.getModel().getDataEntity(true).getPkValue().equals(0L))
        {
            String msg = ResManager.loadKDString("请先保存一下。", "EntSupRequestEdit_11", "scm-ent-formplugin");
            this.getView().showErrorNotification(msg);
            args.setCancel(true);
        }
        if (StringUtils.equals(operate.getOperateKey(), "quickcreategoods"))
        {
            checkQuickCreateGoods(args);
        }

        if (StringUtils.equals(operate.getOperateKey(), "batchimportimage"))
        {
            checkBatchImportImage(args);
        }
        if (StringUtils.equals(operate.getOperateKey(), "setladderprice"))
        {
            setLadderPrice(args);
        }
        if (StringUtils.equals(operate.getOperateKey(), "viewpurorg"))
        {
            viewPurOrg(args);
        }

        if (StringUtils.equals(operate.getOperateKey(), "resubmit"))
        {
            checkResubmit(args);
        }
    }


    private void checkResubmit(BeforeDoOperationEventArgs args)
    {
        DynamicObject info = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = info.getDynamicObjectCollection("entryentity");
        String cfmStatus = info.getString("cfmstatus");
        // Only bills in cfmstatus "C" or "D" are checked on resubmit. Other statuses pass without
        // a check.
        if ("C".equals(cfmStatus) || "D".equals(cfmStatus))
        {
            long protocolid = 0L;
            if (null != info.get("protocolid"))
            {
                protocolid = info.getLong("protocolid" + ".id");
            }
            String biztype = info.getString("biztype");
            Set<Long> goodIDs = new HashSet<>(1024);
            if ("C".equals(cfmStatus))
            {
                // 协议汇总中,找到所有的协议通过的商品
                for (DynamicObject row : entryCol)
                {
                    if (null == row.get("goods"))
                    {
                        continue;
                    }
                    String result = row.getString("entryresult");
                    long good = row.getLong("goods.id");
                    // In status "C", only goods whose entry result is "0" are collected. In status
                    // "D", every goods on the bill is collected.
                    if ("0".equals(result) && 0L != good)
                    {
                        goodIDs.add(good);
                    }
                }
            }
            if ("D".equals(cfmStatus))
            {
                for (DynamicObject row : entryCol)
                {
                    if (null == row.get("goods"))
                    {
                        continue;
                    }
                    long good = row.getLong("goods.id");
                    if (0L != good)
                    {
                        goodIDs.add(good);
                    }
                }
            }
            // 不关联协议
            if (protocolid == 0L)
            {
                resubmitNoProtocolCheck(args, goodIDs, biztype);
            }
        }
    }

}
