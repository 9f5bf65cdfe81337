/*
 * Adds list behaviour for price request bills. It hides one protocol column for the non-default
 * mall version, adds a service filter to the list and gives portal cards a business-partner
 * filter. beforeDoOperation cancels "resubmit" unless copyValid accepts exactly one bill with
 * cfmstatus "D" whose product pools are still known to their goods and are in sold or unsold mall
 * status. It cancels "submit" when checkGoodsHasChange gets a goods-protocol message from the
 * validator service. A click on the goods_name link opens the goods view instead of the bill.
 */
package kd.scm.ent.formplugin.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.ICardCustomFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.HyperLinkClickUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.ent.business.service.EntBillFilterService;
import kd.scm.ent.business.service.EntPriceRequestValidatorService;
import kd.scm.ent.business.service.impl.EntBillFilterServiceImpl;
import kd.scm.ent.business.service.impl.EntPriceRequestValidatorServiceImpl;
import kd.scm.ent.common.plugin.AbstractEntListPlugIn;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 商品价格申请单动态表单列表界面插件
 */
public class EntPriceRequestList extends AbstractEntListPlugIn implements ICardCustomFilter {
    
    private static final String SUPPLIER = "supplier";
    
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        malVersionView(args);
    }
    
    private void malVersionView(BeforeCreateListColumnsArgs args) {
        // The hidden column set depends only on this flag, and it is read again each time the
        // columns are built.
        boolean defaultMalVersion = MalOrderUtil.getDefaultMalVersion();
        Set<String> hideColumns = malVersionHideColumns(defaultMalVersion);
        List<IListColumn> listColumns = args.getListColumns();
        for (IListColumn listColumn : listColumns) {
            // Only ListColumn instances are checked; other IListColumn types are never hidden
            // here.
            if (listColumn instanceof ListColumn) {
                String listFieldKey = listColumn.getListFieldKey();
                if(hideColumns.contains(listFieldKey)){
                    listColumn.setVisible(0);
                }
            }
        }
    }
    
    /**
     * Returns "prodpool.protocol.billno" only when the flag is false; otherwise the set is empty
     * and every column stays visible.
     */
    private Set<String> malVersionHideColumns(boolean isMalNewVersion) {
        Set<String> hideColumns = new HashSet<>(16);
        if(!isMalNewVersion){
            hideColumns.add("prodpool.protocol.billno");
        }
        return hideColumns;
    }
    
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        EntBillFilterService service = new EntBillFilterServiceImpl();
        List<QFilter> qFilterList = e.getQFilters();
        // The service's price-request filter is appended after the base filters and does not
        // replace them.
        qFilterList.add(service.getEntPricePrequestQfilter());
    }

    @Override
    public QFilter getCustomFilter() {
        // Portal cards get the same business-partner filter that getListFilter builds.
        return getListFilter();
    }

    @Override
    public List<QFilter> getCustomFilterList() {
        return null;
    }

    public QFilter getListFilter() {
        return BizPartnerUtil.assembleQFilterBizPartner();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operate key is read by casting the event source to AbstractOperate, so another
        // source type would throw ClassCastException.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // The two keys exclude each other, so at most one check runs; each check cancels by
        // returning the value that means "stop".
        if("resubmit".equals(key)){
            if(!copyValid()){
                args.setCancel(true);
            }
        }
        if("submit".equals(key)){
            if(checkGoodsHasChange()){
                args.setCancel(true);
            }
        }
    }
    
    /**
     * Returns true when submit must be cancelled. An empty selection returns false, so submit goes
     * on with nothing checked here.
     */
    private boolean checkGoodsHasChange(){
        IListView listview = (IListView) getView();
        ListSelectedRowCollection selectCols = listview.getSelectedRows();//获取单据列表选择行对象
        if(selectCols.size() == 0){//没有可提交的单据
            return false;
        }
        // Loads every selected bill with its goods and product-pool entries, which are the fields
        // the protocol check uses.
        QFilter qFilter = new QFilter("id", QCP.in, selectCols.getPrimaryKeyValues());
        DynamicObject[] prodAudits = BusinessDataServiceHelper.load("ent_pricerequest",
                "id,billno,cfmstatus,suggestion,entryentity.goods,entryentity.prodpool", qFilter.toArray());
        EntPriceRequestValidatorService entPriceRequestValidatorService = new EntPriceRequestValidatorServiceImpl();
        StringBuilder msg = entPriceRequestValidatorService.checkGoodsProtocol(prodAudits);
        // Any text from the validator means some goods changed. An OK-only confirm with callback
        // id "confirm" lists them, and the submit is cancelled.
        if(msg.length() > 0){
            getView().showConfirm(ResManager.loadKDString("\u90e8\u5206\u5546\u54c1\u5df2\u5173\u8054\u534f\u8bae\uff0c\u6570\u636e\u5df2\u6539\u53d8\uff0c\u8bf7\u91cd\u65b0\u53d1\u8d77\u8c03\u4ef7\u7533\u8bf7\u3002", "EntPriceRequestList_5", "scm-ent-formplugin",
                            new Object[0]), msg.toString(), MessageBoxOptions.OK,
                            ConfirmTypes.Default, new ConfirmCallBackListener("confirm"));
            return true;
        }
        //提交前刷新列表
        BillList billList = getControl("billlistap");
        // The list is refreshed only when the check passes, just before the submit goes on.
        billList.refresh();
        return false;
    }

    /**
     * 商品名称列点击事件
     * @param args 超链接点击事件对象（超链接单行内容及相关参数）
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args){
        // Only the goods_name column is handled; the default open is cancelled, and the goods view
        // opens from the entry's goods and entry id through ent_prodmanage.
        if(StringUtils.equals("goods_name", args.getHyperLinkClickEvent().getFieldName())){
            args.setCancel(true);// 阻止默认的点击操作
            HyperLinkClickUtil.MallGoodsView(getView(), "ent_pricerequest", "entryentity.goods", "entryentity.id", "ent_prodmanage");
        }
    }


    /**
     * Accepts only exactly one selected bill. The query returns one row per entry, all with the
     * same header cfmstatus, and that status must be "D". Then every product pool in the request
     * must still appear in its goods' protocol entries with mall status SOLD or UNSOLD. Example: a
     * request with pools 11 and 12 whose goods list pool 11 as SOLD and lack pool 12 adds the
     * goods number for pool 12, so false is returned.
     */
    private boolean copyValid() {
        BillList list = this.getView().getControl("billlistap");
        Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
        // Zero and more than one selected row each show a tip and return false before any query
        // runs.
        if(objects.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4e00\u884c\u6570\u636e\u3002",
                "EntPriceRequestList_1", "scm-ent-formplugin", new Object[0]));
            return false;
        }
        if(objects.length > 1){
            this.getView().showTipNotification(ResManager.loadKDString("\u4ec5\u652f\u6301\u9009\u62e9\u4e00\u6761\u4e0d\u540c\u610f\u7684\u7533\u8bf7\u5355\u91cd\u65b0\u63d0\u4ea4\u7533\u8bf7\u3002",
                "EntPriceRequestList_2", "scm-ent-formplugin", new Object[0]));
            return false;
        }

        DynamicObjectCollection priceRequestDyn = QueryServiceHelper.query("ent_pricerequest", "id,cfmstatus,entryentity.prodpool prodpool,entryentity.goods.id goods,entryentity.goods.number goodsnumber",
                new QFilter[] {new QFilter("id", QCP.equals, objects[0])});
        if(!"D".equals(priceRequestDyn.get(0).getString("cfmstatus"))){
            this.getView().showTipNotification(ResManager.loadKDString("\u4ec5\u652f\u6301\u9009\u62e9\u4e00\u6761\u4e0d\u540c\u610f\u7684\u7533\u8bf7\u5355\u91cd\u65b0\u63d0\u4ea4\u7533\u8bf7\u3002",
                    "EntPriceRequestList_2", "scm-ent-formplugin", new Object[0]));
            return false;
        }
        List<Long> prodPoolIdList = new ArrayList<>(priceRequestDyn.size());
        Map<Long, String> prodPoolIdMap = new HashMap<>(priceRequestDyn.size());
        List<Long> goodsIdList = new ArrayList<>(priceRequestDyn.size());
        priceRequestDyn.forEach(priceRequest -> priceRequest.getLong("prodpool"));
        for (DynamicObject dynamicObject : priceRequestDyn) {
            // Each entry adds its pool id to the list and its goods id to the query list, and it
            // maps the pool to the request's goods number; when pools repeat, the last number is
            // kept.
            prodPoolIdList.add(dynamicObject.getLong("prodpool"));
            prodPoolIdMap.put(dynamicObject.getLong("prodpool"),dynamicObject.getString("goodsnumber"));
            goodsIdList.add(dynamicObject.getLong("goods"));
        }
        //查询商品是否可以重新提交
        DynamicObjectCollection prods = QueryServiceHelper.query("ent_prodmanage", "id,number,protocolentry.prodpool prodpool,protocolentry.prodpool.mallstatus mallstatus",
                new QFilter[] {new QFilter("id", QCP.in, goodsIdList)});
        //prodpool 商品池id
        //判断不能重新申请的商品
        StringBuilder prodNumber = new StringBuilder();
        Map<Long, String> prodOfProdPool = new HashMap<>(prods.size());
        // Each row of the product query is one protocol entry. Pool ids map to mall status and to
        // product number, and when pools repeat, the last row wins.
        Map<Long, String> numberOfProdPool = new HashMap<>(prods.size());
        prods.forEach(prod -> prodOfProdPool.put(prod.getLong("prodpool"),prod.getString("mallstatus")));
        for (DynamicObject prod : prods) {
            prodOfProdPool.put(prod.getLong("prodpool"),prod.getString("mallstatus"));
            numberOfProdPool.put(prod.getLong("prodpool"),prod.getString("number"));
        }
        for (Long prodPoolId : prodPoolIdList) {
            //商品明细中没有该商品池对应的商品
            if(!prodOfProdPool.containsKey(prodPoolId)){
                prodNumber.append(prodPoolIdMap.get(prodPoolId)).append("\n");
                continue;
            }
            String mallStatus = prodOfProdPool.get(prodPoolId);
            //除了上架、下架状态的都不行
            if(!MallStatusEnum.SOLD.getVal().equals(mallStatus) && !MallStatusEnum.UNSOLD.getVal().equals(mallStatus)){
                prodNumber.append(numberOfProdPool.get(prodPoolId)).append("\n");
            }
        }
        // Any reported line shows one message listing all the numbers and blocks the resubmit.
        if(prodNumber.length() > 0){
            String title = ResManager.loadKDString("\u5546\u54c1\u660e\u7ec6\u4e2d\u90e8\u5206\u5546\u54c1\u4e0a\u67b6\u72b6\u6001\u5df2\u53d8\u66f4/\u5df2\u5173\u8054\u534f\u8bae\uff0c\u4e0d\u652f\u6301\u91cd\u65b0\u7533\u8bf7\uff0c\u8bf7\u624b\u5de5\u65b0\u589e\u8c03\u4ef7\u7533\u8bf7\u5355\u3002",
                    "EntPriceRequestList_4", "scm-ent-formplugin", new Object[0]);
            getView().showMessage(title, prodNumber.toString(), MessageTypes.Default);
            return false;
        }
        return true;
    }

}
