/*
 * Configures a tree list of product category attribute tags. List rows are filtered by origin and
 * status. The tree is rooted at cloud data fetched for a fixed standard id, and its node query is
 * limited to that standard and to enabled nodes. The tree's new, edit and delete buttons are
 * hidden both when the toolbar is set up and after the tree is built. A "new" operation is allowed
 * only when the focused node is a level-3 row of mdr_goodsclass; otherwise it is cancelled with a
 * tip.
 */
package kd.scm.ent.formplugin.list;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.ent.common.plugin.AbstractEntBuildTreeListPlugIn;

/**
 * @description 商品类目属性标签列表
 */
public class EntProdAttributeList extends AbstractEntBuildTreeListPlugIn {

    /**
     * Id of the original top-level node; a "new" on this node is rejected before any query runs.
     */
    private static final String FINALROOTID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689"; // 原始一级目录ID

    /**
	 * 过滤查询
	 * @param e
	 */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        //来源1直接展示；来源2需已启用且状态为C
        QFilter originFilter = new QFilter("origin", "=", "1");
        // Adds one OR condition to the list filters. Origin 1 rows always pass, while origin 2
        // rows pass only when enable is 1 and status is C; for example, an origin 2 row with
        // status A is hidden.
        qFilters.add(originFilter.or(new QFilter("origin", "=", "2").and(new QFilter("enable", "=", "1"))
                .and(new QFilter("status", "=", "C"))));
    }

    /**
     * 增加单据列表的复制操作
     *
     * @param evt 事件类型对象
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        //列表的复制操作，添加在此
        if (StringUtils.equals("tblcopy", evt.getItemKey())) {
            // Puts option=copy into the app cache keyed by this page's id, so code reading that
            // cache can tell that the action was a copy.
            AppCache.get(this.getView().getPageId()).put("option", "copy");
        }
    }
    
    @Override
    public void initTreeToolbar(EventObject e) {
    	super.initTreeToolbar(e);
    	//隐藏按钮
    	hideTreeButton();
    }
    
    /**
     * Replaces the tree root with the cloud data root only when there is no root yet or the root
     * is the default node whose localized text is "全部"; any other existing root is kept. Buttons
     * are hidden again afterwards.
     */
    public void initializeTree(EventObject e) {
    	// 构建树结构
    	TreeNode rootNode = getCloudData("944841720602823680");// 获取云的数据
    	ITreeModel treeModel = getTreeModel();
		TreeView treeView = this.getView().getControl("treeview");
		//根节点为空或为默认“全部”节点时，替换为云数据根节点
		if (null == treeModel.getRoot()
				|| treeModel.getRoot().getText().equals(ResManager.loadKDString("全部", "EntProdAttributeList_0", "scm-ent-formplugin", new Object[0]))) {
			treeModel.setRoot(rootNode);
			treeView.addNode(rootNode);
		}
		hideTreeButton();
    }
    
    private void hideTreeButton() {
    	IFormView view = this.getView();
    	view.setVisible(Boolean.FALSE, new String[] {"btnnew"});
    	view.setVisible(Boolean.FALSE, new String[] {"btnedit"});
    	view.setVisible(Boolean.FALSE, new String[] {"btndel"});
    }

    /**
	 * 参照分类标准 - 基于过滤方法 默认固定勾选系统分类
	 */
    @Override
	public void refreshNode(RefreshNodeEvent e) {
		super.refreshNode(e);
		List<QFilter> filter = getTreeModel().getTreeFilter();
		// Clearing the list first drops any filters put there by the superclass or an earlier
		// refresh, so each refresh ends with exactly these two conditions.
		filter.clear();
		
		QFilter enableFilter = new QFilter("enable", "=", "1");
		// Same fixed standard id as the one used to fetch the cloud root in initializeTree, so the
		// nodes and the root come from one standard.
		QFilter sourceFilter = new QFilter("standard", "=", Long.parseLong("944841720602823680")); // 固定系统分类
		
		filter.add(sourceFilter);
		filter.add(enableFilter);
	}
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String key = formOperate.getOperateKey();
        
        // The operation key is compared ignoring case, so "NEW" is checked as well.
        if (key.equalsIgnoreCase("new")) {//点击新增按钮时判断分类是否为三级
        	TreeView treeView = this.getView().getControl("treeview");
        	String nodeId = treeView.getTreeState().getFocusNodeId();
        	// No focused node and the original top-level node are rejected before any query.
        	if (null == nodeId || nodeId.equals(FINALROOTID)) {
        		this.getView().showTipNotification(ResManager.loadKDString("仅支持对三级分类维护商品属性。", "EntProdAttributeList_1", "scm-ent-formplugin", new Object[0]));
        		args.setCancel(true);
        		return;
        	}
        	// The focused id is parsed as a long and must match an mdr_goodsclass row at level 3.
        	// An empty result means the node is not third-level, and the operation is cancelled
        	// with the same tip as above.
        	QFilter filters = new QFilter("level", "=", Integer.parseInt("3")).and(new QFilter("id", "=", Long.valueOf(Long.parseLong(nodeId))));
        	DynamicObjectCollection goodsDyoCol = QueryServiceHelper.query("mdr_goodsclass", "id", new QFilter[] {filters});
        	if (CollectionUtils.isEmpty(goodsDyoCol)) {
        		this.getView().showTipNotification(ResManager.loadKDString("仅支持对三级分类维护商品属性。", "EntProdAttributeList_1", "scm-ent-formplugin", new Object[0]));
        		args.setCancel(true);
        		return;
        	}
        }
    }

    /**
     * 检索
     *
     * @param evt 事件类型对象
     */
    public void search(SearchEnterEvent evt) {

    }

}
