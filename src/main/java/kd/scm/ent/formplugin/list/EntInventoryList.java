/*
 * Inventory list plugin built on a tree: rows are limited to the user's authorised business
 * partners, and the new, edit and delete buttons are hidden. The tree is rooted at one fixed
 * standard. The adjustinv operation is checked before it runs and needs at least one selected row.
 * Only after it succeeds does adjustinv() load the selected inventory rows and open a new inbound
 * record tab carrying their ids and goods ids as comma-joined parameters. Clicking the goods
 * number opens the mall goods view instead of the default link.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.HyperLinkClickUtil;
import kd.scm.ent.common.plugin.AbstractEntBuildTreeListPlugIn;

/**
 * @Description 库存列表插件
 */

public class EntInventoryList extends AbstractEntBuildTreeListPlugIn {

    /**
     * Key of the panel holding the tree's buttons; initializeTree hides it.
     */
    private static final String KEY_TREEBUTTONPANEL = "flexpanel_treebtn"; // 右侧树按钮容器

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        qFilters.add(BizPartnerUtil.assembleQFilterBizPartner());
    }

    @Override
    public void initialize() {
        super.initialize();
        this.getView().setVisible(Boolean.FALSE, new String[]{"btnnew", "btnedit", "btndel"});  //隐藏修改，新建，删除按钮
    }

    public void initializeTree(EventObject e) {
        // The same fixed id serves here as the root node's source and in refreshNode as the
        // standard filter value, so both uses must change together.
        TreeNode node = getCloudData("944841720602823680");
        ITreeModel treeModel = this.getTreeModel();
        TreeView treeView = this.getView().getControl("treeview");
        // The root is replaced only when it is missing or is still the default node whose text is
        // the localized 全部 (All), so a root set earlier is kept on later calls.
        if(null == treeModel.getRoot() || treeModel.getRoot().getText().equals(ResManager.loadKDString("全部", "EntInventoryList_0", "scm-ent-formplugin", new Object[0]))){
            treeModel.setRoot(node);
            treeView.addNodes(getAllNodes("944841720602823680"));
        }

        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_TREEBUTTONPANEL});

    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        List<QFilter> filter = this.getTreeModel().getTreeFilter();
        // Clearing first drops conditions left from earlier refreshes, so the tree filter holds
        // only the single standard condition.
        filter.clear();
        QFilter sourceFilter = new QFilter("standard", "=", Long.parseLong("944841720602823680"));
        filter.add(sourceFilter);
    }


    private void adjustinv(){
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectCol = listview.getSelectedRows();
        //选中行ID
        ArrayList<String> allFID = new ArrayList<>();
        // Each selected row's string form is taken as its primary key and later parsed with
        // Long.parseLong, so it must be a numeric id.
        for(int i=0;i<selectCol.size();i++){
            allFID.add(selectCol.get(i).toString());
        }
        //选中行ID参数
        Map<String, Object> param = new HashMap<>();
        param.put("allFID", String.join(",",allFID));
        //本次商品数组
        ArrayList<String> allProd = new ArrayList<>();
        List<Long> list = new ArrayList<>(allProd.size());
        for(String str: allFID){
            list.add(Long.parseLong(str));
        }

        QFilter goodsfilter = new QFilter("id", "in", list);
        QFilter[] params = {goodsfilter};
        String selectFields = "id,goods,unit,qty,supplier,bizpartner,goodsclass";
        // One goods id is added per loaded inventory row, so two inventory rows of the same goods
        // put that id into allProd twice.
        DynamicObject[] prods = BusinessDataServiceHelper.load("ent_inventory", selectFields, params);
        //获取商品ID装进allproduct
        for (int i = 0; i < prods.length; i++) {
            DynamicObject prod = prods[i];
            allProd.add(prod.getString("goods.id"));
        }
        //商品ID参数
        param.put("allProd", String.join(",",allProd));

        // The inbound form opens in ADDNEW status with a zero primary key and receives allFID and
        // allProd as custom parameters.
        this.getView().showForm(BillFormUtil.assembleShowBillFormParam(
                "ent_instock", ShowType.MainNewTabPage, OperationStatus.ADDNEW, 0L, param, null));

    }


    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (StringUtils.equals("goods_number", args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            HyperLinkClickUtil.MallGoodsView(this.getView(), "ent_inventory", "goods", "id", "ent_prodmanage");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 获取操作事件
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case "adjustinv":
                IListView listview = (IListView) this.getView();
                ListSelectedRowCollection selectCol = listview.getSelectedRows();
                // Cancelling here stops the operation, so afterDoOperation never reaches
                // adjustinv() with an empty selection.
                if(selectCol.size()<1){
                    listview.showErrorNotification(ResManager.loadKDString("请至少选择一件商品。",
                            "EntInventoryList_2",
                            "scm-ent-formplugin",
                            new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 获取操作是否成功
        OperationResult result = args.getOperationResult();
        // adjustinv() runs only on a non-null, successful result; a failed operation opens
        // nothing.
        if (null != result && result.isSuccess()) {
            // 获取操作按钮key
            String itemKey = args.getOperateKey();
            switch (itemKey) {
                case "adjustinv":
                    adjustinv();
                    break;
                default:
                    break;
            }
        }
    }


}
