/*
 * List plugin for latest price records that shows only rows whose goods belong to suppliers
 * authorised to the current user through business partners. While data is packaged, it adjusts
 * each row's operation column and links. It shows or hides the ladder price field from a system
 * parameter. Hyperlink clicks become read-only tabs for the linked protocol or source bill, and
 * the viewladdderprice operation reads the source bill's ladder tiers for the row's goods and
 * opens them in a modal form. listRowClick stores the clicked row's key in the page cache. Both
 * the hyperlink handler and the ladder view take that key once, in place of the first selected
 * row.
 */
package kd.scm.ent.formplugin.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListView;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.malcore.domain.LadderPriceInfo;

public class EntNewPriceManageList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();  // 获取供应商
        // The filter matches on the goods' supplier, not on a supplier field of the price row
        // itself.
        QFilter supqfilter = new QFilter("goods.supplier", "in", supIdList);  // 按照供应商过滤
        e.getQFilters().add(supqfilter);
    }


    @Override
    public void packageData(PackageDataEvent e) {
        // In the operation column, only viewladdderprice can appear, and only on rows whose
        // pricetype is B; every other operation item is hidden on every row.
        if(e.getSource() instanceof ListOperationColumnDesc){
            List<OperationColItem> operationColItems  = (List<OperationColItem>) e.getFormatValue();
            Object pricetype = e.getRowData().get("pricetype");  // 获取行的价格类型
            for (OperationColItem operationColItem : operationColItems) {
                if("viewladdderprice".equalsIgnoreCase(operationColItem.getOperationKey())&&"B".equals(pricetype)){
                    operationColItem.setVisible(true);
                }else {
                    operationColItem.setVisible(false);
                }
            }

        }
        Object srcentitybilltype = e.getRowData().get("srcentitybilltype");
        // Rows whose source is a product audit show srcbillno as plain text instead of a link; the
        // base packaging runs after these changes.
        if("pmm_prodaudit".equals(srcentitybilltype)){
            e.getNoLinkKey().add("srcbillno");
        }
        super.packageData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) (args.getSource())).getOperateKey();
        // Only the ladder price view is handled here, and it may cancel the operation when there
        // is nothing to show.
        if (key.equals("viewladdderprice")) {
            showLadderPriceForm(args);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 开启了最新阶梯价配置才显示最新阶梯价字段
        String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
        if (Boolean.parseBoolean(param)) {
            this.getView().setVisible(true, "ladderprice");
        } else {
            this.getView().setVisible(false, "ladderprice");
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListSelectedRowCollection selectCol = ((IListView) this.getView()).getSelectedRows();
        //选中行ID
        Object primaryKeyValue = selectCol.get(0).getPrimaryKeyValue();
        if (null != this.getPageCache().get("selectid")) {
            primaryKeyValue = this.getPageCache().get("selectid");
            this.getPageCache().remove("selectid");
        }
        QFilter qFilter = new QFilter("id", "=", Long.parseLong(String.valueOf(primaryKeyValue)));
        // The protocol id and the source bill type, id and number are read together, so one query
        // serves both link fields.
        DynamicObject newPrice = QueryServiceHelper.queryOne("ent_newpricelog", "goodspool.protocol.id,goodspool.protocol.billno,srcentitybilltype,srcbillid,srcbillno", qFilter.toArray());//查询出来协议ID
        if (null != newPrice) {
            if (StringUtils.equals("goodspool_protocol_billno", args.getHyperLinkClickEvent().getFieldName())) {
                this.showDetail("ent_protocol", newPrice.getString("goodspool.protocol.id"));
                args.setCancel(true);
            }
            if (StringUtils.equals("srcbillno", args.getHyperLinkClickEvent().getFieldName())) {
                String billtype = "";
                // Audit bill types are mapped to their request forms: pmm_prodaudit opens
                // ent_prodrequest and pmm_priceaudit opens ent_pricerequest. Any other type opens
                // the form of the same name.
                if("pmm_prodaudit".equals(newPrice.getString("srcentitybilltype"))){
                    billtype="ent_prodrequest";
                }else if("pmm_priceaudit".equals(newPrice.getString("srcentitybilltype"))){
                    billtype="ent_pricerequest";
                }else {
                    billtype=newPrice.getString("srcentitybilltype");
                }
                this.showDetail(billtype, newPrice.getString("srcbillid"));
                args.setCancel(true);
            }
        } else {
            // When no price record matches the key, the click is cancelled and nothing opens.
            args.setCancel(true);
        }
    }


    /**
     * Opens the given bill in a new main tab in view status, so the record is shown read-only.
     */
    private void showDetail(String billFormId, Object primaryKeyValue) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(billFormId);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setStatus(OperationStatus.VIEW);
        param.setPkId(primaryKeyValue);
        this.getView().showForm(param);
    }

    public void listRowClick(ListRowClickEvent evt) {
        if (null != evt.getCurrentListSelectedRow()) {
            Object primaryKeyValue = evt.getCurrentListSelectedRow().getPrimaryKeyValue();
            // The key is cached as a string and parsed back with Long.parseLong by the hyperlink
            // handler and the ladder view.
            this.getPageCache().put("selectid", String.valueOf(primaryKeyValue));
        }
    }

    private void showLadderPriceForm(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection selectCol = ((IListView) this.getView()).getSelectedRows();
        //选中行ID
        Object primaryKeyValue = selectCol.get(0).getPrimaryKeyValue();
        // The key is chosen as in the hyperlink handler: the cached row key wins over the first
        // selected row and is cleared after use.
        if (null != this.getPageCache().get("selectid")) {
            primaryKeyValue = this.getPageCache().get("selectid");
            this.getPageCache().remove("selectid");
        }
        QFilter qFilter = new QFilter("id", "=", Long.parseLong(String.valueOf(primaryKeyValue)));
        DynamicObject newPrice = QueryServiceHelper.queryOne("ent_newpricelog", "srcentitybilltype,srcbillid,goods", qFilter.toArray());
        if (null != newPrice) {
            // The log's srcbillid is read as a string and parsed, so it must hold a numeric id.
            qFilter = new QFilter("id", "=", Long.parseLong(String.valueOf(newPrice.getString("srcbillid"))));
            // Only the tiers of the log's goods are read, not those of the bill's other rows.
            qFilter.and(new QFilter("entryentity.goods", "=", newPrice.getLong("goods")));
            DynamicObjectCollection pools = QueryServiceHelper.query(newPrice.getString("srcentitybilltype"),
                    "entryentity.subentryentity.qtyfrom qtyfrom,entryentity.subentryentity.qtyto qtyto,entryentity.subentryentity.ladprice ladprice,curr", qFilter.toArray());
            // Exactly one returned row (the goods row without tiers, or with one) is taken to mean
            // no ladder price was entered, so the view is cancelled with an error.
            if(pools.size()==1){
                String msg = ResManager.loadKDString("商品未录阶梯价。", "EntNewPriceManageList_0", "scm-ent-formplugin", new Object[0]);
                this.getView().showErrorNotification(msg);
                args.setCancel(true);
                return;
            }
            List<LadderPriceInfo>ladderPriceInfos=new ArrayList<>(16);
            for (DynamicObject info : pools) {
                    // Each returned row becomes one tier that carries its quantity range, its
                    // price and the bill header currency.
                    BigDecimal qtyto = info.getBigDecimal("qtyto");
                    BigDecimal qtyfrom = info.getBigDecimal("qtyfrom");
                    BigDecimal ladprice = info.getBigDecimal("ladprice");
                    ladderPriceInfos.add(new LadderPriceInfo(qtyfrom,qtyto,ladprice,info.getLong("curr")));
                }
            // Tiers are ordered by starting quantity, so rows read as from 50, 1 and 10 are shown
            // as 1, 10 and 50.
            ladderPriceInfos=ladderPriceInfos.stream().sorted(Comparator.comparing(LadderPriceInfo::getQtyfrom)).collect(Collectors.toList());
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("pbd_ladderprice");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                Map<String, Object> detailParamMap = new HashMap<>();
                // Closing the ladder form calls back into this plugin under the action key
                // setladderprice.
                showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "setladderprice"));
                detailParamMap.put("status","1");
                // The sorted tiers reach pbd_ladderprice as a JSON string under ladderPrices, with
                // status set to 1.
                detailParamMap.put("ladderPrices", SerializationUtils.toJsonString(ladderPriceInfos));
                showParameter.setCustomParams(detailParamMap);
                this.getView().showForm(showParameter);
            }else{
                // When no price record matches the key, the operation is cancelled without a
                // message.
                args.setCancel(true);
            }

        }

}
