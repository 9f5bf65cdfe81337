/*
 * Restricts the SPU list to the current user's suppliers, permitted organizations and a
 * status/origin condition. It builds a classification tree from cloud-level data and hides the
 * tree's new, edit and delete buttons. The tree filter is rebuilt on each node refresh. The new
 * operation is allowed only when the focused node is a level-3 class. Submit and unsubmit are
 * handled here: the selected SPUs are loaded, run through EntSpuValidatorService and saved when
 * any succeeded, the list is refreshed, and the platform's own operation is cancelled.
 */
package kd.scm.ent.formplugin.list;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.ent.business.service.EntSpuValidatorService;
import kd.scm.ent.business.service.impl.EntSpuValidatorServiceImpl;
import kd.scm.ent.common.plugin.AbstractEntBuildTreeListPlugIn;

/**
 * SPU列表插件
 */
public class EntProdSpuList extends AbstractEntBuildTreeListPlugIn {

    /**
     * 分类树根节点ID，选中该节点时不允许新增SPU。
     */
    private static final String FINALROOTID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * Operation key matched by the first case in beforeDoOperation.
     */
    public static final String NEW = "new";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        List<QFilter> qFilters = e.getQFilters();
        // 单据控制数据，SPU页面要过滤出当前供应商的SPU。
        // 获取供应商
        List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
        qFilters.add(new QFilter("supplier", QCP.in, supIdList));

        // 根据组织进行控制
        HasPermOrgResult hasPermDimObjResult = PermissionServiceHelper
                .getAllPermOrgs(RequestContext.get().getCurrUserId(), "02",
                        "/DNE/KK2RNOZ", "ent_spu", "47150e89000000ac", false);
        // The organization filter is added only when the user lacks permission on all
        // organizations; with full permission no organization restriction applies.
        if (!hasPermDimObjResult.hasAllOrgPerm()) {
            qFilters.add(new QFilter("orgfield.id", "in", hasPermDimObjResult.getHasPermOrgs()));
        }

        // 根据状态和来源进行控制
        QFilter supQFilter = new QFilter("status", QCP.not_equals, "A");
        // and and or are applied to the same filter object in call order, so reordering these
        // calls changes which rows pass.
        supQFilter.and(new QFilter("origin", QCP.equals, "2"));
        supQFilter.or(new QFilter("origin", QCP.equals, "1"));
        qFilters.add(supQFilter);
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // Both initTreeToolbar and initializeTree hide the buttons, so they stay hidden whichever
        // of the two runs.
        this.hideTreeButton();
    }

    @Override
    public void initializeTree(EventObject e) {
        // 获取云级分类的数据
        TreeNode rootNode = getCloudData("944841720602823680");
        ITreeModel treeModel = this.getTreeModel();
        TreeView treeView = this.getView().getControl("treeview");
        String msg = ResManager.loadKDString("全部", "EntProdSpuList_0", "scm-ent-formplugin");
        // The root is replaced only when there is none or its text equals the localized "全部"
        // label. Any other existing root is kept, and the cloud node is not added.
        if (null == treeModel.getRoot() || treeModel.getRoot().getText().equals(msg)) {
            treeModel.setRoot(rootNode);
            treeView.addNode(rootNode);
        }
        this.hideTreeButton();
    }

    private void hideTreeButton() {
        IFormView view = this.getView();
        view.setVisible(Boolean.FALSE, new String[] {"btnnew"});
        view.setVisible(Boolean.FALSE, new String[] {"btnedit"});
        view.setVisible(Boolean.FALSE, new String[] {"btndel"});
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        List<QFilter> filter = this.getTreeModel().getTreeFilter();
        // Clearing first keeps filters from piling up across refreshes. It also drops any tree
        // filters that super.refreshNode set.
        filter.clear();

        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter sourceFilter = new QFilter("standard", QCP.equals, Long.parseLong("944841720602823680"));

        filter.add(sourceFilter);
        filter.add(enableFilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key drives the switch. Keys not listed fall to default and proceed
        // unchanged.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (key) {
            case NEW:
                TreeView treeView = this.getView().getControl("treeview");
                String nodeId = treeView.getTreeState().getFocusNodeId();
                // No focused node and the fixed root node are rejected before the class lookup.
                if (null == nodeId || nodeId.equals(FINALROOTID)) {
                    this.getView().showTipNotification(ResManager.loadKDString("SPU只能在三级分类下创建。请先选择第3级分类，再新增SPU。", "EntProdSpuList_2", "scm-ent-formplugin"));
                    args.setCancel(true);
                    return;
                }

                // 判断分类是否是第三级 ，如果不是，则不能选择
                QFilter filters = new QFilter("level", QCP.equals, Integer.parseInt("3"))
                        .and(new QFilter("id", QCP.equals, Long.valueOf(Long.parseLong(nodeId))));
                // A row comes back only when the focused node's id matches a class of level 3. The
                // node id must be numeric text, because it is parsed to a long.
                DynamicObjectCollection goodsDyoCol = QueryServiceHelper.query("mdr_goodsclass"
                        , "id", new QFilter[] {filters});
                if (CollectionUtils.isEmpty(goodsDyoCol)) {
                    this.getView().showTipNotification(ResManager.loadKDString("SPU只能在三级分类下创建。请先选择第3级分类，再新增SPU。", "EntProdSpuList_2", "scm-ent-formplugin"));
                    args.setCancel(true);
                    return;
                }
                break;
            case "submit":
                this.submitOp();
                // The platform submit is cancelled after submitOp because the plugin validates and
                // saves on its own.
                args.setCancel(true);
                break;
            case "unsubmit":
                this.unSubmitOp();
                // As with submit, the platform unsubmit is cancelled once unSubmitOp has run.
                args.setCancel(true);
                break;
            default:
                break;
        }
    }

    /**
     * 提交操作
     */
    private void submitOp() {
        ListSelectedRowCollection selectCol = ((IListView) this.getView()).getSelectedRows();
        Object[] entryPrimaryKeyValues = selectCol.getEntryPrimaryKeyValues();
        Object[] primaryKeyValues = selectCol.getPrimaryKeyValues();
        // Maps each selected entry key to its list row key, sized by the entry count. A repeated
        // entry key keeps the last row key. The validator and the message display both receive
        // this map.
        Map<Long, Integer> selectEntryIdAndRowIndexs = new HashMap<>(entryPrimaryKeyValues.length);
        for (ListSelectedRow listSelectedRow : selectCol) {
            selectEntryIdAndRowIndexs.put((Long) listSelectedRow.getEntryPrimaryKeyValue(), listSelectedRow.getRowKey());
        }
        QFilter qFilter = new QFilter("id", QCP.in, primaryKeyValues);
        // Full objects are loaded rather than queried because the same array is passed to
        // SaveServiceHelper.save after validation.
        DynamicObject[] spus = BusinessDataServiceHelper.load("ent_spu"
                , "origin,id,orgfield,enable,supplier,group,number,status,"
                        + "spuskumapentry.confirmstatus,spuskumapentry.entryresult,spuskumapentry.note,"
                        + "spuskumapentry.seq,spuskumapentry.goods,baseattributeentry.prodattributevalue,"
                        + "saleattributeentry,saleattributeentry.seq,saleatrvalueentry.saleprodattributevalue,"
                        + "spuatrdetailentry.saleprodattributevalueid"
                , qFilter.toArray());
        EntSpuValidatorService entSpuValidatorService = new EntSpuValidatorServiceImpl();
        Map<String, Object> res = entSpuValidatorService.submitHandleAndValid(spus, selectEntryIdAndRowIndexs);
        entSpuValidatorService.submitMessageShow(res, this.getView(), selectEntryIdAndRowIndexs);
        // successNum is read from the validator's result by cast and unboxing, so the map must
        // hold an Integer under that key.
        int successNum = (Integer) res.get("successNum");
        // All loaded SPUs are saved when at least one succeeded. With zero successes nothing is
        // saved, but the list is still refreshed.
        if (successNum > 0) {
            SaveServiceHelper.save(spus);
        }
        ((IListView) this.getView()).refresh();
    }

    /**
     * 撤回操作
     */
    private void unSubmitOp() {
        ListSelectedRowCollection selectCol = ((IListView) this.getView()).getSelectedRows();
        Object[] entryPrimaryKeyValues = selectCol.getEntryPrimaryKeyValues();
        Object[] primaryKeyValues = selectCol.getPrimaryKeyValues();
        Map<Long, Integer> selectEntryIdAndRowIndexs = new HashMap<>(entryPrimaryKeyValues.length);
        for (ListSelectedRow listSelectedRow : selectCol) {
            selectEntryIdAndRowIndexs.put((Long) listSelectedRow.getEntryPrimaryKeyValue(), listSelectedRow.getRowKey());
        }
        QFilter qFilter = new QFilter("id", QCP.in, primaryKeyValues);
        // Unsubmit loads a narrower field set than submit, only what unSubmitHandleAndValid reads.
        DynamicObject[] spus = BusinessDataServiceHelper.load("ent_spu",
                "origin,id,number,status,enable,"
                        + "spuskumapentry.confirmstatus,spuskumapentry.entryresult",
                qFilter.toArray());
        EntSpuValidatorService entSpuValidatorService = new EntSpuValidatorServiceImpl();
        Map<String, Object> res = entSpuValidatorService.unSubmitHandleAndValid(spus, selectEntryIdAndRowIndexs);
        entSpuValidatorService.unSubmitMessageShow(res, this.getView(), selectEntryIdAndRowIndexs);
        int successNum = (Integer) res.get("successNum");
        int failNum = (Integer) res.get("failNum");
        // The SPUs are saved whenever successNum is above zero, whether failNum is zero or not.
        // Nothing is saved when there are no successes.
        if (successNum > 0 && failNum == 0) {
            SaveServiceHelper.save(spus);
        } else if (successNum > 0 && failNum > 0) {
            SaveServiceHelper.save(spus);
        }
        ((IListView) this.getView()).refresh();
    }


}
