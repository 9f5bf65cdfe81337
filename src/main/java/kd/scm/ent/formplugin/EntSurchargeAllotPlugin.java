/*
 * Lets a user pick products from a category tree and attach or detach one surcharge on them,
 * keeping three parallel comma-joined product fields (surcharge ids, names, amounts) in step. On
 * new data the category tree is built from the goods-class entity, and the product entry is filled
 * from the products of the current user's business-partner suppliers. Clicking a tree node stores
 * its id in the page cache and refills the entry under that category, while the search box refills
 * it by text. The custom params "operate" and "surid" choose allot or unallot mode and the
 * surcharge; a successful "confirm" operation updates the selected products, saves them, returns a
 * success map to the parent view and closes.
 */
package kd.scm.ent.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.GetCategorysUtil;
import kd.scm.common.util.MalFeeHandleHelper;

/**
 * @description 企业附加费分摊 Plugin
 */
public class EntSurchargeAllotPlugin extends AbstractTreeListPlugin implements TreeNodeClickListener {

    public static final String rootNodeId = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private static final String KEY_TREEVIEW = "treeviewap"; //树形列表
    private static final String ENTRY_ENTITY = "entryentity"; //分录字段
    /**
     * Page-cache key under which the clicked tree node id is kept, so later entry refreshes filter
     * by that category.
     */
    public static final String FOCUS_NODE_ID = "focusNodeId"; 
    //标准:商品
    protected static final String SOURCE_SHARING = "1";

    /**
     * The tree is built first, then the entry is filled; on first open no node id is cached yet,
     * so the entry is not filtered by category.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化商品分类树
        initTree();

        // 刷新商品分录数据
        refreshEntry();
    }
    
    /**
	 * 初始化树形列表
	 */
	private void initTree() {
		// Every call drops all existing nodes and rebuilds the whole tree from the database, so
		// repeated calls do not duplicate nodes.
		TreeNode treenode = getCloudData();
		TreeView tree = this.getControl(KEY_TREEVIEW);
		tree.deleteAllNodes();
		tree.addNode(treenode);
		tree.setRootVisible(true);
		tree.expand(treenode.getId());
	}
	
	/**
	 * 获取协云商品分类数据
	 */
	public TreeNode getCloudData() {
		List<TreeNode> cloudNode = new ArrayList<TreeNode>();
		// The root uses id "0", which matches the parent id stored on top-level categories, so
		// those categories hang directly under it.
		TreeNode rootNode = new TreeNode("", "0", ResManager.loadKDString("全部", "EntSurchargeAllotPlugin_0", "scm-ent-formplugin", new Object[0]));
		rootNode.setText(ResManager.loadKDString("商品分类", "EntSurchargeAllotPlugin_1", "scm-ent-formplugin", new Object[0]));
		String rootid = rootNode.getId();
		// Only categories of the classification standard that EcApiUtil returns for SOURCE_SHARING
		// are loaded.
		QFilter filter = new QFilter("standard","=",Long.valueOf(EcApiUtil.getStandard(SOURCE_SHARING)));
		QFilter[] filters = {filter};
		ORM orm = ORM.create();
		cloudNode.add(rootNode);
		try(DataSet ds = orm.queryDataSet("mdr_goodsclass", "mdr_goodsclass", assembleSelectFilds(), filters, null);) {
			for(Iterator<Row> rows = ds.iterator();rows.hasNext();) {
				Row row = rows.next();
				TreeNode node = new TreeNode();
				String nodeID = row.getString("id");
				String parentid = row.getString("parent.id");
				node.setText(row.getString("name"));
				// A category whose parent id is "0" is attached to the root node; any other keeps
				// its own parent id, and buildTree links it later.
				if (rootNode.getId().equals(rootid) && parentid.equals("0")) {
					node.setParentid(rootid);
				} else {
					node.setParentid(parentid);
				}
				node.setId(nodeID);
				cloudNode.add(node);
			}
		}
		// The root node sits first in the list, so after linking it carries the whole hierarchy; a
		// category whose parent is absent from the query result ends up detached and does not
		// appear in the returned tree.
		Map<String, TreeNode> nodes = buildTree(cloudNode);
		if (null != nodes.get(rootNode.getId())) {
			rootNode = nodes.get(rootNode.getId());
			rootNode.setParentid("");
		}
		return nodes.get(rootNode.getId());
	}
	
	/**
     * @Desc 将树结构的父子关系构建完整
     * @Param [nodes] 构建前的数据
     * @return java.util.Map
     */
    private Map<String, TreeNode> buildTree(List<TreeNode> nodes) {
        // The map is sized at size/0.75 so that all nodes fit without a rehash; it is keyed by
        // node id, so a repeated id keeps only the node added last.
        final Map<String, TreeNode> allNodes = new LinkedHashMap<>((int) (nodes.size() / 0.75));
        for (TreeNode node : nodes) {
            allNodes.put(node.getId(), node);
        }
        // Children are linked by looking up each node's parent id in the map, which makes the
        // result independent of query row order.
        for (TreeNode node : allNodes.values()) {
            TreeNode parentNode = allNodes.get(node.getParentid());
            if (parentNode != null) {
                parentNode.addChild(node);
            }
        }
        return allNodes;
    }
    
    /**
     * TODO 拼接查询字段字符串，支持Join其它实体，尽量只指定查询字段
     */
    private String assembleSelectFilds() {
    	String selectFields = "id,number,name,parent.id,parent.number,parent.name,level,enable";
    	return selectFields;
    }
    
    /**
     * 刷新商品分录数据
     */
    public void refreshEntry() {
    	// Every refresh is limited to products of the suppliers tied to the current user as a
    	// business partner.
    	List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
    	QFilter filters = new QFilter("supplier", "in", supIdList);
    	if(null != this.getPageCache().get("focusNodeId")) {
    		ArrayList<String> nodeid = new ArrayList<String>();
    		nodeid.add(this.getPageCache().get("focusNodeId"));
    		// The clicked category is expanded to its leaf categories through GetCategorysUtil,
    		// and the returned ids are parsed as longs for an "in" filter on product category.
    		ArrayList<String> nodelist = GetCategorysUtil.getAllLeafNodeByLevel(nodeid, "1", 3);
    		List<Long> idList = new ArrayList<Long>();
    		for(String node : nodelist) {
    			idList.add(Long.valueOf(node));
    		}
    		filters.and(new QFilter("category", "in", idList));
    	}
    	
    	FormShowParameter param = this.getView().getFormShowParameter();
    	String operate = (String) param.getCustomParam("operate");
    	String surid = (String) param.getCustomParam("surid");
    	// In unallot mode only products whose surchargeid text matches the surcharge id are
    	// listed, so that the user picks from products that carry it.
    	if("unallot".equals(operate)) {
    		filters.and(new QFilter("surchargeid", "match", surid));
    	}
    	
    	ORM orm = ORM.create();
    	String orderby = "uploaddate";
    	AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
    	TableValueSetter vs = new TableValueSetter(new String[0]);
    	// Rows come back ordered by upload date, and each row index becomes the entry row index.
    	try(DataSet ds = orm.queryDataSet("ent_prodmanage", "ent_prodmanage", assembleSelectProdFilds(), new QFilter[] {filters}, orderby);) {
			int index = 0;
			for(Iterator<Row> rows = ds.iterator();rows.hasNext();index++) {
				Row row = rows.next();
				// Only the "number" field is set, with the product id, so each entry row
				// references a product by its primary key; operateCheck later reads that key back.
				vs.set("number", row.getString("id"), index);
			}
		}
    	// Existing rows are deleted before the batch insert, so the entry always shows just the
    	// latest query result.
    	model.deleteEntryData(ENTRY_ENTITY);
    	model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
    }
    
    /**
     * TODO 拼接查询字段字符串，支持Join其它实体，尽量只指定查询字段
     */
    private String assembleSelectProdFilds() {
    	String selectFields = "id,number,name,uploaddate";
    	return selectFields;
    }

    @Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView treeView = this.getControl(KEY_TREEVIEW);
		treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				TreeNodeClickListener.super.treeNodeClick(evt);
				// The node id is cached before refreshEntry runs, because refreshEntry reads the
				// category filter from the page cache.
				EntSurchargeAllotPlugin.this.getPageCache().put(FOCUS_NODE_ID,evt.getNodeId().toString());
				refreshEntry();
			}
		});
		Search search = this.getControl("searchap");
		// The plugin itself is the enter listener, so pressing enter in the search box calls
		// search.
		search.addEnterListener(this);
	}
    
    /**
     * Rebuilds the entry like refreshEntry, but filters by the search text instead of the cached
     * category.
     */
    public void search(SearchEnterEvent searchEnterEvent) {
		String searchText = searchEnterEvent.getText();
		List<String> searchField = searchEnterEvent.getFieldNames();
		Search search = this.getControl("searchap");
		if ("searchap".equals(search.getKey())) {
			List<Long> supIdList = BizPartnerUtil.getSupplierByUserOfBizPartner();
			QFilter filters = new QFilter("supplier", "in", supIdList);
			FormShowParameter param = this.getView().getFormShowParameter();
	    	String operate = (String) param.getCustomParam("operate");
	    	String surid = (String) param.getCustomParam("surid");
	    	if("unallot".equals(operate)) {
	    		filters.and(new QFilter("surchargeid", "match", surid));
	    	}
			QFilter searchFieldFilter = null;
			for(String field : searchField) {
				if(searchFieldFilter == null) {
					// Each search field is compared upper-cased against the upper-cased text,
					// which makes the match case-insensitive; for text "ab" on fields name and
					// number the filter is upper(name) like "%AB%" or upper(number) like "%AB%".
					searchFieldFilter = new QFilter("upper(" + field + ")", "like", "%" + searchText.toUpperCase() + "%");
				} else {
					searchFieldFilter.or(new QFilter("upper(" + field + ")", "like", "%" + searchText.toUpperCase() + "%"));
				}
			}
			// The OR-joined text filter is ANDed with the supplier filter and the unallot filter,
			// if any.
			filters.and(searchFieldFilter);
			DynamicObjectCollection dynamicObjects = ORMUtil.queryDynamicObjectCollection("ent_prodmanage", assembleSelectProdFilds(), new QFilter[] {filters}, "uploaddate");
			TableValueSetter vs = new TableValueSetter(new String[0]);
			DynamicObject dyn = null;
			for (int i = 0; i < dynamicObjects.size(); i++) {
				dyn = dynamicObjects.get(i);
				vs.set("number", dyn.getString("id"), i);
			}
			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			model.deleteEntryData(ENTRY_ENTITY);
			model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
		}
	}
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
    	super.afterDoOperation(args);
    	OperationResult result = args.getOperationResult();
    	// Runs only after the operation succeeded, so a failed "confirm" changes no product.
    	if (null != result && result.isSuccess()) {
	    	String itemkey = args.getOperateKey();
	    	switch (itemkey) {
				case "confirm" :
					confirmOperate();
					break;
				default:
					break;
			}
    	}
    }
    
    private void confirmOperate() {
    	FormShowParameter param = this.getView().getFormShowParameter();
    	String operate = (String) param.getCustomParam("operate");
    	// Any operate value other than "allot" goes to unallot.
    	if("allot".equals(operate)) {
    		allot();
    	} else {
    		unallot();
    	}
    }
    
    /**
     * @Desc 取消分摊
     */
    public void unallot() {
    	FormShowParameter param = this.getView().getFormShowParameter();
    	String id = (String) param.getCustomParam("surid");
    	HashMap<String,String> surMap = new HashMap<>();
    	HashMap<String,BigDecimal> surAmountMap = new HashMap<>();
    	List<DynamicObject> prodList = new ArrayList<>();
    	// operateCheck returns false after it has shown a tip, and it fills prodList with the
    	// selected products only when it returns true, so prods below holds at least one element.
    	if (!operateCheck(surMap, surAmountMap, prodList)) {
    		return;
    	}
    	DynamicObject[] prods = prodList.toArray(new DynamicObject[prodList.size()]);
    	for(int i = 0; i < prods.length; i++) {
    		DynamicObject prod = prods[i];
    		String surchargeid = prod.getString("surchargeid");
    		String surchargename = prod.getString("surchargename");
    		String surchargeamount = prod.getString("surchargeamount");
    		// The three fields are parallel lists: the id at position i belongs with the name and
    		// amount at position i. For ids "11,22,33" and surid "22" the index is 1, and all
    		// three lists lose their second entry, giving ids "11,33".
    		String[] surchargeids = surchargeid.split(","); 
    		String[] surchargenames = surchargename.split(","); 
    		String[] surchargeamounts = surchargeamount.split(","); 
    		int index = getSurchargeIndex(surchargeids, id);
    		// getSurchargeIndex returns length + 1 when the id is absent; the whole method then
    		// stops and no product is saved, including products already changed in this loop.
    		if(index == (surchargeids.length + 1)) {
    			getView().showTipNotification(ResManager.loadKDString("商品不存在选中的附加费。", "EntSurchargeAllotPlugin_2", "scm-ent-formplugin", new Object[0]));
				return;
    		}
    		surchargeid = removeIndex(index, surchargeids);
			surchargename = removeIndex(index, surchargenames);
			surchargeamount = removeIndex(index, surchargeamounts);
			prod.set("surchargeid", surchargeid);
			prod.set("surchargename", surchargename);
			prod.set("surchargeamount", surchargeamount);
    	}
    	// All products are saved in one call, using the entity type of the first product for the
    	// batch.
    	SaveServiceHelper.save(prods[0].getDataEntityType(), prods);
    	Map<String, String> isSuccess = new HashMap<>();
		isSuccess.put("success", "true");
		this.getView().returnDataToParent(isSuccess);
		this.getView().close();
    }
    
    /**
     * Joins every element except the one at index with commas; a one-element array whose element
     * is removed yields an empty string.
     */
    private String removeIndex(int index, String[] surchargeids) {
    	StringBuilder strBuffer = new StringBuilder();
    	for(int i = 0; i < surchargeids.length; i++) {
    		if(i != index) {
    			strBuffer.append(surchargeids[i]).append(',');
    		}
    	}
    	// The trailing comma added after the last kept element is cut off here.
    	if(strBuffer.length() > 0) {
    		return strBuffer.toString().substring(0, strBuffer.toString().length() - 1);
    	} else {
    		return strBuffer.toString();
    	}
	}
    
    /**
     * @Desc 获取剔除指标
     */
	public int getSurchargeIndex(String[] surchargeids, String id) {
		int index = surchargeids.length + 1;
    	for(int i = surchargeids.length - 1; i >= 0; i--) {
    		if(surchargeids[i].equals(id)) {
    			return i;
    		}
    	}
    	return index;
	}

	/**
	 * @Desc 验证校验
	 */
	public boolean operateCheck(HashMap<String,String> surMap,
			HashMap<String,BigDecimal> surAmountMap, List<DynamicObject> prods) {
		FormShowParameter param = this.getView().getFormShowParameter();
		String id = (String) param.getCustomParam("surid");
		// The surid custom param must be a numeric string, because it is parsed with Long.valueOf.
		QFilter idfilter = new QFilter("id", "in", Long.valueOf(id));
		DynamicObject surcharge = QueryServiceHelper.queryOne("ent_surcharge", "id,name,number,project,project.name,cost", new QFilter[] {idfilter});
		// Both maps are keyed by the surcharge id as text and give allot the name (from
		// project.name) and the cost to write onto each product.
		surMap.put(surcharge.getString("id"), surcharge.getString("project.name"));
		surAmountMap.put(surcharge.getString("id"), surcharge.getBigDecimal("cost"));
		// 分录选中行
		EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
		int[] selectrows = grid.getEntryState().getSelectedRows();
		if(null != selectrows && selectrows.length >= 1) {
			ArrayList<String> prodidList = new ArrayList<>();
			for(int i = 0; i < selectrows.length; i++) {
				//获取商品主键
				DynamicObject prod = getModel().getEntryRowEntity(ENTRY_ENTITY, selectrows[i]);
				// The selected entry row's "number" field references a product, and its primary
				// key is the product id.
				String prodId = prod.getDynamicObject("number").getPkValue().toString();
				// A cache entry keyed by each selected product id is cleared through
				// MalFeeHandleHelper before the products are loaded and changed.
				MalFeeHandleHelper.clearRedisCacheByGoodsKey(prodId);
				prodidList.add(prodId);
			}
			
			List<Long> prodList = new ArrayList<>();
			prodidList.forEach(prodid -> {
				prodList.add(Long.valueOf(prodid));
			});
			QFilter prodfilter = new QFilter("id", "in", prodList);
			// Products are loaded as full business objects with the surcharge fields, so that they
			// can be changed and saved back.
			DynamicObject[] prodArray = BusinessDataServiceHelper.load("ent_prodmanage", "id,number,name,surchargename,surchargeid,surchargeamount", new QFilter[] {prodfilter});
			if(null == prodArray || prodArray.length < 1) {
				getView().showTipNotification(ResManager.loadKDString("没有找到商品，请联系管理员。", "EntSurchargeAllotPlugin_4", "scm-ent-formplugin", new Object[0]));
	    		return false;
			}
			prods.addAll(Arrays.asList(prodArray));
			return true;
		}
		getView().showTipNotification(ResManager.loadKDString("至少选择一个商品。", "EntSurchargeAllotPlugin_3", "scm-ent-formplugin", new Object[0]));
		return false;
	}
	
	/**
     * @Desc 分摊
     */
    private void allot() {
    	FormShowParameter param = this.getView().getFormShowParameter();
		String id = (String) param.getCustomParam("surid");
		HashMap<String,String> surMap = new HashMap<>();
    	HashMap<String,BigDecimal> surAmountMap = new HashMap<>();
    	List<DynamicObject> prodList = new ArrayList<>();
    	if (!operateCheck(surMap, surAmountMap, prodList)) {
    		return;
    	}
    	// operateCheck has returned true, so prods holds at least one product when the save below
    	// reads prods[0].
    	DynamicObject[] prods = prodList.toArray(new DynamicObject[0]);
        for(int i = 0; i < prods.length; i++) {
        	DynamicObject prod = prods[i];
        	String surchargeid = prod.getString("surchargeid");
        	// A product with no surcharge yet gets the single id, name and amount with no commas.
        	if(StringUtils.isEmpty(surchargeid)) {
        		prod.set("surchargeid", id);
        		prod.set("surchargename", surMap.get(id));
        		BigDecimal amount = surAmountMap.get(id);
        		// HALF_UP rounding stores a cost of 12.345 as "￥12.35".
        		String amo = String.valueOf(amount.setScale(2, RoundingMode.HALF_UP));
        		prod.set("surchargeamount", "￥" + amo);
        	} else {
        		// A duplicate stops the whole allot before anything is saved, including products
        		// already changed in memory.
        		if (!checkSameSurcharge(prod, id)) {
    				return;
    			}
        		StringBuilder idsb = new StringBuilder();
        		StringBuilder namesb = new StringBuilder();
        		StringBuilder amountsb = new StringBuilder();
        		// The new id, name and amount are appended at the end of all three lists, so their
        		// positions stay aligned for later removal by unallot.
        		idsb.append(prod.getString("surchargeid")).append(',');
        		namesb.append(prod.getString("surchargename")).append(',');
        		amountsb.append(prod.getString("surchargeamount")).append(',');
        		idsb.append(id);
        		namesb.append(surMap.get(id));
        		BigDecimal amount = surAmountMap.get(id);
        		// The cost is rounded to two decimals with HALF_UP, so 12.345 is appended as
        		// "￥12.35".
        		String amo = String.valueOf(amount.setScale(2, RoundingMode.HALF_UP));
        		amountsb.append('￥').append(amo);
        		prod.set("surchargeid", idsb.toString());
    			prod.set("surchargename", namesb.toString());
    			prod.set("surchargeamount", amountsb.toString());
        	}
        }
        // As in unallot, one save call stores every product, and a success map goes back to the
        // parent view before it closes.
        SaveServiceHelper.save(prods[0].getDataEntityType(), prods);
        Map<String, String> isSuccess = new HashMap<>();
	    isSuccess.put("success", "true");
        this.getView().returnDataToParent(isSuccess);
        this.getView().close();
    }

	/**
	 * 验证重复分摊
	 */
	private boolean checkSameSurcharge(DynamicObject prod, String id) {
		
		// The joined id text is split at its commas, so only a whole entry equal to the id counts
		// as already assigned.
		if(Arrays.asList(prod.getString("surchargeid").split(",")).contains(id)) {
			getView().showTipNotification(MessageFormat.format(
					ResManager.loadKDString("商品“{0}”已分配该附加费不能重复分配。", "EntSurchargeAllotPlugin_5", "scm-ent-formplugin", new Object[0]),
					prod.getString("name")));
			return false;
		}
		return true;
	}
}
