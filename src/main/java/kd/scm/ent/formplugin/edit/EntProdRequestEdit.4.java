package kd.scm.ent.formplugin.edit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.ent.common.plugin.AbstractEntBillPlugIn;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * Edit plugin for the product request bill. It listens for hyperlink clicks, row clicks, F7
 * selection and fuzzy search. Field changes on the entry rows are handled by the private methods
 * below.
 */
public class EntProdRequestEdit extends AbstractEntBillPlugIn implements HyperLinkClickListener, RowClickEventListener,
        BeforeF7SelectListener, BasedataFuzzySearchListener {

    /**
     * 限价值改变
     *
     * @param args args
     */
    private void doPriceLimitChange(PropertyChangedArgs args) {
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        Set<Long> goodsIds = new HashSet<>(16);
        EntryGrid entryGrid;
        DynamicObject goods;
        if (null != getModel().getValue("goods", rowIndex)) {
            goods = (DynamicObject) getModel().getValue("goods", rowIndex);
            // 若商品在产品库中状态为暂存意味新增，没有保存产品，并未在产品库中生成数据，不需要取用
            String mallstatus = goods.getString("mallstatus");
            if (!MallStatusEnum.TEMPSTATUS.getVal()
                    .equals(mallstatus)) {
                goodsIds.add(goods.getLong("id"));
            }
            Map<String, DynamicObject> prodPoolMap = getProPoolMap(goodsIds);

            BigDecimal reqTaxPrice = BigDecimal.ZERO;
            if (null != getModel().getValue("taxprice", rowIndex)) {
                reqTaxPrice = (BigDecimal) getModel().getValue("taxprice", rowIndex);
            }

            entryGrid = getView().getControl("entryentity");
            ArrayList<CellStyle> cellStyles = new ArrayList<>();
            setPricelimitValue(goods, rowIndex, reqTaxPrice, prodPoolMap, cellStyles);
            if (cellStyles.size() > 0) {
                entryGrid.setCellStyle(cellStyles);
            }
        }
    }

    /**
     * 起订量值改变
     *
     * @param args args
     */
    private void doMinorderqtyChange(PropertyChangedArgs args) {
        Object newValue = args.getChangeSet()[0].getNewValue();
        Object oldValue = args.getChangeSet()[0].getOldValue();
        BigDecimal newMinOrderQty = CommonUtil.getBigDecimalPro(newValue);
        // Values are compared numerically, so changing 5 to 5.00 counts as no change and nothing
        // below runs.
        if (newMinOrderQty.compareTo(CommonUtil.getBigDecimalPro(oldValue)) == 0) {
            return;
        }
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        IDataModel model = this.getModel();
        // The stored minimum order quantity is floored to a whole number, for example 5.7 becomes
        // 5. The ladder checks below still use the unrounded newValue.
        model.setValue("minorderqty", newMinOrderQty.setScale(0, RoundingMode.FLOOR), rowIndex);
        DynamicObjectCollection entryCol = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
        DynamicObject row = entryCol.get(rowIndex);
        DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
        // Ladder tiers are only adjusted when the row has more than one tier. A single tier is
        // left as it is.
        if (subentryentity.size() > 1) {
            DynamicObject subrow = subentryentity.get(0);
            if (newMinOrderQty.compareTo(BigDecimal.ZERO) == 0) {
                model.setValue("qtyfrom", BigDecimal.ZERO, 0, rowIndex);
            } else {
                BigDecimal minqty = new BigDecimal(String.valueOf(newValue));
                BigDecimal qtyto = subrow.getBigDecimal("qtyto");
                if (minqty.compareTo(BigDecimal.ZERO) == 0) {
                    model.setValue("qtyfrom", BigDecimal.ZERO, 0, rowIndex);
                    return;
                }
                // The first tier starts at the minimum while the minimum stays below that tier's
                // upper bound. For example, with qtyto 100 and a minimum of 10, qtyfrom becomes
                // 10.
                if (minqty.compareTo(qtyto) < 0) {
                    model.setValue("qtyfrom", minqty, 0, rowIndex);
                } else {
                    // pricetype is read here without a row index. With "A" the tiers are dropped
                    // at once. Otherwise the user is asked first.
                    if ("A".equals(model.getValue("pricetype"))) {
                        IEntryOperate entryOperate = this.getModel();
                        entryOperate.deleteEntryData("subentryentity");
                    } else {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                                "minorderqty", this);
                        String confirmTip =
                                ResManager.loadKDString("已存在阶梯价，修改起订量后清空阶梯价，需重设。", "EntSupRequestEdit_15",
                                        "scm-ent-formplugin", new Object[0]);
                        // The old quantity and the row are kept in the page cache so the
                        // "minorderqty" confirm callback can read them after the dialog closes.
                        this.getPageCache().put("minorderqty", String.valueOf(oldValue));
                        this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                confirmCallBacks);
                    }
                }
            }
        }
    }

    /**
     * 价格类型变更
     *
     * @param args
     */
    private void doPriceTypeChange(PropertyChangedArgs args) {
        Object newValue = args.getChangeSet()[0].getNewValue();
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        // With price type "A" the ladder price is locked for this row. Any other type unlocks it
        // and copies the first tier's price into taxprice.
        if ("A".equals(newValue)) {
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"ladderprice"});
        } else {
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"ladderprice"});
            setTaxpriceByLadprice(rowIndex);
        }
    }

    private void setTaxpriceByLadprice(int rowIndex) {
        DynamicObjectCollection entryCol = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        DynamicObject row = entryCol.get(rowIndex);
        DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
        // Only a ladder of two or more tiers sets the price. The first tier in collection order is
        // used, with no sorting by quantity. For example, tiers 1–10 at 8 and 11–50 at 7 give a
        // taxprice of 8.
        if (subentryentity.size() > 1) {
            List<LadderPriceInfo> ladderPriceInfos = new ArrayList<>(1024);
            for (DynamicObject subRow : subentryentity) {
                LadderPriceInfo info = new LadderPriceInfo(subRow.getBigDecimal("qtyfrom"),
                        subRow.getBigDecimal("qtyto"),
                        subRow.getBigDecimal("ladprice"),
                        0L);
                ladderPriceInfos.add(info);
            }
            if (ladderPriceInfos.size() > 0) {
                this.getModel().setValue("taxprice", ladderPriceInfos.get(0).getLadprice(), rowIndex);
            }
        }
    }

    private void doSupplierChange(DynamicObject supplier, IDataModel model) {
        // 根据供应商带出商务伙伴，并重设过滤条件
        supplier = this.getModel().getDataEntity().getDynamicObject("supplier");
        if (supplier == null) {
            return;
        }
        DynamicObject bizpartner = supplier.getDynamicObject("bizpartner");
        model.setValue("bizpartner", bizpartner);
        setQFilter(supplier, this.getModel().getDataEntity().getDynamicObject("org"));
    }

    /**
     * 审批单位变化
     *
     * @param oldValue oldValue
     */
    private void doOrgChange(Object oldValue) {
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        boolean isTip = true;
        // The protocol check sits inside the row loop. With no entry rows the protocol is never
        // checked, and the org change is applied without asking.
        for (DynamicObject row : entrys) {
            if (this.getModel().getValue("protocolid") != null) {
                isTip = false;
                break;
            }
            if (row.getDynamicObject("goods") != null) {
                isTip = false;
                break;
            }
        }
        if (!isTip) {
            // The previous org id is cached as a string for the "orgChangeConfirm" callback. It is
            // only cached when there was a previous org.
            if (oldValue != null) {
                String orgId = ((DynamicObject) oldValue).getString("id");
                this.getPageCache().put("doOrgChangeOldValue", orgId);
            }
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("orgChangeConfirm", this);
            String confirmTip = ResManager.loadKDString("审批单位切换将清空商城协议和分录，是否继续？", "EntProdRequestEdit_14",
                    "scm-ent-formplugin", new Object[0]);
            this.getView()
                    .showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        } else {
            doOrgChangeConfirm();
        }
    }

    private void doOrgChangeConfirm() {
        // Filters are reset for the new org first, then the protocol and all rows are cleared in
        // init mode. updateView refreshes the page once at the end.
        setQFilter(this.getModel().getDataEntity().getDynamicObject("supplier"),
                (DynamicObject) this.getModel()
                        .getDataEntity().getDynamicObject("org"));
        this.getModel().beginInit();
        this.getModel().setValue("protocolid", null);
        DynamicObject dynamicObject = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        List<Object> goodsIds = new ArrayList<>(entryEntity.size());
        // Goods ids must be collected before the entry rows are deleted below, because the rows
        // are gone afterwards. Only goods with status "A" are passed on.
        for (DynamicObject entry : entryEntity) {
            DynamicObject goods = entry.getDynamicObject("goods");
            if (goods != null && "A".equals(goods.getString("status"))) {
                goodsIds.add(goods.getLong("id"));
            }
        }
        deleteSaveGoods(goodsIds);
        this.getModel().deleteEntryData("entryentity");
        this.getModel().endInit();
        this.getView().updateView();
    }

    /**
     * 商品变化时的处理
     */
    private void doProdChange(IDataModel model, String property, int rowIndex, Object oldValue) {
        // 变更后对象
        DynamicObject newObject = (DynamicObject) model.getValue(property, rowIndex);
        String biztype = (String) this.getModel().getValue("biztype");
        // Clearing the goods clears its prices, class, unit and barcode.
        if (newObject == null) {
            model.setValue("price", null, rowIndex);
            model.setValue("taxprice", null, rowIndex);
            model.setValue("shopprice", null, rowIndex);
            model.setValue("class", null, rowIndex);
            model.setValue("unit", null, rowIndex);
            model.setValue("beforesetprice", null, rowIndex);
            model.setValue("pricelimit", null, rowIndex);
            model.setValue("protocolpricelimit", null, rowIndex);
            // Effective and invalid dates, minimum order quantity and lead time are kept when the
            // row is tied to a protocol entry.
            if (null == model.getValue("protocolentry", rowIndex)) {
                model.setValue("priceeffectdate", null, rowIndex);
                model.setValue("priceinvaliddate", null, rowIndex);
                model.setValue("minorderqty", null, rowIndex);
                model.setValue("leadtime", null, rowIndex);
            }
            model.setValue("barcode", null, rowIndex);
            // For biztype "2" the protocol entry, material and auxiliary property are cleared too.
            if ("2".equals(biztype)) {
                model.setValue("protocolentry", null, rowIndex);
                model.setValue("material", null, rowIndex);
                model.setValue("auxpty", null, rowIndex);
            }
            // The goods that was removed goes to deleteSaveGoods only if its status is "A".
            if (null != oldValue) {
                List<Object> goodIds = new ArrayList<>(1024);
                DynamicObject good = (DynamicObject) oldValue;
                if ("A".equals(good.getString("status"))) {
                    goodIds.add(good.getLong("id"));
                }
                if (goodIds.size() > 0) {
                    deleteSaveGoods(goodIds);
                }
            }
            IEntryOperate entryOperate = this.getModel();
            // The sub-entry delete acts on the current parent row, so the row is made current
            // first.
            entryOperate.setEntryCurrentRowIndex("entryentity", rowIndex);
            entryOperate.deleteEntryData("subentryentity");
            return;
        }
        // 没有分录时不带出其余信息
        DynamicObjectCollection oldRows = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (oldRows == null || oldRows.size() == 0) {
            return;
        }
        DynamicObject prod = (DynamicObject) model.getValue(property, rowIndex);
        setProdPriceData(model, rowIndex, prod, oldValue);
        DynamicObject cate = (DynamicObject) prod.get("category");
        if (null != cate) {
            model.setValue("class", cate, rowIndex);
        }
        String barcode = prod.getString("barcode");
        model.setValue("barcode", barcode, rowIndex);
        Long goodsId = newObject.getLong("id");
        Object protocolid = this.getModel().getValue("protocolid");
        QFilter qFilter = new QFilter("goods" + ".id", "=", goodsId);
        if (null != protocolid) {
            DynamicObject protocolInfo = (DynamicObject) protocolid;
            qFilter.and(new QFilter("protocol" + ".id", "=", protocolInfo.getLong("id")));
            // The protocol entry filter is added only when the protocol's differentarea flag is
            // set and the row already has an entry.
            if (protocolInfo.getBoolean("differentarea")) {
                Object protocolentry = this.getModel().getValue("protocolentry", rowIndex);
                if (null != protocolentry) {
                    DynamicObject protocolentryDyn = (DynamicObject) protocolentry;
                    qFilter.and(new QFilter("protocolentry" + ".id", "=", protocolentryDyn.getLong("id")));
                }
            }
        }
        DynamicObjectCollection pmm_prodpool = QueryServiceHelper.query("pmm_prodpool",
                "priceentry.qtyto,priceentry.qtyfrom,priceentry.ladprice", qFilter.toArray());
        IDataModel dataModel = this.getModel();
        // The query returns one record per price tier. Several records rebuild the row's tiers and
        // set price type "B". Exactly one record sets "A". No records leave the price type
        // untouched.
        if (pmm_prodpool.size() > 1) {
            IEntryOperate entryOperate = this.getModel();
            entryOperate.setEntryCurrentRowIndex("entryentity", rowIndex);
            entryOperate.deleteEntryData("subentryentity");
            for (DynamicObject pool : pmm_prodpool) {
                int subRow = entryOperate.createNewEntryRow("subentryentity");
                BigDecimal qtyto = pool.getBigDecimal("priceentry.qtyto");
                BigDecimal qtyfrom = pool.getBigDecimal("priceentry.qtyfrom");
                BigDecimal ladprice = pool.getBigDecimal("priceentry.ladprice");
                dataModel.setValue("qtyto", qtyto, subRow, rowIndex);
                dataModel.setValue("qtyfrom", qtyfrom, subRow, rowIndex);
                dataModel.setValue("ladprice", ladprice, subRow, rowIndex);
            }
            dataModel.setValue("pricetype", "B", rowIndex);
        } else if (pmm_prodpool.size() > 0) {
            dataModel.setValue("pricetype", "A", rowIndex);
        }
    }

    /**
     * Fills the row's prices, unit, dates and quantities from product pool records. Values on the
     * goods itself then take precedence over the pool values.
     */
    private void setProdPriceData(IDataModel model, int rowIndex, DynamicObject prod, Object oldValue) {
        // 只取产品库中已上架或已下架的数据
        long prodId = prod.getLong("id");
        // Only pool records that are on or off sale are used. Temporary records are ignored.
        QFilter qFilter = new QFilter("goods", "=", prodId);
        QFilter mallstatusQFilter = new QFilter("mallstatus", "=", MallStatusEnum.SOLD.getVal());
        mallstatusQFilter.or(new QFilter("mallstatus", "=", MallStatusEnum.UNSOLD.getVal()));
        qFilter.and(mallstatusQFilter);
        Object protocol = getModel().getValue("protocolid");
        if (protocol != null) {
            DynamicObject protocolDyn = (DynamicObject) protocol;
            qFilter.and(new QFilter("protocol_id", "=", protocolDyn.getLong("id")));
            Object protocolentry = getModel().getValue("protocolentry", rowIndex);
            long protocolEntryId = 0;
            if (null != protocolentry) {
                DynamicObject protocolentryDyn = (DynamicObject) protocolentry;
                protocolEntryId = protocolentryDyn.getLong("id");
                qFilter.and(new QFilter("protocolentry.id", "=", protocolEntryId));
            }
            Set<Long> protocolEntryIds = new HashSet<>(1024);
            DynamicObject dataEntity = getModel().getDataEntity(true);
            DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
            // Protocol entries that other rows already use for the same goods are collected here.
            // Excluding them lets the same goods on a second row pick a different protocol entry.
            for (DynamicObject row : entryCol) {
                if (null != row.get("protocolentry") && null != row.get("goods")) {
                    DynamicObject protocolentryDyn = (DynamicObject) row.getDynamicObject("protocolentry");
                    // 和当前的协议单分录id相等且和当前商品也一致，或商品不同，直接跳过
                    if ((protocolEntryId == protocolentryDyn.getLong("id")
                            && prodId == row.getDynamicObject("goods").getLong("id"))
                            || prodId != row.getDynamicObject("goods").getLong("id")) {
                        continue;
                    }
                    protocolEntryIds.add(protocolentryDyn.getLong("id"));
                }
            }
            if (protocolEntryIds.size() > 0) {
                qFilter.and(new QFilter("protocolentry.id", "not in", protocolEntryIds));
            }
        }
        DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool",
                "id,goods,unit,taxprice,price,minorderqty,leadtime,priceeffectdate,priceinvaliddate,protocolentry"
                        + ".id protocolentry,protocolentry.material material,protocolentry.auxpty auxpty"
                , qFilter.toArray());
        String biztype = (String) this.getModel().getValue("biztype");
        // Each matching record overwrites the row, so when several match, the last one returned
        // wins.
        for (DynamicObject prodPool : prodPools) {
            model.setValue("price", prodPool.getBigDecimal("price"), rowIndex);
            model.setValue("taxprice", prodPool.getBigDecimal("taxprice"), rowIndex);
            model.setValue("shopprice", prodPool.getBigDecimal("taxprice"), rowIndex);
            model.setValue("unit", prodPool.getLong("unit"), rowIndex);
            model.setValue("priceeffectdate", prodPool.getDate("priceeffectdate"), rowIndex);
            model.setValue("priceinvaliddate", prodPool.getDate("priceinvaliddate"), rowIndex);
            model.setValue("minorderqty", prodPool.get("minorderqty"), rowIndex);
            model.setValue("leadtime", prodPool.get("leadtime"), rowIndex);
            if ("2".equals(biztype)) {
                model.setValue("protocolentry", prodPool.getLong("protocolentry"), rowIndex);
                model.setValue("material", prodPool.getLong("material"), rowIndex);
                model.setValue("auxpty", prodPool.getLong("auxpty"), rowIndex);
            }
        }
        // For biztype "2", finding no pool record clears the protocol link, material and auxiliary
        // property.
        if ("2".equals(biztype) && prodPools.size() == 0) {
            model.setValue("protocolentry", null, rowIndex);
            model.setValue("material", null, rowIndex);
            model.setValue("auxpty", null, rowIndex);
        }
        BigDecimal taxpriceB = new BigDecimal(model.getValue("taxprice", rowIndex) + "");
        BigDecimal price = prod.getBigDecimal("price");
        DynamicObject unit = prod.getDynamicObject("unit");
        // Goods with status "A" and a positive taxprice recalculate the related prices through
        // calTaxprice. They also take the goods' unit.
        if ("A".equals(prod.getString("status"))) {
            taxpriceB = prod.getBigDecimal("taxprice");
            if (taxpriceB.compareTo(BigDecimal.ZERO) > 0) {
                this.getModel().setValue("taxprice", taxpriceB, rowIndex);
                calTaxprice(model, rowIndex, "taxprice");
                model.setValue("unit", unit, rowIndex);
            }
        }
        // Non-null price, taxprice, shopprice and unit on the goods override the values copied
        // from the pool.
        if (null != price) {
            model.setValue("price", price, rowIndex);
        }
        BigDecimal taxPrice = prod.getBigDecimal("taxprice");
        if (null != taxPrice) {
            model.setValue("taxprice", taxPrice, rowIndex);
        }
        BigDecimal shopPrice = prod.getBigDecimal("shopprice");
        if (null != shopPrice) {
            model.setValue("shopprice", shopPrice, rowIndex);
        }
        if (null != unit) {
            model.setValue("unit", unit, rowIndex);
        }
        Object pricetype = this.getModel().getValue("pricetype", rowIndex);
        // Tiers are dropped when goods were replaced or the row is priced as "A". This relies on
        // the current parent row, which this method does not set.
        if (null != oldValue || "A".equals(pricetype)) {
            this.getModel().deleteEntryData("subentryentity");
        }
    }

    private void doProdChangeAndEffectDeal(IDataModel model, String property, int rowIndex) {
        DynamicObject prod = (DynamicObject) model.getValue(property, rowIndex);
        // Without goods, the price dates are cleared only for rows not tied to a protocol entry.
        if (prod == null) {
            if (null == model.getValue("protocolentry", rowIndex)) {
                // 非协议品价格有效期、失效期为空
                model.setValue("priceeffectdate", null, rowIndex);
                model.setValue("priceinvaliddate", null, rowIndex);
            }
            return;
        }
        prodChangePriceEffectValueSet(rowIndex, prod);
    }

    /**
     * 商品变更-价格生效落地
     *
     * @param rowIndex rowIndex
     * @param prod     prod
     */
    private void prodChangePriceEffectValueSet(int rowIndex, DynamicObject prod) {
        String biztype = (String) getModel().getValue("biztype");
        // For biztype "2" the dates come from the protocol entry instead, so this method stops
        // here.
        if ("2".equals(biztype)) {
            return;
        }
        String protocolEffectDateStr = getPageCache().get("protocolEffectDate");
        // Protocol dates cached as yyyy-MM-dd strings fill the row only where its own date is
        // still empty. Dates the user has entered are never overwritten.
        if (StringUtils.isNotBlank(protocolEffectDateStr)
                && null == this.getModel().getValue("priceeffectdate", rowIndex)) {
            getModel().setValue("priceeffectdate",
                    DateUtil.string2date(protocolEffectDateStr, "yyyy-MM-dd"),
                    rowIndex);
        }
        String protocolInvalidDateStr = getPageCache().get("protocolInvalidDate");
        if (StringUtils.isNotBlank(protocolInvalidDateStr)
                && null == this.getModel().getValue("priceinvaliddate", rowIndex)) {
            getModel().setValue("priceinvaliddate",
                    DateUtil.string2date(protocolInvalidDateStr, "yyyy-MM-dd"),
                    rowIndex);
        }
        List<Long> goodsIds = new ArrayList<>(8);
        goodsIds.add(prod.getLong("id"));
        setGoodsEffectDateToEntry(goodsIds);
    }

    /**
     * 税率改变后事件
     *
     * @param model    model 模型
     * @param property property
     * @param args     args
     * @param view     视图
     */
    private void doTaxrateChange(IDataModel model, String property, PropertyChangedArgs args, IFormView view) {
        int taxRowIndex = args.getChangeSet()[0].getRowIndex();
        IEntryOperate entryOperate = this.getModel();
        DynamicObject entry = entryOperate.getEntryRowEntity("entryentity", taxRowIndex);
        DynamicObject entryprod = entry.getDynamicObject("goods");
        // With no goods on the row, taxprice is cleared on the row object directly, not through
        // the model. No recalculation follows.
        if (null == entryprod) {
            entry.set("taxprice", null);
            return;
        }
        calTaxprice(model, taxRowIndex, property);
    }

}
