/*
 * Drives a tree list of standard attribute values, with rows ordered newest first. The batchnew
 * operation opens a modal picker of attribute contents for the focused group, and closing that
 * picker refreshes the list. The tree's new button proceeds only when no node or the original
 * top-level node is focused. Copy from the toolbar records an option flag in the page's AppCache.
 */
package kd.scm.ent.formplugin.list;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.TreeListModel;
import kd.scm.common.util.BillFormUtil;
import kd.scm.ent.common.plugin.AbstractEntTreeListPlugIn;

/**
 * @description 属性标准值树列表
 */
public class EntProdAttributeValueList extends AbstractEntTreeListPlugIn {

    /**
     * Id of the original top-level node; beforeClick lets btnnew through only when this node or no
     * node is focused.
     */
    private static final String FINALROOTID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689"; // 原始一级目录ID
    /**
     * 初始化工具栏时设置列表按创建时间倒序
     *
     * @param e 事件类型对象
     */
    public void initTreeToolbar(EventObject e) {
        // Replaces the tree model's query parameters with a single order entry, so the list loads
        // sorted by createtime, newest first.
        TreeListModel treeListModel = (TreeListModel) this.getTreeListView().getTreeModel();
        Map<String, Object> queryParas = new HashMap<>();
        queryParas.put("order", "createtime desc");
        treeListModel.setQueryParas(queryParas);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"tblnew"});
        // Click listeners are what route these buttons to beforeClick; btnedit and btndel are
        // registered too, but beforeClick acts only on btnnew.
        this.addClickListeners(new String[]{"btnnew"});
        this.addClickListeners(new String[]{"btnedit"});
        this.addClickListeners(new String[]{"btndel"});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the callback opened by jumpProdAttributeContent triggers a refresh, which picks up
        // values added in the modal form.
        if (closedCallBackEvent.getActionId().equals("prodAttributeValueClose")) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 引入属性内容
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "batchnew":
                jumpProdAttributeContent();
                break;
            default:
                break;
        }
    }

    /**
     * 跳转至批量选择属性内容
     */
    private void jumpProdAttributeContent() {
        Map<String, Object> paramMap = new HashMap<>();
        IListView listView = (IListView) this.getView();
        ITreeListView treeListView = listView.getTreeListView();
        Object parentId = treeListView.getTreeModel().getRoot().getId();
        Object groupId = treeListView.getTreeModel().getCurrentNodeId();//获取当前所属组
        // A null current node or the root itself falls through to the tip, so values are added
        // only under a non-root group.
        if (groupId != null && !groupId.equals(parentId)) { // 顶级分组不可直接新增
        	// The group id reaches ent_prodattributecontent as prodAttributeClass. The callback
        	// action id must match the one checked in closedCallBack for the list to refresh
        	// afterwards.
        	paramMap.put("prodAttributeClass", groupId);
            this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(
                            "ent_prodattributecontent",//动态表单下的标识
                            paramMap,
                            new CloseCallBack(this.getPluginName(), "prodAttributeValueClose"),
                            ShowType.Modal
                    )
            );
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个属性定义属性值。", "EntProdAttributeValueList_0", "scm-ent-formplugin", new Object[0]));
        }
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
            AppCache.get(this.getView().getPageId()).put("option", "copy");
        }
    }
    
    @Override
    public void beforeClick(BeforeClickEvent evt) {
    	super.beforeClick(evt);
    	Control source = (Control) evt.getSource();
    	if (StringUtils.equals(source.getKey(), "btnnew")) {
    		TreeView treeView = this.getView().getControl("treeview");
        	String nodeId = treeView.getTreeState().getFocusNodeId();
        	// Cancels the click with a tip when a node other than the original top-level node is
        	// focused; with no focus, or with the top node focused, the standard new proceeds.
        	if (null != nodeId && !nodeId.equals(FINALROOTID)) {
        		this.getView().showTipNotification(ResManager.loadKDString("仅支持维护一级属性。", "EntProdAttributeValueList_1", "scm-ent-formplugin", new Object[0]));
        		evt.setCancel(true);
        	}
    	} 
    }

}
