/*
 * Shows a tree-backed list of goods prices and starts price adjustment requests from it. The tree
 * and the list are both limited to one hard-coded "standard" id, and the list also keeps only the
 * current user's suppliers and audited rows. When a "price" operation succeeds, afterDoOperation
 * calls adjprice, which checks each selected goods id against pending ent_pricerequest bills. The
 * ids that pass go into the page cache under "select". If some ids were rejected, confirmCallBack
 * reads that cache after the user confirms and opens a new ent_pricerequest tab; if none were
 * rejected, adjprice opens that tab itself.
 */
package kd.scm.ent.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.StringConversionUtil;
import kd.scm.ent.common.plugin.AbstractEntBuildTreeListPlugIn;

/**
 * 企业客户商品价格管理列表插件
 */
public class EntPriceManageList extends AbstractEntBuildTreeListPlugIn {

    /**
     * Key of the panel that holds the tree buttons; both initializeTree and initTreeToolbar hide
     * it, so it ends hidden whichever of them runs last.
     */
    private static final String KEY_TREEBUTTONPANEL = "flexpanel_treebtn";
    /**
     * Sets the root and loads its children only while the tree has no root or its root text still
     * equals the default localized label in the guard; a tree that already has another root is
     * left as it is, so the children are not added again.
     */
    @Override
    public void initializeTree(EventObject e) {
        // Built before the guard, so it is fetched even when the tree is left unchanged; the same
        // id is used for the children and for the "standard" filters below.
        TreeNode rootNode = getCloudData("944841720602823680");

        //获取树的数据仓库模型
        ITreeModel treeModel = this.getTreeModel();
        //获取树控件
        TreeView treeView = this.getView().getControl("treeview");
        // 增加防重判断，防止多次触发initializeTree
        if (null == treeModel.getRoot()
            || treeModel.getRoot().getText().equals(ResManager.loadKDString("\u5168\u90e8", "EntPriceManageList_0", "scm-ent-formplugin", new Object[0]))) {
            //将rootNode设置为树的根
            treeModel.setRoot(rootNode);
            //构造数据列表treeNodeList，treeNodeList中的所有数据将被设置为根节点的子节点
            List<TreeNode> treeNodeList = getAllNodes("944841720602823680");
            //将treeNodeList中的树节点数据加载到树控件中
            treeView.addNodes(treeNodeList);
        }
        // 隐藏树工具栏
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_TREEBUTTONPANEL});
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        // The base handler runs first, and its tree filters are then discarded by the clear below.
        super.refreshNode(e);
        // The filter list is changed in place, so after this step a node refresh sees only the
        // single "standard" condition.
        List<QFilter> filter = this.getTreeModel().getTreeFilter();
        //清空filter
        filter.clear();
        QFilter qfilter = new QFilter("standard", "=", Long.parseLong("944841720602823680"));
        filter.add(qfilter);
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        // Hiding the panel after the base setup means it ends hidden even if the base code shows
        // it.
        super.initTreeToolbar(e);

        // 隐藏树工具栏
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_TREEBUTTONPANEL});
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // Three conditions are appended to the event's filters: the fixed standard id, the
        // supplier ids that BizPartnerUtil returns, and the audited bill status.
        QFilter qfilter = new QFilter("standard", "=", Long.parseLong("944841720602823680"));
        qFilters.add(qfilter);
        ArrayList<Long> supIdList = BizPartnerUtil.getSupplierByBizPartner();
        QFilter supqfilter = new QFilter("supplier","in",supIdList);//供应商
        qFilters.add(supqfilter);
        qFilters.add(new QFilter("status", QCP.equals, BillStatusEnum.AUDIT.getVal()));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Only the tbladjprice item is checked here; refresh, close and all other keys pass
        // through unchanged.
        String key = evt.getItemKey();
        // 如果是空数据，则直接返回
        if (StringUtils.isEmpty(key)) {
            return;
        }
        // 对按钮进行判断
        switch (key) {
            case "tblrefresh":// 刷新
            case "tblclose":
                break;
            case "tbladjprice":// 调价
                IListView listview = (IListView) this.getView();
                ListSelectedRowCollection selectCol = listview.getSelectedRows();//获取单据列表选择行对象
                // With no selected row, an error notification is shown and the click is cancelled,
                // so the adjustment never starts with an empty selection.
                if (selectCol.size() < 1) {
                    listview.showErrorNotification(ResManager.loadKDString("\u8bf7\u81f3\u5c11\u9009\u62e9\u4e00\u4ef6\u5546\u54c1\u3002",
                            "EntPriceManageList_2", "scm-ent-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The null check skips operations that return no result; only a successful "price"
        // operation leads to adjprice.
        if (null != afterDoOperationEventArgs.getOperationResult() && afterDoOperationEventArgs.getOperationResult()
            .isSuccess() && "price".equals(afterDoOperationEventArgs.getOperateKey())) {
            // "adjprice" is the callback id that confirmCallBack matches when the confirm dialog
            // closes.
            adjprice("adjprice");
        }
    }

    /**
     * Sorts the selected goods into blocked and accepted ids, then takes one of three paths.
     * Example: with goods 1, 2 and 3 selected and only 2 having a pending request, sb holds one
     * line and the cache holds "1,3", so a confirm dialog is shown. If all three are blocked, only
     * a message appears and no form opens. If none are blocked, the form opens at once with
     * allProd "1,3" style ids for every selected row.
     */
    private void adjprice(String confirm) {
        Map<String, Object> param = new HashMap<String,Object>();
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectCol = listview.getSelectedRows();//获取单据列表选择行对象
        // 传递条件到form 表单去呈现
        param = new HashMap<>();
        ArrayList<String> allProdId = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < selectCol.size(); i++) {
            // The row's string form is parsed as a long goods id, so a non-numeric value throws
            // NumberFormatException.
            String prod = selectCol.get(i).toString();
            // A goods id is blocked when any ent_pricerequest entry holds that goods and the
            // bill's cfmstatus is "A"; this costs one load per selected row.
            QFilter filter = new QFilter("entryentity.goods", QCP.equals, Long.parseLong(prod));
            QFilter statusfilter = new QFilter("cfmstatus", QCP.equals, "A");
            QFilter[] filters = new QFilter[] {filter, statusfilter};
            DynamicObject[] requestbill =
                BusinessDataServiceHelper.load("ent_pricerequest", "id,entryentity.goods", filters);
            if (requestbill.length > 0) {
                // Each blocked goods adds one line built from the row's number and ends with a
                // newline, and this text becomes the dialog detail.
                sb.append(ResManager.loadKDString("\u5546\u54c1\u7f16\u7801 ", "EntPriceManageList_3",
                    "scm-ent-formplugin", new Object[0])).append('=').append(selectCol.get(i).getNumber())
                        .append(ResManager.loadKDString("\u6709\u5f85\u5ba1\u6279\u7684\u8c03\u4ef7\u7533\u8bf7\uff0c\u4e0d\u80fd\u518d\u6b21\u63d0\u8d77\u8c03\u4ef7\u7533\u8bf7\u3002",
                            "EntPriceManageList_4", "scm-ent-formplugin", new Object[0]))
                        .append('\n');
            } else {
                allProdId.add(prod);
            }
        }
        IPageCache cache = getPageCache();
        // The accepted ids are cached before branching, even when the list is empty, because
        // confirmCallBack reads them after the dialog closes.
        cache.put("select", String.join(",", allProdId));
        if(sb.length() > 0 && allProdId.size() == 0){
            getView().showMessage(ResManager.loadKDString("\u6240\u9009\u5546\u54c1\u5747\u4e0d\u7b26\u5408\u89c4\u5219\u3002",
                "EntPriceManageList_5", "scm-ent-formplugin", new Object[0]), String.valueOf(sb), MessageTypes.Default);
        }else if(sb.length() > 0 ){
            getView().showConfirm(ResManager.loadKDString("\u4ee5\u4e0b\u5546\u54c1\u4e0d\u7b26\u5408\u89c4\u5219\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u7ee7\u7eed\uff1f",
                "EntPriceManageList_6", "scm-ent-formplugin", new Object[0]), String.valueOf(sb), MessageBoxOptions.OKCancel,
                ConfirmTypes.Default, new ConfirmCallBackListener(confirm));
        }else{
            String selectcols = String.join(",", allProdId);
            // The accepted ids are passed as one comma-joined string under "allProd" to a new
            // ent_pricerequest bill opened in a new main tab.
            param.put("allProd",selectcols);
            this.getView().showForm(BillFormUtil
                .assembleShowBillFormParam("ent_pricerequest", ShowType.MainNewTabPage,
                    OperationStatus.ADDNEW, 0L, param, null));
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // 获取确认框回调id
        String callBackId = event.getCallBackId();
        // Only the "adjprice" callback with a Yes result continues; any other dialog or answer
        // does nothing here.
        if ("adjprice".equals(callBackId) && event.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            Map<String, Object> param = new HashMap<String, Object>();
            // The cached comma string is converted to a list and joined again, so the form
            // receives the same allProd value that adjprice would have passed directly.
            ArrayList<String> selectCol = StringConversionUtil.conversion(getPageCache().get("select"));
            String selectcols = String.join(",", selectCol);
            param.put("allProd", selectcols);
            this.getView().showForm(BillFormUtil
                .assembleShowBillFormParam("ent_pricerequest", ShowType.MainNewTabPage,
                    OperationStatus.ADDNEW, 0L, param, null));
        }
    }
}
