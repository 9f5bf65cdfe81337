package kd.scm.ent.formplugin.edit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.util.StringConversionUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.ent.common.plugin.AbstractEntBillPlugIn;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 商城管理-商品申请单编辑插件
 */
public class EntProdRequestEdit extends AbstractEntBillPlugIn implements HyperLinkClickListener, RowClickEventListener, BeforeF7SelectListener, BasedataFuzzySearchListener {

    /**
     * 设置实际价格偏离值
     *
     * @param goods
     * @param seq
     * @param taxPrice
     * @param prodPoolMap
     * @param styles
     */
    private void setPricelimitValue(DynamicObject goods, int seq, BigDecimal taxPrice, Map<String, DynamicObject> prodPoolMap, ArrayList<CellStyle> styles) {
        // Both ids default to "0" so the pool lookup key still has three parts when the row has no
        // protocol or protocol entry.
        String protocolEntryId = "0";
        String protocolId = "0";
        BigDecimal compare = new BigDecimal("100");
        BigDecimal compare2 = BigDecimal.ZERO;
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject protocol = dataEntity.getDynamicObject("protocolid");
        DynamicObject protocolentry = null;
        // The protocol entry is read per row, while the protocol itself comes from the bill header
        // and is the same for every row.
        if (null != getModel().getValue("protocolentry", seq)) {
            protocolentry = (DynamicObject) getModel().getValue("protocolentry", seq);
            protocolEntryId = protocolentry.getString("id");
        }
        BigDecimal comparetaxprice = BigDecimal.ZERO;
        if (null != protocol) {
            protocolId = protocol.getString("id");
        }
        if (null != goods) {
            String mallstatus = goods.getString("mallstatus");
            //如果是草稿态商品取商品的含税单价
            if (MallStatusEnum.TEMPSTATUS.getVal().equals(mallstatus)) {
                comparetaxprice = goods.getBigDecimal("taxprice");
            } else {
                //根据商品+协议号+协议行取商品池价格
                String key = goods.getString("id") + protocolId + protocolEntryId;
                if (null != prodPoolMap.get(key)) {
                    DynamicObject prodPool = prodPoolMap.get(key);
                    comparetaxprice = prodPool.getBigDecimal("taxprice");
                } else { //取不到则只取商品含税单价
                    comparetaxprice = goods.getBigDecimal("taxprice");
                }
            }
            //业务类型为2时取申请含税单价
            String biztype = dataEntity.getString("biztype");
            // When biztype is "2", the reference price is the requested price itself. With a
            // positive taxPrice the difference is then zero, so pricelimit always shows "-".
            if ("2".equals(biztype)) {
                comparetaxprice = taxPrice;
            }
            compare2 = comparetaxprice;
            // A reference price of zero or less would make the division invalid, so those rows
            // show "-" instead of a percentage.
            if (comparetaxprice.compareTo(BigDecimal.ZERO) > 0 && compare2.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal newTaxPrice = taxPrice.subtract(comparetaxprice);
                if (newTaxPrice.compareTo(BigDecimal.ZERO) != 0) {
                    // Deviation is (taxPrice - reference) / reference, rounded to 4 places and
                    // times 100. For 110 against 100 this gives 0.1000, then 10.0000, then
                    // "10.00%". The last two digits are always zero after multiplying, so
                    // setScale(2) never needs rounding.
                    BigDecimal multiply = newTaxPrice.divide(compare2, 4, RoundingMode.HALF_UP).multiply(compare).setScale(2);
                    // A price above the reference gets the highlight color. A price at or below it
                    // gets the neutral color, e.g. 90 against 100 shows "-10.00%".
                    if (newTaxPrice.compareTo(BigDecimal.ZERO) > 0) {
                        getModel().setValue("pricelimit", multiply + "%", seq);
                        styles.add(getCellStyle("#D9001B", "pricelimit", seq));
                    } else {
                        getModel().setValue("pricelimit", multiply + "%", seq);
                        styles.add(getCellStyle("#404040", "pricelimit", seq));
                    }
                } else {
                    getModel().setValue("pricelimit", "-", seq);
                    styles.add(getCellStyle("#404040", "pricelimit", seq));
                }
            } else {
                getModel().setValue("pricelimit", "-", seq);
                styles.add(getCellStyle("#404040", "pricelimit", seq));
            }
            // The reference price is stored even when the deviation is shown as "-".
            getModel().setValue("beforesetprice", compare2, seq);
            // Deviation from the protocol entry price uses the same formula and colors, and is
            // only written when the row has a protocol entry.
            if (null != protocolentry) {
                BigDecimal protaxprice = protocolentry.getBigDecimal("taxprice");
                if (protaxprice.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal newtProtocolTaxPrice = taxPrice.subtract(protaxprice);
                    if (newtProtocolTaxPrice.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal protocolpricelimit = newtProtocolTaxPrice.divide(protaxprice, 4, RoundingMode.HALF_UP).multiply(compare).setScale(2);

                        if (newtProtocolTaxPrice.compareTo(BigDecimal.ZERO) > 0) {
                            getModel().setValue("protocolpricelimit", protocolpricelimit + "%", seq);
                            styles.add(getCellStyle("#D9001B", "protocolpricelimit", seq));
                        } else {
                            getModel().setValue("protocolpricelimit", protocolpricelimit + "%", seq);
                            styles.add(getCellStyle("#404040", "protocolpricelimit", seq));
                        }
                    } else {
                        getModel().setValue("protocolpricelimit", "-", seq);
                        styles.add(getCellStyle("#404040", "protocolpricelimit", seq));
                    }
                } else {
                    getModel().setValue("protocolpricelimit", "-", seq);
                    styles.add(getCellStyle("#404040", "protocolpricelimit", seq));
                }
            }
        }
    }

    /**
     * Builds a foreground-color style for one cell of the entry grid.
     */
    private CellStyle getCellStyle(String color, String fieldKey, int entryRowIndex) {
        CellStyle cs = new CellStyle();
        cs.setForeColor(color);
        cs.setRow(entryRowIndex);
        cs.setFieldKey(fieldKey);
        return cs;
    }


    /**
     * 如果有引用协议保存，要设置协议的阶梯价默认
     */
    private void setDefaultLadPrice() {
        FormShowParameter showParameter = getView().getFormShowParameter();
        DynamicObject dataEntity = getModel().getDataEntity(true);
        // Each result row is one goods/ladder-tier pair, because the priceentry fields flatten the
        // pool's price entries.
        String selector = "goods,protocol,protocolentry,auditorg,goods.id,priceentry.qtyfrom,priceentry.qtyto,priceentry.ladprice";
        DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
        List<Long> goodsIds = new ArrayList<>(1024);
        for (DynamicObject aGoods : entryentity) {
            if (null != aGoods.getDynamicObject("goods")) {
                Long goodId = aGoods.getDynamicObject("goods").getLong("id");
                goodsIds.add(goodId);
            }
        }
        QFilter qf = new QFilter("goods.id", "in", goodsIds); //商品
        //如果是从商品池来，按商品ID+协议ID+协议分录ID去商品池获取价格
        Map<String, Object> customParams = showParameter.getCustomParams();

        // Without a protocolId parameter the bill was opened from selected pool records, so the
        // query is limited to those ids. Otherwise it is limited to that protocol's pool records.
        if (null == showParameter.getCustomParam("protocolId")) {
            String selectcol = (String) showParameter.getCustomParam("prodPoolIds");//ids
            ArrayList<String> allProd = StringConversionUtil.conversion(selectcol);
            if (null != allProd) {
                List<Long> list = new ArrayList<>(1024);
                for (String str : allProd) {
                    // Every id in prodPoolIds must be numeric, or parseLong throws.
                    list.add(Long.parseLong(str));
                }
                if (list.size() > 0) {
                    qf.and(new QFilter("id", "in", list));
                }
            }
        } else {//从当前协议来
            if (null != customParams.get("protocolId")) {
                Long proticolId = Long.parseLong(String.valueOf(customParams.get("protocolId")));
                qf.and(new QFilter("protocol", "=", proticolId));
            }
        }
        DynamicObjectCollection prodpools = QueryServiceHelper.query("pmm_prodpool", selector, qf.toArray());
        // Groups all ladder-tier rows of one pool record under the same key as used in
        // setPricelimitValue.
        Map<String, List<DynamicObject>> good_PoolsMap = new HashMap<>(1024); //商品 ID +协议 ID +协议分录ID -商品池阶梯价记录
        for (int i = 0; i < prodpools.size(); i++) {
            DynamicObject prod = (DynamicObject) prodpools.get(i);
            String key = prod.getString("goods.id") + prod.getString("protocol") + prod.getString("protocolentry");
            List<DynamicObject> pools = new ArrayList<>(1024);
            if (null != good_PoolsMap.get(key)) {
                pools = good_PoolsMap.get(key);
            }
            pools.add(prod);
            good_PoolsMap.put(key, pools);
        }
        IEntryOperate entryOperate = getModel();
        for (DynamicObject aGoods : entryentity) {
            if (aGoods != null && null != aGoods.get("goods")) {
                String goodsId = aGoods.getString("goods.id");
                String protocolId = "0";
                if (null != dataEntity.get("protocolid")) {
                    // The protocol comes from the header, as in setPricelimitValue, so keys match
                    // for every row.
                    protocolId = dataEntity.getString("protocolid.id");
                }
                String protocolentryId = "0";
                if (null != aGoods.get("protocolentry")) {
                    protocolentryId = aGoods.getString("protocolentry.id");
                }
                String key = goodsId + protocolId + protocolentryId;
                List<DynamicObject> pools = good_PoolsMap.get(key);
                if (pools == null) {
                    continue;
                }
                // seq is 1-based and row indexes are 0-based.
                int entrySeq = aGoods.getInt("seq") - 1;
                // Sub-entry operations act on the current parent row, so the current row must be
                // set before the old tiers are deleted and new ones created.
                entryOperate.setEntryCurrentRowIndex("entryentity", entrySeq);
                entryOperate.deleteEntryData("subentryentity");
                boolean ispricetype = false;
                for (DynamicObject pool : pools) {
                    BigDecimal qtyto = pool.getBigDecimal("priceentry.qtyto");
                    BigDecimal qtyfrom = pool.getBigDecimal("priceentry.qtyfrom");
                    BigDecimal ladprice = pool.getBigDecimal("priceentry.ladprice");
                    // Tiers with a zero ladder price are not copied.
                    if (ladprice.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    int subRow = entryOperate.createNewEntryRow("subentryentity");
                    getModel().setValue("qtyto", qtyto, subRow, entrySeq);
                    getModel().setValue("qtyfrom", qtyfrom, subRow, entrySeq);
                    getModel().setValue("ladprice", ladprice, subRow, entrySeq);
                    getModel().setValue("subkey", qtyfrom, subRow, entrySeq);
                    ispricetype = true;
                }
                // "B" is used only if at least one tier was copied. Otherwise the row becomes "A"
                // and is left with no sub-entries.
                if (ispricetype) {
                    getModel().setValue("pricetype", "B", entrySeq); //商城价格类型-阶梯价
                } else {
                    getModel().setValue("pricetype", "A", entrySeq); //商城价格类型-固定价
                    entryOperate.deleteEntryData("subentryentity");
                }
            }
        }
    }


    /**
     * 设置维护协议来源数据
     *
     * @param allProd
     */
    private void setProtocolProd(List<String> allProd) {
        // Every element must be numeric, or parseLong throws.
        List<Long> list = new ArrayList<>(allProd.size());
        for (String str : allProd) {
            list.add(Long.parseLong(str));
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        String selectFields = "id,number,name,category,unit,model,price,taxprice,mallstatus,supplier,description,status,barcode";
        QFilter qFilter = new QFilter("id", "in", list);
        DynamicObject[] prods = BusinessDataServiceHelper.load("ent_prodmanage", selectFields, new QFilter[]{qFilter});
        TableValueSetter vs = new TableValueSetter(new String[]{});
        // Rows are created in the order load returns them. seq is written 1-based.
        int seq = 0;
        for (int i = 0; i < prods.length; i++) {
            DynamicObject prod = prods[i];
            vs.set("seq", seq + 1, seq);
            vs.set("goods", prod.getLong("id"), seq);
            vs.set("class", (DynamicObject) prod.get("category") == null ? null : ((DynamicObject) prod.get("category")).getLong("id"), seq);
            if (null != prod.get("unit")) {
                vs.set("unit", (DynamicObject) prod.get("unit") == null ? null : ((DynamicObject) prod.get("unit")).getLong("id"), seq);
            }
            vs.set("price", prod.get("price"), seq);
            vs.set("taxprice", prod.get("taxprice"), seq);
            // The shop price starts equal to the product's tax-inclusive price.
            vs.set("shopprice", prod.get("taxprice"), seq);
            vs.set("barcode", prod.get("barcode"), seq);
            seq++;
        }
        model.batchCreateNewEntryRow("entryentity", vs);
    }

    /**
     * 设置采购组织
     *
     * @param model
     */
    private void setOrgData(AbstractFormDataModel model) {
        // An org already on the bill is kept.
        if (this.getModel().getValue("org") != null) return;
        DynamicObject supplier = (DynamicObject) model.getValue("supplier");
        // With no supplier the filter uses 0, which matches no supplier request.
        String supfilterpk = "0";
        DynamicObject org = null;
        if (null != supplier) {
            if (null != supplier.getPkValue()) {
                supfilterpk = supplier.getPkValue().toString();
            }
        }
        if (StringUtils.isNotEmpty(supfilterpk)) {
            QFilter supfilter = new QFilter("supplier", "=", Long.parseLong(supfilterpk));
            // Only a supplier request with cfmstatus "B" supplies the org.
            supfilter.and("cfmstatus", "=", "B");
            DynamicObject auditorg = BusinessDataServiceHelper.loadSingle("ent_suprequest", "org", new QFilter[]{supfilter});
            if (null != auditorg) {
                org = auditorg.getDynamicObject("org");
            }
        }
        if (null != org) {
            QFilter idFilter = new QFilter("id", "=", Long.parseLong(org.getPkValue().toString()));
            // The org from the request is used only if it is marked as a purchasing org.
            idFilter.and("fispurchase", "=", "1");
            QFilter[] filters = new QFilter[]{idFilter};
            String select = "id"; //查询字符串
            DynamicObject org1 = QueryServiceHelper.queryOne("bos_org", select, filters);
            if (null != org1) {
                model.setValue("org", org);
            }
        }

        // Whatever happened above, org is never left empty.
        if (model.getValue("org") == null) {//采购组织为空默认根组织
            model.setValue("org", OrgUnitServiceHelper.getRootOrgId());
        }
    }

    /**
     * 设置供应商信息
     *
     * @param model
     */
    private void setSupplierData(AbstractFormDataModel model) {
        FormShowParameter showParameter = getView().getFormShowParameter();
        // The "supplier" custom parameter must be a Long, or the cast throws.
        Long supplierPrt = (Long) showParameter.getCustomParam("supplier");
        Boolean bool = Objects.nonNull(supplierPrt);
        if (!bool) {
            RequestContext rc = RequestContext.get();
            // Stays 0 when neither the request context nor the user mapping gives a business
            // partner, so no supplier matches.
            long bizPartnerId = 0L;
            if (null != rc.getBizPartnerId()) {
                bizPartnerId = rc.getBizPartnerId();
            } else {
                //查询当前用户的商务伙伴
                DynamicObject bizpartneruser = QueryServiceHelper.queryOne("bos_bizpartneruser", "bizpartner", new QFilter[]{new QFilter("user", "=", RequestContext.get().getUserId())});
                if (null != bizpartneruser) {
                    bizPartnerId = bizpartneruser.getLong("bizpartner");
                }
            }
            QFilter qFilter = new QFilter("bizpartner", "=", bizPartnerId);
            DynamicObjectCollection supcol = QueryServiceHelper.query("bd_supplier", "id,bizpartner,mallstatus", qFilter.toArray());
            for (DynamicObject sup : supcol) {
                String mallStatus = sup.getString("mallstatus");
                // Only the first supplier with mallstatus "B" is used. sup.get(0) is the first
                // selected column, id.
                if ("B".equals(mallStatus)) {
                    model.setValue("supplier", sup.get(0));
                    long bizpartner = sup.getLong("bizpartner");
                    model.setValue("bizpartner", bizpartner);
                    break;
                }
            }
        } else {
            QFilter qFilter = new QFilter("id", "=", supplierPrt);
            DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "id,name,number,bizpartner", new QFilter[]{qFilter});

            // The supplier id from the parameter is set only if that supplier exists. The business
            // partner is set only when the supplier has one.
            for (DynamicObject dyn:suppliers) {
                model.setValue("supplier", supplierPrt);
                DynamicObject bizpartnerdy = (DynamicObject) dyn.get("bizpartner");
                if (null != bizpartnerdy) {
                    model.setValue("bizpartner", bizpartnerdy.getLong("id"));
                }
            }
        }
    }

    /**
     * 根据维护协议分录来获取阶梯价
     *
     * @param protocolEntryIds
     */
    private Map<String, List<DynamicObject>> getLadPriceMapByProtocolEntryID(Set<String> protocolEntryIds) {
        Map<String, List<DynamicObject>> entryId_LadPriceMap = new HashMap<>(1024); //协议分录ID -阶梯价记录（行）
        // An empty set returns an empty map without querying.
        if (protocolEntryIds.size() == 0)
            return entryId_LadPriceMap;
        Set<Long> newEntryIdSet = new HashSet<>(1024);
        for (String key : protocolEntryIds) {
            // Keys must be numeric protocol entry ids.
            newEntryIdSet.add(Long.parseLong(key));
        }
        String ladSelectors = "entryentity1.id,entryentity1.subentryentity.qtyfrom,entryentity1.subentryentity.qtyto,entryentity1.subentryentity.ladprice";
        QFilter qFilter = new QFilter("entryentity1.id", "in", newEntryIdSet);
        DynamicObjectCollection pmm_protocols = QueryServiceHelper.query("pmm_protocol", ladSelectors, qFilter.toArray());
        // Each query row is one ladder tier, so one entry id collects several rows.
        for (DynamicObject row : pmm_protocols) {
            String entryId = row.getString("entryentity1.id");
            List<DynamicObject> ladpriceEntrys = new ArrayList<>(1024);
            if (null != entryId_LadPriceMap.get(entryId)) {
                ladpriceEntrys = entryId_LadPriceMap.get(entryId);
            }
            ladpriceEntrys.add(row);
            entryId_LadPriceMap.put(entryId, ladpriceEntrys);
        }
        return entryId_LadPriceMap;
    }

    /**
     * 将协议分录值设置到商城商品申请单制定行上
     * 设置物料、辅助属性、时间、价格类型、最小起订量、交货期
     *
     * @param vs
     * @param seq
     * @param entryInfo
     */
    private void setEntryDataByProtocol(TableValueSetter vs, int seq, DynamicObject entryInfo) {
        if (null != entryInfo.getDynamicObject("material")) {
            vs.set("material", entryInfo.getDynamicObject("material"), seq);
            vs.set("material_id", entryInfo.getDynamicObject("material").getPkValue(), seq);
        }
        if (null != entryInfo.get("auxpty")) {
            vs.set("auxpty", entryInfo.get("auxpty"), seq);
            // auxpty may come as a loaded object or as a raw id. Both are stored into auxpty_id.
            if (entryInfo.get("auxpty") instanceof DynamicObject) {
                vs.set("auxpty_id", entryInfo.getDynamicObject("auxpty").getLong("id"), seq);
            } else {
                vs.set("auxpty_id", entryInfo.get("auxpty"), seq);
            }
        }
        vs.set("priceeffectdate", entryInfo.getDate("priceeffectdate"), seq);
        vs.set("priceinvaliddate", entryInfo.getDate("priceinvaliddate"), seq);
        vs.set("pricetype", entryInfo.get("entrypricetype"), seq);//商品分录价格类型不一定有阶梯价-> 商城价格类型
        vs.set("minorderqty", entryInfo.get("minorderqty"), seq);
        vs.set("leadtime", entryInfo.get("leadtime"), seq);
    }

    /**
     * 快速带出协议时，取协议阶梯价带出来
     *
     * @param seq_ladPricemap
     */
    private void setLadderPriceFromProtocol(Map<Integer, Object> seq_ladPricemap) {
        IEntryOperate entryOperate = getModel();
        for (Map.Entry<Integer, Object> map : seq_ladPricemap.entrySet()) {
            // Each value must be a list of maps keyed by the "entryentity1.subentryentity.*" field
            // names. The map key is the 0-based entry row index.
            List<Object> subRows = (List<Object>) map.getValue();
            entryOperate.setEntryCurrentRowIndex("entryentity", (int) map.getKey());
            entryOperate.deleteEntryData("subentryentity");
            List<LadderPriceInfo> ladderPriceInfos = new ArrayList<>(1024);
            for (Object subRow : subRows) {
                // The parent row is set again before each sub-row is created, so every tier lands
                // under this entry row.
                entryOperate.setEntryCurrentRowIndex("entryentity", (int) map.getKey());
                Map<String, Object> subRowMap = (Map<String, Object>) subRow;
                int subIndex = entryOperate.createNewEntryRow("subentryentity");
                // A missing quantity or price becomes zero in the sub-row, while subkey gets the
                // raw qtyfrom value, which may be null.
                BigDecimal qtyfrom = BigDecimal.ZERO;
                if (null != subRowMap.get("entryentity1.subentryentity.qtyfrom")) {
                    qtyfrom = new BigDecimal(String.valueOf(subRowMap.get("entryentity1.subentryentity.qtyfrom")));
                }
                BigDecimal qtyto = BigDecimal.ZERO;
                if (null != subRowMap.get("entryentity1.subentryentity.qtyto")) {
                    qtyto = new BigDecimal(String.valueOf(subRowMap.get("entryentity1.subentryentity.qtyto")));
                }
                BigDecimal ladprice = BigDecimal.ZERO;
                if (null != subRowMap.get("entryentity1.subentryentity.ladprice")) {
                    ladprice = new BigDecimal(String.valueOf(subRowMap.get("entryentity1.subentryentity.ladprice")));
                }
                getModel().setValue("qtyfrom", qtyfrom, subIndex, (int) map.getKey());
                getModel().setValue("qtyto", qtyto, subIndex, (int) map.getKey());
                getModel().setValue("ladprice", ladprice, subIndex, (int) map.getKey());
                getModel().setValue("subkey", subRowMap.get("entryentity1.subentryentity.qtyfrom"), subIndex, (int) map.getKey());
                LadderPriceInfo info = new LadderPriceInfo(qtyfrom, qtyto, ladprice, 0L);
                ladderPriceInfos.add(info);
            }
            // Sorting by qtyfrom puts the tier with the lowest starting quantity first. That
            // tier's price becomes the row's tax-inclusive price.
            ladderPriceInfos = ladderPriceInfos.stream().sorted(Comparator.comparing(LadderPriceInfo::getQtyfrom)).collect(Collectors.toList());
            if (ladderPriceInfos.size() > 0) {
                //商品单行
                DynamicObject entryprod = (DynamicObject) getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get((int) map.getKey());
                BigDecimal ladprice = ladderPriceInfos.get(0).getLadprice();
                getModel().setValue("taxprice", ladprice, (int) map.getKey());
                //设置不含税单价
                DynamicObject prod = entryprod.getDynamicObject("goods");
                BigDecimal price = BigDecimal.ZERO;
                // Price and shop price are only set when the row has goods, because the tax rate
                // and tax type come from the goods.
                if (null != prod) {
                    BigDecimal taxRate = prod.getBigDecimal("taxrate");
                    int taxtype = prod.getInt("taxtype");
                    // taxtype 0 derives the price with calPriceIsPriceInTax; any other value uses
                    // calPrice. Both round to 2 places.
                    if (0 == taxtype) {
                        price = CalculateUtils.calPriceIsPriceInTax(taxRate, ladprice, 2);
                    } else {
                        price = CalculateUtils.calPrice(ladprice, taxRate, 2);
                    }
                    getModel().setValue("price", price, (int) map.getKey());
                    getModel().setValue("shopprice", ladprice, (int) map.getKey());
                }
            }

        }

    }


}
